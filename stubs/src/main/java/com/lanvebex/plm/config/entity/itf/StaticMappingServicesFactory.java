/* Stand-in for the PLM platform: access to stored configuration filters. */
package com.lanvebex.plm.config.entity.itf;

import matrix.db.Context;
import standin.ProductNavigation;

public class StaticMappingServicesFactory {

	public interface ConfigurationFilter {

		String getCompiledForm();
	}

	public interface ConfigurationFilterServices {

		ConfigurationFilter loadConfigurationFilter(Context context, String filter, boolean staticMapping);
	}

	public static ConfigurationFilterServices getConfigurationFilterServices() {
		return ProductNavigation.FILTER_SERVICES;
	}
}
