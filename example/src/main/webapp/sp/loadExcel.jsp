<%@ page contentType="text/html; charset=utf-8" trimDirectiveWhitespaces="true" import="com.calnelin.sp.ibsheet7.ibsheet.excel.LoadExcel" %>
<%@ include file="/WEB-INF/temp.jspf" %>
<%
LoadExcel ex = new LoadExcel(request, response);
ex.setPageEncoding("utf-8");
ex.setTempFolder(temp);
String frm = ex.getLoadFrm();
out.print("".equals(frm) ? ex.LoadExcel() : frm);
%>
