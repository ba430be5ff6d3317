/*
 * Holds one tree node's properties: id, display text, icon, and the leaf and expanded flags. The
 * flags default to false, so a node is a collapsed branch unless they are set, and the strings
 * stay null until assigned.
 */
package com.meltano.eform.treetag;

/**
 * 树节点：FileManager 返回给 Ext 树的 DWR 加载器（Ext.ux.DWRTreeLoader）的节点属性。
 */
public class Folder {

	private String id;
	private String text;
	private String icon;
	private boolean leaf;
	private boolean expanded;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
