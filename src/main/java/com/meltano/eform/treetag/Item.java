/*
 * Describes one menu item. Only the constructor sets values, namely id, text and onClick, and
 * there are no setters. Icon, iconCls and cls therefore stay empty strings, and disabled stays
 * false for every instance.
 */
package com.meltano.eform.treetag;

/**
 * 菜单项：ExtMenuTag 写出的 Ext.menu.Menu 的一项。
 */
public class Item {

	private String id = "";
	private String text = "";
	private String icon = "";
	private String iconCls = "";
	private String cls = "";
	private boolean disabled = false;
	private String onClick = "";

	public Item(String id, String text, String onClick) {
		this.id = id;
		this.text = text;
		this.onClick = onClick;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getIcon() {
		return icon;
	}

	public String getIconCls() {
		return iconCls;
	}

	public String getCls() {
		return cls;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public String getOnClick() {
		return onClick;
	}
}
