/*
 * Reads the action key and module id from the raw query string, rewrites SQL for the current app
 * and business instance, and parses one trimmed statement per instance for its type and top-level
 * clauses. Per-thread state is shared: getKey sets tModuleId and clears InstanceIdManager.ccid,
 * ModifyFormSaveLogic stores the instance id there, and bindCcid appends it to a save result. The
 * parser leans on findTop, which skips quoted text and anything inside parentheses, so subquery
 * keywords are not matched.
 */
package com.meltano.eform.util;

import com.meltano.eform.bean.form.FormKey;
import com.meltano.eform.business.InstanceIdManager;
import com.meltano.epp.util.AppIdThreadLocal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 请求动作键的读取，以及按当前应用、当前业务实例改写SQL；实例方法给出SQL的类型和子句
 */
public class SqlParse
{
	private static Logger logger = Logger.getLogger(SqlParse.class.getName());

	/** 当前线程的模块标识，每个带 key 的请求开始时由 getKey 设置，没有时为 "" */
	public static ThreadLocal tModuleId = new ThreadLocal()
	{
		protected Object initialValue()
		{
			return "";
		}
	};

	public static final int SQL_OTHER = 0;
	public static final int SQL_SELECT = 101;
	public static final int SQL_INSERT = 102;
	public static final int SQL_UPDATE = 103;
	public static final int SQL_DELETE = 104;

	/** select 语句各子句的起始关键字，getClause 的序号即此下标 */
	private static final String[] CLAUSES = { "select", "from", "where", "group", "having", "order" };
	/** 结束一个子句的其他关键字 */
	private static final String[] CLAUSE_ENDS = { "connect", "start", "union", "intersect", "minus", "for" };

	/**
	 * Matches up to the "(" of the column list. An insert without one, such as "insert into t
	 * values (...)", does not match and is left unchanged.
	 */
	private static final Pattern INSERT_HEAD = Pattern.compile("^\\s*insert\\s+into\\s+[^\\s(]+\\s*\\(", Pattern.CASE_INSENSITIVE);
	/**
	 * Checked with lookingAt just after the column list's ")", so only whitespace may come between
	 * them.
	 */
	private static final Pattern VALUES_HEAD = Pattern.compile("\\s*values\\s*\\(", Pattern.CASE_INSENSITIVE);

	private String sql;

	public SqlParse(String sql)
	{
		this.sql = sql == null ? "" : sql.trim();
	}

	/**
	 * 请求的动作键：查询串中 key 的原始值（不解码）。值本身含 "=" 时（如 setSession 的
	 * key=a=1&b=2）取 key= 之后的全部，否则取到下一个 "&" 为止。只读查询串，不读参数和请求体。
	 * 同时设置本线程的模块标识（查询串的 moudleId 或 moduleId），清除上一请求留下的业务实例ID。
	 */
	public static String getKey(HttpServletRequest req)
	{
		String query = req.getQueryString();
		String moduleId = queryValue(query, Constant.MOUDLE_ID);
		if (moduleId == null)
		{
			moduleId = queryValue(query, "moduleId");
		}
		tModuleId.set(moduleId == null ? "" : moduleId);
		// A thread that served an earlier request would otherwise still hold its instance id for
		// bindCcid.
		InstanceIdManager.ccid.remove();

		String rest = queryRest(query, "key");
		if (rest == null)
		{
			return "";
		}
		int amp = rest.indexOf('&');
		// "key=setSession&x=1" gives rest "setSession&x=1"; the part before & has no "=", so
		// "setSession" is returned. "key=a=1&b=2" keeps "a=1&b=2" whole.
		if (amp >= 0 && rest.substring(0, amp).indexOf('=') < 0)
		{
			rest = rest.substring(0, amp);
		}
		return rest;
	}

	/** 查询串中 name= 之后的全部原始文本，没有时为 null */
	private static String queryRest(String query, String name)
	{
		if (query == null)
		{
			return null;
		}
		String head = name + "=";
		// The name matches only at the start or right after "&", so "monkey=" is not read as
		// "key=". For "a=1&key=x", pos is 3 and the result starts at 3+4+1 = 8: "x".
		int pos = query.startsWith(head) ? 0 : query.indexOf("&" + head);
		if (pos < 0)
		{
			return null;
		}
		return query.substring(query.startsWith(head) ? head.length() : pos + head.length() + 1);
	}

