// Stand-in for the maker's in-house library qcommon (interface Exp), written from its callers.
package com.quarch.qc.channelFunctions;

/**
 * One assignment statement of a synthetic channel expression, "name = expression".
 */
public interface Exp
{
	/** Splits the statement into its result variable and expression; false (see getErrorMsg) if it isn't an assignment. */
	boolean parseExpression();

	/** Checks the parsed expression's syntax, functions and operators; false (see getErrorMsg) if it can't be evaluated. */
	boolean validate();

	String getErrorMsg();

	/** The variable on the left of '=' (e.g. "exp"). */
	String getResultVarName();
}
