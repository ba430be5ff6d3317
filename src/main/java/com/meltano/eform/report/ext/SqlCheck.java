/*
 * Rejects a SELECT statement by throwing a RuntimeException when any name taken from SqlParse
 * clause 1, upper-cased, starts with AR; other statement types return without any check.
 */
package com.meltano.eform.report.ext;

import com.meltano.eform.util.SqlParse;
import com.meltano.eform.util.StringTools;

import java.util.ArrayList;

/**
 * @describe 检查查询SQL的表名，以AR开头的表名视为不合法
 *
 */
public class SqlCheck {
	
	public static   void tableName(String sql){
		String sName = "";
		ArrayList<String> arrName = new ArrayList<String>(0);
		SqlParse sp = new SqlParse(sql);

		int type = sp.parseSQLType();

		if (type == SqlParse.SQL_SELECT)
		{
			sName = sp.getClause(1);
			// Each comma-separated entry is cut at " JOIN "; the first word before every JOIN and
			// the first word of the last segment are kept. Example: "a x JOIN b y" becomes "A X
			// JOIN B Y", giving A, then B. An entry without JOIN is kept whole, e.g. "T1 X".
			String[] arr = StringTools.split(sName, ",");
			for (int i = 0; i < arr.length; i++)
			{
				boolean bEnter = false;
				ArrayList<String> arrNameSub = new ArrayList<String>(0);
				String stmp = arr[i].toUpperCase().trim();
				int pos = stmp.indexOf(" JOIN ");
				while (true)
				{
					if (pos < 0)
					{
						if(bEnter)
						{
							int posEnd = stmp.indexOf(" ");
							if(posEnd < 0)
								posEnd = stmp.length();
							arrNameSub.add(stmp.substring(0,posEnd).trim());
						}
						else
							arrNameSub.add(stmp);
						break;
					}
					else
					{
						int posEnd = stmp.indexOf(" ");
						if(posEnd < 0)
						posEnd = stmp.length();
						arrNameSub.add(stmp.substring(0,posEnd).trim());
						stmp = stmp.substring(pos+6).trim();
					}
					pos = stmp.indexOf(" JOIN ");
					bEnter = true;
				}
				arrName.addAll(arrNameSub);
			}
			for(int idx = 0;idx<arrName.size();idx++){
				String tmpName = arrName.get(idx);
				// The test is a prefix match on upper-cased text, so ar_log and ARCHIVE both fail.
				if(tmpName != null && tmpName.length() > 0 && tmpName.startsWith("AR")){
					throw new RuntimeException("查询SQL语句的表名不合法!");
				}
			}
		}
	
	}
}
