// A stand-in for the Bluetooth card terminal: it answers the library's frames as the terminal
// would, with what the cardholder does set on it before each call.
package terminal;

import android.bluetooth.BluetoothSocket;

import com.pax.mposapi.comm.Proto;
import com.pax.mposapi.constant.MPosDefines;
import com.pax.mposapi.utils.Utils;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A terminal at one MAC address, with its serial number and PSAM card number.
 */
public class TerminalStandIn {

	private static final Map<String, TerminalStandIn> terminals = new ConcurrentHashMap<>();

	private final String sn;
	private final String psamNo;
	private final Map<Byte, byte[]> keys = new ConcurrentHashMap<>();
	private volatile String tracks = "|";
	private volatile String pin = "";
	private volatile int cardholderCode = MPosDefines.MPOS_TRANS_OK;
	private volatile byte[] rawAnswer;

	public TerminalStandIn(String mac, String sn, String psamNo) {
		this.sn = sn;
		this.psamNo = psamNo;
		terminals.put(mac, this);
	}

	static TerminalStandIn at(String mac) {
		return terminals.get(mac);
	}

	/** The next swipe reads these tracks. */
	public void cardSwiped(String track2, String track3) {
		tracks = track2 + "|" + track3;
	}

	/** The next PIN entry gives these digits. */
	public void pinEntered(String digits) {
		pin = digits;
	}

	/** The next swipe or PIN entry ends with this code: cancel, timeout or PIN bypass. */
	public void cardholderEnds(int code) {
		cardholderCode = code;
	}

	/** The next request is answered with these bytes alone. */
	public void answerNextWith(byte[] raw) {
		rawAnswer = raw;
	}

	/** Serves one connection on a thread of its own, as long as the socket is open. */
	void serve(BluetoothSocket socket) {
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		DataInputStream in = new DataInputStream(shadow.getOutputStreamSink());
		OutputStream out = shadow.getInputStreamFeeder();
		Thread thread = new Thread(() -> {
			try {
				while (!socket.isConnected()) {
					Thread.sleep(5);
				}
				while (socket.isConnected()) {
					if (in.available() > 0) {
						out.write(answer(in));
						out.flush();
					} else {
						Thread.sleep(5);
					}
				}
			} catch (IOException | InterruptedException e) {
				// the connection has ended
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private byte[] answer(DataInputStream in) throws IOException {
		byte[] head = new byte[3];
		in.readFully(head);
		int len = ((head[1] & 0xff) << 8) | (head[2] & 0xff);
		byte[] rest = new byte[len + 2];
		in.readFully(rest);
		byte[] raw = rawAnswer;
		if (raw != null) {
			rawAnswer = null;
			return raw;
		}
		if (head[0] != Proto.STX || len < 2 || rest[len] != Proto.ETX
				|| (Proto.lrc(head, 1, 2) ^ Proto.lrc(rest, 0, len + 1)) != rest[len + 1]) {
			return new byte[] { Proto.NAK };
		}
		byte[] code = Arrays.copyOfRange(rest, 0, 2);
		byte[] reply = reply(code[1], Arrays.copyOfRange(rest, 2, len));
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(Proto.ACK);
		frame.write(Proto.pack(code, reply));
		return frame.toByteArray();
	}

	/**
	 * @return the response code, big-endian, and the data for command index cmd
	 */
	private byte[] reply(byte cmd, byte[] body) {
		int code = MPosDefines.MPOS_TRANS_OK;
		byte[] data = {};
		switch (cmd) {
		case 0x00:
		case 0x01:
			code = cardholderCode;
			cardholderCode = MPosDefines.MPOS_TRANS_OK;
			if (code == MPosDefines.MPOS_TRANS_OK) {
				data = cmd == 0x00 ? ("\0" + tracks).getBytes() : Utils.str2Bcd(pin);
			}
			break;
		case 0x02:
			try {
				data = mac(keys.get(MPosDefines.Mac_Key), body);
			} catch (Exception e) {
				code = MPosDefines.MPOS_TRANS_ERR;
			}
			break;
		case 0x03:
			data = sn.getBytes();
			break;
		case 0x04:
			data = psamNo.getBytes();
			break;
		case 0x05:
			int keyLen = body.length - 1;
			if (body.length > 0 && body[0] >= MPosDefines.Pin_Key && body[0] <= MPosDefines.Des_Key
					&& (keyLen == 8 || keyLen == 16)) {
				keys.put(body[0], Arrays.copyOfRange(body, 1, body.length));
			} else {
				code = MPosDefines.MPOS_TRANS_ERR;
			}
			break;
		default:
			code = MPosDefines.MPOS_TRANS_ERR;
		}
		byte[] out = new byte[2 + data.length];
		out[0] = (byte) (code >> 8);
		out[1] = (byte) code;
		System.arraycopy(data, 0, out, 2, data.length);
		return out;
	}

	/**
	 * CBC-MAC of the data zero-padded to 8-byte blocks: single DES for an 8-byte key (ANSI X9.9),
	 * the retail MAC of ANSI X9.19 for a 16-byte key.
	 */
	private static byte[] mac(byte[] key, byte[] data) throws Exception {
		Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
		cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
		byte[] out = cbc.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
		byte[] mac = Arrays.copyOfRange(out, out.length - 8, out.length);
		if (key.length == 16) {
			Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
			ecb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 8, 8, "DES"));
			mac = ecb.doFinal(mac);
			ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
			mac = ecb.doFinal(mac);
		}
		return mac;
	}
}
