/*
 * Two JSP tag handlers carry checkbox options into an enclosing tree tag. ExtChekboxTag pushes its
 * checkbox options into the nearest enclosing ExtTreeTag, which only reads them later when that
 * tree tag ends.
 */
package com.meltano.eform.treetag;

import com.frameworkset.common.tag.BaseTag;

import javax.servlet.jsp.JspException;

public class ExtChekboxTag extends BaseTag{

	private static final long serialVersionUID = 1L;

	private String checkModel = "none";
	private boolean onlyLeafCheckable = false;
	

	public int doStartTag(){
		// The tag must be nested inside an ExtTreeTag, and it must sit in that tag's body so these
		// setters run before the tree's doEndTag builds its script.
		ExtTreeTag tree = (ExtTreeTag)findAncestorWithClass(this, ExtTreeTag.class);
		tree.setCheckboxCheckModel(checkModel);
		tree.setCheckboxOnlyLeafCheckable(onlyLeafCheckable);
		return SKIP_BODY;
	}
	public int doEndTag() throws JspException {
		// Restoring the defaults means a reused handler instance does not carry one page's
		// attributes into the next tag.
		checkModel = "none";
		onlyLeafCheckable = false;
		return super.doEndTag();
	}
	
	/**
	 * 级联选择方式
	 * 默认为：不级联选择
	 * 可选为：none(不级联)、all一次性完成、child只要子级、parent：只要父级
	 * @return
	 */
	public String getCheckModel() {
		return checkModel;
	}
	public void setCheckModel(String checkModel) {
		this.checkModel = checkModel;
	}
	/**
	 * 只允许选择页子级
	 * @return
	 */
	public boolean isOnlyLeafCheckable() {
		return onlyLeafCheckable;
	}
	public void setOnlyLeafCheckable(boolean onlyLeafCheckable) {
		this.onlyLeafCheckable = onlyLeafCheckable;
	}
}
