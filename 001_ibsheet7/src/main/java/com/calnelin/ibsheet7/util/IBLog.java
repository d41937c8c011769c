package com.calnelin.ibsheet7.util;

/**
 * <pre>
 * 로그 출력 클래스
 * level 이 nLogLevel 이하일 때만 출력한다. (1: 오류 ~ 6: 상세)
 * </pre>
 */
public final class IBLog {

	/**
	 * 출력할 최대 로그 레벨 (0 이면 출력하지 않음)
	 */
	public static int nLogLevel = 1;

	/**
	 * A message prints only when its level is at most nLogLevel, so with nLogLevel 0 only levels
	 * of 0 or below print.
	 */
	public static void printlnLog(int level, String msg) {
		if (level <= nLogLevel) System.out.println("[IBLog:" + level + "] " + msg);
	}

	public static void printLog(int level, String msg) {
		if (level <= nLogLevel) System.out.print("[IBLog:" + level + "] " + msg);
	}

	public static void print(int level, String msg) {
		if (level <= nLogLevel) System.out.print(msg);
	}

	public static void println(int level, String msg) {
		if (level <= nLogLevel) System.out.println(msg);
	}
}
