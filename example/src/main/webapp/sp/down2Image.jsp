<%@ page trimDirectiveWhitespaces="true" import="com.calnelin.sp.ibsheet7.ibchart.image.Down2Image" %>
<%@ include file="/WEB-INF/temp.jspf" %>
<%
out.clear(); out = pageContext.pushBody();
new Down2Image().DownloadImage(request, response, temp, true);
%>
