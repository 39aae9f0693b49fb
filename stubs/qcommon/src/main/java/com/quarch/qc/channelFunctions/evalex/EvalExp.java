// Stand-in for the maker's in-house library qcommon (class EvalExp), written from its callers.
package com.quarch.qc.channelFunctions.evalex;

import com.quarch.qc.channelFunctions.Exp;
import com.udojava.evalex.Expression;

import java.util.regex.Pattern;

/**
 * An assignment statement "name = expression" whose expression is evaluated by EvalEx.
 */
public class EvalExp implements Exp
{
	private static final Pattern VARIABLE_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	private final String statement;
	private String resultVarName;
	private String expressionText;
	private String errorMsg = "OK";

	public EvalExp(String statement)
	{
		this.statement = statement == null ? "" : statement;
	}

	@Override
	public boolean parseExpression()
	{
		errorMsg = "OK";
		String s = statement.trim();
		if (s.endsWith(";"))
			s = s.substring(0, s.length() - 1).trim();

		int assign = assignmentIndex(s);
		if (assign < 0)
		{
			errorMsg = "The statement \"" + s + "\" has no assignment (name=expression)";
			return false;
		}
		String lhs = s.substring(0, assign).trim();
		String rhs = s.substring(assign + 1).trim();
		if (!VARIABLE_NAME.matcher(lhs).matches())
		{
			errorMsg = "\"" + lhs + "\" is not a valid variable name on the left hand side of =";
			return false;
		}
		if (rhs.isEmpty())
		{
			errorMsg = "The statement \"" + s + "\" has no expression on the right hand side of =";
			return false;
		}
		resultVarName = lhs;
		expressionText = rhs;
		return true;
	}

	@Override
	public boolean validate()
	{
		if (expressionText == null)
		{
			errorMsg = "The statement \"" + statement.trim() + "\" has not been parsed";
			return false;
		}
		try
		{
			// Building the reverse polish form checks brackets, operators, functions and their argument counts.
			new Expression(expressionText).toRPN();
			errorMsg = "OK";
			return true;
		}
		catch (RuntimeException e)
		{
			errorMsg = "\"" + expressionText + "\": " + e.getMessage();
			return false;
		}
	}

	@Override
	public String getErrorMsg()
	{
		return errorMsg;
	}

	@Override
	public String getResultVarName()
	{
		return resultVarName;
	}

	/** Index of the first '=' that is an assignment, not part of ==, !=, <=, >= or <>; -1 if none. */
	private static int assignmentIndex(String s)
	{
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) != '=')
				continue;
			char before = i > 0 ? s.charAt(i - 1) : ' ';
			char after = i + 1 < s.length() ? s.charAt(i + 1) : ' ';
			if (after == '=')
			{
				i++;
				continue;
			}
			if (before == '<' || before == '>' || before == '!' || before == '=')
				continue;
			return i;
		}
		return -1;
	}
}
