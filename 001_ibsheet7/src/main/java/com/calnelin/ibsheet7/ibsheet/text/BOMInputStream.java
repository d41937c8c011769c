package com.calnelin.ibsheet7.ibsheet.text;

import java.io.InputStream;

/**
 * BOM 을 제거(include=false)하거나 그대로 두는(include=true) 입력 스트림. commons-io 에 위임한다.
 */
public class BOMInputStream extends org.apache.commons.io.input.BOMInputStream {

	public BOMInputStream(InputStream in, boolean include, TextOption.ByteOrderMark[] boms) {
		super(in, include, boms);
	}
}
