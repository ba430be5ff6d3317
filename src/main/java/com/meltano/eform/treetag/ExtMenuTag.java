/*
 * ExtMenuTag writes a script element that declares a global Ext.menu.Menu variable named after the
 * tag id, with one entry per Item in the items list. The body is evaluated first, and the
 * JavaScript is built and printed only in doEndTag. Item values are pasted into the script as raw
 * text, inside single quotes or, for onClick, as statements.
 */
package com.meltano.eform.treetag;

import com.frameworkset.common.tag.BaseTag;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;

public class ExtMenuTag extends BaseTag{

	private static final long serialVersionUID = 1L;

	private String id = "";
	private String cls = "";
	private List<Item> items = new ArrayList<Item>();
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public List<Item> getItems() {
		return items;
	}
	
	public void setItems(List<Item> items) {
		this.items = items;
	}
	
	@Override
	public int doStartTag() throws JspException {
		// The body is included, so anything that fills items has to run inside it before doEndTag
		// reads the list.
		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException {
		try{
			StringBuffer resultJavaScript = new StringBuffer();
			resultJavaScript.append("<script type=\"text/javascript\">\r\n");
						    								
					// With an empty id nothing is declared, and the output is just an empty script
					// element.
					if(!id.equals("")){
						resultJavaScript.append("var "+id+" = new Ext.menu.Menu({\r\n");	
						resultJavaScript.append(" \tid :'"+id+"', \r\n");
						
						//Items
						resultJavaScript.append("\t\titems : [");
						if (items != null) {
							int i = 0;
							int len = items.size();
							for (i = 0; i < len; i++) {
								Item item = items.get(i);
								resultJavaScript.append("\t\t{\r\n");
								// Every item becomes an object literal, and id, text, icon,
								// iconCls and cls are quoted as strings while disabled goes in as
								// a bare boolean.
								resultJavaScript.append("\t\t\tid:'"+item.getId()+"', \r\n");
								resultJavaScript.append("\t\t\ttext : '"+item.getText() + "', \r\n");
								resultJavaScript.append("\t\t\ticon : '"+item.getIcon() + "', \r\n");
								resultJavaScript.append("\t\t\ticonCls : '"+item.getIconCls() + "', \r\n");
								resultJavaScript.append("\t\t\tcls : '"+item.getCls() + "', \r\n");
								resultJavaScript.append("\t\t\tdisabled : "+item.isDisabled() + ", \r\n");
								resultJavaScript.append("\t\t\thandler:function (node){  \r\n");
									// A non-empty onClick string becomes the body of the handler
									// function; an empty one leaves a handler that does nothing.
									if (!item.getOnClick().equals("")){
										resultJavaScript.append("\t\t      \t"+item.getOnClick()+"\r\n");
									}
								resultJavaScript.append("\t\t\t}\r\n");
								// Only the last item gets no trailing comma. For three items the
								// output is {..},{..},{..} inside items : [ ].
								if(i == len-1){
									resultJavaScript.append("\t\t}\r\n");	//end
								} else {
									resultJavaScript.append("\t\t},");	//end
								}
							}
						}
						//End Items
						
						resultJavaScript.append("\t]    \r\n");
						resultJavaScript.append("}); \r\n");
					}
								
			resultJavaScript.append("</script>\r\n");
			out.print(resultJavaScript.toString());
			return EVAL_PAGE;
		}catch(Exception e){
			// Any failure while building or printing is rethrown as a JspException that keeps only
			// the original message.
			throw new JspException(e.getMessage());
		}
	}

	public String getCls() {
		return cls;
	}

	public void setCls(String cls) {
		this.cls = cls;
	}





}
