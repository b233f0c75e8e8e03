/*
 * Helpers that pull a host out of a destination, strip surrounding double quotes and hex-encode
 * bytes.
 */
package com.selvavik.offload.agent.routing;

public class StringUtils {

	public static String extractHost(String destination) {
		int index = destination.indexOf("://");
		if (index > 0) {
			destination = destination.substring(index + 3);
		}
		index = destination.indexOf(':');
		if (index >= 0) {
			destination = destination.substring(0, index);
		}
		index = destination.indexOf('/');
		if (index >= 0) {
			destination = destination.substring(0, index);
		}
		index = destination.indexOf('?');
		if (index >= 0) {
			destination = destination.substring(0, index);
		}
		return destination;
	}

	/**
	 * Removes the start and end quotes from a quoted String.
	 */
	public static String unquote(String content) {
		if (content == null) {
			content = null;
		} else if (content.length() > 1 && content.startsWith("\"") && content.endsWith("\"")) {
			content = content.substring(1, content.length() - 1);
		}
		return content;
	}

	public static String toHex(byte[] data) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < data.length; ++i) {
			// Each byte becomes two upper-case digits of its unsigned value, so -1 gives FF.
			builder.append(String.format("%02X", data[i]));
		}
		return builder.toString();
	}
}
