<%@ page trimDirectiveWhitespaces="true" import="com.calnelin.ibsheet7.ibsheet.text.Down2Text" %>
<%
out.clear(); out = pageContext.pushBody();
Down2Text txt = new Down2Text(request, response);
txt.setPageEncoding("utf-8");
txt.setDownEncoding("utf-8");
txt.down2Text();
%>
