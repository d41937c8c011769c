package com.calnelin.ibsheet7.util;

/**
 * <pre>
 * 헤더 / ColumnTag 패킷에서 태그로 감싼 값을 읽는 클래스
 * 기본 태그는 &lt;Key&gt;value&lt;/Key&gt; 이다.
 * </pre>
 */
public final class IBPacketParser {

	/**
	 * These delimiters are static and shared, so setMarkupTagDelimiter changes them for every
	 * caller.
	 */
	private static String startTag1_ = "<";
	private static String startTag2_ = ">";
	private static String closeTag1_ = "</";
	private static String closeTag2_ = ">";

	/**
	 * 마크업 태그 구분자 설정 (프로세스 전체에 적용)
	 */
	public static synchronized void setMarkupTagDelimiter(String st1, String st2, String ct1, String ct2) {
		startTag1_ = st1;
		startTag2_ = st2;
		closeTag1_ = ct1;
		closeTag2_ = ct2;
	}

	/**
	 * key 에 해당하는 값을 가져온다. key 가 없으면 Exception
	 */
	public static String getPropValue(String packet, String key) throws Exception {
		String startTag = startTag1_ + key + startTag2_;
		String closeTag = closeTag1_ + key + closeTag2_;
		int start = packet.indexOf(startTag);
		// The close tag is searched only after the start tag; a missing start tag or close tag
		// both throw.
		int end = start < 0 ? -1 : packet.indexOf(closeTag, start + startTag.length());
		if (end < 0) {
			throw new Exception("property not found : " + key);
		}
		// Example: packet "<Id>7</Id>" with key "Id" returns "7"; the first match wins.
		return packet.substring(start + startTag.length(), end);
	}
}
