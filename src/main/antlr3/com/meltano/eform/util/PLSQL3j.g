/*
 * SQL grammar behind GBTool.checkSql: recognises the SELECT / INSERT / UPDATE / DELETE text that
 * forms send (Oracle syntax: joins, subqueries, functions, (+), CONNECT BY) and collects each
 * condition of WHERE, ON, HAVING, START WITH, CONNECT BY and CASE WHEN as text, which
 * SQLRegisterUtil registers (design mode) or checks (run mode).
 * is_sql becomes true only when the whole text parses; other text leaves it false.
 */
grammar PLSQL3j;

options {
	backtrack = true;
	memoize = true;
}

@header {
package com.meltano.eform.util;

import java.util.ArrayList;
import java.util.List;
}

@lexer::header {
package com.meltano.eform.util;

import java.util.HashMap;
import java.util.Map;
}

@lexer::members {
	/** the keyword fragments below, found in any case */
	private static final Map<String, Integer> KEYWORDS = new HashMap<String, Integer>();
	static {
		String others = " EOF ID NUMBER BIND WS COMMENT QUOTED_STRING QUOTED_ID OTHER ID_START ID_CHAR ";
		for (java.lang.reflect.Field f : PLSQL3jLexer.class.getDeclaredFields()) {
			int m = f.getModifiers();
			if (f.getType() == int.class && java.lang.reflect.Modifier.isStatic(m) && java.lang.reflect.Modifier.isPublic(m)
					&& !f.getName().startsWith("T__") && others.indexOf(" " + f.getName() + " ") < 0) {
				try {
					KEYWORDS.put(f.getName(), f.getInt(null));
				} catch (IllegalAccessException e) {
				}
			}
		}
	}

	public void emitErrorMessage(String msg) {
	}
}

@members {
	/** true when the whole text parsed as one SQL statement */
	public boolean is_sql = false;

	/** the text of each condition, tokens joined by one space */
	public List conditionLs = new ArrayList();

	private void addCondition(Token start, Token stop) {
		StringBuffer sb = new StringBuffer();
		String prev = null;
		for (int i = start.getTokenIndex(); i <= stop.getTokenIndex(); i++) {
			Token t = input.get(i);
			if (t.getChannel() != Token.DEFAULT_CHANNEL) {
				continue;
			}
			if (prev != null && !prev.equals(".") && !t.getText().equals(".")) {
				sb.append(' ');
			}
			sb.append(t.getText());
			prev = t.getText();
		}
		conditionLs.add(sb.toString());
	}

	public void emitErrorMessage(String msg) {
	}
}

statement
	:	sql_statement ';'? EOF { is_sql = state.syntaxErrors == 0; }
	;

sql_statement
	:	select_statement | insert_statement | update_statement | delete_statement
	;

select_statement
	:	(WITH name AS '(' subquery ')' (',' name AS '(' subquery ')')*)?
		subquery order_by? (FOR UPDATE (OF column_ref (',' column_ref)*)? NOWAIT?)?
	;

subquery
	:	subquery_basic ((UNION ALL? | INTERSECT | MINUS) subquery_basic)*
	;

subquery_basic
	:	query_block
	|	'(' subquery ')'
	;

query_block
	:	SELECT (DISTINCT | UNIQUE | ALL)? select_list (FROM table_ref (',' table_ref)*)?
		where_clause? hierarchical? (GROUP BY expr (',' expr)*)? (HAVING condition)?
	;

select_list
	:	'*'
	|	select_item (',' select_item)*
	;

select_item
	:	name ('.' name)* '.' '*'
	|	expr (AS? alias)?
	;

alias
	:	name | QUOTED_STRING
	;

table_ref
	:	table_primary join_clause*
	;

table_primary
	:	(name ('.' name)* ('@' name)? | '(' subquery ')' | '(' table_ref ')') (AS? name)?
	;

join_clause
	:	(INNER | (LEFT | RIGHT | FULL) OUTER? | CROSS)? JOIN table_primary
		(ON condition | USING '(' name (',' name)* ')')?
	;

where_clause
	:	WHERE condition
	;

hierarchical
	:	START WITH condition CONNECT BY condition
	|	CONNECT BY condition (START WITH condition)?
	;

order_by
	:	ORDER BY expr (ASC | DESC)? (',' expr (ASC | DESC)?)*
	;

insert_statement
	:	INSERT INTO table_primary ('(' column_ref (',' column_ref)* ')')?
		(VALUES '(' expr (',' expr)* ')' | select_statement)
	;

