/* Stand-in for the PLM platform: the file server's tickets and receipts. Its URLs point at this
 * machine (system property standin.host); the bytes it holds sit in the store's files, keyed by
 * fileKey. */
package standin;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public final class FileServer {

	public static final String CHECKIN_URL = System.getProperty(Context.HOST_PROPERTY, "http://localhost:8080") + "/fcs/checkin";
	public static final String CHECKOUT_URL = System.getProperty(Context.HOST_PROPERTY, "http://localhost:8080") + "/fcs/checkout";

	private static final Set<String> sTickets = Collections.synchronizedSet(new HashSet<>());
	/** Check-out ticket to the key of the file it hands out. */
	private static final Map<String, String> sCheckoutTickets = Collections.synchronizedMap(new HashMap<>());

	private FileServer() {
	}

	/** A new ticket that the file server will accept. */
	public static String newTicket() {
		String ticket = "T" + Store.newId();
		sTickets.add(ticket);
		return ticket;
	}

	public static boolean isTicket(String ticket) {
		return sTickets.contains(ticket);
	}

	/** Where the file of a stream, checked in under a receipt, is kept. */
	public static String fileKey(String receipt, String correlationId) {
		return receipt + "/" + correlationId;
	}

	/** A new ticket that hands out the file kept under that key. */
	public static String newCheckoutTicket(String fileKey) {
		String ticket = "T" + Store.newId();
		sCheckoutTickets.put(ticket, fileKey);
		return ticket;
	}

	/** The key of the file that a check-out ticket hands out, or null for an unknown ticket. */
	public static String checkoutFile(String ticket) {
		return sCheckoutTickets.get(ticket);
	}
}
