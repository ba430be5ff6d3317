<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="java.util.Iterator,com.frameworkset.common.tag.tree.COMTree,com.frameworkset.common.tag.tree.itf.ITreeNode" %>
<%--
  Builds the bboss tree (a COMTree) named by ?tree=<class> as bboss's tree tag does (setPageContext, setMode,
  loadTree),
  rooted at ?rootid= (default 0) with the root's children, then expands each node of ?expand=<id>,<id>... in turn
  (setSon), as a user opening them would. The tree reads its own parameters (org_ids, userid, busids, appId, ...)
  from the request. Each node shows its id, name, type, whether it can expand (hasSon), its checkbox or radio value and its
  parameters (node_checkboxchecked, node_radiodisabled, nodeLink, ...).
  (bboss's tree tag itself renders through velocity templates and images of bboss's web distribution, which no
  package ships.)
--%>
<%!
	void write(JspWriter out, COMTree tree, ITreeNode node) throws java.io.IOException {
		out.print("<li id=\"" + node.getId() + "\" type=\"" + node.getType() + "\"" + (tree.hasSon(node) ? " class=\"folder\"" : "")
				+ " value=\"" + (node.getCheckboxValue() != null ? node.getCheckboxValue() : node.getRadioValue()) + "\""
				+ " params=\"" + node.getParams() + "\">" + node.getName());
		if (node.getChildren() != null && !node.getChildren().isEmpty()) {
			out.println("<ul>");
			for (Iterator it = node.getChildren().iterator(); it.hasNext();)
				write(out, tree, (ITreeNode) it.next());
			out.print("</ul>");
		}
		out.println("</li>");
	}
%>
<%
	COMTree tree = (COMTree) Class.forName(request.getParameter("tree")).newInstance();
	tree.setPageContext(pageContext);
	tree.setMode("dynamic");
	tree.loadTree(request.getParameter("rootid") == null ? "0" : request.getParameter("rootid"), "root", 1, false, null);
	if (request.getParameter("expand") != null) {
		for (String id : request.getParameter("expand").split(",")) {
			tree.setSon(tree.findNode(id));
		}
	}
%>
<html>
<head><title>tree</title></head>
<body>
<ul>
<% write(out, tree, tree.getRoot()); %>
</ul>
</body>
</html>
