package com.company.product.utils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Facts about the network of this host, and checks of addresses.
 */
public final class NetUtils {

	private static final int DEFAULT_PING_TIMEOUT_MS = 3000;

	private NetUtils() {
	}

	/**
	 * The addresses of this host: the preferred one and all that are up.
	 */
	public static class GetLocalIpResponse {
		private final String ip;
		private final List<String> availableIps;

		GetLocalIpResponse(String ip, List<String> availableIps) {
			this.ip = ip;
			this.availableIps = availableIps;
		}

		/**
		 * The first IPv4 address of an interface that is up and not a loopback, or the loopback address when there is none.
		 */
		public String getIp() {
			return ip;
		}

		public List<String> getAvailableIps() {
			return availableIps;
		}
	}

	/**
	 * The addresses of the interfaces of this host that are up.
	 *
	 * @param ipv4 whether IPv4 addresses are listed
	 * @param ipv6 whether IPv6 addresses are listed
	 * @param loopback whether loopback addresses are listed
	 */
	public static List<String> getCurrentEnvironmentNetworkIps(boolean ipv4, boolean ipv6, boolean loopback) {
		List<String> ips = new ArrayList<>();
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!networkInterface.isUp()) {
					continue;
				}
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					boolean v4 = address instanceof Inet4Address;
					if ((v4 ? ipv4 : ipv6) && (loopback || !address.isLoopbackAddress())) {
						ips.add(address.getHostAddress().replaceAll("%.*$", ""));
					}
				}
			}
		} catch (SocketException e) {
			return ips;
		}
		return ips;
	}

	public static GetLocalIpResponse getLocalIp() {
		List<String> ips = getCurrentEnvironmentNetworkIps(true, false, false);
		return new GetLocalIpResponse(ips.isEmpty() ? InetAddress.getLoopbackAddress().getHostAddress() : ips.get(0), ips);
	}

	/**
	 * The name of this host, or "localhost" when it cannot be found.
	 */
	public static String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/**
	 * The name of the host of the address, or the address itself when it has none.
	 */
	public static String getHostname(String address) {
		try {
			return InetAddress.getByName(address).getCanonicalHostName();
		} catch (UnknownHostException e) {
			return address;
		}
	}

	/**
	 * Whether the address is one of this host.
	 */
	public static boolean isLocalHost(String address) {
		if (address == null) {
			return false;
		}
		try {
			InetAddress inetAddress = InetAddress.getByName(address);
			return inetAddress.isLoopbackAddress() || inetAddress.isAnyLocalAddress() || NetworkInterface.getByInetAddress(inetAddress) != null;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Whether the address is a unicast address that other hosts can route to: not loopback, link-local, multicast or unspecified.
	 */
	public static boolean isRoutableUnicastIp(String address) {
		try {
			InetAddress inetAddress = InetAddress.getByName(address);
			return !(inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress() || inetAddress.isMulticastAddress()
					|| inetAddress.isAnyLocalAddress());
		} catch (UnknownHostException e) {
			return false;
		}
	}

	public static boolean ping(String host) {
		return ping(host, DEFAULT_PING_TIMEOUT_MS);
	}

	/**
	 * Whether the host answers within the timeout, in milliseconds.
	 */
	public static boolean ping(String host, int timeoutMs) {
		try {
			return InetAddress.getByName(host).isReachable(timeoutMs);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Whether a TCP connection to the port of the host opens within the timeout, in milliseconds.
	 */
	public static boolean isTcpPortOpen(String host, int port, int timeoutMs) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), timeoutMs);
			return true;
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
	}
}
