/*
 * Reads a form's stored XML text from FC_BILLZL by djid and pulls dataset information out of it
 * with string cuts and dom4j parsing. getDatasetList collects the text of every child element of
 * each dataset element; getDatasetBean cuts out one fc:dataset block, reads its saveastable value
 * and builds a FieldBean per field element. Both use only the first row's first column and, on SQL
 * or parse errors, print the stack trace and return the list or bean as filled so far.
 */
package com.meltano.eform.util;

import com.meltano.eform.bean.DatasetBean;
import com.meltano.eform.bean.FieldBean;
import com.frameworkset.common.poolman.PreparedDBUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XmlParse{
	private static final Logger logger = Logger.getLogger(XmlParse.class.getName());
	public XmlParse(){}
	
	public List getDatasetList(String djid) {
		List list = new ArrayList();
		
		PreparedDBUtil dbutil = new PreparedDBUtil();
		String strsql = "select xmltext from FC_BILLZL where djid=?";
		try {
			dbutil.preparedSelect(strsql);
			dbutil.setString(1, djid);
			dbutil.executePrepared();
			if (dbutil != null && dbutil.size() > 0) {
				String sXml = "";
				sXml = dbutil.getString(0,0);
				// The start is 9 past "contxml=": the 8-character marker plus one character after
				// it; without the marker indexOf gives -1 and the cut starts at index 8.
				sXml = sXml.substring(sXml.indexOf("contxml=") + 9);
				// Adding 7, the length of "</root>", keeps the closing tag so the text parses as
				// one document; anything after it is dropped.
				sXml = sXml.substring(0, sXml.indexOf("</root>") + 7);
				try {
					Document document = DocumentHelper.parseText(sXml);
					Element root = document.getRootElement();
					Iterator iterator = root.elementIterator("dataset");
					while (iterator.hasNext()) {
						Element element = (Element) iterator.next();
						Iterator iterator2 = element.elementIterator();
						while (iterator2.hasNext()) {
							Element element2 = (Element) iterator2.next();
							list.add(element2.getText());
						}
					}
					return list;
				} catch (DocumentException e1) {
					e1.printStackTrace();
				}
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return list;
	}
	
	/**
	 * An unknown djid or dataset id gives an empty bean; id and saveastable are set before the
	 * fields are parsed, so a parse failure still returns them.
	 */
	public DatasetBean getDatasetBean(String djid, String datasetId) {
		DatasetBean datasetBean = new DatasetBean();
		PreparedDBUtil dbutil = new PreparedDBUtil();
		String strsql = "select xmltext from FC_BILLZL where djid=?";
		try {
			dbutil.preparedSelect(strsql);
			dbutil.setString(1, djid);
			dbutil.executePrepared();
			if(dbutil!=null && dbutil.size()>0){
				String sXml = "";
				sXml = dbutil.getString(0,0);
				// The id ends at a space or at the tag's end, so id=ds1 does not match id=ds10; a form
				// without the dataset gives the empty bean.
				Matcher m = Pattern.compile("<fc:dataset id=" + Pattern.quote(datasetId) + "[\\s>]").matcher(sXml);
				if (!m.find())
					return datasetBean;
				sXml = sXml.substring(m.start());
				// Adding 13, the length of "</fc:dataset>", ends the block at the first closing
				// tag after the match.
				sXml = sXml.substring(0,sXml.indexOf("</fc:dataset>") + 13);
				logger.info("");
				logger.info("dataset:" + sXml);
				
				String saveastable = ""; //表名
				if(sXml.indexOf("saveastable") != -1){					
					// The offset 13 skips "saveastable" (11 characters) and two more, as in
					// saveastable="T_A", so the value is read up to the next double quote, giving
					// T_A.
					saveastable = sXml.substring(sXml.indexOf("saveastable") + 13);
					saveastable = saveastable.substring(0,saveastable.indexOf("\""));
				}
				logger.info("saveastable:" + saveastable);
					
				// Adding 9 keeps the whole "</fields>" tag; the cut becomes its own document whose
				// root is fields.
				String fields = sXml.substring(sXml.indexOf("<fields>"),sXml.indexOf("</fields>") + 9);
				logger.info("fields:" + fields);
				
				FieldBean fieldBean = null;
				datasetBean.setId(datasetId);
				datasetBean.setSaveastable(saveastable);
				
				try {					
					Document document = DocumentHelper.parseText(fields);
					Element root = document.getRootElement();
					
					Iterator iterator = root.elementIterator("field");
					
					List fieldsList = new ArrayList(); //字段集合
					while (iterator.hasNext()) {					
						Element element = (Element) iterator.next();					
						String fdname = element.elementTextTrim("fieldname");
						String chname = element.elementTextTrim("displaylabel");
						
						fieldBean = new FieldBean();
						fieldBean.setFdname(fdname);
						fieldBean.setChname(chname);
						fieldsList.add(fieldBean);
					}					
					datasetBean.setFieldsList(fieldsList);					
					return datasetBean;
					
				} catch (DocumentException e1) {
					e1.printStackTrace();
				}
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return datasetBean;		
	}
}
