/* Stand-in for the PLM platform: graphic properties of an object. */
package com.lanvebex.enox.common.services.itf.def;

public interface IENOXGraphicProperties {
}
