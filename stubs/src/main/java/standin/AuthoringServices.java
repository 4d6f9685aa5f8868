/* Stand-in for the PLM platform: authoring services over the in-memory store. */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.enopsu.common.services.implementation.ENOPSUContext;
import com.lanvebex.enox.authoring.services.itf.def.v1.IENOXAuthoringServices;
import com.lanvebex.enox.authoring.services.itf.def.v1.IENOXXCADAuthoringServices;
import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXInstanceId;
import com.lanvebex.enox.common.services.itf.def.IENOXMultiValuatedProperty;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXRelationType;
import com.lanvebex.enox.common.services.itf.utility.ENOXStreamInformation;
import com.lanvebex.enox.common.services.itf.utility.ENOXTicketInformation;
import com.lanvebex.enox.common.services.itf.utility.ENOXType;

public class AuthoringServices implements IENOXXCADAuthoringServices, IENOXAuthoringServices {

	@Override
	/** One check-in ticket for all the requested types, at the file server of this machine. A type without a symbolic or a real type is refused. */
	@SuppressWarnings("unchecked")
	public <V> Map<ENOXTicketInformation, List<V>> preCheckInXCADNodeFilesWithDO(IENOXContext context,
			Map<ENOXType, Integer> fileCountByType) {
		List<V> types = new ArrayList<>();
		for (ENOXType type : fileCountByType.keySet()) {
			if (type.getSymbolicType() == null || type.getSymbolicType().isEmpty() || fileCountByType.get(type) < 1) {
				throw new IllegalArgumentException("No check-in ticket for type " + type.getSymbolicType());
			}
			types.add((V) type);
		}
		Map<ENOXTicketInformation, List<V>> tickets = new HashMap<>();
		tickets.put(new ENOXTicketInformation(FileServer.CHECKIN_URL, FileServer.newTicket()), types);
		return tickets;
	}

	@Override
	/**
	 * The mapping table is plain text, one "instanceId=stamp" line per instance. Each given instance's
	 * line gets the stamp given for it; the other lines are kept.
	 */
	public String updateInstancesStampsInMappingTable(IENOXContext context, String mappingTable, Map<IENOXInstanceId, String> stamps) {
		Map<String, String> table = new LinkedHashMap<>();
		for (String line : mappingTable.split("\n")) {
			int equal = line.indexOf('=');
			if (equal > 0) {
				table.put(line.substring(0, equal).trim(), line.substring(equal + 1).trim());
			}
		}
		for (IENOXInstanceId id : stamps.keySet()) {
			Store.Instance instance = NavigationServices.instance(context, id.getPublicId(), id);
			if (instance != null) {
				table.put(instance.id, stamps.get(id));
			}
		}
		StringBuilder result = new StringBuilder();
		table.forEach((instanceId, stamp) -> result.append(result.length() == 0 ? "" : "\n").append(instanceId).append('=').append(stamp));
		return result.toString();
	}

	@Override
	/** Marks each reference synchronized at its (new) stamp. */
	public void synchronizeReferences(IENOXContext context, List<IENOXComponentId> references) {
		for (IENOXComponentId id : references) {
			Store.Component component = NavigationServices.componentOrError(context, id);
			if (component != null) {
				component.stamp = Store.newStamp();
				component.syncedStamp = component.stamp;
			}
		}
	}

	@Override
	/** Attaches each stream to its component, under its receipt: the key of its bytes in the store's files, where the file server holds them. */
	@SuppressWarnings("unchecked")
	public void checkInXCADFilesForMultipleTickets(IENOXContext context, Map<String, ?> streamsByTicket) {
		for (Map.Entry<String, ?> ticket : streamsByTicket.entrySet()) {
			for (Map.Entry<IENOXComponentId, List<ENOXStreamInformation>> entry : ((Map<IENOXComponentId, List<ENOXStreamInformation>>) ticket.getValue()).entrySet()) {
				Store.Component component = NavigationServices.componentOrError(context, entry.getKey());
				if (component == null) {
					continue;
				}
				for (ENOXStreamInformation info : entry.getValue()) {
					Store.Stream stream = new Store.Stream();
					stream.name = info.getStreamName();
					stream.kind = info.getStreamKind();
					stream.format = info.getStreamFormat();
					stream.md5 = info.getMd5();
					stream.receipt = FileServer.fileKey(ticket.getKey(), info.getCorrelationId());
					component.streams.add(stream);
				}
				component.stamp = Store.newStamp();
			}
		}
	}

