/* Stand-in for the PLM platform: file server client. */
package com.matrixone.client.fcs;

public class FcsClient {

	public static String checkin(String ticket, String actionURL, String cookie, Object options, InputStreamSource_3 source,
			String host) {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}

	public static void checkout(String ticket, String actionURL, String cookie, Object options, OutputStreamSource target,
			String host, Object extra, boolean internal) {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}
}
