/* Stand-in for the PLM platform: identifier of a component. */
package com.lanvebex.enox.common.services.itf.def;

public interface IENOXComponentId extends IENOXObjectId {
}
