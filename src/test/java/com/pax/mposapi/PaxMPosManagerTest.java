package com.pax.mposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pax.mposapi.comm.Proto;
import com.pax.mposapi.constant.MPosDefines;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import terminal.TerminalStandIn;

/**
 * Each job through PaxMPosManager and the comm layer, against the terminal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaxMPosManagerTest {

	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * The command code a getTermSN reply must carry; a reply under another code fails as
	 * DATA_FORMAT.
	 */
	private static final byte[] SN_CMD = { (byte) 0x90, 0x03 };

	private TerminalStandIn terminal;
	private PaxMPosManager manager;

	interface Call {
		void run() throws PaxMPosException;
	}

	/**
	 * Passes only if call throws a PaxMPosException with exactly this code; returning normally
	 * fails the test.
	 */
	private static void assertError(int code, Call call) {
		try {
			call.run();
			fail("no PaxMPosException " + code);
		} catch (PaxMPosException e) {
			assertEquals(code, e.exceptionCode);
		}
	}

	/**
	 * Proto reads one ACK byte before the reply frame; without it STX would be taken as a bad ack.
	 */
	private static byte[] acked(byte[] frame) {
		byte[] raw = new byte[frame.length + 1];
		raw[0] = Proto.ACK;
		System.arraycopy(frame, 0, raw, 1, frame.length);
		return raw;
	}

	@Before
	public void connect() throws Exception {
		terminal = new TerminalStandIn(MAC, "SN001", "PSAM001");
		manager = PaxMPosManager.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(manager.startBlutooth(MAC));
	}

	@After
	public void disconnect() {
		manager.stopBlutooth();
	}

	@Test
	public void connectsOnlyToATerminal() throws Exception {
		assertFalse(manager.startBlutooth("66:77:88:99:AA:BB"));
		assertError(PaxMPosException.MPOS_ERR_PARAM, () -> manager.startBlutooth(""));
	}

	@Test
	public void swipesACard() throws Exception {
		terminal.cardSwiped("6225880112345678=3012", "996225880112345678=156");
		assertEquals("6225880112345678=3012", manager.swipeCard("100"));
		terminal.cardholderEnds(MPosDefines.MPOS_TRANS_CANCEL);
		assertError(PaxMPosException.MPOS_ERR_SWIPE_CANCEL, () -> manager.swipeCard("100"));
		terminal.cardholderEnds(MPosDefines.MPOS_TRANS_TIMEOUT);
		assertError(PaxMPosException.MPOS_ERR_SWIPE_TIMEOUT, () -> manager.swipeCard("100"));
		assertError(PaxMPosException.MPOS_ERR_PARAM, () -> manager.swipeCard(""));
	}

	@Test
	public void takesAPin() throws Exception {
		terminal.pinEntered("123456");
		assertEquals("123456", manager.getPin());
		terminal.cardholderEnds(MPosDefines.MPOS_PIN_BYPASS);
		// A bypass gives an empty PIN, not an exception.
		assertEquals("", manager.getPin());
		terminal.cardholderEnds(MPosDefines.MPOS_TRANS_CANCEL);
		assertError(PaxMPosException.MPOS_ERR_PIN_CANCEL, () -> manager.getPin());
		terminal.cardholderEnds(MPosDefines.MPOS_TRANS_TIMEOUT);
		assertError(PaxMPosException.MPOS_ERR_PIN_TIMEOUT, () -> manager.getPin());
	}

	@Test
	public void computesAMac() throws Exception {
		String data = "4E6F77206973207468652074696D6520666F7220616C6C20";
		assertError(PaxMPosException.MPOS_ERR_CALCMAC, () -> manager.calcMac(data));
		manager.writeKey(null, "0123456789abcdef", null);
		assertEquals("70A30640CC76DD8B", manager.calcMac(data));
	}

	@Test
	public void refusedKeysGiveTheirCodes() {
		assertError(PaxMPosException.MPOS_ERR_WRITE_PINKEY, () -> manager.writeKey("1234", null, null));
		assertError(PaxMPosException.MPOS_ERR_WRITE_MACKEY, () -> manager.writeKey(null, "1234", null));
		assertError(PaxMPosException.MPOS_ERR_WRITE_DESKEY, () -> manager.writeKey(null, null, "1234"));
	}

	@Test
	public void readsSnAndPsamNo() throws Exception {
		assertEquals("SN001", manager.getTermSN());
		assertEquals("PSAM001", manager.getPsamNo());
	}

	@Test
	public void protocolErrors() {
		terminal.answerNextWith(new byte[] { Proto.NAK });
		assertError(PaxMPosException.MPOS_ERR_PROTO_NAKED, () -> manager.getTermSN());

		byte[] frame = Proto.pack(SN_CMD, new byte[] { 0, 0, 'S' });
		byte[] badLrc = frame.clone();
		// Flipping one bit of the LRC leaves everything else valid.
		badLrc[frame.length - 1] ^= 1;
		terminal.answerNextWith(acked(badLrc));
		assertError(PaxMPosException.MPOS_ERR_PROTO_CHKSUM, () -> manager.getTermSN());

		byte[] badEtx = frame.clone();
		// ETX is checked before the LRC, so this gives DATA_FORMAT and not CHKSUM.
		badEtx[frame.length - 2] = 0;
		terminal.answerNextWith(acked(badEtx));
		assertError(PaxMPosException.MPOS_ERR_PROTO_DATA_FORMAT, () -> manager.getTermSN());

		terminal.answerNextWith(acked(Proto.pack(new byte[] { (byte) 0x90, 0x04 }, new byte[] { 0, 0 })));
		assertError(PaxMPosException.MPOS_ERR_PROTO_DATA_FORMAT, () -> manager.getTermSN());

		terminal.answerNextWith(acked(Proto.pack(new byte[] { (byte) 0xB0, 0x00 }, new byte[] { 0, 0 })));
		assertError(PaxMPosException.MPOS_ERR_PROTO_DATA_FORMAT, () -> manager.getTermSN());

		// Header and part of the command code arrive, but the rest never does, so the read waits
		// until the receive deadline.
		terminal.answerNextWith(acked(Arrays.copyOf(frame, 4)));
		assertError(PaxMPosException.MPOS_ERR_PROTO_NO_ENOUGH_DATA, () -> manager.getTermSN());
		// No reply at all: the ACK read times out.
		terminal.answerNextWith(new byte[0]);
		assertError(PaxMPosException.MPOS_ERR_PROTO_NO_ENOUGH_DATA, () -> manager.getTermSN());

		// After disconnecting, the request fails before anything is sent and the manager reports
		// MPOS_ERR_COMM.
		manager.stopBlutooth();
		assertError(PaxMPosException.MPOS_ERR_COMM, () -> manager.getTermSN());
	}

	@Test
	public void messagesFollowCodes() {
		assertEquals("参数错误", new PaxMPosException(PaxMPosException.MPOS_ERR_PARAM).getMessage());
		// A code outside the table gets the fallback message.
		assertEquals("未定义错误", new PaxMPosException(12345).getMessage());
	}
}
