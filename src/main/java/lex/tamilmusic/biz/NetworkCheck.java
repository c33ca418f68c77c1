package lex.tamilmusic.biz;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether the device has a network connection: some interface other than loopback is up.
 */
public class NetworkCheck {

	public static boolean isAvailable() {
		try {
			for (final NetworkInterface net : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (net.isUp() && !net.isLoopback())
					return true;
			}
		} catch (final SocketException e) {
			// no interfaces could be read: no network
		}
		return false;
	}
}
