/* Stand-in for the PLM platform: navigation services over the in-memory store. */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.enopsu.common.services.implementation.ENOPSUContext;
import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXExpandResult;
import com.lanvebex.enox.common.services.itf.def.IENOXGraphicProperties;
import com.lanvebex.enox.common.services.itf.def.IENOXNode;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.def.IENOXPath;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXExpandResult;
import com.lanvebex.enox.common.services.itf.utility.ENOXNode;
import com.lanvebex.enox.common.services.itf.utility.ENOXPath;
import com.lanvebex.enox.common.services.itf.utility.ENOXStreamInformation;
import com.lanvebex.enox.common.services.itf.utility.ENOXTicketInformation;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXNavigationServices;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXXCADNavigationServices;

public class NavigationServices implements IENOXXCADNavigationServices, IENOXNavigationServices {

	/** Each found object's stamp and lock status (Structure.lockStatus); an id that the store lacks is recorded on the context and left out. */
	@Override
	public Map<IENOXObjectId, Map<String, String>> getObjectsStampsAndLockStatus(IENOXContext context, List<IENOXObjectId> ids) {
		Map<IENOXObjectId, Map<String, String>> result = new LinkedHashMap<>();
		for (IENOXObjectId id : ids) {
			Object object = found(context, id);
			if (object != null) {
				result.put(id, Structure.lockStatus(object));
			}
		}
		return result;
	}

	/**
	 * Expands each root path (component, instance, component...) expandLevel levels along the
	 * store's instances (all levels when negative). Each object is one node, whose local id is its
	 * rank of first meeting, with its type ("ds6w:type") and title; each path runs from the root
	 * path's start to a leaf or to the last level. A root path that is not one of the store is
	 * recorded on the context and left out.
	 */
	@Override
	public IENOXExpandResult lightExpandInContext(IENOXContext context, int expandLevel, List<List<IENOXObjectId>> rootPaths,
			Map<String, Object> expandOptions) {
		Store.Data data = Store.get().data;
		Map<String, IENOXNode> nodes = new LinkedHashMap<>();
		List<IENOXPath> paths = new ArrayList<>();
		for (List<IENOXObjectId> rootPath : rootPaths) {
			List<String> ids = new ArrayList<>();
			rootPath.forEach(id -> ids.add(id.getPublicId()));
			String misfit = Structure.misfit(data, ids);
			if (misfit != null) {
				((ENOPSUContext) context).addNotFound(ids, misfit);
				continue;
			}
			for (List<String> path : Structure.expand(data, ids, expandLevel, Set.of())) {
				String[] localIds = new String[path.size()];
				for (int i = 0; i < path.size(); i++) {
					localIds[i] = node(nodes, data, path.get(i), i % 2 == 0).getLocalIdentifier();
				}
				paths.add(new ENOXPath(localIds));
			}
		}
		return new ENOXExpandResult(new ArrayList<>(nodes.values()), paths);
	}

	private static IENOXNode node(Map<String, IENOXNode> nodes, Store.Data data, String id, boolean component) {
		IENOXNode node = nodes.get(id);
		if (node == null) {
			Object object = Structure.object(data, id);
			Map<String, IENOXProperty> properties = properties(object, List.of(Properties.TYPE_PROPERTY, ENOXDeclarations.sTitle));
			node = new ENOXNode(component ? new ComponentId(id) : new InstanceId(id), String.valueOf(nodes.size()), properties);
			nodes.put(id, node);
		}
		return node;
	}

	/**
	 * The graphic properties of the components and instances that have some, and of the
	 * occurrences (paths) that pass under an instance that has some (Structure.graphic); keyed by
	 * the given ids and paths. An id that the store lacks is recorded on the context.
	 */
	@Override
	public Map<Object, IENOXGraphicProperties> getGraphicProperties_bulk(IENOXContext context, Set<IENOXObjectId> components,
			Set<IENOXObjectId> instances, Set<List<IENOXObjectId>> paths) {
		Map<Object, IENOXGraphicProperties> result = new HashMap<>();
		Set<IENOXObjectId> ids = new LinkedHashSet<>(components);
		ids.addAll(instances);
		for (IENOXObjectId id : ids) {
			Object object = found(context, id);
			Store.Graphic graphic = object instanceof Store.Component ? ((Store.Component) object).graphic
					: object != null ? ((Store.Instance) object).graphic : null;
			if (graphic != null) {
				result.put(id, Structure.properties(graphic));
			}
		}
		for (List<IENOXObjectId> path : paths) {
			List<String> occurrence = new ArrayList<>();
			path.forEach(id -> occurrence.add(id.getPublicId()));
			Store.Graphic graphic = Structure.graphic(Store.get().data, occurrence);
			if (graphic != null) {
				result.put(path, Structure.properties(graphic));
			}
		}
		return result;
	}

