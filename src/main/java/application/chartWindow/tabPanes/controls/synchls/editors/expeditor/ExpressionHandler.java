/*
 * Splits a synthetic-channel expression into ';'-separated statements, parses each one with an
 * EvalExp evaluator and checks their structure. parseExpression must run before validate, because
 * it creates the main expression and the sub-expression list that validate walks. The last
 * statement becomes the main expression and must assign to exp; the earlier ones are
 * sub-expressions whose result names must be distinct and must not be exp. Static helpers convert
 * between the one-line ';' form and a one-statement-per-line form for editing.
 */
package application.chartWindow.tabPanes.controls.synchls.editors.expeditor;

import com.quarch.qc.channelFunctions.Exp;
import com.quarch.qc.channelFunctions.ExpEvaluatorType;
import com.quarch.qc.channelFunctions.evalex.EvalExp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExpressionHandler
{
	protected String expression;
	private final ExpEvaluatorType expEvaluatorType;
	private Exp synChExpression;
	private List<Exp> subExpressions;
	/**
	 * Holds "OK" after a call that succeeds, otherwise the first failure message.
	 */
	protected String errorMsg;

	public ExpressionHandler(String expression, ExpEvaluatorType expEvaluatorType)
	{
		this.expEvaluatorType = expEvaluatorType;
		this.expression = expression;
	}

	/**
	 * Checks the main expression first, then the sub-expressions in order, and stops at the first
	 * failure.
	 */
	public boolean validate()
	{
		errorMsg = "OK";
		boolean isValid = synChExpression.validate();
		if (!isValid)
		{
			errorMsg = synChExpression.getErrorMsg();
			return false;
		}
		if (!subExpressions.isEmpty())
		{
			for (Exp subExp: subExpressions)
			{
				isValid = subExp.validate();
				if (!isValid)
				{
					errorMsg = subExp.getErrorMsg();
					return false;
				}
			}
		}
		return true;
	}

	public boolean parseExpression()
	{
		errorMsg = "OK";
		boolean ok = false;
		String originalExpressionTrimmed = expression.trim();

		// For example, "exp=a*2;" has one ';' at the end and is parsed whole, while "a=1;exp=a*2"
		// has one in the middle and takes the sub-expression path.
		long count = originalExpressionTrimmed.chars().filter(ch -> ch == ';').count();
		if (count == 0)
		{
			ok = parseExpression_no_sub_expressions();
		}
		else if (count == 1)
		{
			// is the ; at the end?
			int index = originalExpressionTrimmed.indexOf(";");
			if (index == originalExpressionTrimmed.length() - 1)
			{
				ok = parseExpression_no_sub_expressions();
			}
			else
			{
				ok = parseExpression_sub_expressions();
			}
		}
		else
		{
			ok = parseExpression_sub_expressions();
		}
		return ok;
	}

	private boolean parseExpression_sub_expressions()
	{
		subExpressions = new ArrayList<Exp>();

		String originalExpressionTrimmed = expression.trim();
		// split drops trailing empty strings, so "a=1;exp=a;" gives two tokens, while ";;" gives
		// none and fails the check below.
		String[] tokens = originalExpressionTrimmed.split(";");
		int numberTokens = tokens.length;
		if (numberTokens < 2)
		{
			errorMsg = "Invalid use of end of statement character ;";
			return false;
		}

		for (int i = 0; i < numberTokens; i++)
		{
			String expStatement = tokens[i].trim();

			Exp expressionStatement;
			if (expEvaluatorType == ExpEvaluatorType.EVAL_EX)
			{
				expressionStatement = new EvalExp(expStatement);
			}
			else
			{
				expressionStatement = new EvalExp(expStatement);	// use EvalEx as the default
			}

			boolean parseOK = expressionStatement.parseExpression();
			if (!parseOK)
			{
				errorMsg = expressionStatement.getErrorMsg();
				return false;
			}

			if (i == numberTokens - 1)
			{
				synChExpression = expressionStatement;
			}
			else
			{
				subExpressions.add(expressionStatement);
			}
		}

		String lhsVarName = synChExpression.getResultVarName();
		if (!lhsVarName.equalsIgnoreCase("exp"))
		{
			errorMsg = "The final expression does not contain exp=";
			return false;
		}

		Set<String> subExpVarNames = new HashSet<String>();
		for (Exp subExpStatement: subExpressions)
		{
			String resultVarName = subExpStatement.getResultVarName();
			// The exp check ignores case, but the duplicate check below uses a case-sensitive set,
			// so "x" and "X" count as distinct names.
			if (resultVarName.equalsIgnoreCase("exp"))
			{
				errorMsg = "A sub-expression left hand side variable name also uses exp=";
				return false;
			}

			subExpVarNames.add(resultVarName);
		}

		// A set smaller than the list means at least two sub-expressions share a name:
		// "a=1;a=2;exp=a" gives a set of size 1 against a list of 2.
		if (subExpVarNames.size() != subExpressions.size())
		{
			errorMsg = "A sub-expression left hand side variable name is duplicated";
			return false;
		}

		return true;
	}

	private boolean parseExpression_no_sub_expressions()
	{
		subExpressions = new ArrayList<Exp>();

		if (expEvaluatorType == ExpEvaluatorType.EVAL_EX)
		{
			// The untrimmed expression is passed, including any trailing ';'.
			synChExpression = new EvalExp(expression);
		}
		else
		{
			synChExpression = new EvalExp(expression);	// use EvalEx as the default
		}

		boolean parseOK = synChExpression.parseExpression();
		if (!parseOK)
		{
			errorMsg = synChExpression.getErrorMsg();
			return false;
		}

		return true;
	}

	public String getErrorMsg()
	{
		return errorMsg;
	}

	/**
	 * Each statement is trimmed and followed by a newline, the last one included: "a=1; exp=a"
	 * becomes "a=1\nexp=a\n".
	 */
	public static String addNewLinesToExpression (String string)
	{
		if (string == null || string.isEmpty())
		{
			return "";
		}

		if (!string.contains(";"))
		{
			return string;
		}
		
		StringBuilder sb = new StringBuilder();
		String[] lines = string.split(";");
		for (String line : lines)
		{
			line = line.trim();
			sb.append(line);
			sb.append("\n");
		}

		return sb.toString();
	}
	
	public static String removeNewLinesFromExpression(String string)
	{
		if (string == null || string.isEmpty())
		{
			return "";
		}

		if (!string.contains("\n") && !string.contains("\r"))
		{
			return string;
		}

		// Every \r or \n becomes ';' before runs are collapsed, so "a=1\r\nexp=a\n" becomes
		// "a=1;exp=a;", and parseExpression accepts the trailing ';'.
		String s = string.replaceAll("[\\n\\r]", ";");
		s = removeEmptyStatements(s);
		
		return s;
	}
	
	public static String removeEmptyStatements(String string)
	{
		if (string == null || string.isEmpty())
		{
			return "";
		}

		// Any run of ';' becomes one, so ";;;" becomes ";".
		return string.replaceAll(";{2,}", ";");
	}
}
