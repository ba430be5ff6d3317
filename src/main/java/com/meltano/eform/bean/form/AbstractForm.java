package com.meltano.eform.bean.form;

/**
 * <wlk>表单Bean抽象对象,供设计表单和表单Model对象继承</wlk>
 * 
 */
public abstract class AbstractForm {
	/**
	 * 表单id
	 */
	protected String djid;
	/**
	 * 表单内部编码
	 */
	protected String djsn;
	/**
	 * 表单名称
	 */
	protected String dj_name;
	/**
	 * 表单类型 ZW表单,XQ细群,CX查询
	 */
	protected String djlx;

	/**
	 * 表单元数据
	 */
	protected String designtext;
	/**
	 * 表单压缩元数据
	 */
	protected String xmltext;
	/**
	 * 表单位置EForm / uploadFile / uploadPicture / other
	 */
	protected String djposition;

	/**
	 * 表单功能描述
	 */
	protected String isfunction;

	/**
	 * 表单数据表
	 */
	protected String stmptable;

	/**
	 * Sets nothing; the subclass constructors assign djlx, and give isfunction and stmptable empty
	 * strings rather than null.
	 */
	public AbstractForm() {

	}

	/**
	 * @return the djid
	 */
	public String getDjid() {
		return djid;
	}

	/**
	 * @param djid
	 *            the djid to set
	 */
	public void setDjid(String djid) {
		// Does not touch djsn; subclasses copy djid into djsn only in their constructors, so the
		// two can differ after this call.
		this.djid = djid;
	}

	/**
	 * @return the djsn
	 */
	public String getDjsn() {
		return djsn;
	}

	/**
	 * @param djsn
	 *            the djsn to set
	 */
	public void setDjsn(String djsn) {
		this.djsn = djsn;
	}

	/**
	 * @return the dj_name
	 */
	public String getDj_name() {
		return dj_name;
	}

	/**
	 * @param dj_name
	 *            the dj_name to set
	 */
	public void setDj_name(String dj_name) {
		this.dj_name = dj_name;
	}

	/**
	 * @return the djlx
	 */
	public String getDjlx() {
		return djlx;
	}

	/**
	 * @param djlx
	 *            the djlx to set
	 */
	public void setDjlx(String djlx) {
		// Subclass constructors preset this to FormKey.DJLX; a value set here replaces it.
		this.djlx = djlx;
	}

	/**
	 * @return the designtext
	 */
	public String getDesigntext() {
		return designtext;
	}

	/**
	 * @param designtext
	 *            the designtext to set
	 */
	public void setDesigntext(String designtext) {
		this.designtext = designtext;
	}

	/**
	 * @return the xmltext
	 */
	public String getXmltext() {
		return xmltext;
	}

	/**
	 * @param xmltext
	 *            the xmltext to set
	 */
	public void setXmltext(String xmltext) {
		this.xmltext = xmltext;
	}

	/**
	 * @return the djposition
	 */
	public String getDjposition() {
		return djposition;
	}

	/**
	 * @param djposition
	 *            the djposition to set
	 */
	public void setDjposition(String djposition) {
		this.djposition = djposition;
	}

	/**
	 * @return the isfunction
	 */
	public String getIsfunction() {
		return isfunction;
	}

	/**
	 * @param isfunction
	 *            the isfunction to set
	 */
	public void setIsfunction(String isfunction) {
		this.isfunction = isfunction;
	}

	/**
	 * @return the stmptable
	 */
	public String getStmptable() {
		return stmptable;
	}

	/**
	 * @param stmptable
	 *            the stmptable to set
	 */
	public void setStmptable(String stmptable) {
		this.stmptable = stmptable;
	}

}
