/* Stand-in for the PLM platform: access to stored configuration filters. */
package com.lanvebex.plm.config.entity.itf;

import matrix.db.Context;

public class StaticMappingServicesFactory {

	public interface ConfigurationFilter {

		String getCompiledForm();
	}

	public interface ConfigurationFilterServices {

		ConfigurationFilter loadConfigurationFilter(Context context, String filter, boolean staticMapping);
	}

	public static ConfigurationFilterServices getConfigurationFilterServices() {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}
}