	/** The component or instance of an id, or null after recording on the context that the store lacks it. */
	private static Object found(IENOXContext context, IENOXObjectId id) {
		Object object = Structure.object(Store.get().data, id.getPublicId());
		if (object == null) {
			((ENOPSUContext) context).addNotFound(id.getPublicId(), id.getPublicId());
		}
		return object;
	}

	@Override
	public <V> Map<IENOXObjectId, V> getENOXProperties(IENOXContext context, List<? extends List<? extends IENOXObjectId>> paths,
			Map<String, List<String>> attributes, Map<String, List<String>> typeAttributes, Map<String, Object> parameters) {
		Set<IENOXObjectId> ids = new LinkedHashSet<>();
		for (List<? extends IENOXObjectId> path : paths) {
			ids.addAll(path);
		}
		return getENOXProperties(context, ids, attributes, typeAttributes, parameters);
	}

	/**
	 * Each id's requested attributes: "InternalAttributes" holds those of the component or instance
	 * list, "UserAttributes" those that typeAttributes asks for the component's type. An id that the
	 * store lacks is recorded on the context and left out.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <V> Map<IENOXObjectId, V> getENOXProperties(IENOXContext context, Set<? extends IENOXObjectId> ids,
			Map<String, List<String>> attributes, Map<String, List<String>> typeAttributes, Map<String, Object> parameters) {
		Map<IENOXObjectId, V> result = new LinkedHashMap<>();
		for (IENOXObjectId id : ids) {
			Object object = found(context, id);
			if (object == null) {
				continue;
			}
			boolean component = object instanceof Store.Component;
			List<String> internal = attributes.get(component ? "InternalComponentAttributes" : "InternalInstanceAttributes");
			List<String> user = component && typeAttributes != null ? typeAttributes.get(((Store.Component) object).type) : null;
			Map<String, Map<String, IENOXProperty>> kinds = new HashMap<>();
			kinds.put("InternalAttributes", properties(object, internal));
			kinds.put("UserAttributes", properties(object, user));
			result.put(id, (V) kinds);
		}
		return result;
	}

	private static Map<String, IENOXProperty> properties(Object object, List<String> names) {
		Map<String, IENOXProperty> result = new HashMap<>();
		if (names != null) {
			for (String name : names) {
				IENOXProperty property = Properties.of(object, name);
				if (property != null) {
					result.put(name, property);
				}
			}
		}
		return result;
	}

	@Override
	public Map<String, IENOXComponentId> getENOXComponentIdsFromImportIds(IENOXContext context, List<String> importIds,
			String importSource) {
		Map<String, IENOXComponentId> found = new HashMap<>();
		for (String importId : importIds) {
			for (Store.Component component : Store.get().data.components.values()) {
				if (importId != null && importId.equals(component.importId) && importSource != null && importSource.equalsIgnoreCase(component.importSource)) {
					found.put(importId, new ComponentId(component.id));
				}
			}
			if (!found.containsKey(importId)) {
				((ENOPSUContext) context).addNotFound(importId, importId + " from " + importSource);
			}
		}
		return found;
	}

	@Override
	/** Of the [parent, instance, child] ids given, the instances that the store holds under that parent with that child. */
	public List<?> isXCADInstancesSynchronized(IENOXContext context, List<?> instances) {
		List<IENOXObjectId> synchronizedInstances = new ArrayList<>();
		for (Object given : instances) {
			List<?> ids = (List<?>) given;
			IENOXObjectId id = (IENOXObjectId) ids.get(1);
			Store.Instance instance = instance(context, id.getPublicId(), id);
			if (instance != null && instance.parent.equals(((IENOXObjectId) ids.get(0)).getPublicId()) && instance.child.equals(((IENOXObjectId) ids.get(2)).getPublicId())) {
				synchronizedInstances.add(id);
			}
		}
		return synchronizedInstances;
	}

	@Override
	/** The references of that CAD origin that were synchronized (synchronizeReferences) at their current stamp. */
	public List<?> areXCADReferencesSynchronized(IENOXContext context, List<IENOXComponentId> references, String relationship) {
		List<IENOXComponentId> synchronizedReferences = new ArrayList<>();
		for (IENOXComponentId id : references) {
			Store.Component component = componentOrError(context, id);
			if (component != null && relationship.equals(component.cadOrigin) && component.stamp.equals(component.syncedStamp)) {
				synchronizedReferences.add(id);
			}
		}
		return synchronizedReferences;
	}

