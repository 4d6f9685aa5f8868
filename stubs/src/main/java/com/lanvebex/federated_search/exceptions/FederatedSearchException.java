/* Stand-in for the PLM platform: failure of an index server query. */
package com.lanvebex.federated_search.exceptions;

public class FederatedSearchException extends Exception {

	private static final long serialVersionUID = 1L;

	public FederatedSearchException(String message) {
		super(message);
	}
}
