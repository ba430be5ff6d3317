<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/pager-taglib.tld" prefix="pg" %>
<%--
  Pages through the bboss list (a DataInfoImpl) named by ?list=<class>, size= rows a page (default 10), showing for
  each row the fields named by ?fields=a,b,c. The other parameters stay on the request for the list class to read;
  bboss's pager takes the page from pager.offset.
--%>
<%
	String[] fields = request.getParameter("fields").split(",");
	String size = request.getParameter("size");
%>
<html>
<head><title>list</title></head>
<body>
<pg:listdata dataInfo='<%=request.getParameter("list")%>' keyName="rows"/>
<pg:pager maxPageItems='<%=size == null ? 10 : Integer.parseInt(size)%>' scope="request" data="rows" isList="false">
<p>total <pg:rowcount/></p>
<table>
<pg:list><tr><% for (String field : fields) { %><td><pg:cell colName="<%=field%>"/></td><% } %></tr>
</pg:list>
</table>
</pg:pager>
</body>
</html>
