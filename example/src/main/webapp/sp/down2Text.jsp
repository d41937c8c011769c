<%@ page trimDirectiveWhitespaces="true" import="com.calnelin.sp.ibsheet7.ibsheet.text.Down2Text" %>
<%@ include file="/WEB-INF/temp.jspf" %>
<%
out.clear(); out = pageContext.pushBody();
Down2Text txt = new Down2Text(request, response);
txt.setPageEncoding("utf-8");
txt.setTempFolder(temp);
txt.down2Text();
%>
