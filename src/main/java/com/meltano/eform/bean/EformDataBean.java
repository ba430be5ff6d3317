/*
 * Carries a form's column titles, row data and page count as three independent properties; with
 * nothing set, the getters return empty arrays rather than null, and pages returns 0.
 */
package com.meltano.eform.bean;

/**
 * <p>Description: 后台JAVA代码返回给表单的数据：栏目名、数据行、总页数(小于0时不输出页信息)</p>
 */
public class EformDataBean {
	private String[] title = new String[0];
	private String[][] data = new String[0][];
	private int pages = 0;

	public String[] getTitle() {
		return title;
	}

	public void setTitle(String[] title) {
		this.title = title;
	}

	public String[][] getData() {
		return data;
	}

	public void setData(String[][] data) {
		this.data = data;
	}

	public int getPages() {
		return pages;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}
}
