/*
 * Turns an EformDataBean result grid into an XML reply of the form
 * <root><tr><td>…</td></tr>…</root>. Columns are picked and ordered by the field list at index 3
 * of the String[] held in the thread-local tl, which is the format slot of the array getParam
 * returns. tl must be filled on the current thread before print runs, and print clears it however
 * it ends.
 */
package com.meltano.eform.javaBusiness;

import com.meltano.eform.bean.EformDataBean;
import com.meltano.eform.util.StringTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class EformOutput {
    /*
     *	日志变量声明:代表本类的日志器 
     */
	private static final Logger logger = Logger.getLogger( EformOutput.class.getName() ); 
    /**
     * 存放访问请求
     */
    public static ThreadLocal tl = new ThreadLocal();
	/**
	 * 设置输出接口的值
	 */
	public static void print(HttpServletResponse res,EformDataBean eformdatabean)
	{
		try {
			PrintWriter out = res.getWriter();
			String[] title=eformdatabean.getTitle();
			//生成栏目名与列下标索引的对应map
			HashMap titleMap=new HashMap();
			// Maps each column title to its index; if titles repeat, the last index wins.
			for(int i=0;i<title.length;i++)
			{
				titleMap.put(title[i],i);
			}
			String[][] data=eformdatabean.getData();
			int pages=eformdatabean.getPages();
			// A field list such as NAME;;AGE yields three cells per row, and the middle one is
			// always empty.
			String[] tmpField = StringTools.split(((String[]) tl.get())[3],
					";");
			StringBuffer strX = new StringBuffer();
			strX.append("<root>");
			for (int i = 0; i < data.length; i++) {
				strX.append("<tr>");
				for (int j = 0; j < tmpField.length; j++) {
					String td="";
					if(!tmpField[j].equals(""))
					{
						try{
						// A field that is not among the titles gives a null index, and unboxing it
						// throws; the exception is swallowed and the cell stays empty.
						td=data[i][(Integer)titleMap.get(tmpField[j])];}catch(Exception e){}
					}else{
						td="";
					}
					td=StringTools.repXml(td);
					strX.append("<td>" + td + "</td>");					
				}
				strX.append("</tr>");
			}
			// A negative page count leaves out the paging block.
			if (pages >= 0)
				strX.append("<set><pages>"+pages+"</pages>"+
						"<fields></fields>"+
						"</set>");
			strX.append("</root>");
			logger.info(strX.toString());
			out.print(strX.toString());
		} catch (Exception e) {
			try {
				PrintWriter out = res.getWriter();
				out.print(e.getMessage());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			
		} finally {
			// Removing the value stops a pooled request thread from seeing this request's
			// parameters later.
			tl.remove();//清空
		}
	}
	/**
	 * 获取参数值
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static String[] getParam(HttpServletRequest req) throws Exception{
		Document document=null;
		BufferedReader in=req.getReader();
		SAXReader reader = new SAXReader();
		//禁止解析外部实体
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		document = reader.read( in );				
		Element root=document.getRootElement();
		String strsql="";
		String strPageNo="";
		String strPageSize="";
		String sFormat="";
		String multiResult="";
		Element subEle;
		String tmpValue="";
		int count=0;
		// Children are read by position, not by name: the first five texts fill sql, page number,
		// page size, format and multi-result in that order. Any further children are ignored, and
		// missing ones stay empty strings.
		Iterator iterator=root.elementIterator();
		while(iterator.hasNext()){
			subEle=(Element)iterator.next();
			tmpValue=subEle.getText();
			switch (count) {
            case 0:strsql=tmpValue; break;
            case 1:strPageNo=tmpValue; break;
            case 2:strPageSize=tmpValue; break;
            case 3:sFormat=tmpValue; break;
            case 4:multiResult=tmpValue; break;
			}
			count++;
		}
		return new String[]{strsql,strPageNo,strPageSize,sFormat,multiResult};
	}
}
