// A stand-in for the Bluetooth card terminal: it hands each RFCOMM socket opened to a terminal's
// address to the TerminalStandIn held there.
package terminal;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Gives a fresh socket for each call; for an address that no stand-in holds, a closed one whose
 * connect fails.
 */
@Implements(BluetoothDevice.class)
public class ShadowTerminalDevice extends ShadowBluetoothDevice {

	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		TerminalStandIn terminal = TerminalStandIn.at(device.getAddress());
		if (terminal == null) {
			socket.close();
			ShadowBluetoothSocket shadow = Shadow.extract(socket);
			shadow.setConnectException(new IOException("no terminal at " + device.getAddress()));
		} else {
			terminal.serve(socket);
		}
		return socket;
	}
}
