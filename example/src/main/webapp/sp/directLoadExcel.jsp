<%@ page contentType="text/html; charset=utf-8" trimDirectiveWhitespaces="true" import="com.calnelin.sp.ibsheet7.ibsheet.excel.DirectLoadExcel" %>
<%@ include file="/WEB-INF/temp.jspf" %>
<%
DirectLoadExcel ex = new DirectLoadExcel(request, response);
ex.setPageEncoding("utf-8");
ex.setTempFolder(temp);
String frm = ex.getLoadFrm();
if ("".equals(frm)) ex.directLoadExcel(); // forwards to the ExtendParam's FP page
else out.print(frm);
%>
