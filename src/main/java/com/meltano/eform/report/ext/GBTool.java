/*
 * Rewrites the application identifier in SQL text through SqlParse and, only when SQLRegisterUtil
 * has checking switched on, passes the result to checkSql. checkSql parses the text with the
 * ANTLR-generated PL/SQL lexer and parser. In design mode it registers the parser's collected
 * conditions. In run mode it checks those conditions and marks rejected text with the invalid-SQL
 * prefix instead of throwing.
 */
package com.meltano.eform.report.ext;

import com.meltano.eform.util.PLSQL3jLexer;
import com.meltano.eform.util.PLSQL3jParser;
import com.meltano.eform.util.SQLRegisterUtil;
import com.meltano.eform.util.SqlParse;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.apache.log4j.Logger;

/**
 * @describe SQL文本处理：替换应用标识，并按配置校验SQL
 *
 */
public class GBTool {
	
	private static Logger logger = Logger.getLogger(GBTool.class.getName());
	
	/**
	 * Shared response content type; EformSessionManager sets it on its responses.
	 */
	public static String resEncode = "text/html;charset=UTF-8";
	/**  
	* @fnName fcTrans
	* @param : sSource 待处理的SQL
	* @return String 返回：处理后的SQL
	*/
	public static String fcTrans(String sSource) {
		String unicodesR="";
		try {
			unicodesR =sSource;
		} catch (Exception e) {
		}
		unicodesR=SqlParse.replaceAppId(unicodesR);
		if (SQLRegisterUtil.isCheckSql()){
		unicodesR=checkSql(unicodesR);
		}
		return unicodesR;
	}
	
	public static String checkSql(String unicodesR){
		try {
			CharStream input = new ANTLRStringStream(unicodesR);
			PLSQL3jLexer lex = new PLSQL3jLexer(input);
			CommonTokenStream tokens = new CommonTokenStream();
			tokens.setTokenSource(lex);
			PLSQL3jParser parser = new PLSQL3jParser(tokens);
			boolean isDesign=SQLRegisterUtil.getIsDesign();
			// The branches below read is_sql and conditionLs only after this full-statement parse
			// has run.
			parser.statement();
			if (parser.is_sql) {
				if (isDesign) {
					logger.info("设计态!注册SQL为:" + unicodesR);
					SQLRegisterUtil.registSQL(parser.conditionLs);
				} else {
					logger.info("运行态!SQL为:" + unicodesR);
					if (!SQLRegisterUtil.check(parser.conditionLs)){
						unicodesR="不合法的SQL:"+unicodesR;
						logger.info("不合法的SQL：" +unicodesR );}
					logger.info("运行态!SQL:" +  unicodesR +"合法");
				}
			} else if (!isDesign && new SqlParse(unicodesR).parseSQLType() != SqlParse.SQL_OTHER) {
				unicodesR="不合法的SQL:"+unicodesR;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			logger.info("error:",e);
			if (!SQLRegisterUtil.getIsDesign() && new SqlParse(unicodesR).parseSQLType() != SqlParse.SQL_OTHER)
				unicodesR="不合法的SQL:"+unicodesR;
		}
		return unicodesR;
			
	}

	
}
