package com.mivorio.dev245803.app309264;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks made without a Context: they look at the device's network interfaces.
 */
public final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * True when an interface other than the loopback is up with an address beyond its own link.
	 */
	public static boolean isConnected() {
		return hasNetwork(false);
	}

	/**
	 * True when a Wi-Fi interface (named wlan…, as Android names them) is up with such an address.
	 */
	public static boolean isWifi() {
		return hasNetwork(true);
	}

	private static boolean hasNetwork(boolean wifiOnly) {
		try {
			for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Wi-Fi is decided by interface name only; an interface not named wlan… never
				// counts as Wi-Fi.
				if (face.isUp() && !face.isLoopback() && (!wifiOnly || face.getName().startsWith("wlan"))) {
					for (InetAddress address : Collections.list(face.getInetAddresses())) {
						// Loopback and link-local addresses (169.254.x.x, fe80::) exist without a
						// real network, so they do not count.
						if (!address.isLoopbackAddress() && !address.isLinkLocalAddress())
							return true;
					}
				}
			}
		}
		catch (SocketException e) {
			// The interfaces cannot be read: count as no network.
		}
		return false;
	}
}
