<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="java.util.ArrayList,java.util.List,com.meltano.eform.treetag.Item,com.meltano.security.AccessControl" %>
<%@ taglib uri="/WEB-INF/eform-ext.tld" prefix="ext" %>
<%--
  The Ext tags: an organisation and user tree whose nodes the Ext DWR loader asks of FileManager.getOrgUserById
  (for the signed-in user, below the organisation ?rootId=, default 0), with its checkbox model, and its menu; the
  tree's script variable is ?id= (default tree).
  Ext JS 2.x with Ext.ux.DWRTreeLoader and Ext.tree.TreeCheckNodeUI come from ext/ of the web app.
--%>
<%
	AccessControl control = AccessControl.getInstance();
	control.checkAccess(request, response);
	String rootId = request.getParameter("rootId") == null ? "0" : request.getParameter("rootId");
	String treeId = request.getParameter("id") == null ? "tree" : request.getParameter("id");
	String dwrCall = "function(id, callback){ FileManager.getOrgUserById(id, '" + control.getUserID() + "', '', '" + rootId + "', '1', callback); }";
	List<Item> items = new ArrayList<Item>();
	items.add(new Item("refresh", "刷新", "rightClickNode.reload();"));
	items.add(new Item("values", "选中项", "alert(getCheckValues());"));
%>
<html>
<head>
<title>ext</title>
<script type="text/javascript" src="<%=request.getContextPath()%>/ext/ext-base.js"></script>
<script type="text/javascript" src="<%=request.getContextPath()%>/ext/ext-all.js"></script>
<script type="text/javascript" src="<%=request.getContextPath()%>/ext/DWRTreeLoader.js"></script>
<script type="text/javascript" src="<%=request.getContextPath()%>/ext/TreeCheckNodeUI.js"></script>
<script type="text/javascript" src="<%=request.getContextPath()%>/dwr/engine.js"></script>
<script type="text/javascript" src="<%=request.getContextPath()%>/dwr/interface/FileManager.js"></script>
</head>
<body>
<ext:menu id="orgMenu" items="<%=items%>"/>
<ext:tree id="<%=treeId%>" el="orgTree" title="机构用户" treeModel="edit" rightClick="orgMenu" rootId="<%=rootId%>" rootText="机构"
          blankImg='<%=request.getContextPath() + "/ext/s.gif"%>'
          dwrCall="<%=dwrCall%>">
	<ext:checkbox checkModel="childCascade" onlyLeafCheckable="false"/>
</ext:tree>
</body>
</html>
