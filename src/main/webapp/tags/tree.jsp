<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/treetag.tld" prefix="tree" %>
<%--
  Shows the bboss tree (a COMTree) named by ?tree=<class>, rooted at ?rootid= (default 0); a click on a node's
  expander asks this page again with bboss's expand=<node id>. The parameters the trees read (org_ids, userid,
  orgid, busids, appId, fileType) are kept on those links.
--%>
<%
	String type = request.getParameter("tree");
	String rootid = request.getParameter("rootid") == null ? "0" : request.getParameter("rootid");
%>
<html>
<head><title>tree</title></head>
<body>
<tree:tree tree="eform_tree" node="eform_tree.node" imageFolder="/eformsys/images/tree_images/" collapse="true"
           includeRootNode="true" mode="static-dynamic">
	<tree:param name="tree"/>
	<tree:param name="rootid"/>
	<tree:param name="org_ids"/>
	<tree:param name="userid"/>
	<tree:param name="orgid"/>
	<tree:param name="busids"/>
	<tree:param name="appId"/>
	<tree:param name="fileType"/>
	<tree:checkbox name="checkboxValues"/>
	<tree:radio name="radioValue"/>
	<tree:treedata treetype="<%=type%>" scope="request" rootid="<%=rootid%>" rootName="root"
	               expandLevel="1" showRootHref="false" needObserver="false"/>
</tree:tree>
</body>
</html>