	/** 查询串中 name 的原始值（到下一个 "&" 为止），没有时为 null */
	private static String queryValue(String query, String name)
	{
		String rest = queryRest(query, name);
		if (rest != null && rest.indexOf('&') >= 0)
		{
			rest = rest.substring(0, rest.indexOf('&'));
		}
		return rest;
	}

	/**
	 * 应用的库用户前缀（含末尾的 "."），直接放在表名前；应用标识为空或为 module 时为 ""
	 */
	public static String getAppDbUser(String appId)
	{
		if (appId == null || appId.trim().equals("") || appId.equalsIgnoreCase("module"))
		{
			return "";
		}
		return "APP_" + appId.trim() + ".";
	}

	/** 把SQL中的应用标识 @app_id@ 换成当前应用的库用户前缀 */
	public static String replaceAppId(String sql)
	{
		if (sql == null || sql.indexOf(FormKey.APP_ID) < 0)
		{
			return sql;
		}
		Object appId = AppIdThreadLocal.get();
		String prefix = getAppDbUser(appId == null ? null : appId.toString());
		// quoteReplacement stops a "$" or "\" in the prefix from being read as a group reference.
		return sql.replaceAll(FormKey.REGEX_APP_ID, Matcher.quoteReplacement(prefix));
	}

	/**
	 * 保存语句与业务实例关联（查询侧见 RunForm.ModifySelect）：请求参数 cc_form_instanceid
	 * 为空或 undefined 时不改；为 clear 时取本线程的业务实例ID，没有则新建。
	 * insert 带列清单时加上 cc_form_instanceid 列和值；update/delete 的条件加上
	 * cc_form_instanceid = 实例ID。已写有 cc_form_instanceid 的语句和其他语句不改。
	 */
	public static String ModifyFormSaveLogic(HttpServletRequest req, String sql)
	{
		String id = StringUtils.defaultString(req.getParameter("cc_form_instanceid"));
		if (sql == null || id.equals("") || id.equals("undefined"))
		{
			return sql;
		}
		// With "clear" the id already kept on this thread is used, else a new one from
		// InstanceIdManager; any other value is stored on the thread for bindCcid and later
		// "clear" calls.
		if (id.equalsIgnoreCase("clear"))
		{
			id = (String) InstanceIdManager.ccid.get();
			if (id == null)
			{
				id = InstanceIdManager.getFormInstanceId();
			}
		}
		else
		{
			InstanceIdManager.ccid.set(id);
		}
		// Plain case-insensitive search, so the column named anywhere in the text leaves the
		// statement as is.
		if (sql.toLowerCase().indexOf("cc_form_instanceid") >= 0)
		{
			return sql;
		}
		String value = "'" + id.replace("'", "''") + "'";
		int type = new SqlParse(sql).parseSQLType();
		String ret = sql;
		if (type == SQL_INSERT)
		{
			Matcher m = INSERT_HEAD.matcher(sql);
			int close = m.find() ? closing(sql, m.end() - 1) : -1;
			if (close > 0)
			{
				Matcher v = VALUES_HEAD.matcher(sql).region(close + 1, sql.length());
				int vclose = v.lookingAt() ? closing(sql, v.end() - 1) : -1;
				if (vclose > 0)
				{
					// "insert into t (a,b) values (1,2)" becomes "insert into t
					// (a,b,cc_form_instanceid) values (1,2,'ID')"; without a directly following
					// values list, nothing changes.
					ret = sql.substring(0, close) + ",cc_form_instanceid" + sql.substring(close, vclose) + "," + value
							+ sql.substring(vclose);
				}
			}
		}
		else if (type == SQL_UPDATE || type == SQL_DELETE)
		{
			int w = findTop(sql.toLowerCase(), "where", 0);
			if (w < 0)
			{
				ret = sql + " where cc_form_instanceid = " + value;
			}
			else
			{
				// "delete from t where a=1 or b=2" becomes "delete from t where ( a=1 or b=2) and
				// cc_form_instanceid = 'ID'"; the parentheses keep the or from bypassing the new
				// condition.
				ret = sql.substring(0, w) + "where (" + sql.substring(w + 5) + ") and cc_form_instanceid = " + value;
			}
		}
		logger.debug("ModifyFormSaveLogic: " + ret);
		return ret;
	}

