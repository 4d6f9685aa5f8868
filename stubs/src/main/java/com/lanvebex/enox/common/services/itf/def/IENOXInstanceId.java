/* Stand-in for the PLM platform: identifier of an instance. */
package com.lanvebex.enox.common.services.itf.def;

public interface IENOXInstanceId extends IENOXObjectId {
}
