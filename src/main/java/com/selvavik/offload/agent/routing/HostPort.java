/*
 * Holds a destination split into host and port at a single colon. Equality and hashing cover both
 * parts, so equal destinations collapse together when used as set or map keys.
 */
package com.selvavik.offload.agent.routing;

public class HostPort {

	private String host;
	private String port;

	public HostPort(String destination) {
		super();
		// Only a string with exactly one colon is split. "a:80" gives host a and port 80, while
		// "a" or "[::1]:80" keep the whole string as host with an empty port.
		String[] split = destination.split(":");
		if (split.length != 2) {
			host = destination;
			port = "";
		} else {
			host = split[0];
			port = split[1];
		}
	}

	public String getHost() {
		return host;
	}

	public String toString() {
		// An empty port prints only the host, so toString returns the constructor's input in
		// either case.
		if ("".equals(port)) {
			return host;
		} else {
			return host + ":" + port;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((host == null) ? 0 : host.hashCode());
		result = prime * result + ((port == null) ? 0 : port.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HostPort other = (HostPort) obj;
		if (host == null) {
			if (other.host != null)
				return false;
		} else if (!host.equals(other.host))
			return false;
		if (port == null) {
			if (other.port != null)
				return false;
		} else if (!port.equals(other.port))
			return false;
		return true;
	}
}