	/** 保存结果后附上本线程的业务实例ID："结果@实例ID"；没有实例ID时原样返回 */
	public static String bindCcid(String result)
	{
		Object id = InstanceIdManager.ccid.get();
		if (id == null || id.toString().equals(""))
		{
			return result;
		}
		return (result == null ? "" : result) + "@" + id;
	}

	/** 语句类型：101 select，102 insert，103 update，104 delete，其他 0 */
	public int parseSQLType()
	{
		String lower = sql.toLowerCase();
		// Leading parentheses are dropped, so "(select ...) union ..." counts as a select; a with
		// statement also counts as a select.
		while (lower.startsWith("("))
		{
			lower = lower.substring(1).trim();
		}
		if (startsWord(lower, "select") || startsWord(lower, "with"))
		{
			return SQL_SELECT;
		}
		if (startsWord(lower, "insert"))
		{
			return SQL_INSERT;
		}
		if (startsWord(lower, "update"))
		{
			return SQL_UPDATE;
		}
		if (startsWord(lower, "delete"))
		{
			return SQL_DELETE;
		}
		return SQL_OTHER;
	}

	/**
	 * select 语句最外层的子句文本（不含关键字）：0 选择列，1 FROM 表清单，2 WHERE 条件，
	 * 3 GROUP BY，4 HAVING，5 ORDER BY；没有该子句时为 ""
	 */
	public String getClause(int index)
	{
		if (index < 0 || index >= CLAUSES.length)
		{
			return "";
		}
		String lower = sql.toLowerCase();
		int start = findTop(lower, CLAUSES[index], 0);
		if (start < 0)
		{
			return "";
		}
		start += CLAUSES[index].length();
		// Skips "by" and the whitespace before it, so "order by a desc" yields "a desc".
		if (index == 3 || index == 5)
		{
			Matcher by = Pattern.compile("\\s+by\\b").matcher(lower).region(start, lower.length());
			if (by.lookingAt())
			{
				start = by.end();
			}
		}
		int end = lower.length();
		// The clause ends at the nearest top-level clause or ending keyword after it, or at the
		// end of the text. For "select a from t where x=1 order by a", index 2 yields "x=1".
		for (int i = 0; i < CLAUSES.length + CLAUSE_ENDS.length; i++)
		{
			int pos = findTop(lower, i < CLAUSES.length ? CLAUSES[i] : CLAUSE_ENDS[i - CLAUSES.length], start);
			if (pos >= 0 && pos < end)
			{
				end = pos;
			}
		}
		return sql.substring(start, end).trim();
	}

	private static boolean startsWord(String s, String word)
	{
		return s.startsWith(word) && (s.length() == word.length() || !isWordChar(s.charAt(word.length())));
	}

	private static boolean isWordChar(char c)
	{
		// Besides letters and digits, _ $ # . @ join words, so neither "t.from" nor "update_log"
		// matches a keyword.
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '.' || c == '@';
	}

	/** 在括号最外层、引号之外找关键字 word（小写文本），找不到为 -1 */
	private static int findTop(String lower, String word, int from)
	{
		int depth = 0;
		char quote = 0;
		for (int i = from; i < lower.length(); i++)
		{
			char c = lower.charAt(i);
			// A doubled '' closes and reopens the quote, so 'it''s' is still skipped as a whole.
			if (quote != 0)
			{
				if (c == quote)
				{
					quote = 0;
				}
			}
			else if (c == '\'' || c == '"')
			{
				quote = c;
			}
			else if (c == '(')
			{
				depth++;
			}
			else if (c == ')')
			{
				depth--;
			}
			else if (depth == 0 && lower.startsWith(word, i) && (i == 0 || !isWordChar(lower.charAt(i - 1)))
					&& (i + word.length() == lower.length() || !isWordChar(lower.charAt(i + word.length()))))
			{
				return i;
			}
		}
		return -1;
	}

	/** 与 open 处 "(" 配对的 ")" 的位置，找不到为 -1 */
	private static int closing(String s, int open)
	{
		// Counting starts at the "(" itself, so the answer is the ")" that brings depth back to 0;
		// brackets inside quotes are ignored.
		int depth = 0;
		char quote = 0;
		for (int i = open; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (quote != 0)
			{
				if (c == quote)
				{
					quote = 0;
				}
			}
			else if (c == '\'' || c == '"')
			{
				quote = c;
			}
			else if (c == '(')
			{
				depth++;
			}
			else if (c == ')' && --depth == 0)
			{
				return i;
			}
		}
		return -1;
	}
}
