<%@ page trimDirectiveWhitespaces="true" import="com.calnelin.ibsheet7.ibsheet.hwpml.Down2Hml" %>
<%
out.clear(); out = pageContext.pushBody();
Down2Hml hml = new Down2Hml(request, response, "utf-8");
hml.makeHML();
hml.down2File();
%>
