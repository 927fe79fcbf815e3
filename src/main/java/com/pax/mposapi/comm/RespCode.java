package com.pax.mposapi.comm;

/**
 * Holds the response code of the terminal's reply: 0 OK, or one of the codes of MPosDefines.
 */
public class RespCode {

	private int code;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
