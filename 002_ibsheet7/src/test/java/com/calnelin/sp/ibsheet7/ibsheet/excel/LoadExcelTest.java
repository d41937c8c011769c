/*
 * Tests Excel upload. columnTag builds the column description, multipart wraps it with a file in a
 * form request, and book writes rows into a workbook in memory. Each case uploads through
 * LoadExcel or DirectLoadExcel, using the temporary folder as its work area. It then checks either
 * the JSON that the result page hands to the grid, or the row maps that DirectLoadExcel puts in
 * the request attribute SHEETDATA. Cases cover header matching for xls and xlsx, direct load with
 * forwarding, NoHeader with ColumnMapping, HeaderSkip, the cross-domain round trip, blank rows and
 * numbers in a date column.
 */
package com.calnelin.sp.ibsheet7.ibsheet.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class LoadExcelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** grid: sStatus|name|age|rate|birth|chk, matched by header text; the file holds Age, Extra, Name, Birth, Rate, Chk */
	static String columnTag(String... overrides) {
		// A LinkedHashMap keeps the defaults' order and lets an override replace a value in place,
		// so the tag order is the same whatever is overridden.
		Map<String, String> m = new LinkedHashMap<String, String>();
		// Defaults: header match on one header row from row 1, six grid columns with sStatus as
		// status column, Append 1, and an ExtendParam naming /done.jsp and x=1. DatePattern gives
		// yyyyMMdd only to the fifth column, birth.
		String[] kv = { "CrossDomain", "", "SheetID", "", "FileExt", "", "Mode", "HeaderMatch", "SearchMode", "0", "MaxCols", "6",
				"HeaderRows", "1", "ColumnMapping", "", "StatusCol", "sStatus", "SaveNames", "sStatus|name|age|rate|birth|chk",
				"WorkSheetName", "", "WorkSheetNo", "0", "StartRow", "1", "EndRow", "0", "Append", "1", "ExtendParam", "FP=/done.jsp&x=1",
				"HeaderText", "Status|Name|Age|Rate|Birth|Chk", "SaveName", "sStatus|name|age|rate|birth|chk", "UserSaveName", "",
				"RecordType", "Status|Text|Int|Float|Date|CheckBox", "RecordFormat", "", "DatePattern", "||||yyyyMMdd|" };
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		for (int i = 0; i < overrides.length; i += 2) m.put(overrides[i], overrides[i + 1]);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : m.entrySet()) sb.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
		return sb.toString();
	}

	static MockHttpServletRequest multipart(String columnTag, String fileName, byte[] file) throws Exception {
		String b = "----sp7b";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Two parts, ColumnTag as a plain field and then the file with its name; the file bytes
		// are written raw, so a binary workbook is not altered by any text encoding.
		out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"ColumnTag\"\r\n\r\n" + columnTag + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n\r\n").getBytes("UTF-8"));
		out.write(file);
		out.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/sp/upload.jsp");
		req.setContentType("multipart/form-data; boundary=" + b);
		req.setContent(out.toByteArray());
		return req;
	}

	/** rows of cells: Number (a Long with format "0"), Boolean, java.util.Date (date format) or String; null leaves no cell, a null row no row */
	static byte[] book(Workbook wb, Object[][] rows) throws Exception {
		Sheet s = wb.createSheet("S1");
		CellStyle date = wb.createCellStyle();
		date.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
		CellStyle num = wb.createCellStyle();
		num.setDataFormat(wb.createDataFormat().getFormat("0"));
		for (int r = 0; r < rows.length; r++) {
			if (rows[r] == null) continue;
			Row row = s.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				Object v = rows[r][c];
				// A null value creates no cell at all, so the reader meets a missing cell rather
				// than an empty string.
				Cell cell = v == null ? null : row.createCell(c);
				// Every number is stored as a double and only a Long gets format "0". So 30 in
				// ROWS, an Integer, stays unformatted, while 2024011L later is formatted.
				if (v instanceof Number) { cell.setCellValue(((Number) v).doubleValue()); if (v instanceof Long) cell.setCellStyle(num); }
				else if (v instanceof Boolean) cell.setCellValue((Boolean) v);
				else if (v instanceof java.util.Date) { cell.setCellValue((java.util.Date) v); cell.setCellStyle(date); }
				else if (v != null) cell.setCellValue((String) v);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	/**
	 * The file's column order differs from the grid's and Extra has no grid column. The second row
	 * leaves Birth and Rate empty, puts 0 in the CheckBox column, and holds a name with ' and \ to
	 * test escaping.
	 */
	static final Object[][] ROWS = { { "Age", "Extra", "Name", "Birth", "Rate", "Chk" },
			{ 30, "x", "Kim", new GregorianCalendar(2024, 0, 5).getTime(), 1.25, true },
			{ 41, null, "O'Hara \\ q", null, null, 0 } };

	private LoadExcel upload(MockHttpServletRequest req, MockHttpServletResponse res) throws Exception {
		LoadExcel le = new LoadExcel(req, res);
		le.setPageEncoding("UTF-8");
		le.setTempFolder(tmp.getRoot().getPath() + "/");
		// A request that is not cross-domain gets no form, so getLoadFrm must return "" before
		// loading.
		assertEquals("", le.getLoadFrm());
		return le;
	}

	@Test
	public void xlsAndXlsxMatchHeadersIntoTheResultPage() throws Exception {
		for (String ext : new String[] { "xls", "xlsx" }) {
			byte[] file = book("xls".equals(ext) ? new HSSFWorkbook() : new XSSFWorkbook(), ROWS);
			String page = upload(multipart(columnTag(), "C:/up/data." + ext, file), new MockHttpServletResponse()).LoadExcel();
			// Pairs follow file order, not grid order, each row first takes status I, and Extra is
			// left out. true becomes "1", the date becomes 20240105 through yyyyMMdd, and the
			// empty Birth and Rate cells still give "". In the page, ' becomes \' and the single
			// backslash appears as four.
			assertTrue(ext + ": " + page, page.contains("targetWnd.gJson='{data:[["
					+ "{\"sStatus\":\"I\",\"age\":\"30\",\"name\":\"Kim\",\"birth\":\"20240105\",\"rate\":\"1.25\",\"chk\":\"1\"},"
					+ "{\"sStatus\":\"I\",\"age\":\"41\",\"name\":\"O\\'Hara \\\\\\\\ q\",\"birth\":\"\",\"rate\":\"\",\"chk\":\"0\"},]]}';"));
			assertTrue(page.contains("DoSearchScript('gJson',{Type:'EXCEL', Append:'1'});"));
			// Checked for each extension: nothing from the upload is left in the temporary folder.
			assertEquals(0, tmp.getRoot().list().length);
		}
	}

	@Test
	public void directLoadPutsRowsIntoSheetDataAndForwards() throws Exception {
		// SXSSF writes its text as inline strings (as the 002 Down2Excel does)
		MockHttpServletRequest req = multipart(columnTag(), "data.xlsx", book(new SXSSFWorkbook(), ROWS));
		MockHttpServletResponse res = new MockHttpServletResponse();
		DirectLoadExcel dl = new DirectLoadExcel(req, res);
		dl.setPageEncoding("UTF-8");
		dl.setTempFolder(tmp.getRoot().getPath() + "/");
		assertEquals("", dl.getLoadFrm());
		// A direct load returns "" and delivers its rows through the request instead of a page.
		assertEquals("", dl.directLoadExcel());
		List<?> rows = (List<?>) req.getAttribute("SHEETDATA");
		assertEquals(2, rows.size());
		// A TreeMap sorts the keys, so the check does not rest on the order of the returned map.
		assertEquals("{age=30, birth=20240105, chk=1, name=Kim, rate=1.25, sStatus=I}", new TreeMap<Object, Object>((Map<?, ?>) rows.get(0)).toString());
		// Unlike in the page, the direct result holds the name unescaped.
		assertEquals("O'Hara \\ q", ((Map<?, ?>) rows.get(1)).get("name"));
		// From ExtendParam FP=/done.jsp&x=1, x becomes a request attribute and FP the forward
		// target.
		assertEquals("1", req.getAttribute("x"));
		assertEquals("/done.jsp", res.getForwardedUrl());
	}

	@Test
	public void noHeaderColumnMappingHeaderSkipAndCrossDomain() throws Exception {
		Object[][] rows = { { "head", "head" }, { 30, "Kim" } };
		// With ColumnMapping |2|1, grid column i takes the file column whose number equals entry
		// i: file column 1 goes to age and 2 to name. Under NoHeader the first row is data too.
		// HeaderSkip drops the first row and maps by position onto num and txt.
		String[][] cases = { { "Mode", "NoHeader", "ColumnMapping", "|2|1" }, { "Mode", "HeaderSkip", "SaveName", "num|txt", "RecordType", "Int|Text" } };
		String[] expected = { "{\"sStatus\":\"I\",\"age\":\"head\",\"name\":\"head\"},{\"sStatus\":\"I\",\"age\":\"30\",\"name\":\"Kim\"},]]}",
				"[[{\"sStatus\":\"I\",\"num\":\"30\",\"txt\":\"Kim\"},]]}" };
		for (int i = 0; i < cases.length; i++) {
			String page = upload(multipart(columnTag(cases[i]), "d.xls", book(new HSSFWorkbook(), rows)), new MockHttpServletResponse()).LoadExcel();
			assertTrue(page, page.contains(expected[i]));
		}
		// With an empty file, CrossDomain 1 and FileExt xls, getLoadFrm returns a form instead of
		// "".
		LoadExcel le = new LoadExcel(multipart(columnTag("CrossDomain", "1", "FileExt", "xls"), "d.xls", new byte[0]), new MockHttpServletResponse());
		le.setPageEncoding("UTF-8");
		String form = le.getLoadFrm();
		// The form posts to upload.jsp, the last segment of /sp/upload.jsp, and its HTML-escaped
		// ColumnTag gains CrossDomainChecked 1.
		assertTrue(form, form.startsWith("<form id=iform action='upload.jsp'") && form.contains("&lt;CrossDomainChecked&gt;1&lt;/CrossDomainChecked&gt;"));
		// the form sends its ColumnTag back with the file
		String back = StringEscapeUtils.unescapeHtml4(form.substring(form.indexOf("'>", form.indexOf("<textarea")) + 2, form.indexOf("</textarea>")));
		// Sent back with CrossDomainChecked, the tag makes the load go through normally.
		String page = upload(multipart(back, "d.xls", book(new HSSFWorkbook(), ROWS)), new MockHttpServletResponse()).LoadExcel();
		assertTrue(page, page.contains("[[{\"sStatus\":\"I\",\"age\":\"30\",\"name\":\"Kim\","));
	}

	@Test
	public void blankRowsWideRowsAndNumbersAfterDates() throws Exception {
		// rows 1 and 4 blank, header on row 2; Start (a number in a Date column, after a date) lies past MaxCols
		java.util.Date d = new GregorianCalendar(2024, 0, 5).getTime();
		// Two blank rows and a header on the second row; Id has no grid column. In the Start
		// column, 20240110 is an unformatted Integer and 2024011L a number with format "0".
		Object[][] rows = { null, { "Birth", "Name", "Id", "Start" }, { d, "Kim", 7, 20240110 }, null, { d, "Lee", 8, 2024011L } };
		// The status column name st' holds a quote, which the page writes as st\'.
		String tag = columnTag("MaxCols", "3", "StartRow", "2", "StatusCol", "st'", "SaveName", "birth|name|start",
				"HeaderText", "Birth|Name|Start", "RecordType", "Date|Text|Date", "DatePattern", "||");
		String page = upload(multipart(tag, "d.xlsx", book(new XSSFWorkbook(), rows)), new MockHttpServletResponse()).LoadExcel();
		// In xlsx, the blank row between data rows still yields an object with empty birth and
		// name. Both Start values come out as plain digits, not as dates.
		assertTrue(page, page.contains("[[{\"st\\'\":\"I\",\"birth\":\"20240105\",\"name\":\"Kim\",\"start\":\"20240110\"},"
				+ "{\"st\\'\":\"I\",\"birth\":\"\",\"name\":\"\"},{\"st\\'\":\"I\",\"birth\":\"20240105\",\"name\":\"Lee\",\"start\":\"2024011\"},]]}"));
		page = upload(multipart(tag, "d.xls", book(new HSSFWorkbook(), rows)), new MockHttpServletResponse()).LoadExcel();
		// In xls, the same blank row yields only the status pair.
		assertTrue(page, page.contains("},{\"st\\'\":\"I\"},{"));
	}
}
