/* Stand-in for the PLM platform: file server ticket and the URL to send it to. */
package com.lanvebex.enox.common.services.itf.utility;

public class ENOXTicketInformation {

	private final String sActionURL;
	private final String sTicket;

	public ENOXTicketInformation(String sActionURL, String sTicket) {
		this.sActionURL = sActionURL;
		this.sTicket = sTicket;
	}

	public String getsActionURL() {
		return sActionURL;
	}

	public String getsTicket() {
		return sTicket;
	}
}
