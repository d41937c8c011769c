package com.calnelin.sp.ibsheet7.ibsheet.excel;

import static org.junit.Assert.assertEquals;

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

public class Down2ExcelTest {

	static String tag(String... kv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) sb.append('<').append(kv[i]).append('>').append(kv[i + 1]).append("</").append(kv[i]).append('>');
		return sb.toString();
	}

	static String rows(Workbook wb, int sheet) {
		StringBuilder sb = new StringBuilder();
		for (Row row : wb.getSheetAt(sheet)) {
			for (int c = 0; c < row.getLastCellNum(); c++) sb.append(row.getCell(c).toString()).append(c + 1 < row.getLastCellNum() ? "," : "");
			sb.append("/");
		}
		return sb.toString();
	}

	private Workbook download(MockHttpServletRequest req, MockHttpServletResponse res, boolean direct) throws Exception {
		req.addHeader("User-Agent", "Mozilla/5.0 Firefox/120");
		if (direct) {
			DirectDown2Excel d = new DirectDown2Excel(req, res);
			d.setPageEncoding("UTF-8");
			d.setData(d.getData());
			d.makeDirectExcel().write(d.getOutputStream());
		} else {
			Down2Excel d = new Down2Excel(req, res);
			d.setPageEncoding("UTF-8");
			d.setData(d.getData());
			d.makeExcel().write(d.getOutputStream());
		}
		return WorkbookFactory.create(new ByteArrayInputStream(res.getContentAsByteArray()));
	}

	@Test
	public void twoSheetPacketBecomesTitledMergedSheets() throws Exception {
		String cols = tag("RecordTypes", "Text|Int", "SaveNames", "name|age");
		String data = tag("FileName", "grid.xlsx", "SheetName", "one", "TitleText", "Report\u0002Sub", "HeaderRows", "2", "downloadTokenValue", "t1") + cols
				+ "\u0005Person\u007fPerson\u0005Name\u007fAge\u0005Kim\u007f30\u0005Lee\u007f41\u0005\u0003"
				+ tag("FileName", "grid.xlsx", "SheetName", "two", "HeaderRows", "1", "downloadTokenValue", "t1") + cols + "\u0005Name\u007fAge\u0005Park\u007f1,200\u0005";
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/down.jsp");
		req.addParameter("Data", data);
		MockHttpServletResponse res = new MockHttpServletResponse();
		Workbook wb = download(req, res, false);
		assertEquals("attachment;filename=\"grid.xlsx\";", res.getHeader("Content-Disposition"));
		assertEquals("t1", res.getCookie("fileDownloadToken").getValue());
		assertEquals(2, wb.getNumberOfSheets());
		assertEquals("one", wb.getSheetName(0));
		assertEquals("Report/Sub/Person,Person/Name,Age/Kim,30.0/Lee,41.0/", rows(wb, 0));
		assertEquals("A3:B3", wb.getSheetAt(0).getMergedRegion(0).formatAsString());
		assertEquals("two", wb.getSheetName(1));
		assertEquals("Name,Age/Park,1200.0/", rows(wb, 1));
	}

	@Test
	public void directDownloadAddsSheetDataRowsAfterTheHeader() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/direct.jsp");
		req.addParameter("Data", tag("FileName", "direct.xls", "HeaderRows", "1", "RecordTypes", "Text|Int", "SaveNames", "name|age") + "\u0005Name\u007fAge\u0005");
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (String[] r : new String[][] { { "Kim", "30" }, { "Lee", "41" } }) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("name", r[0]);
			m.put("age", r[1]);
			list.add(m);
		}
		req.setAttribute("SHEETDATA", list);
		Workbook wb = download(req, new MockHttpServletResponse(), true);
		assertEquals("sheet", wb.getSheetName(0));
		Sheet s = wb.getSheetAt(0);
		assertEquals("Name,Age/Kim,30.0/Lee,41.0/", rows(wb, 0));
		assertEquals(2, s.getLastRowNum());
	}
}
