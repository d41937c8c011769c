/*
 * Tests text-file upload. Each case builds a multipart request from a column description and a
 * file, then runs LoadText with the temporary folder as its work area. It then looks in the
 * returned result page for the script line that hands the rows to the grid. The helper also checks
 * after every run that the temporary folder is empty again.
 */
package com.calnelin.ibsheet7.ibsheet.text;

import static com.calnelin.ibsheet7.ibsheet.excel.LoadExcelTest.multipart;
import static com.calnelin.ibsheet7.ibsheet.excel.LoadExcelTest.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class LoadTextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String load(boolean removeBom) throws Exception {
		// The file starts with a UTF-8 BOM and uses CRLF line ends, and its second row holds a
		// quote, so the page's escaping of ' as \' is exercised.
		return load(removeBom, "2", "\uFEFFname,age\r\nKim,30\r\nO'Hara,41\r\n", null);
	}

	private String load(boolean removeBom, String maxCols, String file, MockHttpServletRequest req) throws Exception {
		// grid order age|name, the file has name,age: header match swaps the columns
		String columnTag = tag("Deli", ",", "Mode", "HeaderMatch", "HeaderRows", "1", "MaxCols", maxCols, "Encoding", "UTF-8",
				"HeaderText", "age|name", "SaveName", "age|name", "RecordType", "Int|Text", "RecordFormat", "|", "DatePattern", "|", "Append", "0");
		// A given request is used as it is, so in that case maxCols still applies but file is not
		// read.
		if (req == null) req = multipart(columnTag, "data.txt", file.getBytes("UTF-8"));
		LoadText lt = new LoadText(req, new MockHttpServletResponse());
		lt.setPageEncoding("utf-8");
		lt.setTempFolder(tmp.getRoot().getPath() + "/");
		lt.setRemoveBom(removeBom);
		String page = lt.LoadText();
		// Every load must leave the temporary folder empty, so the uploaded file may not outlive
		// the call.
		assertEquals(0, tmp.getRoot().list().length);
		return page;
	}

	@Test
	public void utf8TextWithBomLoadsWithAndWithoutBomRemoval() throws Exception {
		String page = load(true);
		assertTrue(page, page.contains("targetWnd.gJson='{data:[[{name:\"Kim\",age:\"30\"},{name:\"O\\'Hara\",age:\"41\"},]]}';"
				+ "targetWnd.Grids[targetWnd.Grids.g_targetTextSheetID].DoSearchScript('gJson',{type:'TEXT', Append:'0'});"));
		// kept, the BOM spoils the first header cell: no column matches
		page = load(false);
		// Each data row still yields an object, but an empty one, since neither file header maps
		// to a grid column.
		assertTrue(page, page.contains("targetWnd.gJson='{data:[[{},{},]]}';"));
	}

	@Test
	public void fileColumnsBeyondTheGridAreSkipped() throws Exception {
		// With MaxCols 3, the file's third column note finds no grid column by header text, so its
		// value is dropped while the comma after age stays.
		String page = load(true, "3", "name,age,note\nKim,30,x\n", null);
		assertTrue(page, page.contains("gJson='{data:[[{name:\"Kim\",age:\"30\",},]]}';"));
	}

	@Test
	public void crossDomainFormKeepsThePagePath() throws Exception {
		// With CrossDomain set and an empty file, the page holds a form instead of data.
		MockHttpServletRequest req = multipart(tag("CrossDomain", "1"), "data.txt", new byte[0]);
		req.setRequestURI("/app/load'text&x.jsp");
		String page = load(true, "2", "", req);
		// Only the last path segment is kept, and & becomes &amp; inside the double-quoted
		// attribute while ' stays as it is.
		assertTrue(page, page.contains("<form id=iform action=\"load'text&amp;x.jsp\" "));
		assertTrue(page, page.contains(" src=\"load'text&amp;x.jsp\"></iframe>"));
	}
}
