package com.pax.mposapi.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.pax.mposapi.comm.Cmd.CmdType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Frames requests to the terminal and reads its replies over one Bluetooth serial-port connection.
 * A frame is STX | LEN (2 bytes, big-endian, the bytes between LEN and ETX) | command code | body
 * | ETX | LRC (XOR of LEN to ETX). A reply's body starts with its 2-byte response code.
 */
public class Proto {

	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;
	public static final byte ACK = 0x06;
	public static final byte NAK = 0x15;

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static Proto instance = null;

	private final Context context;
	private BluetoothSocket socket;
	private int recvTimeout = 2000;

	private Proto(Context context) {
		this.context = context;
	}

	public static synchronized Proto getInstance(Context context) {
		if (instance == null) {
			instance = new Proto(context);
		}
		return instance;
	}

	/**
	 * Connects to the terminal at mac, replacing an earlier connection.
	 * @throws IOException no Bluetooth adapter, or the connect fails
	 */
	public void startBluetooth(String mac) throws IOException {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (adapter == null) {
			throw new IOException("no Bluetooth adapter");
		}
		disconnect();
		BluetoothSocket s = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
		s.connect();
		socket = s;
	}

	public void disconnect() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}

	public void setRecvTimeout(int ms) {
		recvTimeout = ms;
	}

	/**
	 * Sends one request and reads the terminal's reply within the receive timeout.
	 * @return the length of the reply's data, copied into resp
	 */
	public int sendRecv(CmdType cmd, byte[] req, RespCode respCode, byte[] resp) throws ProtoException, IOException {
		if (socket == null) {
			throw new IOException("not connected");
		}
		byte[] code = Cmd.getCmdCode(cmd);
		InputStream in = socket.getInputStream();
		long deadline = System.currentTimeMillis() + recvTimeout;
		OutputStream out = socket.getOutputStream();
		out.write(pack(code, req));
		out.flush();

		byte ack = read(in, 1, deadline)[0];
		if (ack == NAK) {
			throw new ProtoException(ProtoException.NAKED);
		} else if (ack != ACK) {
			throw new ProtoException(ProtoException.DATA_FORMAT);
		}
		while (true) {
			byte[] head = read(in, 3, deadline);
			int len = ((head[1] & 0xff) << 8) | (head[2] & 0xff);
			if (head[0] != STX || len < 4 || len - 4 > resp.length) {
				throw new ProtoException(ProtoException.DATA_FORMAT);
			}
			byte[] rest = read(in, len + 2, deadline);
			if (rest[len] != ETX) {
				throw new ProtoException(ProtoException.DATA_FORMAT);
			}
			if ((lrc(head, 1, 2) ^ lrc(rest, 0, len + 1)) != rest[len + 1]) {
				throw new ProtoException(ProtoException.CHKSUM);
			}
			byte[] recvCode = { rest[0], rest[1] };
			if (Cmd.isCmdPassive(recvCode) && Cmd.mayRecvPassiveCmd(code)) {
				continue;
			}
			if (Cmd.getCmdType(recvCode) != cmd) {
				throw new ProtoException(ProtoException.DATA_FORMAT);
			}
			respCode.setCode(((rest[2] & 0xff) << 8) | (rest[3] & 0xff));
			System.arraycopy(rest, 4, resp, 0, len - 4);
			return len - 4;
		}
	}

	/**
	 * @return the frame of a command code and its body
	 */
	public static byte[] pack(byte[] code, byte[] body) {
		int len = code.length + body.length;
		byte[] frame = new byte[len + 5];
		frame[0] = STX;
		frame[1] = (byte) (len >> 8);
		frame[2] = (byte) len;
		System.arraycopy(code, 0, frame, 3, code.length);
		System.arraycopy(body, 0, frame, 3 + code.length, body.length);
		frame[len + 3] = ETX;
		frame[len + 4] = lrc(frame, 1, len + 3);
		return frame;
	}

	/**
	 * @return the XOR of len bytes of buf from offset
	 */
	public static byte lrc(byte[] buf, int offset, int len) {
		byte lrc = 0;
		for (int i = offset; i < offset + len; i++) {
			lrc ^= buf[i];
		}
		return lrc;
	}

	/**
	 * Reads n bytes, polling the stream so that no read blocks past the deadline.
	 */
	private static byte[] read(InputStream in, int n, long deadline) throws ProtoException, IOException {
		byte[] buf = new byte[n];
		int got = 0;
		while (got < n) {
			int available = in.available();
			if (available > 0) {
				got += in.read(buf, got, Math.min(available, n - got));
			} else if (System.currentTimeMillis() >= deadline) {
				throw new ProtoException(ProtoException.NO_ENOUGH_DATA);
			} else {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
		}
		return buf;
	}
}
