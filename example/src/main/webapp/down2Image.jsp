<%@ page trimDirectiveWhitespaces="true" import="com.calnelin.ibsheet7.ibchart.image.Down2Image" %>
<%@ include file="/WEB-INF/temp.jspf" %>
<%
out.clear(); out = pageContext.pushBody();
Down2Image img = new Down2Image(request, response);
img.setPageEncoding("utf-8");
img.setPath(temp);
img.down2Image();
%>
