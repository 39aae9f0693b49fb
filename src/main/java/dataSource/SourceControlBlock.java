package dataSource;

/**
 * Position marker handed back by the Source getMostRecent / getNext family.
 */
public class SourceControlBlock
{
    public long recordNumber = -1;
}
