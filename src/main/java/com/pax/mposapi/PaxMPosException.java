/*
 * Wraps an integer error code from mPOS operations in a checked exception whose message is looked
 * up from that code. Communication codes are small negatives, parameter and data codes sit near
 * -256, and the PIN, magnetic-swipe and chip groups each subtract a small offset from their own
 * base. getMessage maps each known code to a fixed message and falls back to a default, and
 * printStackTrace prints the code before the usual trace.
 */
package com.pax.mposapi;

public class PaxMPosException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public int exceptionCode;
	
	public PaxMPosException(int exceptionCode) {
		// getMessage is static, so it can run before super; the message is fixed at construction
		// even if exceptionCode is later reassigned.
		super(getMessage(exceptionCode));
		this.exceptionCode = exceptionCode;
	}
	
	/*
	 * COMM
	 */
	public static final int MPOS_ERR_PROTO_NAKED = -2;
	public static final int MPOS_ERR_PROTO_NO_ENOUGH_DATA = -3;
	public static final int MPOS_ERR_PROTO_DATA_FORMAT = -4;
	public static final int MPOS_ERR_PROTO_CHKSUM = -5;
	public static final int MPOS_ERR_COMM = -9;
	
	/**
	 * As ints, 0xffffff00 is -256 and 0xfffffeff is -257, so these stay clear of the small
	 * communication codes.
	 */
	public static final int MPOS_ERR_PARAM = 0xffffff00;
	public static final int MPOS_ERR_DATA_FORMAT = 0xfffffeff;
	public static final int MPOS_ERR_GET_SN = 0xfffffaff;
	public static final int MPOS_ERR_GET_PSAMNO = 0xfffffafe;
	
	/*
	 * Pin
	 */	
	private static final int PED_ERR_START = 0xffff0000;
	/**
	 * PED_ERR_START is -65536 as an int, so this is -65537; the magnetic and chip bases (-131072,
	 * -655360) keep their groups apart.
	 */
	public static final int MPOS_ERR_PIN_CANCEL = PED_ERR_START - 1;
	public static final int MPOS_ERR_PIN_TIMEOUT = PED_ERR_START - 2;
	public static final int MPOS_ERR_CALCMAC = PED_ERR_START - 3;
	public static final int MPOS_ERR_WRITE_PINKEY = PED_ERR_START - 4;
	public static final int MPOS_ERR_WRITE_MACKEY = PED_ERR_START - 5;
	public static final int MPOS_ERR_WRITE_DESKEY = PED_ERR_START - 6;
	
	/*
	 * Swipe Mag Card
	 */
	private static final int MAG_ERR_START = 0xfffe0000;
	public static final int MPOS_ERR_SWIPE_CANCEL = MAG_ERR_START - 1;
	public static final int MPOS_ERR_SWIPE_TIMEOUT = MAG_ERR_START - 2;
	
	/*
	 * Chip Card
	 */
	private static final int EMV_ERR_START = 0xfff60000;
	public static final int MPOS_ERR_SELAPP_CANCEL = EMV_ERR_START - 1;
	public static final int MPOS_ERR_SELAPP_TIMEOUT = EMV_ERR_START - 2;
	
	
	public static String getMessage(int exceptionCode) {
		
		String msg = "";
		// Case labels must be distinct compile-time constants, so two codes with equal values
		// would fail to compile here.
		switch (exceptionCode) {
		case MPOS_ERR_PROTO_NAKED:
			msg = "通讯协议错误 - 发送数据被terminal NAK";
			break;
		case MPOS_ERR_PROTO_NO_ENOUGH_DATA:
			msg = "通讯协议错误 - 未收到足够数据";
			break;
		case MPOS_ERR_PROTO_DATA_FORMAT:
			msg = "通讯协议错误 - 接收的数据包格式不正确";
			break;
		case MPOS_ERR_PROTO_CHKSUM:
			msg = "通讯协议错误 - 接收的数据包校验错误";
			break;
		case MPOS_ERR_COMM:
			msg = "蓝牙通讯异常";
			break;
		case MPOS_ERR_PARAM:
			msg = "参数错误";
			break;
		case MPOS_ERR_GET_SN:
			msg = "获取SN出错";
			break;
		case MPOS_ERR_GET_PSAMNO:
			msg = "获取PSAM卡号错误";
			break;
		case MPOS_ERR_DATA_FORMAT:
			msg = "设备返回数据格式错误";
			break;
		case MPOS_ERR_PIN_CANCEL:
			msg = "输密码取消";
			break;
		case MPOS_ERR_PIN_TIMEOUT:
			msg = "输密码超时";
			break;
		case MPOS_ERR_SWIPE_CANCEL:
			msg = "刷卡取消";
			break;
		case MPOS_ERR_SWIPE_TIMEOUT:
			msg = "刷卡超时";
			break;
		case MPOS_ERR_SELAPP_CANCEL:
			msg = "应用选择取消";
			break;
		case MPOS_ERR_SELAPP_TIMEOUT:
			msg = "应用选择超时";
			break;
		case MPOS_ERR_CALCMAC:
			msg = "计算MAC出错";
			break;
		case MPOS_ERR_WRITE_PINKEY:
			msg = "写PIN KEY出错";
			break;
		case MPOS_ERR_WRITE_MACKEY:
			msg = "写MAC KEY出错";
			break;
		case MPOS_ERR_WRITE_DESKEY:
			msg = "写DES KEY出错";
			break;
		// An unknown code gets the default message, never an empty one.
		default:
			msg = "未定义错误";
			break;
		}
		
		return msg;
	}
	
	@Override
	public void printStackTrace() {
		// The code goes to standard error first because the message alone doesn't show the number.
		System.err.println("Exception Code : " + exceptionCode);
		super.printStackTrace();
	}
}
