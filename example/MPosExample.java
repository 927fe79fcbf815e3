import com.pax.mposapi.PaxMPosManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import terminal.TerminalStandIn;

/**
 * How a payment app drives the terminal, here the stand-in of stubs/ under Robolectric:
 * mvn -q test -Dtest=MPosExample
 */
@RunWith(RobolectricTestRunner.class)
public class MPosExample {

	@Test
	public void run() throws Exception {
		TerminalStandIn terminal = new TerminalStandIn("00:11:22:33:44:55", "SN20260001", "PSAM0001");
		PaxMPosManager manager = PaxMPosManager.getInstance(RuntimeEnvironment.getApplication());

		System.out.println("connected: " + manager.startBlutooth("00:11:22:33:44:55"));
		// The second argument is the MAC key, which calcMac below needs.
		manager.writeKey("11111111111111111111111111111111", "0123456789ABCDEF", "22222222222222222222222222222222");
		System.out.println("keys written");
		// Sets the tracks for the next swipe; swipeCard then returns only the track 2 part.
		terminal.cardSwiped("6225880112345678=30121010000000000000", "996225880112345678=1561560000000000001003");
		System.out.println("track 2: " + manager.swipeCard("100"));
		terminal.pinEntered("123456");
		System.out.println("PIN: " + manager.getPin());
		System.out.println("MAC: " + manager.calcMac("4E6F77206973207468652074696D6520666F7220616C6C20"));
		System.out.println("SN: " + manager.getTermSN());
		System.out.println("PSAM number: " + manager.getPsamNo());
		manager.stopBlutooth();
		System.out.println("disconnected");
	}
}
