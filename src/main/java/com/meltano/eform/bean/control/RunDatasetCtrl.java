/*
 * Runtime model of a dataset control that turns a query description into an XML reply of rows and
 * field data. The query description is held as ordered child elements of the inherited XML
 * document. dataset_select runs the whole query and pages rows in memory, adding per-column header
 * definitions looked up in FC_FLDLIST. dataset_fields1 rewrites the query into Oracle rownum
 * paging, runs a separate count query and emits only the requested fields. In both, an empty
 * dbName request parameter falls back to a default data source.
 */
package com.meltano.eform.bean.control;

import com.meltano.eform.bean.form.RunForm;
import com.meltano.eform.business.ControlRunManager;
import com.meltano.eform.report.ext.DBConn;
import com.meltano.eform.report.ext.GBTool;
import com.meltano.eform.util.StringTools;
import com.meltano.epp.util.EgpManager;
import com.frameworkset.common.poolman.DBUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * dataset控件运行时model类。
 */
public class RunDatasetCtrl extends RunCommonCtrl{
	private static final Logger logger = Logger
            .getLogger(RunDatasetCtrl.class.getName());
	
	public RunDatasetCtrl(){
		
	}
	public RunDatasetCtrl(String djid,String ctrlId){
		super(djid,ctrlId);
	}
	public RunDatasetCtrl(String djid,String ctrlId,String cc_form_instanceid){
		super(djid,ctrlId,cc_form_instanceid);
	}
	public RunDatasetCtrl(String djid,String ctrlId,String cc_form_instanceid,int ds_type){
		super(djid,ctrlId,cc_form_instanceid);
		this.ds_type=ds_type;
	}
	public RunDatasetCtrl(String djid,String ctrlId,String cc_form_instanceid,int ds_type,String ds_tbname){
		this(djid,ctrlId,cc_form_instanceid,ds_type);
		this.ds_tbname=ds_tbname;
	}
	public RunDatasetCtrl(String djid,String ctrlId,String cc_form_instanceid,int ds_type,String ds_tbname,String ds_sql){
		this(djid,ctrlId,cc_form_instanceid,ds_type,ds_tbname);
		this.ds_sql=ds_sql;
	}
	public RunDatasetCtrl(String djid,String ctrlId,String cc_form_instanceid,int ds_type,String ds_tbname,String ds_sql,String remark){
		this(djid,ctrlId,cc_form_instanceid,ds_type,ds_tbname,ds_sql);
		this.remark=remark;
	}
	
