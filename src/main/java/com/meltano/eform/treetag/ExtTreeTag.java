/*
 * ExtTreeTag emits a target div and a script that builds an Ext TreePanel on Ext.onReady, fed by
 * an Ext.ux.DWRTreeLoader. Attributes and the checkbox options set by a nested ExtChekboxTag
 * collect in fields until doEndTag, which turns them into one JavaScript string, logs it, prints
 * it and then resets most fields to their defaults. treeModel "edit" adds drag-and-drop, drop
 * alerts and an optional context menu. A checkModel other than "none" switches nodes to
 * Ext.tree.TreeCheckNodeUI. The page also gets globals rightClickNode, a variable named by id, and
 * getCheckValues.
 */
package com.meltano.eform.treetag;

import com.meltano.eform.bean.form.RunForm;
import com.frameworkset.common.tag.BaseTag;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;

public class ExtTreeTag extends BaseTag{
	
	private static final Logger	logger			= Logger.getLogger(RunForm.class.getName());
	
	private static final long serialVersionUID = 1L;
	
	private String blankImg = "http://extjs.com/s.gif";
	
	private String id = "";
	private String el = "";						//tree的div层id
	private String title = "";					//tree标题
	private String titleAlign = "left";			//tree标题位置
	private boolean rootVisible = true;			//根显示
	private boolean autoScroll = true;			//自动滚动条
	private boolean autoHeight = true;			//自动高度
	/**
	 * Only the exact value "edit" turns on enableDD, the nodedrop alerts and the context-menu
	 * wiring; any other value gives a plain tree.
	 */
	private String treeModel = "";				//tree模式(编辑or读取)
	private String dwrCall = "";				//dwr调用
	private String rightClick = "";				//右键菜单
	/**
	 * Raw JavaScript for extra TreePanel properties, inserted verbatim with a trailing comma, so
	 * it must hold complete "key: value" pairs.
	 */
	private String other = "";					//其他属性{}
	
	private String rootId = "0";
	private String rootText = "根节点";
	private boolean rootExpanded = false;		//根是否展开
	/**
	 * "async" gives an Ext.tree.AsyncTreeNode root; any other value gives a plain
	 * Ext.tree.TreeNode.
	 */
	private String rootType = "async";			//根加载方式{sync:非异步加载}
	private boolean rootAllowChildren = true;	//根是否有子节点
	private String rootHref = "";
	private String rootIcon = "";
	private String rootOther = "";				//其他属性{}
		
