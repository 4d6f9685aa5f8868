/* Stand-in for the PLM platform: type of a relation between components. */
package com.lanvebex.enox.common.services.itf.utility;

public class ENOXRelationType {

	private final String relationClass;
	private final String relationName;

	public ENOXRelationType(String relationClass, String relationName) {
		this.relationClass = relationClass;
		this.relationName = relationName;
	}

	public String getRelationClass() {
		return relationClass;
	}

	public String getRelationName() {
		return relationName;
	}
}
