/*
 * Checks for network presence by walking the JVM's network interfaces rather than a platform
 * connectivity service.
 */
package com.zaldaza;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class ConnectivityUtil {
	private ConnectivityUtil() {
	}

	/**
	 * Needs no Context: connected means some network interface other than loopback is up.
	 */
	static boolean isConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface network_interface = interfaces.nextElement();
				if (network_interface.isUp() && !network_interface.isLoopback())
					return true;
			}
		} catch (SocketException ignored) {
		}
		return false;
	}
}
