<%@ page contentType="text/html; charset=utf-8" trimDirectiveWhitespaces="true" import="com.calnelin.ibsheet7.ibsheet.text.LoadText" %>
<%@ include file="/WEB-INF/temp.jspf" %>
<%
LoadText txt = new LoadText(request, response);
txt.setRemoveBom(true);
txt.setPageEncoding("utf-8");
txt.setTempFolder(temp);
out.print(txt.LoadText());
%>