	/**
	 * These two fields are filled by a nested ExtChekboxTag through the setters below, not only by
	 * tag attributes.
	 */
	private String checkboxCheckModel = "none";
	private boolean checkboxOnlyLeafCheckable = false;
		
	
	@Override
	public int doStartTag() throws JspException {
		// The body is included so a nested checkbox tag can set its options before doEndTag reads
		// them.
		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException {
		try{
			StringBuffer resultJavaScript = new StringBuffer();
			resultJavaScript.append("<div id='"+el+"'></div>\r\n");
			resultJavaScript.append("<script type=\"text/javascript\">\r\n");
			
			// These globals are declared outside Ext.onReady so page code can reach the tree, the
			// right-clicked node and getCheckValues, which stays a no-op until the tree is
			// rendered.
			resultJavaScript.append("var rightClickNode = null;\r\n");
			resultJavaScript.append("var "+id+" = null;\r\n");
			resultJavaScript.append("var getCheckValues = Ext.emptyFn;\r\n");
			
			resultJavaScript.append("Ext.BLANK_IMAGE_URL = '"+blankImg+"';\r\n");
										
			resultJavaScript.append("Ext.onReady(function() {\r\n");
			
			resultJavaScript.append(id+" = new Ext.tree.TreePanel({\r\n");													//id
				resultJavaScript.append("\t\tel \t\t\t\t\t:'"+el+"',\r\n");											//el
				// This changes the title field itself, wrapping it in a paragraph aligned by
				// titleAlign, for example <p align=left>Units</p>. The reset at the end puts it
				// back to empty.
				if(!title.equals("")) title = "<p align="+titleAlign+">"+title+"</p>";
				resultJavaScript.append("\t\ttitle \t\t\t\t: '"+title+"',\r\n");										//标题
				resultJavaScript.append("\t  \trootVisible \t\t: "+rootVisible+",\r\n");									//根显示
				
				// These are always written into the panel config, even when no checkbox tag is
				// nested, so the defaults "none" and false appear.
				resultJavaScript.append("\t\tcheckModel \t\t\t:'"+checkboxCheckModel+"',\r\n");					//checkbox级联选择方式
				resultJavaScript.append("\t\tonlyLeafCheckable \t: "+checkboxOnlyLeafCheckable+",\r\n");	//只允许选择子级
				
				resultJavaScript.append("\t  \tautoHeight \t\t\t: "+autoHeight+",\r\n");									//自动高度
				resultJavaScript.append("\t  \tanimate \t\t\t: false,\r\n");												//是否带动画效果
				resultJavaScript.append("\t\tautoScroll \t\t\t: "+autoScroll+",\r\n");									//自动滚动条
				
				if(treeModel.equals("edit")) resultJavaScript.append("\t\t\tenableDD \t\t\t: true,\r\n");					//treeMode拖动(编辑)
				
				// The other text follows this line unquoted, then the root config.
				resultJavaScript.append("\t\tselModel \t\t\t: new Ext.tree.MultiSelectionModel(),\r\n");				//多选模式
				
				//Other://其他
				if(!other.equals("")) resultJavaScript.append(other+",\r\n");
				
				//Root
				if (rootType.equals("async")){
					// The root is the first nested object, and its properties come next; id is
					// written last without a comma so each optional property before it can end
					// with one.
					resultJavaScript.append("\t\troot \t\t\t\t: new Ext.tree.AsyncTreeNode({\r\n");						//根节点{异步加载}
				}else{
					resultJavaScript.append("\t\troot \t\t\t\t: new Ext.tree.TreeNode({\r\n");							//根节点{同步加载}
				}
					resultJavaScript.append("\t\t\ttext \t\t: '"+rootText+"', \r\n");									//根名称
					
					resultJavaScript.append(" \t\thasChildren\t:"+rootAllowChildren+",\r\n");							//根是否有子节点
					resultJavaScript.append(" \t\texpanded\t:"+rootExpanded+",\r\n");								//根是否展开
					
					if (!rootHref.equals("")) resultJavaScript.append(" \t\thref\t:'"+rootHref+"',\r\n");			
					if (!rootIcon.equals("")) resultJavaScript.append(" \t\ticon\t:'"+rootIcon+"',\r\n");
					if (!rootOther.equals("")) resultJavaScript.append(rootOther+",\r\n");
					
					resultJavaScript.append("\t\t    id \t\t\t: '"+rootId+"'\r\n");									//根id 
				resultJavaScript.append("  \t}),\r\n");
			
				resultJavaScript.append("\t  \tloader \t\t\t\t: new Ext.ux.DWRTreeLoader({\r\n");		
					// dwrCall is pasted as a raw expression with no trailing comma. A comma is
					// added only if baseAttrs follows, which keeps the loader literal valid.
					resultJavaScript.append("\t     \tdwrCall \t: "+dwrCall);									//dwr调用
					
					logger.info("checkboxCheckModel========="+checkboxCheckModel);
					// With checkboxes enabled, every node the loader creates uses TreeCheckNodeUI,
					// which draws the checkbox.
					if(!checkboxCheckModel.equals("none")){
						resultJavaScript.append(",\r\n");
						resultJavaScript.append("\t   \t\tbaseAttrs\t: { uiProvider: Ext.tree.TreeCheckNodeUI }\r\n");
					}
					resultJavaScript.append("\t  \t})\r\n");
				resultJavaScript.append("});\r\n");
				
				if(!checkboxCheckModel.equals("none")){
				// An empty check listener is registered only when checkboxes are enabled.
				resultJavaScript.append(id+".on(\"check\",function(node,checked){});\r\n");
				}
				if(treeModel.equals("edit")){
				// The drop listener only reports where the node landed (append, above or below the
				// target) through alert, using the nodes' text.
				resultJavaScript.append(id+".on('nodedrop', function(e){\r\n");										//拖动事件
				resultJavaScript.append("    if(e.point=='append'){\r\n");
				resultJavaScript.append("        alert('当前\"【'+e.dropNode.text+'】\"被放到目录\"【'+e.target.text+'】\"下！');\r\n");	//'append':追加到下面
				resultJavaScript.append("    }\r\n");
				resultJavaScript.append("    else if(e.point=='above'){ \r\n");
				resultJavaScript.append("        alert('当前\"'+e.dropNode.text+'\"放在了\"'+e.target.text+'\"上面！'); \r\n");	//'above':上面
				resultJavaScript.append("    }else if(e.point=='below'){\r\n");
				resultJavaScript.append("        alert('当前\"'+e.dropNode.text+'\"放在了\"'+e.target.text+'\"下面！');\r\n");	//'below':下面
				resultJavaScript.append("    } \r\n");
				resultJavaScript.append("});\r\n");	
				}
				//右键
				if(treeModel.equals("edit")){
				     if(!rightClick.equals("")){ 
					// The listener is registered before var rightClick is assigned, but the
					// handler reads rightClick only when an event fires, after this script has
					// run. rightClickNode keeps the clicked node for the menu's handlers.
					resultJavaScript.append(id+".on('contextmenu',function(node,event){\r\n");								//右键事件
					resultJavaScript.append("    event.preventDefault();\r\n");
					resultJavaScript.append("    rightClick.showAt(event.getXY());\r\n");
					resultJavaScript.append("    rightClickNode = node;\r\n");
					resultJavaScript.append("});\r\n");
					// rightClick is inserted as a raw JavaScript expression, such as the name of a
					// menu variable declared elsewhere on the page.
					resultJavaScript.append("var rightClick = "+rightClick+";\r\n");
				     }
				}
				
				resultJavaScript.append(id+".render();\r\n");
				// Assigned only after render, getCheckValues returns the ids of the checked nodes
				// through getChecked('id').
				resultJavaScript.append("\t\tgetCheckValues = function(){\r\n");
				resultJavaScript.append("   \t\treturn "+id+".getChecked('id');\r\n");
				resultJavaScript.append("\t\t}\r\n");
			resultJavaScript.append("});\r\n");
			
			resultJavaScript.append("</script>\r\n");
			// The whole generated script is logged at info level before it is written to the page.
			logger.info(resultJavaScript);
			out.print(resultJavaScript.toString());
			//初始化
			blankImg = "http://extjs.com/s.gif";
			
			// Resetting after printing lets a reused handler instance start the next tree from
			// these defaults.
			el = "";						//tree的div层id
			title = "";					//tree标题
			rootVisible = true;			//根显示
			autoScroll = true;			//自动滚动条
			autoHeight = true;			//自动高度
			treeModel = "";				//tree模式(编辑or读取)
			dwrCall = "";				//dwr调用
			rightClick = "";				//右键菜单
			other = "";					//其他属性{}
			
			rootId = "0";
			rootText = "根节点";
			rootExpanded = false;		//根是否展开
			rootType = "async";			//根加载方式{sync:非异步加载}
			rootAllowChildren = true;	//根是否有子节点
			rootHref = "";
			rootIcon = "";
			rootOther = "";				//其他属性{}
				
			checkboxCheckModel = "none";
			checkboxOnlyLeafCheckable = false;
			
			return EVAL_PAGE;
		}catch(Exception e){
			// Any failure is wrapped in a JspException that keeps only the message text.
			throw new JspException(e.getMessage());
		}
	}

	/**
	 * 要装载tree的层
	 * @return
	 */
	public String getEl() {
		return el;
	}
	public void setEl(String el) {
		this.el = el;
	}
	/**
	 * 
	 * 是否自动高度
	 * @return
	 */
	public boolean isAutoHeight() {
		return autoHeight;
	}
	public void setAutoHeight(boolean autoHeight) {
		this.autoHeight = autoHeight;
	}
	public boolean isRootVisible() {
		return rootVisible;
	}
	public void setRootVisible(boolean rootVisible) {
		this.rootVisible = rootVisible;
	}

	/**
	 * 级联选择方式
	 * 默认为：不级联选择
	 * 可选为：none(不级联)、all一次性完成、child只要子级、parent：只要父级
	 * @return
	 */
	public String getCheckboxCheckModel() {
		return checkboxCheckModel;
	}
	public void setCheckboxCheckModel(String checkboxCheckModel) {
		this.checkboxCheckModel = checkboxCheckModel;
	}
	/**
	 * 只允许选择页子级
	 * @return
	 */
	public boolean isCheckboxOnlyLeafCheckable() {
		return checkboxOnlyLeafCheckable;
	}
	public void setCheckboxOnlyLeafCheckable(boolean checkboxOnlyLeafCheckable) {
		this.checkboxOnlyLeafCheckable = checkboxOnlyLeafCheckable;
	}
	/**
	 * 是否自动产生滚动条
	 * @return
	 */
	public boolean isAutoScroll() {
		return autoScroll;
	}

	public void setAutoScroll(boolean autoScroll) {
		this.autoScroll = autoScroll;
	}

	/**
	 * tree标题
	 * @return
	 */
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Root的id
	 * @return
	 */
	public String getRootId() {
		return rootId;
	}

	public void setRootId(String rootId) {
		this.rootId = rootId;
	}
	/**
	 * Root的text字符
	 * @return
	 */
	public String getRootText() {
		return rootText;
	}

	public void setRootText(String rootText) {
		this.rootText = rootText;
	}

	/**
	 * dwr调用
	 * @return
	 */
	public String getDwrCall() {
		return dwrCall;
	}

	public void setDwrCall(String dwrCall) {
		this.dwrCall = dwrCall;
	}
	/**
	 * 其他属性的设置{}
	 * @return
	 */
	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}
	/**
	 * blankImg的地址
	 * @return
	 */
	public String getBlankImg() {
		return blankImg;
	}

