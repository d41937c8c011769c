package com.calnelin.sp.ibsheet7.ibsheet.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {

	/** the 002 main prints its version; the 001 main (on this module's classpath) its banner and the POI jars */
	@Test
	public void mainsPrintTheirVersions() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// UTF-8 here must match the decoding of buf below.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Version.main(new String[0]);
			com.calnelin.ibsheet7.util.Version.main(new String[0]);
		} finally {
			// Restored in finally, so a throwing main never leaves later tests printing into this
			// buffer.
			System.setOut(old);
		}
		String out = buf.toString("UTF-8");
		assertTrue(out, out.startsWith("1.1.11 ") && out.contains("# ibsheet7-1.1.83\n"));
		assertTrue(out, out.contains("POI Core Library ") && out.contains("poi-3.17.jar"));
	}
}
