package com.pax.mposapi.comm;

import com.pax.mposapi.utils.Utils;

/**
 * Maps each command type to its two-byte code: the command class byte, then the command index.
 */
public class Cmd {

	public enum CmdType {
		DEV_GET_TRACK,
		DEV_GET_PIN,
		DEV_GET_MAC,
		DEV_GET_SN,
		DEV_GET_PSAMNO,
		DEV_WRITE_KEY;
	}
	
	public CmdType type;
	public byte[] code;
	
	private Cmd(CmdType type, byte[] code) {
		this.type = type;
		this.code = code;
	}
	
	public static final byte CMD = (byte)0x90;
	public static final byte PBOC_CMD = (byte)0x91;
	
	public static final byte CMD_PASSIVE = (byte)0xB0;

	/**
	 * Get single command code.
	 * 
	 * @param type command type
	 * @return command code
	 */
	public static byte[] getCmdCode(CmdType type) {
		// Returns null for a type missing from cmds; callers must not pass such a type unchecked.
		for (int i = 0; i < cmds.length; i++) {
			if (cmds[i].type.equals(type)) {
				return cmds[i].code;
			}
		}
		
		return null;
	}
	
	/**
	 * Get command type from code.
	 * 
	 * @param code command code
	 * @return CmdType, or null if unknown
	 */
	public static CmdType getCmdType(byte[] code) {
		for (int i = 0; i < cmds.length; i++) {
			// Only the first two bytes are compared, so code must be at least two bytes long.
			if (Utils.cmpByteArray(cmds[i].code, 0, code, 0, 2)) {
				return cmds[i].type;
			}
		}
		
		return null;
	}
	
	/**
	 * Check if the code is passive response.
	 * 
	 * @param code command
	 * @return true if passive
	 */
	public static boolean isCmdPassive(byte[] code) {
		// A response whose first byte is 0xB0 is an unsolicited terminal message, not a reply to
		// the request.
		if (code[0] == CMD_PASSIVE) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Check whether may receive passive command.
	 * 
	 * @param code command
	 * @return true or false
	 */
	public static boolean mayRecvPassiveCmd(byte[] code) {
		// Only PBOC commands 0x01 through 0x03 may be interrupted by passive messages; indexing
		// code[1] requires at least two bytes.
		if (code[0] == Cmd.PBOC_CMD && code[1] >= 0x01 && code[1] <= 0x03) {
			return true;
		}
		
		return false;
	}

	/** 
	 * Command list block
	 */
	private static final Cmd[] cmds = {
			new Cmd(CmdType.DEV_GET_TRACK, new byte[] { CMD, 0x00 }),
			new Cmd(CmdType.DEV_GET_PIN, new byte[] { CMD, 0x01 }),
			new Cmd(CmdType.DEV_GET_MAC, new byte[] { CMD, 0x02 }),
			new Cmd(CmdType.DEV_GET_SN, new byte[] { CMD, 0x03 }),
			new Cmd(CmdType.DEV_GET_PSAMNO, new byte[] { CMD, 0x04 }),
			new Cmd(CmdType.DEV_WRITE_KEY, new byte[] {CMD, 0x05})
	};
}
