/* Stand-in for the PLM platform: identity of a database object. */
package com.lanvebex.platform.model;

public class Oxid {

	private final String id;
	private final String physicalid;
	private final String type;

	public Oxid(String id, String physicalid, String type) {
		this.id = id;
		this.physicalid = physicalid;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getPhysicalid() {
		return physicalid;
	}

	public String getType() {
		return type;
	}
}
