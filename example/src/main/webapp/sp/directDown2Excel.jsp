<%@ page trimDirectiveWhitespaces="true" import="java.util.*, com.calnelin.sp.ibsheet7.ibsheet.excel.DirectDown2Excel, org.apache.poi.ss.usermodel.Workbook" %>
<%
out.clear(); out = pageContext.pushBody();
List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
for (int i = 1; i <= 3; i++) {
	Map<String, String> row = new HashMap<String, String>();
	row.put("name", "Name" + i);
	row.put("age", String.valueOf(20 + i));
	rows.add(row);
}
request.setAttribute("SHEETDATA", rows);
DirectDown2Excel ex = new DirectDown2Excel(request, response);
ex.setPageEncoding("utf-8");
ex.setData(ex.getData());
Workbook wb = ex.makeDirectExcel();
wb.write(ex.getOutputStream());
%>
