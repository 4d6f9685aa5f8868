/* Stand-in for the PLM platform: index server query that answered only in part. */
package com.lanvebex.cv.query.exception;

public class PartialAnswerException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String partialAnswer;

	public PartialAnswerException(String message, String partialAnswer) {
		super(message);
		this.partialAnswer = partialAnswer;
	}

	public String getPartialAnswer() {
		return partialAnswer;
	}
}
