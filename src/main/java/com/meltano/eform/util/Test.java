/*
 * Runs a fixed SQL query through the PLSQL3j lexer and parser: the lexer feeds a token stream, the
 * parser consumes it when statement() is called, and the parser's conditionLs list is read
 * afterwards. displayChildren prints an ANTLR tree depth-first, with the indentation growing by
 * level.
 */
package com.meltano.eform.util;

import java.util.Iterator;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.tree.CommonTree;

public class Test
{
	public static void main(String[] args) throws Exception
	{
		String sqlText = "SELECT 1+2+3+4 FROM DUAL WHERE ROWNUM=2";		
		CharStream input = new ANTLRStringStream(sqlText);

		PLSQL3jLexer lex = new PLSQL3jLexer(input);

		CommonTokenStream tokens = new CommonTokenStream();
		tokens.setTokenSource(lex); // tell the parser where to pull tokens from

		PLSQL3jParser parser = new PLSQL3jParser(tokens);
		parser.statement();
		
		List ls = parser.conditionLs;

		System.out.println(111);
	}

	public static void displayChildren(CommonTree tree, int lv)
	{
		System.out.print("|-");
		for (int i = 0; i < lv; i++)
		{
			System.out.print("--");
		}

		System.out.print(tree.toStringTree());
		// Each tree line is followed by its numeric token type, for matching nodes against the
		// grammar's token constants.
		System.out.println(" ===========" + tree.getType());
		List childrenTree = tree.getChildren();
		// Each level adds one "--" after the leading "|-", so the root prints as "|-" and its
		// children as "|---".
		lv += 1;
		if (childrenTree != null)
		{
			for (Iterator it = childrenTree.iterator(); it.hasNext();)
			{
				CommonTree son = (CommonTree) it.next();
				displayChildren(son, lv);
			}
		}
	}
}
