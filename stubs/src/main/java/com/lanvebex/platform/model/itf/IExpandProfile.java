/* Stand-in for the PLM platform: settings of a product structure expand. */
package com.lanvebex.platform.model.itf;

public interface IExpandProfile {
}
