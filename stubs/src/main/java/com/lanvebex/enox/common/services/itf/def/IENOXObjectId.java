/* Stand-in for the PLM platform: identifier of a component or an instance. */
package com.lanvebex.enox.common.services.itf.def;

public interface IENOXObjectId {

	String getPublicId();
}