	@Override
	public void changeComponentsMaturity(IENOXContext context, Map<IENOXComponentId, String> maturities, Map<Object, Object> options) {
		maturities.forEach((id, maturity) -> {
			Store.Component component = NavigationServices.componentOrError(context, id);
			if (component != null) {
				component.maturity = maturity;
				component.stamp = Store.newStamp();
			}
		});
	}

	@Override
	public void changeComponentsCS(IENOXContext context, Map<IENOXComponentId, String> collabSpaces) {
		collabSpaces.forEach((id, collabSpace) -> {
			Store.Component component = NavigationServices.componentOrError(context, id);
			if (component != null) {
				component.collabSpace = collabSpace;
				component.stamp = Store.newStamp();
			}
		});
	}

	@Override
	/**
	 * A new revision of each component: a copy under a new physical id, at the next revision, in
	 * work, in the same family. The answer maps each old physical id to the new one under
	 * ENOXDeclarations.sObjReturnMap; an id that the store lacks is recorded on the context and left out.
	 */
	public Map<String, Object> reviseComponentsBulkPerType(IENOXContext context, Map<ENOXType, Set<IENOXComponentId>> componentsByType) {
		Store store = Store.get();
		Map<String, String> oldToNew = new HashMap<>();
		for (Set<IENOXComponentId> ids : componentsByType.values()) {
			for (IENOXComponentId id : ids) {
				Store.Component old = NavigationServices.componentOrError(context, id);
				if (old == null) {
					continue;
				}
				Store.Component revision = old.copy();
				revision.id = Store.newId();
				revision.revision = nextRevision(old.revision);
				revision.maturity = ENOXDeclarations.sMaturityInWork;
				revision.locker = null;
				revision.syncedStamp = null;
				revision.stamp = Store.newStamp();
				store.data.components.put(revision.id, revision);
				Store.Component family = revision.family == null ? null : store.component(revision.family);
				if (family != null) {
					family.items.add(revision.id);
					family.stamp = Store.newStamp();
				}
				oldToNew.put(id.getPublicId(), revision.id);
			}
		}
		Map<String, Object> result = new HashMap<>();
		result.put(ENOXDeclarations.sObjReturnMap, oldToNew);
		return result;
	}

	/** The last letter or digit moves one up: "A" gives "B"; after "Z", "z" or "9" an "A" is appended ("ZA"). */
	static String nextRevision(String revision) {
		char last = revision.isEmpty() ? 'Z' : revision.charAt(revision.length() - 1);
		return Character.isLetterOrDigit(last) && last != 'Z' && last != 'z' && last != '9'
				? revision.substring(0, revision.length() - 1) + (char) (last + 1) : revision + "A";
	}

	@Override
	/**
	 * Creates a component of the type's modeler type for each correlation id, with its properties,
	 * and makes the components that itemsByFamily and subComponents give for it its items, with
	 * their own properties. Answers each correlation id with the created component.
	 */
	public Map<String, IENOXComponentId> createInitialXCADComponents(IENOXContext context, Map<ENOXType, Set<String>> correlationIdsByType,
			Map<String, Map<String, IENOXProperty>> properties, Map<String, String> names, Map<String, Set<String>> itemsByFamily,
			Map<String, IENOXComponentId> subComponents) {
		Store store = Store.get();
		Map<String, IENOXComponentId> created = new HashMap<>();
		for (Map.Entry<ENOXType, Set<String>> entry : correlationIdsByType.entrySet()) {
			for (String correlationId : entry.getValue()) {
				Store.Component family = new Store.Component();
				family.id = Store.newId();
				family.type = entry.getKey().getModelerType();
				family.revision = "A";
				family.maturity = ENOXDeclarations.sMaturityInWork;
				family.owner = store.userName;
				family.stamp = Store.newStamp();
				set(family, properties.get(correlationId));
				store.data.components.put(family.id, family);
				for (String itemCorrelationId : itemsByFamily.getOrDefault(correlationId, Set.of())) {
					link(context, family, subComponents.get(itemCorrelationId), properties.get(itemCorrelationId));
				}
				created.put(correlationId, new ComponentId(family.id));
			}
		}
		return created;
	}

	/** Makes the item one of the family's items, with the given properties. */
	private static void link(IENOXContext context, Store.Component family, IENOXComponentId itemId, Map<String, IENOXProperty> properties) {
		Store.Component item = itemId == null ? null : NavigationServices.componentOrError(context, itemId);
		if (item == null) {
			return;
		}
		if (!family.items.contains(item.id)) {
			family.items.add(item.id);
		}
		if (family.collabSpace == null) {
			family.collabSpace = item.collabSpace;
		}
		item.family = family.id;
		set(item, properties);
		item.stamp = Store.newStamp();
	}

