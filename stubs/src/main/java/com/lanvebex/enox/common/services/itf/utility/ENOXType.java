/* Stand-in for the PLM platform: type of a component to create or check in. */
package com.lanvebex.enox.common.services.itf.utility;

public class ENOXType {

	private final String symbolicType;
	private final String modelerType;
	private final String customerType;
	private final String extension;
	private final Object options;

	public ENOXType(String symbolicType, String modelerType, String customerType, String extension, Object options) {
		this.symbolicType = symbolicType;
		this.modelerType = modelerType;
		this.customerType = customerType;
		this.extension = extension;
		this.options = options;
	}

	public String getSymbolicType() {
		return symbolicType;
	}

	public String getModelerType() {
		return modelerType;
	}
}
