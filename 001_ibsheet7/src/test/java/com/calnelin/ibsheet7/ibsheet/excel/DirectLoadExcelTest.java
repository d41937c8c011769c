/*
 * Checks that DirectLoadExcel stores the uploaded workbook's rows as a list of maps in request
 * attribute SHEETDATA. It uses the same two-header-row workbook and column tag as the LoadExcel
 * tests. It then forwards to the FP page named in ExtendParam, carrying the result.
 */
package com.calnelin.ibsheet7.ibsheet.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class DirectLoadExcelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	@SuppressWarnings("unchecked")
	public void rowsGoToSheetDataAndThePageForwardsToFP() throws Exception {
		// the page's own markup tags, {Key}value{/Key}, for the whole process until set back
		String tag = LoadExcelTest.TAG.replace("</", "{/").replace('<', '{').replace('>', '}');
		MockHttpServletRequest req = LoadExcelTest.multipart(tag, "data.xlsx", LoadExcelTest.book(new XSSFWorkbook(), "Name"));
		MockHttpServletResponse res = new MockHttpServletResponse();
		DirectLoadExcel dl = new DirectLoadExcel();
		dl.setService(req, res);
		dl.setPageEncoding("UTF-8");
		dl.setTempFolder(tmp.getRoot().getPath() + "/");
		dl.setMarkupTagDelimiter("{", "}", "{/", "}");
		// Restoring in finally puts the angle-bracket delimiters back even when an assertion
		// fails, so later tests that post angle-bracket tags still parse.
		try {
			assertEquals("", dl.getLoadFrm());
			assertEquals("", dl.directLoadExcelFile());
		} finally {
			dl.setMarkupTagDelimiter("<", ">", "</", ">");
		}

		List<Map<String, String>> rows = (List<Map<String, String>>) req.getAttribute("SHEETDATA");
		assertEquals(2, rows.size());
		// TreeMap sorts the keys so the comparison does not depend on map order; the date cell
		// comes back through DatePattern yyyyMMdd as 20240105.
		assertEquals("{age=30, birth=20240105, name=Kim}", new TreeMap<String, String>(rows.get(0)).toString());
		// This row has no date cell in the workbook, so birth is empty.
		assertEquals("{age=41, birth=, name=O'Hara}", new TreeMap<String, String>(rows.get(1)).toString());
		assertEquals("1", req.getAttribute("x"));
		// The forward target is the FP value from ExtendParam with the result appended as
		// IBResult.
		assertTrue(res.getForwardedUrl(), res.getForwardedUrl().startsWith("/done.jsp?IBResult=Result : {Code:1, Message:\"ExcelDone\"}"));
	}
}