	/**
	 * Dataset settings filled by the constructors or setters and persisted by save(); neither
	 * query method in this class reads them.
	 */
	private int ds_type;
	private String ds_sql;
	private String ds_tbname;
	private String remark;
	public int getDs_type() {
		return ds_type;
	}
	public void setDs_type(int ds_type) {
		this.ds_type = ds_type;
	}
	public String getDs_sql() {
		return ds_sql;
	}
	public void setDs_sql(String ds_sql) {
		this.ds_sql = ds_sql;
	}
	public String getDs_tbname() {
		return ds_tbname;
	}
	public void setDs_tbname(String ds_tbname) {
		this.ds_tbname = ds_tbname;
	}
	
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	/**
	 * Hands persistence of this control, including the dataset fields, to ControlRunManager and
	 * returns its success flag.
	 */
	public boolean save() {
		return ControlRunManager.saveDatasetToDB(this);
	}

	
	/**
	 * Returns a <root> with one <tr> per row on the requested page, followed by a <set> holding a
	 * row total in <pages> and the field definitions. The query runs unpaged, and paging happens
	 * while rows are copied.
	 */
	public String dataset_select(HttpServletRequest req) {
		String tmpValue = "", strsql = "", strPageNo = "", strPageSize = "", strFieldset = "";
		String databaseTypeName = "sqlserver";
		
		// 数据源名称，为空时使用默认数据源
		String dbName = req.getParameter("dbName");
		DBUtil dbUtil = new DBUtil();
		try {
			Element root, subEle;
			root = document.getRootElement();
			int count = 0;
			// Child elements are read by position: 0 SQL text, 1 page number, 2 page size, 3
			// comma-separated fields to hide, 4 database type name (default sqlserver). Extra
			// elements are ignored, and missing ones keep their initial values.
			for (Iterator iii = root.elementIterator(); iii.hasNext();) {
				subEle = (Element) iii.next();
				tmpValue = subEle.getText();

				switch (count) {
				case 0:
					strsql = tmpValue;
					logger.info("20080508 strsql:" + strsql);
					break;
				case 1:
					strPageNo = tmpValue;
					break;
				case 2:
					strPageSize = tmpValue;
					break;
				case 3:
					strFieldset = tmpValue;
					break;
				case 4:
					databaseTypeName = tmpValue;
					break;
				}
				count++;
			}
		} catch (Exception e) {
		}
		// Page number and size must be decimal integers; a missing element leaves an empty string,
		// and parseInt then throws NumberFormatException out of the method.
		int iPageNo = Integer.parseInt(strPageNo, 10);
		int iPageSize = Integer.parseInt(strPageSize, 10);

		strsql = GBTool.fcTrans(strsql);
		String tmpField[] = null;
		// An empty field set leaves tmpField null, so every field is reported visible.
		if (!strFieldset.equals(""))
		    tmpField = StringTools.split(strFieldset, ",");
		
		StringBuffer strX = new StringBuffer();
		strX.append("<root>");
		String sTmp = "", sTmp1 = "";
		int iField = 1, iCount = 1;
		int i = 1;
		try {
			// 从数据库中取数据填充XML
			ResultSetMetaData rsmd;

			// An empty dbName request parameter falls back to the data source name from
			// EgpManager.
			if(null == dbName || "".equals(dbName))
				dbName = EgpManager.getEgpDBName();
			dbUtil.executeSelect(dbName, strsql);
			rsmd = dbUtil.getMeta();

			// 先定义字段头数据
			StringBuffer sField = new StringBuffer();
			iCount = rsmd.getColumnCount();
			// One <field> header is built per result column, in column order.
			for (iField = 1; iField <= iCount; iField++) {
			    sTmp1 = rsmd.getColumnName(iField);
				String sT2 = null, sT3 = null, sT4 = null;
				try {
			        String tmpsql1 = "select chnname,fdsize,fddec from FC_FLDLIST where ";
				    // For Oracle both sides are lowercased before comparing, because Oracle
				    // metadata usually reports column names in upper case; other databases compare
				    // the name as reported.
				    if (databaseTypeName.equals("oracle")) {
				    	tmpsql1 += "lower(fdname)='"+ sTmp1.toLowerCase() + "' ";
				    } else {
				    	tmpsql1 += "fdname='"+ sTmp1 + "' ";
				    }
					if(null == dbName && "".equals(dbName))
						dbName = EgpManager.getEgpDBName();
					dbUtil.executeSelect(dbName,tmpsql1);
				    dbUtil.executeSelect(tmpsql1);
				    // With no FC_FLDLIST row, the label and size come from JDBC metadata and
				    // precision is 0. With a row, its chnname (or the column name if null), fdsize
				    // and fddec are used.
				    if ((dbUtil == null) || (dbUtil.size() <= 0)) {
				    	sT2 = rsmd.getColumnLabel(iField);
				    	sT3 = String.valueOf(rsmd.getColumnDisplaySize(iField));
				    	sT4 = "0";
	                } else {
				    	sT2 = dbUtil.getString(0, 0);
				    	if (sT2 == null) sT2 = sTmp1;
				    	sT3 = dbUtil.getString(0, 1);
				    	sT4 = dbUtil.getString(0, 2);
				    }
				} catch (Exception eee) {
					// If the lookup itself throws, metadata is used instead; if that also fails,
					// the label is empty and the size is 10.
					try {
				    	sT2 = rsmd.getColumnLabel(iField);
				    	sT3 = String.valueOf(rsmd.getColumnDisplaySize(iField));
					} catch (Exception eee1) {
					    sT2 = "";
					    sT3 = "10";
					}
					sT4 = "0";
				}
				// Field names are emitted lowercased, and this lowercased name is what gets
				// matched against the hidden-field list.
				sTmp1 = sTmp1.toLowerCase();
				String sFieldNameTmp = sTmp1;
				sField.append("<field><fieldname>" + sTmp1 + "</fieldname>");
		
				try {
				    sTmp1 = rsmd.getColumnTypeName(iField);
				} catch (Exception eee2) {
					sTmp1 = "varchar";
				}
				sTmp1 = sTmp1.toLowerCase();
				// Only char, varchar, decimal and int map to the Chinese type labels; any other
				// type name is emitted lowercased as reported.
				if (sTmp1.equals("char") || sTmp1.equals("varchar")) sTmp1 = "字符";
				if (sTmp1.equals("decimal")) sTmp1 = "实数";
				if (sTmp1.equals("int")) sTmp1 = "整数";
				
				sField.append("<datatype>" + sTmp1 + "</datatype>");
				sField.append("<displaylabel>" + sT2 + "</displaylabel>");
				sField.append("<size>" + sT3);
				sField.append("</size><precision>" + sT4
				        + "</precision><fieldkind>数据项</fieldkind>");
				sField.append("<defaultvalue></defaultvalue><displayformat></displayformat><isnull>否</isnull>");
				sField.append("<iskey>否</iskey>");
				sField.append("<valid>否</valid><procvalid>否</procvalid><link>否</link><target>_blank</target><href></href><visible>"
				        + dataset_select_sub(tmpField, sFieldNameTmp)
				        + "</visible><primarykey>否</primarykey></field>");
			}
			
			//开始填充数据
			long offset = (iPageNo - 1) * iPageSize;
			// With doSelected true and pagedSelect false, the full query runs again on the same
			// DBUtil, replacing the FC_FLDLIST lookup result.
			boolean doSelected = true;
			boolean pagedSelect = false;
			
			if (doSelected) {
				if(null != dbName && !"".equals(dbName)){
					if (pagedSelect)
						dbUtil.executeSelect(dbName,strsql,offset,iPageSize);
					else
						dbUtil.executeSelect(dbName,strsql);
				
				} else {
					if (pagedSelect)
						dbUtil.executeSelect(strsql, offset, iPageSize);
					else
						dbUtil.executeSelect(strsql);
				}
			}
			
			logger.debug("strsql:" + strsql);
			rsmd = dbUtil.getMeta();
			if ((dbUtil != null) && (dbUtil.size() > 0)) {
				for (int k = 0; k < dbUtil.size(); k++) {				
					// i is the 1-based index of every row, so page 2 with size 10 writes only rows
					// 11 to 20, and size -1 writes all rows.
					if ((i > ((iPageNo - 1) * iPageSize) && i <= (iPageNo * iPageSize)) || iPageSize == -1) {
					strX.append("<tr>");
					iCount = rsmd.getColumnCount();
					for (iField = 1; iField <= iCount; iField++) {
						String colName = rsmd.getColumnName(iField);
						// A null column name yields an <fcnull> placeholder instead of a cell.
						// Otherwise null values become empty and cells are XML-escaped.
						if (colName == null) {
						    strX.append("<fcnull></fcnull>");
						}
						else {
						    String sT = dbUtil.getString(k, iField - 1);
						    if (sT == null) sT = "";
						    sT = StringTools.repXml(sT);
						    strX.append("<td>" + sT + "</td>");
						}	
					}
				    strX.append("</tr>");
					}
				    i++;
				}
			}
			// After the loop i is one past the row count, so <pages> carries the total number of
			// rows fetched (0 for an empty result).
			i = i - 1;
			if (i >= 0) {
				strX.append("<set><pages>" + i + "</pages><fields>");
				strX.append(sField);
				strX.append("</fields></set>");
			}
			strX.append("</root>");
		} catch (Exception e) {
			sTmp = e.getMessage();
			e.printStackTrace();
		}
		return strX.toString();
	} // end dataset_select
	/**
	 * Returns "否" (hidden) when sFieldName matches any listed field, ignoring case, and "是"
	 * otherwise, including when the list is null.
	 */
	private String dataset_select_sub(String[] tmpField, String sFieldName) {
		if (tmpField != null) {	
			for (int jjj = 0; jjj < tmpField.length; jjj++) {
			    if (tmpField[jjj].equalsIgnoreCase(sFieldName))
				return "否";
			}
			return "是";
		}
		else
		    return "是";
	}
	
