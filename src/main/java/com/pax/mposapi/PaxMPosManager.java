package com.pax.mposapi;

import android.content.Context;

import com.pax.mposapi.comm.Cmd.CmdType;
import com.pax.mposapi.comm.Proto;
import com.pax.mposapi.comm.ProtoException;
import com.pax.mposapi.comm.RespCode;
import com.pax.mposapi.constant.MPosDefines;
import com.pax.mposapi.utils.Utils;

import java.io.IOException;

/**
 * Single entry point over one Proto connection; every device call goes through driverSendRecv.
 */
public class PaxMPosManager {
	
	private Proto proto;
	
	private static PaxMPosManager instance = null;
	
	private PaxMPosManager(Context context) {
		proto = Proto.getInstance(context);
	}
	
	/**
	 * 
	 * @param context Android Context.
	 * @return PaxMPosManager instance.
	 */
	public static PaxMPosManager getInstance(Context context) {
		// Lazy creation is unsynchronized and keeps the first Context passed; later contexts are
		// ignored.
		if (instance == null) {
			instance = new PaxMPosManager(context);
		}
		
		return instance;
	}
	
	/**
	 * Start the Bluetooth communication with the mPOS Terminal.<br>
	 * If you have connect Bluetooth terminal with pairing mode, then you can call this method to get prepared for communication. 
	 * @param macAddress - The MAC address of the terminal.
	 * @return true for success, false otherwise.
	 * @throws PaxMPosException - invalid parameter
	 */
	public boolean startBlutooth(String macAddress) throws PaxMPosException { 
		if (macAddress == null || macAddress.length() == 0) {
			throw new PaxMPosException(PaxMPosException.MPOS_ERR_PARAM);
		}
		
		try {
			proto.startBluetooth(macAddress);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Stop the Bluetooth communication with the mPOS Terminal.<br>
	 */
	public void stopBlutooth() {
		proto.disconnect();
	}

	/**
	 * Wait until the mPOS terminal swiped a card.
	 * @param amount Transaction amount.
	 * @return Mag data OR full emv data.
	 * @throws PaxMPosException 
	 */
	public String swipeCard(String amount) throws PaxMPosException {
		
		RespCode respCode = new RespCode();
		byte[] recv = new byte[1024];
		
		if (amount == null || amount.length() == 0) {
			throw new PaxMPosException(PaxMPosException.MPOS_ERR_PARAM);
		}
		
		proto.setRecvTimeout(62000);  // If the mobile doesnt have the same ms value with the MPOS Terminal, just do slight change here
		// Amount is sent as the platform-default encoding of the string, so it should contain only
		// ASCII digits.
		int recvLen = driverSendRecv(CmdType.DEV_GET_TRACK, amount.getBytes(), respCode, recv);
		if (respCode.getCode() == MPosDefines.MPOS_TRANS_OK) {
			// Response byte 0 is skipped; the rest is expected as exactly two fields separated by
			// '|', and only the first is returned.
			String emvStr = Utils.parseResp(recv, 0x01, recvLen - 1);
			String[] fields = emvStr.split("\\|");
			if (emvStr == null || fields.length != 2) {
				throw new PaxMPosException(PaxMPosException.MPOS_ERR_DATA_FORMAT);
			}
			return fields[0]; 
		} else if (respCode.getCode() == MPosDefines.MPOS_TRANS_TIMEOUT) {
			throw new PaxMPosException(PaxMPosException.MPOS_ERR_SWIPE_TIMEOUT);
		} else { 
			throw new PaxMPosException(PaxMPosException.MPOS_ERR_SWIPE_CANCEL);
		}
	}

	/**
	 * Wait until the mPOS terminal get the pin by the user input.
	 * @return The entered pin. If the pin is bypassed without input, then the return value is blank.
	 * @throws PaxMPosException - Input pin cancel or pin timeout.
	 */
	public String getPin() throws PaxMPosException {
		RespCode respCode = new RespCode();
		byte[] recv = new byte[1024];
		
		proto.setRecvTimeout(62000); // If the mobile doesnt have the same ms value with the MPOS Terminal, just do slight change here
		// Request body is empty; the terminal prompts for the PIN itself.
		int recvLen = driverSendRecv(CmdType.DEV_GET_PIN, new byte[] {}, respCode, recv);
		if (respCode.getCode() == MPosDefines.MPOS_TRANS_OK) {
			byte[] pinBlockBcd = new byte[recvLen];
			System.arraycopy(recv, 0, pinBlockBcd, 0, recvLen);
			// Returned value is the raw response converted from BCD to a digit string, one byte
			// giving two digits.
			return Utils.bcd2Str(pinBlockBcd);
		} else if (respCode.getCode() == MPosDefines.MPOS_TRANS_TIMEOUT) {
			throw new PaxMPosException(PaxMPosException.MPOS_ERR_PIN_TIMEOUT);
		} else if (respCode.getCode() == MPosDefines.MPOS_PIN_BYPASS) {
			return "";
		} else {
			throw new PaxMPosException(PaxMPosException.MPOS_ERR_PIN_CANCEL);
		}
	}
	
	/**
	 * Calculate MAC value of input data.
	 * @param macData Input data to calculate.
	 * @return the MAC value.
	 * @throws PaxMPosException - calculate fail
	 */
	public String calcMac(String macData) throws PaxMPosException {
		
		if (macData == null || macData.length() == 0) {
			throw new PaxMPosException(PaxMPosException.MPOS_ERR_PARAM);
		}
		
		RespCode respCode = new RespCode();
		byte[] recv = new byte[1024];
		
		proto.setRecvTimeout(10000); // If the mobile doesnt have the same ms value with the MPOS Terminal, just do slight change here
		// macData must be an even-length hex string since it is packed two characters per byte.
		int recvLen = driverSendRecv(CmdType.DEV_GET_MAC, Utils.str2Bcd(macData), respCode, recv);
		if (respCode.getCode() == MPosDefines.MPOS_TRANS_OK) {
			byte[] macBcd = new byte[recvLen];
			System.arraycopy(recv, 0, macBcd, 0, recvLen);
			return Utils.bcd2Str(macBcd);

		} else {  
			throw new PaxMPosException(PaxMPosException.MPOS_ERR_CALCMAC);
		}
	}
	
	/**
	 * Get the SN of the terminal.
	 * @return The mPOS Terminal SN.
	 * @throws PaxMPosException
	 */
	public String getTermSN() throws PaxMPosException {
		RespCode respCode = new RespCode();
		byte[] recv = new byte[1024];
		
		int recvLen = driverSendRecv(CmdType.DEV_GET_SN, new byte[] {}, respCode, recv);
		if (respCode.getCode() == MPosDefines.MPOS_TRANS_OK) {
			byte[] snBytes = new byte[recvLen];
			System.arraycopy(recv, 0, snBytes, 0, recvLen);
			return new String(snBytes);
		} else {
			throw new PaxMPosException(PaxMPosException.MPOS_ERR_GET_SN);
		}
	}
	
	/**
	 * Get the PSAM card number.
	 * @return The PSAM card number.
	 * @throws PaxMPosException
	 */
	public String getPsamNo() throws PaxMPosException {
		
		RespCode respCode = new RespCode();
		byte[] recv = new byte[1024];
		
		int recvLen = driverSendRecv(CmdType.DEV_GET_PSAMNO, new byte[] {}, respCode, recv);
		if (respCode.getCode() == MPosDefines.MPOS_TRANS_OK) {
			byte[] psamNoByte = new byte[recvLen];
			System.arraycopy(recv, 0, psamNoByte, 0, recvLen);
			return new String(psamNoByte);
		} else {
			throw new PaxMPosException(PaxMPosException.MPOS_ERR_GET_PSAMNO);
		}
		
	}
	
	/**
	 * Write key to the terminal.
	 * @param pik Pin key, if the value is null, this key will not be written.
	 * @param mak MAC key, if the value is null, this key will not be written.
	 * @param tdk DES key, if the value is null, this key will not be written.
	 * @throws PaxMPosException - write key fail
	 */
	public void writeKey(String pik, String mak, String tdk) throws PaxMPosException {
		// Keys are written in PIN, MAC, DES order; a failure stops the remaining writes, leaving
		// earlier ones already applied.
		if (pik != null && pik.length() > 0) {
			writeKey(pik, MPosDefines.Pin_Key);
		}
		if (mak != null && mak.length() > 0) {
			writeKey(mak, MPosDefines.Mac_Key);
		}
		if (tdk != null && tdk.length() > 0) {
			writeKey(tdk, MPosDefines.Des_Key);
		}
	}
	
	/** 
	 * Write key data to terminal
	 * @param keyData key as hex string
	 * @param keyType 1 = PIN key, 2 = MAC key, 3 = DES key
	 * @throws PaxMPosException - write key fail
	 */
	private void writeKey(String keyData, byte keyType) throws PaxMPosException {
		if (keyData == null || keyData.length() == 0) {
			throw new PaxMPosException(PaxMPosException.MPOS_ERR_PARAM);
		}
		
		RespCode respCode = new RespCode();
		byte[] recv = new byte[1024];
		
		// One type byte followed by the packed key; e.g. a 32-character hex key gives a 17-byte
		// request.
		byte[] req = new byte[1 + keyData.length() / 2];
		req[0] = keyType;
		System.arraycopy(Utils.str2Bcd(keyData), 0, req, 1, req.length - 1);		
		driverSendRecv(CmdType.DEV_WRITE_KEY, req, respCode, recv);
		
		// Failure with a keyType other than 1 to 3 throws nothing.
		if (respCode.getCode() != MPosDefines.MPOS_TRANS_OK) {
			switch (keyType) {
			case MPosDefines.Pin_Key:
				throw new PaxMPosException(PaxMPosException.MPOS_ERR_WRITE_PINKEY);
			case MPosDefines.Mac_Key:
				throw new PaxMPosException(PaxMPosException.MPOS_ERR_WRITE_MACKEY);
			case MPosDefines.Des_Key:
				throw new PaxMPosException(PaxMPosException.MPOS_ERR_WRITE_DESKEY);
			}
		}
	}
	
	/**
	 * Private method to send command to terminal and recieve respond data from terminal.
	 * @param cmd command to send
	 * @param req request data to send
	 * @param respCode save the response code from terminal
	 * @param resp save the response data from terminal
	 * @return Return the valid data length of resp.
	 * @throws PaxMPosException
	 */
	private int driverSendRecv(CmdType cmd, byte[] req, RespCode respCode, byte[] resp) throws PaxMPosException {
		int recvLen = 0;
		try {
			recvLen = proto.sendRecv(cmd, req, respCode, resp);
			// Reset to the 2000 ms default after every exchange, success or failure, so the long
			// timeouts set by swipeCard and getPin apply to one call only.
			proto.setRecvTimeout(normalRcvTimeout);
		} catch (ProtoException e) {
			e.printStackTrace();
			proto.setRecvTimeout(normalRcvTimeout);
			// Protocol error codes are passed through unchanged, matching the MPOS_ERR_PROTO
			// constants.
			throw new PaxMPosException(e.exceptionCode);
		} catch (IOException e) {
			e.printStackTrace();
			proto.setRecvTimeout(normalRcvTimeout);
			throw new PaxMPosException(PaxMPosException.MPOS_ERR_COMM);
		}
		
		return recvLen;
	}
		
	private static final int normalRcvTimeout = 2000;
	
}
