/* Stand-in for the PLM platform: file server client. The files it holds sit in the store's files,
 * keyed by standin.FileServer.fileKey. */
package com.matrixone.client.fcs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import standin.FileServer;
import standin.Store;

public class FcsClient {

	/** Reads every file of the source into the store under a new receipt, which it returns; an unknown ticket is refused. */
	public static String checkin(String ticket, String actionURL, String cookie, Object options, InputStreamSource_3 source,
			String host) throws IOException {
		if (!FileServer.isTicket(ticket)) {
			throw new IOException("Unknown check-in ticket: " + ticket);
		}
		String receipt = "R" + Store.newId();
		for (source.reset(); source.hasNext(); source.next()) {
			try (InputStream in = source.getInputStream()) {
				Store.get().data.files.put(FileServer.fileKey(receipt, source.getCorelationID()), in.readAllBytes());
			}
		}
		return receipt;
	}

	/** Writes the file that the ticket hands out through the target; an unknown ticket or file is refused. */
	public static void checkout(String ticket, String actionURL, String cookie, Object options, OutputStreamSource target,
			String host, Object extra, boolean internal) throws IOException {
		String key = FileServer.checkoutFile(ticket);
		byte[] bytes = key == null ? null : Store.get().data.files.get(key);
		if (bytes == null) {
			throw new IOException("Nothing to check out for ticket: " + ticket);
		}
		try (OutputStream out = target.getNextOutputStream(ticket, internal)) {
			out.write(bytes);
		}
	}
}
