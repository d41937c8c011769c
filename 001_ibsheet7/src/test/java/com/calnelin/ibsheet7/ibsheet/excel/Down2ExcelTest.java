package com.calnelin.ibsheet7.ibsheet.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class Down2ExcelTest {

	static final String R = "\u0005", C = "\u007f";

	static String tag(String key, String value) {
		return "<" + key + ">" + value + "</" + key + ">";
	}

	static List<String> merges(Sheet sheet) {
		List<String> list = new ArrayList<String>();
		for (CellRangeAddress a : sheet.getMergedRegions()) list.add(a.formatAsString());
		return list;
	}

	private MockHttpServletResponse res;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the JSP steps; delimMode -1 leaves the default delimiters */
	private Down2Excel start(String data, int delimMode) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/down2excel.jsp");
		req.addParameter("Data", data);
		res = new MockHttpServletResponse();
		Down2Excel down = new Down2Excel();
		down.setService(req, res);
		if (delimMode >= 0) down.setDelimMode(delimMode);
		down.setData(down.getData());
		return down;
	}

	private Workbook download(String data, int delimMode) throws Exception {
		Workbook wb = start(data, delimMode).makeExcel();
		wb.write(res.getOutputStream());
		return WorkbookFactory.create(new ByteArrayInputStream(res.getContentAsByteArray()));
	}

	@Test
	public void twoSheetsWithTitleHeaderAndTypedColumns() throws Exception {
		String sheet1 = tag("FileName", "fruit.xlsx") + tag("SheetName", "Fruit") + tag("TitleText", "Fruit report\u0002May")
				+ tag("HeaderRows", "2") + tag("RecordTypes", "Int|Date|Combo") + tag("RecordFormats", "#,##0|yyyy-mm-dd|")
				+ tag("DatePattern", "|yyyyMMdd|") + tag("ComboCode", "||A,B") + tag("ComboText", "||Apple,Banana")
				+ R + "No" + C + "Info" + C + "Info" + R + "No" + C + "Date" + C + "Fruit"
				+ R + "1,234" + C + "20240115" + C + "B" + R;
		String sheet2 = tag("SheetName", "Other") + tag("HeaderRows", "1") + tag("RecordTypes", "Text") + R + "Name" + R + "x" + R;

		Workbook book = download(sheet1 + "\u0003" + sheet2, -1);

		assertTrue(res.getHeader("Content-Disposition").contains("fruit.xlsx"));
		assertEquals(2, book.getNumberOfSheets());
		Sheet s = book.getSheet("Fruit");
		assertEquals("Fruit report", s.getRow(0).getCell(0).getStringCellValue());
		assertEquals("May", s.getRow(1).getCell(0).getStringCellValue());
		assertEquals("Date", s.getRow(3).getCell(1).getStringCellValue());
		List<String> m = merges(s);
		assertTrue(m.toString(), m.contains("A3:A4") && m.contains("B3:C3") && m.size() == 2);

		Cell no = s.getRow(4).getCell(0);
		assertEquals(Cell.CELL_TYPE_NUMERIC, no.getCellType());
		assertEquals(1234d, no.getNumericCellValue(), 0);
		Cell date = s.getRow(4).getCell(1);
		assertTrue(DateUtil.isCellDateFormatted(date));
		assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20240115"), date.getDateCellValue());
		assertEquals("Banana", s.getRow(4).getCell(2).getStringCellValue());

		assertEquals("x", book.getSheet("Other").getRow(1).getCell(0).getStringCellValue());
	}

	@Test
	public void passwordWorkbookOpensOnlyWithIt() throws Exception {
		Down2Excel down = start(tag("FileName", "p.xlsx") + tag("WorkbookPassword", "secret") + tag("RecordTypes", "Text") + R + "v" + R, -1);
		String password = down.getWorkbookPassword();
		assertEquals("secret", password);
		ProtectXLSX.encryptXLSX(password, "", down.makeExcel(), res.getOutputStream());

		POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(res.getContentAsByteArray()));
		Decryptor d = Decryptor.getInstance(new EncryptionInfo(fs));
		assertFalse(d.verifyPassword("wrong"));
		assertTrue(d.verifyPassword("secret"));
		Workbook book = WorkbookFactory.create(d.getDataStream(fs));
		assertEquals("v", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
	}

	/** xls holds 65534 lines a sheet here; the rest goes to a new sheet without the header merge, same widths */
	@Test
	public void rowLimitOverflowsIntoNewSheet() throws Exception {
		StringBuilder sb = new StringBuilder(tag("FileName", "big.xls") + tag("HeaderRows", "1")
				+ tag("RecordTypes", "Text|Text") + tag("ColWidths", "70|140") + R + "H" + C + "H" + R);
		for (int i = 0; i < 65535; i++) sb.append(i).append(C).append('x').append(R);

		Workbook book = download(sb.toString(), -1);

		assertEquals(2, book.getNumberOfSheets());
		Sheet first = book.getSheetAt(0), next = book.getSheetAt(1);
		assertEquals(65533, first.getLastRowNum());
		assertEquals("65532", first.getRow(65533).getCell(0).getStringCellValue());
		assertEquals("65533", next.getRow(0).getCell(0).getStringCellValue());
		assertEquals(1, next.getLastRowNum());
		assertEquals("[A1:B1]", merges(first).toString());
		assertEquals(0, next.getNumMergedRegions());
		assertEquals(140 * 256 / 7, first.getColumnWidth(1));
		assertEquals(140 * 256 / 7, next.getColumnWidth(1));
	}

	/** title lines (delim mode 1) come first, then header and data; user merges count from the first title line, row heights from the header */
	@Test
	public void titleLinesAreCountedBeforeHeaderAndData() throws Exception {
		String d = "\u0002_\u0002";
		Workbook book = download(tag("TitleText", "T1" + d + "T2" + d + "T3") + tag("HeaderRows", "1") + tag("RecordTypes", "Int|Text")
				+ tag("UserMerge", "0,0,1,2") + tag("RowHeights", "40|60") + R + "N" + C + "S" + R + "5" + C + "a" + R, 1);

		Sheet s = book.getSheetAt(0);
		for (int i = 0; i < 3; i++) assertEquals("T" + (i + 1), s.getRow(i).getCell(0).getStringCellValue());
		assertEquals("N", s.getRow(3).getCell(0).getStringCellValue());
		assertEquals(5d, s.getRow(4).getCell(0).getNumericCellValue(), 0);
		assertEquals("[A1:B1]", merges(s).toString());
		assertEquals(30f, s.getRow(3).getHeightInPoints(), 0);
		assertEquals(45f, s.getRow(4).getHeightInPoints(), 0);
	}

	/** a report part writes its labels on top, widening their columns; the grid starts at ReportStartRow */
	@Test
	public void reportLabelsStandAboveTheGrid() throws Exception {
		Workbook book = download(tag("HeaderRows", "1") + tag("RecordTypes", "Text") + tag("ReportLabels", "Monthly stock report^Dept|Ops")
				+ tag("ReportStartRow", "4") + R + "Item" + R + "bolt" + R, -1);

		Sheet s = book.getSheetAt(0);
		assertEquals("Monthly stock report", s.getRow(0).getCell(0).getStringCellValue());
		assertEquals("Ops", s.getRow(1).getCell(1).getStringCellValue());
		assertEquals("Item", s.getRow(3).getCell(0).getStringCellValue());
		assertEquals("bolt", s.getRow(4).getCell(0).getStringCellValue());
		assertEquals(22 * 256, s.getColumnWidth(0));
	}

	/** a grid without rows ends with one empty sheet, or with a template as it is */
	@Test(timeout = 10000)
	public void emptyGridEnds() throws Exception {
		Workbook book = download(tag("SheetName", "Empty") + tag("RecordTypes", "Text") + R, -1);
		assertEquals(1, book.getNumberOfSheets());
		assertEquals("Empty", book.getSheetName(0));

		XSSFWorkbook form = new XSSFWorkbook();
		form.createSheet("Form");
		FileOutputStream os = new FileOutputStream(tmp.newFile("form.xlsx"));
		form.write(os);
		os.close();
		Down2Excel down = start(tag("TempFile", "form.xlsx") + tag("RecordTypes", "Text") + R, -1);
		down.setWebRoot(tmp.getRoot().getPath());
		book = down.makeExcel();
		assertEquals(1, book.getNumberOfSheets());
		assertEquals("Form", book.getSheetName(0));
	}
}
