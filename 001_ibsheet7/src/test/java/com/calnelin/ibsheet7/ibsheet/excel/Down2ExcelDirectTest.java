/*
 * Drives DirectDown2Excel through the JSP steps with a header-only packet. It checks that data
 * rows come either from request attribute SHEETDATA or from a paged callback. download writes the
 * workbook to a mock response and reads it back with POI, so the assertions see the written file.
 * assertRows checks typed cells under the header and that nothing follows the last row.
 */
package com.calnelin.ibsheet7.ibsheet.excel;

import static com.calnelin.ibsheet7.ibsheet.excel.Down2ExcelTest.C;
import static com.calnelin.ibsheet7.ibsheet.excel.Down2ExcelTest.R;
import static com.calnelin.ibsheet7.ibsheet.excel.Down2ExcelTest.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.calnelin.ibsheet7.util.DirectDown2ExcelCallbackInterface;

public class Down2ExcelDirectTest {

	/**
	 * R and C separate rows and columns, and the packet carries only the header row. SaveNames map
	 * row keys to columns, Int makes no numeric, and PhoneNo puts dashes into tel.
	 */
	static final String HEADER = tag("FileName", "direct.xlsx") + tag("HeaderRows", "1") + tag("SaveNames", "no|name|tel")
			+ tag("RecordTypes", "Int|Text|Text") + tag("RecordFormats", "||PhoneNo") + R + "No" + C + "Name" + C + "Tel" + R;

	/**
	 * Rows are numbered from `from`, so rows(3, 1) gives no=3, name=n3, tel=01012345673, matching
	 * what assertRows expects at sheet row 3. Consecutive pages therefore check as one run.
	 */
	static List<Map<String, String>> rows(int from, int count) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = from; i < from + count; i++) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("no", String.valueOf(i));
			row.put("name", "n" + i);
			row.put("tel", "0101234567" + i);
			list.add(row);
		}
		return list;
	}

	/** the JSP steps: the rows come from request attribute SHEETDATA or from the callback */
	static Sheet download(MockHttpServletRequest req, DirectDown2ExcelCallbackInterface callback) throws Exception {
		req.addParameter("Data", HEADER);
		MockHttpServletResponse res = new MockHttpServletResponse();
		DirectDown2Excel down = new DirectDown2Excel();
		down.setService(req, res);
		// The callback is registered before the workbook is built, so rows can come from it rather
		// than from SHEETDATA.
		if (callback != null) down.EventRegistration(callback);
		// The Data parameter parsed by getData is handed back through setData, as the page does.
		down.setData(down.getData());
		Workbook wb = down.makeDirectExcel();
		wb.write(res.getOutputStream());
		return WorkbookFactory.create(new ByteArrayInputStream(res.getContentAsByteArray())).getSheetAt(0);
	}

	static void assertRows(Sheet s, int count) {
		assertEquals("Tel", s.getRow(0).getCell(2).getStringCellValue());
		for (int i = 1; i <= count; i++) {
			Row row = s.getRow(i);
			assertEquals(i, row.getCell(0).getNumericCellValue(), 0);
			assertEquals("n" + i, row.getCell(1).getStringCellValue());
			// For i = 1 the tel 01012345671 is expected as 010-1234-5671 under the PhoneNo format.
			assertEquals("010-1234-567" + i, row.getCell(2).getStringCellValue());
		}
		Row after = s.getRow(count + 1);
		// The row after the last data row must be absent or hold no cells, so no blank row is
		// written between pages.
		assertTrue(after == null || after.getPhysicalNumberOfCells() == 0);
	}

	@Test
	public void rowsFromRequestAttribute() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/direct.jsp");
		req.setAttribute("SHEETDATA", rows(1, 3));
		assertRows(download(req, null), 3);
	}

	/** pages 1 and 2 then null: every row once, in order, no empty row between pages */
	@Test
	public void rowsFromCallbackPages() throws Exception {
		Sheet s = download(new MockHttpServletRequest("POST", "/direct.jsp"), new DirectDown2ExcelCallbackInterface() {
			public List<Map<String, String>> pageCallback(int pageNum) {
				// Page 3 returns null, which ends paging.
				return pageNum == 1 ? rows(1, 2) : pageNum == 2 ? rows(3, 1) : null;
			}
		});
		assertRows(s, 3);
	}
}
