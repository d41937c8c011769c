<%@ page trimDirectiveWhitespaces="true" import="com.calnelin.sp.ibsheet7.ibsheet.excel.Down2Excel, org.apache.poi.ss.usermodel.Workbook" %>
<%
out.clear(); out = pageContext.pushBody();
Down2Excel ex = new Down2Excel(request, response);
ex.setPageEncoding("utf-8");
ex.setWebRoot(application.getRealPath("/"));
ex.setData(ex.getData());
Workbook wb = ex.makeExcel();
wb.write(ex.getOutputStream());
%>
