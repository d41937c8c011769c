package com.calnelin.ibsheet7.util;

import java.util.HashMap;

/**
 * 엑셀 업로드 시 한 행을 읽을 때마다 호출되는 콜백 (사용자 페이지가 구현)
 */
public interface LoadExcelCallbackInterface {
	/**
	 * Called once for each row read during the upload.
	 */
	void callback(HashMap<String, String> row);
}