	public void setBlankImg(String blankImg) {
		this.blankImg = blankImg;
	}
	/**
	 * 树的类型：edit(有拖动和右键事件)，其他值只显示树本身
	 * @return
	 */
	public String getTreeModel() {
		return treeModel;
	}

	public void setTreeModel(String treeModel) {
		this.treeModel = treeModel;
	}
	/**
	 * 右键菜单引用
	 * @return
	 */
	public String getRightClick() {
		return rightClick;
	}

	public void setRightClick(String rightClick) {
		this.rightClick = rightClick;
	}

	public boolean isRootExpanded() {
		return rootExpanded;
	}

	public void setRootExpanded(boolean rootExpanded) {
		this.rootExpanded = rootExpanded;
	}

	public boolean isRootAllowChildren() {
		return rootAllowChildren;
	}

	public void setRootAllowChildren(boolean rootAllowChildren) {
		this.rootAllowChildren = rootAllowChildren;
	}

	public String getRootHref() {
		return rootHref;
	}

	public void setRootHref(String rootHref) {
		this.rootHref = rootHref;
	}

	public String getRootIcon() {
		return rootIcon;
	}

	public void setRootIcon(String rootIcon) {
		this.rootIcon = rootIcon;
	}

	public String getRootOther() {
		return rootOther;
	}

	public void setRootOther(String rootOther) {
		this.rootOther = rootOther;
	}

	public String getRootType() {
		return rootType;
	}

	public void setRootType(String rootType) {
		this.rootType = rootType;
	}
	
	public String getTitleAlign() {
		return titleAlign;
	}

	public void setTitleAlign(String titleAlign) {
		this.titleAlign = titleAlign;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
