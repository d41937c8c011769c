package com.calnelin.ibsheet7.util;

import java.util.List;
import java.util.Map;

/**
 * Direct 엑셀 다운로드에서 페이지 단위로 데이터를 넘겨주는 콜백 (사용자 페이지가 구현)
 * null 을 돌려주면 데이터 끝.
 */
public interface DirectDown2ExcelCallbackInterface {
	/**
	 * Called once per page number; returning null marks the end of the data.
	 */
	List<Map<String, String>> pageCallback(int pageNum);
}
