package com.calnelin.ibsheet7.ibsheet.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calnelin.ibsheet7.util.LoadExcelCallbackInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class LoadExcelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String BOUNDARY = "----IBTestBoundary7e3f";

	/** grid: status, name, age, birth; the file holds age before name, under a merged "Person" header */
	static final String TAG = tag("Mode", "HeaderMatch", "HeaderRows", "2", "MaxCols", "4", "Merge", "1",
			"IBSheetID", "mySheet", "StatusCol", "C1", "Append", "0", "ExtendParam", "FP=/done.jsp&x=1",
			"HeaderText", "Status|Person|Person|Birth^Status|Name|Age|Birth", "SaveName", "sStatus|name|age|birth",
			"RecordType", "Status|Text|Int|Date", "DatePattern", "|||yyyyMMdd");

	static final String ROWS = "{\"sStatus\":\"I\",\"name\":\"Kim\",\"age\":\"30\",\"birth\":\"20240105\"},"
			+ "{\"sStatus\":\"I\",\"name\":\"O\\'Hara\",\"age\":\"41\",\"birth\":\"\"}";

	public static String tag(String... kv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) sb.append('<').append(kv[i]).append('>').append(kv[i + 1]).append("</").append(kv[i]).append('>');
		return sb.toString();
	}

	/** the multipart body the grid posts: ColumnTag, then the file */
	public static MockHttpServletRequest multipart(String columnTag, String fileName, byte[] file) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"ColumnTag\"\r\n\r\n" + columnTag + "\r\n--" + BOUNDARY
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		out.write(file);
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/upload.jsp");
		req.setContentType("multipart/form-data; boundary=" + BOUNDARY);
		req.setContent(out.toByteArray());
		return req;
	}

	static byte[] book(Workbook wb, String nameHeader) throws IOException {
		Sheet s = wb.createSheet("S1");
		String[][] head = { { "Status", "Person", "", "Birth" }, { "Status", "Age", nameHeader, "Birth" } };
		for (int r = 0; r < 2; r++) {
			Row row = s.createRow(r);
			for (int c = 0; c < 4; c++) if (!head[r][c].isEmpty()) row.createCell(c).setCellValue(head[r][c]);
		}
		s.addMergedRegion(new CellRangeAddress(0, 0, 1, 2));
		CellStyle date = wb.createCellStyle();
		date.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
		Row row = s.createRow(2);
		row.createCell(1).setCellValue(30);
		row.createCell(2).setCellValue("Kim");
		Cell d = row.createCell(3);
		d.setCellValue(new GregorianCalendar(2024, 0, 5).getTime());
		d.setCellStyle(date);
		row = s.createRow(3);
		row.createCell(1).setCellValue(41);
		row.createCell(2).setCellValue("O'Hara");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	/** rows handed to the page's callback */
	private final List<HashMap<String, String>> called = new ArrayList<HashMap<String, String>>();

	private String columnTag = TAG;

	/** as an upload JSP: getLoadFrm() saves the file, LoadExcelFile() answers the script page */
	private String load(byte[] file, String fileName, int maxRows, boolean strict) throws Exception {
		LoadExcel le = new LoadExcel();
		le.EventRegistration(new LoadExcelCallbackInterface() {
			public void callback(HashMap<String, String> row) {
				called.add(row);
			}
		});
		le.setService(multipart(columnTag, fileName, file), new MockHttpServletResponse());
		le.setPageEncoding("UTF-8");
		le.setTempFolder(tmp.getRoot().getPath() + "/");
		le.setMaxRows(maxRows);
		le.setStrictHeaderMatch(strict);
		assertEquals("", le.getLoadFrm());
		assertEquals("1", le.getExtendParam("x"));
		return le.LoadExcelFile();
	}

	@Test
	public void xlsxAndXlsWithTwoHeaderRowsMatchTheGridColumns() throws Exception {
		for (String ext : new String[] { "xlsx", "xls" }) {
			byte[] file = book("xls".equals(ext) ? new HSSFWorkbook() : new XSSFWorkbook(), "Name");
			called.clear();
			String page = load(file, "C:/up/data." + ext, 0, true);
			assertEquals(2, called.size());
			assertEquals("O'Hara", called.get(1).get("name"));
			assertTrue(ext + ": " + page, page.contains("targetWnd['mySheet_gJson']='{Result : {Code:1, Message:\"ExcelDone\"},data:[[" + ROWS + "]]}';"));
			assertTrue(page.contains("targetWnd['mySheet'].DoSearchScript('mySheet_gJson', {Type:'EXCEL', Append:'0'});"));
			assertEquals(0, tmp.getRoot().list().length); // the uploaded copy is removed
		}
	}

	@Test
	public void strictMatchAndMaxRowsGiveErrorResults() throws Exception {
		String page = load(book(new XSSFWorkbook(), "Nmae"), "data.xlsx", 0, true);
		assertTrue(page, page.contains("{Result : {Code:-2, Message:\"NoMatchedHeader\"},data:[[]]}"));
		page = load(book(new HSSFWorkbook(), "Name"), "data.xls", 3, false);
		assertTrue(page, page.contains("{Result : {Code:-1, Message:\"OverMaxRow\"},data:[[]]}"));
	}

	@Test
	public void quotesInSheetIdAndSaveNameStayInsideTheAnswersStrings() throws Exception {
		columnTag = TAG.replace("mySheet", "my'Sheet").replace("|name|", "|na'me|");
		String page = load(book(new XSSFWorkbook(), "Name"), "data.xlsx", 0, true);
		assertTrue(page, page.contains("targetWnd['my\\'Sheet_gJson']='{Result : {Code:1, Message:\"ExcelDone\"},data:[[{\"sStatus\":\"I\",\"na\\'me\":\"Kim\""));
		assertTrue(page, page.contains("targetWnd['my\\'Sheet'].DoSearchScript('my\\'Sheet_gJson',"));
		columnTag += tag("SheetID", "s1");
		page = load(book(new XSSFWorkbook(), "Name"), "data.xlsx", 0, true);
		assertTrue(page, page.contains("postMessage('IBSheetOnLoadExcel^my\\'Sheet^2^EXCEL^Append=0\u0003{"));
	}

	/** xlsx read by SAX: the second sheet's tag gets its own merges, and StartCol 2 gives its columns their own types */
	@Test
	public void xlsxSecondSheetWithStartColUsesItsOwnMergesAndFormats() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		Sheet s = wb.createSheet("S1");
		s.createRow(0).createCell(0).setCellValue("h");
		s.createRow(1).createCell(1).setCellValue("m");
		s.addMergedRegion(new CellRangeAddress(1, 1, 1, 2));
		s = wb.createSheet("S2");
		s.createRow(0).createCell(1).setCellValue("h");
		Row row = s.createRow(1);
		row.createCell(1).setCellValue("p");
		row.createCell(2).setCellValue(1.23456789);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		String common = tag("Mode", "HeaderSkip", "HeaderRows", "1", "MaxCols", "2", "Merge", "1", "SaveName", "a|b", "ExtendParam", "x=1");
		columnTag = common + tag("WorkSheetName", "S1", "IBSheetID", "g1", "RecordType", "Text|Text") + "\u0003" + common
				+ tag("WorkSheetName", "S2", "IBSheetID", "g2", "StartCol", "2", "RecordType", "Text|Float", "RecordFormat", "|0.00");
		String page = load(out.toByteArray(), "m.xlsx", 0, false);
		assertTrue(page, page.contains("targetWnd['g2_gJson']='{Result : {Code:1, Message:\"ExcelDone\"},data:[[{\"a\":\"p\",\"b\":\"1.23\"}]]}'"));
	}

	@Test
	public void loadFrmAnswersFinderCrossDomainFormAndGuardsServerFile() throws Exception {
		LoadExcel le = new LoadExcel();
		le.setService(new MockHttpServletRequest("GET", "/upload.jsp"), new MockHttpServletResponse());
		assertTrue(le.getLoadFrm().contains("getElementById('IBSheetLoadExcelFileFinder').click()"));

		le = new LoadExcel();
		le.setService(multipart(TAG + tag("CrossDomain", "1", "LoadExcelSheetID", "a^b"), "x.xls", new byte[1]), new MockHttpServletResponse());
		le.setPageEncoding("UTF-8");
		String form = le.getLoadFrm();
		assertTrue(form, form.contains("<form id=iform action='upload.jsp'") && form.contains("&lt;CrossDomainChecked&gt;1&lt;/CrossDomainChecked&gt;")
				&& form.contains("FP=/done.jsp&amp;x=1") && form.contains("['a','b']"));

		le = new LoadExcel();
		le.setService(multipart(TAG + tag("CrossDomain", "1", "SheetID", "it's", "FileExt", "x'ls", "LoadExcelSheetID", "a'b", "LoadExcelUrl", "up'load.jsp"), "x.xls", new byte[1]), new MockHttpServletResponse());
		le.setPageEncoding("UTF-8");
		form = le.getLoadFrm();
		assertTrue(form, form.contains("action='up&#39;load.jsp'") && form.contains("src='up&#39;load.jsp'") && form.contains("allowfileExt  = 'x\\'ls';")
				&& form.contains("['a\\'b']") && form.contains("EXCEL^it\\'s\\x03'") && form.contains("EXCEL^it\\'s',"));

		le = new LoadExcel();
		le.setService(multipart(TAG + tag("ServerFile", "../secret.xls"), "x.xls", new byte[1]), new MockHttpServletResponse());
		le.setPageEncoding("UTF-8");
		le.setTempFolder(tmp.getRoot().getPath() + "/");
		try {
			le.getLoadFrm();
			fail("ServerFile outside the temp folder");
		} catch (IOException e) {
			assertEquals("ServerFile is not valid.", e.getMessage());
		}
	}
}
