/*
 * Carries a protocol failure out of Proto. Its message comes from PaxMPosException's table, and
 * exceptionCode keeps the code itself, which equals the matching MPOS_ERR_PROTO constant.
 */
package com.pax.mposapi.comm;

import com.pax.mposapi.PaxMPosException;

/**
 * Protocol error; exceptionCode is one of the MPOS_ERR_PROTO codes of PaxMPosException.
 */
public class ProtoException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * NAKED: NAK instead of ACK; NO_ENOUGH_DATA: reply incomplete by the deadline; DATA_FORMAT:
	 * bad ack, STX, length, ETX or command; CHKSUM: LRC mismatch.
	 */
	public static final int NAKED = PaxMPosException.MPOS_ERR_PROTO_NAKED;
	public static final int NO_ENOUGH_DATA = PaxMPosException.MPOS_ERR_PROTO_NO_ENOUGH_DATA;
	public static final int DATA_FORMAT = PaxMPosException.MPOS_ERR_PROTO_DATA_FORMAT;
	public static final int CHKSUM = PaxMPosException.MPOS_ERR_PROTO_CHKSUM;

	public int exceptionCode;

	public ProtoException(int exceptionCode) {
		super(PaxMPosException.getMessage(exceptionCode));
		this.exceptionCode = exceptionCode;
	}
}
