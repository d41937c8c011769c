<%@ page trimDirectiveWhitespaces="true" import="java.util.*, com.calnelin.ibsheet7.ibsheet.excel.DirectDown2Excel, com.calnelin.ibsheet7.util.DirectDown2ExcelCallbackInterface, org.apache.poi.ss.usermodel.Workbook" %>
<%
out.clear(); out = pageContext.pushBody();
DirectDown2Excel ex = new DirectDown2Excel();
ex.setService(request, response);
ex.setPageEncoding("utf-8");
ex.EventRegistration(new DirectDown2ExcelCallbackInterface() {
	// pages 1 and 2 bring two rows each, then null ends the download
	public List<Map<String, String>> pageCallback(int pageNum) {
		if (pageNum > 2) return null;
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = 1; i <= 2; i++) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", "Page" + pageNum + "-" + i);
			row.put("age", String.valueOf(pageNum * 10 + i));
			rows.add(row);
		}
		return rows;
	}
});
ex.setData(ex.getData());
Workbook wb = ex.makeDirectExcel();
wb.write(ex.getOutputStream());
%>