	@Override
	/** Whether each component is under change; an id that the store lacks is recorded on the context and left out. */
	public Map<IENOXComponentId, Boolean> isWorkingUnderChange(IENOXContext context, List<IENOXComponentId> components) {
		return flags(context, components, false);
	}

	@Override
	/** Whether each component is configured; an id that the store lacks is recorded on the context and left out. */
	public Map<IENOXComponentId, Boolean> isConfigured(IENOXContext context, List<IENOXComponentId> components) {
		return flags(context, components, true);
	}

	private static Map<IENOXComponentId, Boolean> flags(IENOXContext context, List<IENOXComponentId> components, boolean configured) {
		Map<IENOXComponentId, Boolean> result = new LinkedHashMap<>();
		for (IENOXComponentId id : components) {
			Store.Component component = componentOrError(context, id);
			if (component != null) {
				result.put(id, configured ? component.configured : component.underChange);
			}
		}
		return result;
	}

	/** The component of an id, or null, recorded on the context, when the store lacks it. */
	static Store.Component componentOrError(IENOXContext context, IENOXObjectId id) {
		return component(context, id.getPublicId(), id);
	}

	/** The store's component, or null after recording on the context, under relatedId, that it is not found. */
	static Store.Component component(IENOXContext context, String relatedId, IENOXObjectId id) {
		Store.Component component = Store.get().component(id.getPublicId());
		if (component == null) {
			((ENOPSUContext) context).addNotFound(relatedId, id.getPublicId());
		}
		return component;
	}

	/** The store's instance, or null after recording on the context, under relatedId, that it is not found. */
	static Store.Instance instance(IENOXContext context, String relatedId, IENOXObjectId id) {
		Store.Instance instance = Store.get().instance(id.getPublicId());
		if (instance == null) {
			((ENOPSUContext) context).addNotFound(relatedId, id.getPublicId());
		}
		return instance;
	}

	@Override
	/** The family that holds the item, or null when it has none. */
	public IENOXComponentId getXCADFamily(IENOXContext context, IENOXComponentId item) {
		Store.Component component = componentOrError(context, item);
		return component == null || component.family == null ? null : new ComponentId(component.family);
	}

	@Override
	public List<IENOXComponentId> getXCADFamilyItems(IENOXContext context, IENOXComponentId family) {
		List<IENOXComponentId> items = new ArrayList<>();
		Store.Component component = componentOrError(context, family);
		if (component != null) {
			for (String item : component.items) {
				items.add(new ComponentId(item));
			}
		}
		return items;
	}

	@Override
	/**
	 * One check-out ticket per requested stream that the component holds: an "Authoring" request
	 * gets its authoring stream, any other kind the stream whose extension is the requested format
	 * (e.g. "CGR"). The answered stream information carries the stream's file name.
	 */
	public Map<ENOXTicketInformation, List<ENOXStreamInformation>> checkOutXCADFilesForMultipleTickets(IENOXContext context,
			Map<IENOXComponentId, List<ENOXStreamInformation>> streamsByComponent, boolean lock) {
		Map<ENOXTicketInformation, List<ENOXStreamInformation>> tickets = new LinkedHashMap<>();
		for (Map.Entry<IENOXComponentId, List<ENOXStreamInformation>> entry : streamsByComponent.entrySet()) {
			Store.Component component = componentOrError(context, entry.getKey());
			if (component == null) {
				continue;
			}
			for (ENOXStreamInformation wanted : entry.getValue()) {
				for (Store.Stream stream : component.streams) {
					boolean authoring = "Authoring".equals(stream.kind);
					if ("Authoring".equals(wanted.getStreamKind()) ? authoring
							: !authoring && stream.name != null && wanted.getStreamFormat() != null
									&& stream.name.toLowerCase().endsWith("." + wanted.getStreamFormat().toLowerCase())) {
						List<ENOXStreamInformation> streams = new ArrayList<>();
						streams.add(new ENOXStreamInformation(stream.name, wanted.getCorrelationId(), wanted.getStreamKind(), stream.format, null, null,
								stream.md5, null, wanted.getAuthoringFormat(), null));
						tickets.put(new ENOXTicketInformation(FileServer.CHECKOUT_URL, FileServer.newCheckoutTicket(stream.receipt)), streams);
						break;
					}
				}
			}
		}
		return tickets;
	}
}
