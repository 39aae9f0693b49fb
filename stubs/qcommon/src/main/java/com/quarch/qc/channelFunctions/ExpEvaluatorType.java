// Stand-in for the maker's in-house library qcommon (enum ExpEvaluatorType), written from its callers.
package com.quarch.qc.channelFunctions;

/**
 * The engine that evaluates synthetic channel expressions.
 */
public enum ExpEvaluatorType
{
	JANINO,
	EVAL_EX
}