	/** Writes the properties' values into the component: its revision, or its attributes. */
	private static void set(Store.Component component, Map<String, IENOXProperty> properties) {
		if (properties != null) {
			for (IENOXProperty property : properties.values()) {
				if (ENOXDeclarations.sRevision.equals(property.getPropertyName())) {
					component.revision = property.getPropertyValue();
				} else {
					component.attributes.put(property.getPropertyName(), property.getPropertyValue());
				}
			}
		}
	}

	@Override
	/**
	 * Updates each component given by correlation id: a new title from renames, the added
	 * properties, the removed attributes, and the components of its child correlation ids as its
	 * items.
	 */
	public void updateXCADComponents(IENOXContext context, Map<String, IENOXComponentId> components, Map<String, ENOXType> types,
			Map<String, String> renames, Map<String, Map<String, IENOXProperty>> added, Map<String, Set<String>> removed,
			Map<String, Map<String, String>> parentToChildLinks) {
		for (Map.Entry<String, IENOXComponentId> entry : components.entrySet()) {
			Store.Component component = NavigationServices.componentOrError(context, entry.getValue());
			if (component == null) {
				continue;
			}
			if (renames.containsKey(entry.getKey())) {
				component.attributes.put(ENOXDeclarations.sTitle, renames.get(entry.getKey()));
			}
			set(component, added.get(entry.getKey()));
			component.attributes.keySet().removeAll(removed.getOrDefault(entry.getKey(), Set.of()));
			for (String child : parentToChildLinks.getOrDefault(entry.getKey(), Map.of()).keySet()) {
				link(context, component, components.get(child), null);
			}
			component.stamp = Store.newStamp();
		}
	}

	@Override
	/** Makes each component a part of the target authoring format: its CAD master and CAD origin. */
	public void convertProdToPart(IENOXContext context, List<IENOXComponentId> products, String targetFormat) {
		for (IENOXComponentId id : products) {
			Store.Component component = NavigationServices.componentOrError(context, id);
			if (component != null) {
				component.attributes.put(ENOXDeclarations.sCADMaster, targetFormat);
				component.cadOrigin = targetFormat;
				component.stamp = Store.newStamp();
			}
		}
	}

	@Override
	public Map<String, IENOXComponentId> createInitialComponents(IENOXContext context, Map<ENOXType, Set<String>> correlationIdsByType,
			Map<String, Map<String, IENOXProperty>> propertiesByCorrelationId, Object options) {
		ENOPSUContext psuContext = (ENOPSUContext) context;
		Map<String, IENOXComponentId> created = new HashMap<>();
		correlationIdsByType.forEach((type, correlationIds) -> {
			for (String correlationId : correlationIds) {
				Store.Component component = new Store.Component();
				component.id = Store.newId();
				component.type = type.getModelerType() == null || type.getModelerType().isEmpty() ? type.getSymbolicType() : type.getModelerType();
				component.revision = "A";
				component.maturity = ENOXDeclarations.sMaturityPrivate;
				component.owner = psuContext.getSecondaryContext().getUser();
				component.importSource = (String) psuContext.getTransactionOption(ENOXDeclarations.sImportSource);
				component.stamp = Store.newStamp();
				for (IENOXProperty property : propertiesByCorrelationId.getOrDefault(correlationId, Map.of()).values()) {
					if (ENOXDeclarations.sImportId.equals(property.getPropertyName())) {
						component.importId = property.getPropertyValue();
					} else {
						component.attributes.put(property.getPropertyName(), property.getPropertyValue());
					}
				}
				Store.get().data.components.put(component.id, component);
				created.put(correlationId, new ComponentId(component.id));
			}
		});
		return created;
	}

	@Override
	public Map<String, IENOXInstanceId> createInstances(IENOXContext context, Map<String, ENOXRelationType> relationTypes,
			Map<String, IENOXComponentId> parents, Map<String, IENOXComponentId> children,
			Map<String, Map<String, IENOXProperty>> properties, Map<String, Map<String, String>> extensions) {
		Map<String, IENOXInstanceId> created = new HashMap<>();
		parents.forEach((correlationId, parentId) -> {
			Store.Component parent = NavigationServices.component(context, correlationId, parentId);
			Store.Component child = NavigationServices.component(context, correlationId, children.get(correlationId));
			if (parent == null || child == null) {
				return;
			}
			Store.Instance instance = new Store.Instance();
			instance.id = Store.newId();
			instance.parent = parent.id;
			instance.child = child.id;
			instance.type = relationTypes.get(correlationId).getRelationName();
			instance.treeOrder = Integer.toString(Store.get().children(parent.id).size() + 1);
			if (update(context, correlationId, instance, properties.get(correlationId), extensions.get(correlationId))) {
				Store.get().data.instances.put(instance.id, instance);
				created.put(correlationId, new InstanceId(instance.id));
			}
		});
		return created;
	}

