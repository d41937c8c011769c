package com.calnelin.sp.ibsheet7.ibsheet.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class Down2PdfTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String XHTML = "<html xmlns='http://www.w3.org/1999/xhtml'><body><table><tr><td>Kim</td><td>30</td></tr></table></body></html>";

	private MockHttpServletResponse down(String header, String xhtml) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/pdf.jsp");
		req.addHeader("User-Agent", "Mozilla/5.0 Chrome/120");
		req.addParameter("Data", header + "\u0005" + xhtml + "\u0005\u0005\u0005");
		MockHttpServletResponse res = new MockHttpServletResponse();
		Down2Pdf d = new Down2Pdf(req, res);
		d.setPageEncoding("UTF-8");
		d.down2pdf();
		return res;
	}

	@Test
	public void xhtmlBecomesPdfWithOrWithoutFileNameAndDpi() throws Exception {
		MockHttpServletResponse res = down("<FileName>report</FileName><DPI>96</DPI>", XHTML);
		String text = new PdfTextExtractor(new PdfReader(res.getContentAsByteArray())).getTextFromPage(1);
		assertTrue(text, text.startsWith("Kim"));
		assertEquals("attachment;filename=\"report.pdf\";", res.getHeader("Content-Disposition"));
		res = down("", XHTML);
		assertEquals("Kim 30", new PdfTextExtractor(new PdfReader(res.getContentAsByteArray())).getTextFromPage(1));
		assertEquals("attachment;filename=\"IBSheet.pdf\";", res.getHeader("Content-Disposition"));
	}

	@Test
	public void down2Pdf4NetTurnsAnXhtmlFileIntoPdf() throws Exception {
		File in = tmp.newFile("in.xhtml"), out = new File(tmp.getRoot(), "out.pdf");
		Files.write(in.toPath(), XHTML.getBytes("UTF-8"));
		Down2Pdf4Net.main(new String[] { in.getPath(), out.getPath(), tmp.getRoot().getPath() + "/" });
		assertEquals("Kim 30", new PdfTextExtractor(new PdfReader(out.getPath())).getTextFromPage(1));
	}

	@Test
	public void aStylesheetFileNamedByTheXhtmlIsNotRead() throws Exception {
		File css = tmp.newFile("h.css"), in = tmp.newFile("in.xhtml"), out = new File(tmp.getRoot(), "out.pdf");
		Files.write(css.toPath(), "td{display:none}".getBytes("UTF-8"));
		String xhtml = XHTML.replace("<body>", "<head><link rel='stylesheet' type='text/css' href='" + css.toURI() + "'/></head><body>");
		assertEquals("Kim 30", new PdfTextExtractor(new PdfReader(down("", xhtml).getContentAsByteArray())).getTextFromPage(1));
		Files.write(in.toPath(), xhtml.getBytes("UTF-8"));
		Down2Pdf4Net.main(new String[] { in.getPath(), out.getPath(), tmp.getRoot().getPath() + "/" });
		assertEquals("Kim 30", new PdfTextExtractor(new PdfReader(out.getPath())).getTextFromPage(1));
	}
}