update_statement
	:	UPDATE table_primary SET set_item (',' set_item)* where_clause?
	;

set_item
	:	column_ref '=' expr
	|	'(' column_ref (',' column_ref)* ')' '=' '(' subquery ')'
	;

delete_statement
	:	DELETE FROM? table_primary where_clause?
	;

condition
	:	and_condition (OR and_condition)*
	;

and_condition
	:	not_condition (AND not_condition)*
	;

not_condition
	:	NOT not_condition
	|	'(' condition ')'
	|	predicate
	;

predicate
	:	p=predicate_body { addCondition($p.start, input.LT(-1)); }
	;

predicate_body
	:	EXISTS '(' subquery ')'
	|	expr
		(	comp_op ((ANY | SOME | ALL) '(' subquery ')' | expr)
		|	NOT? IN '(' (subquery | expr (',' expr)*) ')'
		|	NOT? BETWEEN expr AND expr
		|	NOT? LIKE expr (ESCAPE expr)?
		|	IS NOT? NULL
		)
	;

comp_op
	:	'=' | '<>' | '!=' | '^=' | '<' | '>' | '<=' | '>='
	;

expr
	:	mul_expr (('+' | '-' | '||') mul_expr)*
	;

mul_expr
	:	unary_expr (('*' | '/') unary_expr)*
	;

unary_expr
	:	('-' | '+' | PRIOR) unary_expr
	|	atom
	;

atom
	:	NUMBER
	|	QUOTED_STRING
	|	NULL
	|	BIND
	|	'?'
	|	case_expr
	|	name ('.' name)* '(' (DISTINCT | ALL)? ('*' | expr (',' expr)*)? ')'
	|	column_ref ('(' '+' ')')?
	|	'(' subquery ')'
	|	'(' expr ')'
	;

case_expr
	:	CASE (WHEN condition THEN expr)+ (ELSE expr)? END
	|	CASE expr (WHEN expr THEN expr)+ (ELSE expr)? END
	;

column_ref
	:	name ('.' name)*
	;

name
	:	ID | QUOTED_ID
	;

// keywords: the ID rule gives these types to words of any case
fragment SELECT :; fragment FROM :; fragment WHERE :; fragment AND :; fragment OR :; fragment NOT :;
fragment IN :; fragment IS :; fragment NULL :; fragment LIKE :; fragment ESCAPE :; fragment BETWEEN :;
fragment EXISTS :; fragment AS :; fragment ON :; fragment JOIN :; fragment INNER :; fragment LEFT :;
fragment RIGHT :; fragment FULL :; fragment OUTER :; fragment CROSS :; fragment USING :; fragment GROUP :;
fragment BY :; fragment ORDER :; fragment HAVING :; fragment UNION :; fragment ALL :; fragment INTERSECT :;
fragment MINUS :; fragment DISTINCT :; fragment UNIQUE :; fragment INSERT :; fragment INTO :;
fragment VALUES :; fragment UPDATE :; fragment SET :; fragment DELETE :; fragment CASE :; fragment WHEN :;
fragment THEN :; fragment ELSE :; fragment END :; fragment ASC :; fragment DESC :; fragment START :;
fragment WITH :; fragment CONNECT :; fragment PRIOR :; fragment FOR :; fragment OF :; fragment NOWAIT :;
fragment ANY :; fragment SOME :;

QUOTED_STRING
	:	'\'' ('\'\'' | ~'\'')* '\''
	;

QUOTED_ID
	:	'"' (~'"')* '"'
	;

NUMBER
	:	('0'..'9')+ ('.' ('0'..'9')+)? (('e' | 'E') ('+' | '-')? ('0'..'9')+)?
	;

BIND
	:	':' ID_CHAR+
	;

ID
	:	ID_START ID_CHAR*
		{
			Integer kw = KEYWORDS.get(getText().toUpperCase());
			if (kw != null) {
				$type = kw.intValue();
			}
		}
	;

fragment
ID_START
	:	'a'..'z' | 'A'..'Z' | '_' | '\u0080'..'\ufffe'
	;

fragment
ID_CHAR
	:	ID_START | '0'..'9' | '$' | '#'
	;

WS
	:	(' ' | '\t' | '\r' | '\n' | '\f')+ { $channel = HIDDEN; }
	;

COMMENT
	:	'--' (~('\n' | '\r'))* { $channel = HIDDEN; }
	|	'/*' (options {greedy=false;} : .)* '*/' { $channel = HIDDEN; }
	;

OTHER
	:	.
	;