	@Override
	public Map<String, IENOXInstanceId> updateOrSplitInstances(IENOXContext context, Map<String, IENOXInstanceId> instances,
			Map<String, Map<String, IENOXProperty>> properties, Map<String, Map<String, String>> extensions) {
		Map<String, IENOXInstanceId> updated = new HashMap<>();
		instances.forEach((correlationId, id) -> {
			Store.Instance instance = NavigationServices.instance(context, correlationId, id);
			if (instance != null && update(context, correlationId, instance, properties.get(correlationId), extensions.get(correlationId))) {
				updated.put(correlationId, id);
			}
		});
		return updated;
	}

	@Override
	public Map<String, IENOXInstanceId> replaceInstances(IENOXContext context, Map<String, IENOXInstanceId> instances,
			Map<String, IENOXComponentId> newChildren) {
		Map<String, IENOXInstanceId> replaced = new HashMap<>();
		instances.forEach((correlationId, id) -> {
			Store.Instance old = NavigationServices.instance(context, correlationId, id);
			Store.Component child = NavigationServices.component(context, correlationId, newChildren.get(correlationId));
			if (old == null || child == null) {
				return;
			}
			Store.Instance instance = old.copy();
			instance.id = Store.newId();
			instance.child = child.id;
			instance.stamp = Store.newStamp();
			Store.get().data.instances.remove(old.id);
			Store.get().data.instances.put(instance.id, instance);
			replaced.put(correlationId, new InstanceId(instance.id));
		});
		return replaced;
	}

	@Override
	public void deleteInstances(IENOXContext context, Map<String, IENOXInstanceId> instances) {
		instances.forEach((correlationId, id) -> {
			if (NavigationServices.instance(context, correlationId, id) != null) {
				Store.get().data.instances.remove(id.getPublicId());
			}
		});
	}

	@Override
	public void reorderInstances(IENOXContext context, Map<String, IENOXInstanceId> instances, Map<String, IENOXComponentId> parents,
			Map<String, Map<String, IENOXProperty>> properties, Set<IENOXInstanceId> reordered) {
		instances.forEach((correlationId, id) -> {
			Store.Instance instance = NavigationServices.instance(context, correlationId, id);
			if (instance == null) {
				return;
			}
			if (!instance.parent.equals(parents.get(correlationId).getPublicId())) {
				((ENOPSUContext) context).addError(ENOXDeclarations.sErrorRetrieveObject, correlationId,
						"Instance " + instance.id + " is not under " + parents.get(correlationId).getPublicId());
				return;
			}
			String treeOrder = properties.get(correlationId).get(ENOXDeclarations.sTreeOrder).getPropertyValue();
			if (!treeOrder.equals(instance.treeOrder)) {
				instance.treeOrder = treeOrder;
				instance.stamp = Store.newStamp();
			}
		});
	}

	/**
	 * Writes the properties (title, 16-number position, tree order, others as attributes; the
	 * "Action" that comes with a move is not kept) and the user mapping onto the instance, with a
	 * new stamp. A position that is not 16 numbers is recorded on the context and nothing is written.
	 */
	private static boolean update(IENOXContext context, String correlationId, Store.Instance instance, Map<String, IENOXProperty> properties,
			Map<String, String> userMapping) {
		Map<String, IENOXProperty> given = properties == null ? Map.of() : properties;
		IENOXProperty position = given.get(ENOXDeclarations.sPosition);
		String[] values = position == null ? null : ((IENOXMultiValuatedProperty) position).getPropertyValues(context, IENOXProperty.FORMAT.POSx16);
		if (values != null && (values.length != 16 || !Arrays.stream(values).allMatch(v -> v.matches("-?\\d+(\\.\\d+)?([eE]-?\\d+)?")))) {
			((ENOPSUContext) context).addError(ENOXDeclarations.sPosition, correlationId, "The position of " + correlationId + " is not 16 numbers");
			return false;
		}
		for (IENOXProperty property : given.values()) {
			String name = property.getPropertyName();
			if (name.equals(ENOXDeclarations.sPosition)) {
				instance.position = String.join(",", values);
			} else if (name.equals(ENOXDeclarations.sTreeOrder)) {
				instance.treeOrder = property.getPropertyValue();
			} else if (!name.equals("Action") && property.getPropertyValue() != null) {
				instance.attributes.put(name, property.getPropertyValue());
			}
		}
		if (userMapping != null) {
			instance.attributes.putAll(userMapping);
		}
		instance.stamp = Store.newStamp();
		return true;
	}
}
