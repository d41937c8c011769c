package com.calnelin.sp.ibsheet7.ibsheet.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class TextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String tag(String... kv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) sb.append('<').append(kv[i]).append('>').append(kv[i + 1]).append("</").append(kv[i]).append('>');
		return sb.toString();
	}

	static String head(String fileName) {
		return tag("ColDelim", ",", "RowDelim", "", "TitleText", "", "ColVisibles", "1|1", "FileName", fileName, "SheetName", "s",
				"RecordTypes", "Text|Int", "RecordFormats", "|", "RecordOrgFormats", "|", "DownHeader", "1", "HeaderRows", "1");
	}

	@Test
	public void down2TextWritesTwoSheetsAsDelimitedLines() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/down.jsp");
		req.setContent(("xx\u0004" + head("out").replace("<TitleText></TitleText>", "<TitleText>T1\u0002T2</TitleText>") + "\u0005Name\u007fAge\u0005Kim\u007f30\u0005\u0003" + head("out")
				+ "\u0005Lee\u007f41\u0005").getBytes("UTF-8"));
		MockHttpServletResponse res = new MockHttpServletResponse();
		Down2Text d = new Down2Text(req, res);
		d.setPageEncoding("UTF-8");
		d.down2Text();
		assertEquals("T1\r\nT2\r\nName,Age\r\nKim,30\r\nLee,41", res.getContentAsString());
		assertEquals("attachment;filename=out.txt;", res.getHeader("Content-Disposition"));
	}

	@Test
	public void loadTextMatchesHeadersAndFormatsDates() throws Exception {
		String columnTag = tag("SheetID", "", "CrossDomain", "", "FileExt", "", "Deli", ",", "Mode", "HeaderMatch", "SearchMode", "0",
				"MaxCols", "2", "HeaderRows", "1", "ColumnMapping", "", "StatusCol", "sStatus", "HeaderText", "Name|Birth",
				"SaveName", "name|birth", "RecordType", "Text|Date", "RecordFormat", "|yyyy-MM-dd", "DatePattern", "|yyyyMMdd", "Append", "0");
		String page = load(upload(new MockHttpServletRequest("POST", "/load.jsp"), columnTag, "Birth,Name\r\n2024-01-05,Kim\r\n2023-12-31,O'Hara\r\n"));
		assertTrue(page, page.contains("targetWnd.gJson='{data:[[{sStatus:\"I\",birth:\"20240105\",name:\"Kim\"},"
				+ "{sStatus:\"I\",birth:\"20231231\",name:\"O\\'Hara\"},]]}';"));
		assertEquals(0, tmp.getRoot().list().length);
	}

	String load(MockHttpServletRequest req) throws Exception {
		LoadText lt = new LoadText(req, new MockHttpServletResponse());
		lt.setPageEncoding("UTF-8");
		lt.setTempFolder(tmp.getRoot().getPath() + "/");
		return lt.LoadText();
	}

	static MockHttpServletRequest upload(MockHttpServletRequest req, String columnTag, String file) throws Exception {
		String b = "----sp7t";
		req.setContentType("multipart/form-data; boundary=" + b);
		req.setContent(("--" + b + "\r\nContent-Disposition: form-data; name=\"ColumnTag\"\r\n\r\n" + columnTag + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"d.txt\"\r\n\r\n" + file + "\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		return req;
	}

	static String columnTag(String statusCol, String saveName) {
		return tag("SheetID", "", "CrossDomain", "", "FileExt", "", "Deli", ",", "Mode", "NoHeader", "SearchMode", "0", "MaxCols", "2",
				"HeaderRows", "0", "ColumnMapping", "", "StatusCol", statusCol, "HeaderText", "A|B", "SaveName", saveName,
				"RecordType", "Text|Text", "RecordFormat", "|", "DatePattern", "|", "Append", "0");
	}

	@Test
	public void loadTextKeepsQuotesAndAngleBracketsInsideTheScriptString() throws Exception {
		String page = load(upload(new MockHttpServletRequest("POST", "/load.jsp"), columnTag("s'st", "a'b|c"), "x<y>,z\r\n"));
		assertTrue(page, page.contains("gJson='{data:[[{s\\'st:\"I\",a\\'b:\"x\\x3cy\\x3e\",c:\"z\"},]]}';"));
	}

	@Test(timeout = 10000, expected = EOFException.class)
	public void loadTextStopsWhenTheBodyIsShorterThanItsLength() throws Exception {
		load(upload(new MockHttpServletRequest("POST", "/load.jsp") {
			@Override
			public int getContentLength() {
				return super.getContentLength() + 10;
			}
		}, columnTag("", "a|b"), "x,y\r\n"));
	}
}
