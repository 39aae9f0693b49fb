/*
 * Declares a source's pattern commands keyed by name (add, delete by index, clear, dump) plus
 * starting and querying a pattern run.
 */
package dataSource;

/**
 * The pattern commands a source offers.
 */
public interface cmdPatternIf
{
    String cmdPatternAdd(final String name, final String pattern);

    String cmdPatternDelete(final String name, final String index);

    String cmdPatternClear(final String name);

    String[] cmdPatternDump(final String name);

    String cmdRunPattern(final String option);

    String cmdGetRunPattern();
}