	/**
	 * Returns one page of rows restricted to named fields, in the same <root>/<tr>/<set> shape but
	 * with an empty <fields>. Here <pages> holds the record total from a count query. A non-empty
	 * strConn makes the page query run on its own JDBC connection.
	 */
	public String dataset_fields1(String strConn) {
		Connection tmpConn = null;
		Statement tmpStmt = null;

		String tmpValue = "", strsql = "", strPageNo = "", strPageSize = "";
		String sFormat = "";
		String multiResult = "";
		
		// 数据源名称，为空时使用默认数据源
		String dbName = req.getParameter("dbName");
		
		logger.debug("dataset数据源："+dbName);
		
		try {
			Element root, subEle;
			root = document.getRootElement();
			int count = 0;
			// Element order: 0 SQL, 1 page number, 2 page size, 3 semicolon-separated output field
			// names, 4 the value passed to RunForm.ModifySelect along with the request.
			for (Iterator iii = root.elementIterator(); iii.hasNext();) {
				subEle = (Element) iii.next();
				tmpValue = subEle.getText();

				switch (count) {
				case 0:
					strsql = tmpValue;
					break;
				case 1:
					strPageNo = tmpValue;
					break;
				case 2:
					strPageSize = tmpValue;
					break;
				case 3:
					sFormat = tmpValue;
					break;
				case 4:
					multiResult = tmpValue;
					break;					
				}
				count++;
			}
		} catch (Exception e) {
		}

		int iPageNo = Integer.parseInt(strPageNo, 10);
		int iPageSize = Integer.parseInt(strPageSize, 10);
		// Here a page size of -1 means 100 rows per page rather than all rows.
		if (iPageSize == -1)
			iPageSize = 100;	
		String[] tmpField = StringTools.split(sFormat, ";");

		strsql = GBTool.fcTrans(strsql);
		multiResult = GBTool.fcTrans(multiResult);

		StringBuffer strX = new StringBuffer();
		strX.append("<root>");
		String sTmp = "";
		int iField = 1, iCount = 1;
		int i = 1;
		ResultSet rs = null;
		//把变量用请求中的值替换掉
		strsql = RunForm.ModifySelect(req, strsql, multiResult);
		if (strsql.equals("")){
			return "<root><set><pages>0</pages><fields></fields></set></root>";
		}
		boolean orderByAtEnd=true;
		String strsqlCount="";
		// Collapsing two to four spaces lets the single "order by" search below match.
		strsql=strsql.replaceAll("order  by", "order by").replaceAll("order   by", "order by").replaceAll("order    by", "order by");
		try{
			// A separate count query is derived only when exactly one "order by" occurs after
			// position 0; otherwise the full SQL is wrapped for counting. The scan starts 6
			// characters in, at "by", and looks for the first ")".
			if(strsql.indexOf("order by")>0&&strsql.indexOf("order by")==strsql.lastIndexOf("order by")){			
			    String b=strsql.substring(strsql.indexOf("order by")+6, strsql.length());
			    int c=b.length();
				for(int j=0;j<c;j++)
				{
					String temp = b.substring(j,j+1);
					if(")".equals(temp))
					{
					  c=j;
					  orderByAtEnd=false;
					  break;
					}
				}
				if(orderByAtEnd)
				 strsqlCount=strsql.substring(0,strsql.indexOf("order by"));
				else{
	              // Example: for "select * from (select a from t order by a) x", b is "by a) x"
	              // and ")" is at 4, so "order by a" is replaced by a space through replaceAll,
	              // which treats it as a regex. With no ")", the SQL is cut just before "order
	              // by".
	              String replace=strsql.substring(strsql.indexOf("order by"), strsql.indexOf("order by")+6+c);
				  strsqlCount=strsql.replaceAll(replace, " ");
				}

			}
				
		}catch(Exception e){
			e.printStackTrace();
		}
		// oracle分页处理
		String pageNumStr="";
		if("".equals(strsqlCount))
			pageNumStr="select count(1) creator_pt_pagenum from ("+strsql+")";
		else
			pageNumStr="select count(1) creator_pt_pagenum from ("+strsqlCount+")";
		int pageNum=0;
		// Oracle rownum paging: for page 3 with size 20, the inner query keeps rows up to 60 and
		// the outer one keeps creator_pt_rn above 40, giving rows 41 to 60.
		strsql="select rownum creator_pt_rn,azp.* from ("+strsql+") azp where rownum<="+iPageNo*iPageSize;
		strsql="select * from ("+strsql+") azo where azo.creator_pt_rn >"+(iPageNo-1)*iPageSize;
		
		DBConn myCn = new DBConn();
      	
      	Connection pConn;
      	// A DBConn connection is opened in every case, even when strConn selects another database.
      	if(null != dbName && !"".equals(dbName))
      		pConn = myCn.open(dbName);
      	else
      		pConn = myCn.open();
      	
		Statement pStmt=null;
		try {
            pStmt = pConn.createStatement();
            // 给了连接串就使用连接串指定的数据库，否则使用连接池
            if (!strConn.equals("")) {
				String arr[]= StringTools.split(strConn, ",");
				// strConn must split into exactly four comma-separated parts: driver class, JDBC
				// URL, user and password. On this path no count query runs, so <pages> stays 0.
				if(arr.length !=4){
					throw new IllegalArgumentException("数据库的连接串："+strConn+"配置不正确! ");
				}
				Class.forName(arr[0]);
				tmpConn = DriverManager.getConnection(arr[1],arr[2],arr[3]); 
				tmpStmt = tmpConn.createStatement();
			    rs = tmpStmt.executeQuery(strsql);
			} else {
				// 获取总记录数
				logger.info("pageNumStr:"+pageNumStr);
				ResultSet temp = pStmt.executeQuery(pageNumStr);
				if(temp.next())
				pageNum=Integer.parseInt(temp.getString("CREATOR_PT_PAGENUM"));
				
				logger.info("strsql:"+strsql);
				rs = pStmt.executeQuery(strsql);
			}
			ResultSetMetaData rsmd = rs.getMetaData();

			int colCount = rsmd.getColumnCount();
			int fieldCount = tmpField.length;
			boolean bFind = false;
			// A requested field is kept only if it names a result column, ignoring case, whose
			// type is not image; otherwise it is blanked so its cells come out empty.
			for (int jjj = 0; jjj < fieldCount; jjj++) {
				bFind = false;
				for (int iii = 1; iii <= colCount; iii++) {
					if (tmpField[jjj].toUpperCase().equals(
							rsmd.getColumnName(iii).toUpperCase())) {
						if (rsmd.getColumnTypeName(iii).equals("image"))
							tmpField[jjj] = "";
						else
							bFind = true;
						break;
					}
				}
				if (!bFind)
					tmpField[jjj] = "";
			}
			
			// Cells follow the order of the field list, not the query's columns; read errors and
			// nulls give empty cells, and values are XML-escaped.
			for (; rs.next();) {
				strX.append("<tr>");
				for (int iii = 0; iii < fieldCount; iii++)
				{
					String sT="";	
					if (!tmpField[iii].equals("")) {
						try {
							sT = rs.getString(tmpField[iii]);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else
						sT = "";
					if (sT == null)
						sT = "";
					sT = StringTools.repXml(sT);
					strX.append("<td>" + sT + "</td>");
				}
				strX.append("</tr>");
			}

			if( pageNum>=0)
			{
				strX.append("<set>");
				   strX.append("<pages>"+pageNum+"</pages>");
				   strX.append("<fields></fields>"); 
				   strX.append("</set>");
			}
				
		    strX.append("</root>");
		} catch (Exception e) {
			sTmp = e.getMessage();
			logger.info("error",e);
		}finally{
			// Each resource is closed in its own try so one failure does not skip the rest; the
			// strConn statement and connection are closed only on that path.
			try {
				rs.close();
			} catch (Exception e1) {
			}
			// 使用连接串时另行关闭其语句和连接
            if(!strConn.equals(""))
			{
			     try{tmpStmt.close();}catch(Exception e){}
			     try{tmpConn.close();}catch(Exception e){}
			}
            
            try {
				pStmt.close();
			} catch (Exception e) {
				logger.info("关闭数据库状态对象出错");
				logger.info(e.getMessage());
			}
			try {
				pConn.close();
			} catch (Exception e) {
				logger.info("关闭数据库连接出错！");
				logger.info(e.getMessage());
			}
		}
		
		return strX.toString();
	}


	/**
	 * Standalone demo of a variant of the order-by stripping logic, run on a fixed string with
	 * results printed to standard output.
	 */
	public static void main(String[] arg) {
		
		String a = "select * order  from td_sm_user order    by user_id,ssdf";
		System.out.println(">>>>"+a.indexOf("order "));
		boolean flag=true;
	    String aa="";
		try{
		if(a.indexOf("order ")>0){			
	    String b=a.substring(a.indexOf("order by")+6, a.length());
	    int c=b.length();
		for(int i=0;i<c;i++)
		{
			String temp = b.substring(i,i+1);
			if(")".equals(temp))
			{
			  c=i;
			  flag=false;
			  break;
			}
				
		}
		if(flag)
		{
		 a=a.substring(0,a.indexOf("order"));	
		 System.out.println(">>>>"+a);
		 return;
		}else{
		
		String replace=a.substring(a.indexOf("order "), a.indexOf("order ")+6+c);
		 aa=a.replaceAll(replace, " ");
		 System.out.println(">>>>"+aa);
		 return;
		}
		}
		}catch(Exception e){
			e.printStackTrace();
		}
			
	}
}
