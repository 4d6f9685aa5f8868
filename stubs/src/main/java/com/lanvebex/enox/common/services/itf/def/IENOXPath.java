/* Stand-in for the PLM platform: path of an expand result, as node local ids. */
package com.lanvebex.enox.common.services.itf.def;

public interface IENOXPath {

	String[] getPathLocalIdentifiers();
}
