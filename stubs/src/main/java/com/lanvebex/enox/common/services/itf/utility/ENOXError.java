/* Stand-in for the PLM platform: error recorded on a context. */
package com.lanvebex.enox.common.services.itf.utility;

import java.util.List;

public class ENOXError {

	private String functionalAction;
	private List<String> objectRelatedIdentifierPath;
	private String message;

	public ENOXError() {
	}

	public String getFunctionalAction() {
		return functionalAction;
	}

	public void setFunctionalAction(String functionalAction) {
		this.functionalAction = functionalAction;
	}

	public List<String> getObjectRelatedIdentifierPath() {
		return objectRelatedIdentifierPath;
	}

	public void setObjectRelatedIdentifierPath(List<String> objectRelatedIdentifierPath) {
		this.objectRelatedIdentifierPath = objectRelatedIdentifierPath;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
