/* Stand-in for the PLM platform: factory of contexts, ids and properties. */
package com.lanvebex.enox.common.services.itf.utility;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.enopsu.common.services.implementation.ENOPSUContext;
import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXInstanceId;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import standin.ComponentId;
import standin.InstanceId;
import standin.MultiProperty;
import standin.Property;
import standin.Store;
import standin.Structure;

public class ENOXServicesProvider {

	public static IENOXContext getENOXContext(String modelName) {
		return new ENOPSUContext();
	}

	public static IENOXComponentId createComponentId(String modelName, String publicId) {
		return new ComponentId(publicId);
	}

	public static IENOXInstanceId createInstanceId(String modelName, String publicId) {
		return new InstanceId(publicId);
	}

	/**
	 * The ids that the store holds, as component or instance ids. An unknown id is recorded on the
	 * context, and then fails the call, as the database does for an object that does not exist.
	 */
	public static IENOXObjectId[] createObjectId(String modelName, IENOXContext context, String[] publicIds) {
		List<IENOXObjectId> ids = new ArrayList<>();
		List<String> unknown = new ArrayList<>();
		for (String publicId : publicIds) {
			Object object = Structure.object(Store.get().data, publicId);
			if (object instanceof Store.Component) {
				ids.add(new ComponentId(publicId));
			} else if (object != null) {
				ids.add(new InstanceId(publicId));
			} else {
				((ENOPSUContext) context).addNotFound(publicId, publicId);
				unknown.add(publicId);
			}
		}
		if (!unknown.isEmpty()) {
			throw new IllegalArgumentException("Object not found: " + String.join(", ", unknown));
		}
		return ids.toArray(new IENOXObjectId[0]);
	}

	/** The id of a navigated element: an instance id for a connection, a component id for an object. */
	public static IENOXObjectId createObjectId(String modelName, IENOXContext context, INavBus element) {
		String publicId = ((IOxIdentifiable) element).getOxid().getPhysicalid();
		return element instanceof INavBusConnection ? new InstanceId(publicId) : new ComponentId(publicId);
	}

	public static IENOXProperty createProperty(String modelName, IENOXContext context, IENOXProperty.TYPE type, String name,
			Object value, IENOXProperty.FORMAT format) {
		if (value instanceof String[]) {
			return new MultiProperty(name, type, (String[]) value, format);
		}
		return new Property(name, type, value, format);
	}
}
