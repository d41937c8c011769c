/*
 * Holds the text upload and download options. ByteOrderMark extends the commons-io class with
 * three more marks, and each constant pairs a charset name with the bytes that begin a stream in
 * that charset.
 */
package com.calnelin.ibsheet7.ibsheet.text;

/**
 * 텍스트 업로드/다운로드 옵션
 */
public final class TextOption {

	/**
	 * BOM 종류 (commons-io 의 ByteOrderMark 에 UTF-EBCDIC, BOCU-1, SCSU 를 더한 것)
	 * 바이트 값은 Down2Text.writeBOM 이 쓰는 값과 같다.
	 */
	public static class ByteOrderMark extends org.apache.commons.io.ByteOrderMark {
		private static final long serialVersionUID = 1L;

		public static final ByteOrderMark UTF_8 = new ByteOrderMark("UTF-8", 0xEF, 0xBB, 0xBF);
		public static final ByteOrderMark UTF_16BE = new ByteOrderMark("UTF-16BE", 0xFE, 0xFF);
		public static final ByteOrderMark UTF_16LE = new ByteOrderMark("UTF-16LE", 0xFF, 0xFE);
		public static final ByteOrderMark UTF_32BE = new ByteOrderMark("UTF-32BE", 0x00, 0x00, 0xFE, 0xFF);
		public static final ByteOrderMark UTF_32LE = new ByteOrderMark("UTF-32LE", 0xFF, 0xFE, 0x00, 0x00);
		public static final ByteOrderMark UTF_EBCDIC = new ByteOrderMark("UTF-EBCDIC", 0xDD, 0x73, 0x66, 0x73);
		public static final ByteOrderMark BOCU_1 = new ByteOrderMark("BOCU-1", 0xFB, 0xEE, 0x28);
		public static final ByteOrderMark SCSU = new ByteOrderMark("SCSU", 0x0E, 0xFE, 0xFF);

		/**
		 * Each int is one byte value, listed in the order it appears at the start of the stream,
		 * so UTF_16BE begins with FE and then FF.
		 */
		public ByteOrderMark(String charsetName, int... bytes) {
			super(charsetName, bytes);
		}
	}
}
