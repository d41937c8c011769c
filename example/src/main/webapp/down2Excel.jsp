<%@ page trimDirectiveWhitespaces="true" import="com.calnelin.ibsheet7.ibsheet.excel.*, org.apache.poi.ss.usermodel.Workbook" %>
<%@ include file="/WEB-INF/temp.jspf" %>
<%
out.clear(); out = pageContext.pushBody();
Down2Excel ex = new Down2Excel();
ex.setService(request, response);
ex.setPageEncoding("utf-8");
ex.setWebRoot(application.getRealPath("/"));
ex.setTempRoot(temp);
ex.setData(ex.getData());
String pw = ex.getWorkbookPassword();
Workbook wb = ex.makeExcel();
if (pw != null && !"".equals(pw)) ProtectXLSX.encryptXLSX(pw, "", wb, ex.getOutputStream());
else wb.write(ex.getOutputStream());
%>
