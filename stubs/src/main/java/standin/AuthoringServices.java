/* Stand-in for the PLM platform: authoring services over the in-memory store. */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.enopsu.common.services.implementation.ENOPSUContext;
import com.lanvebex.enox.authoring.services.itf.def.v1.IENOXAuthoringServices;
import com.lanvebex.enox.authoring.services.itf.def.v1.IENOXXCADAuthoringServices;
import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXInstanceId;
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
	public String updateInstancesStampsInMappingTable(IENOXContext context, String mappingTable, Map<IENOXInstanceId, String> stamps) {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}

	@Override
	public void synchronizeReferences(IENOXContext context, List<IENOXComponentId> references) {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}

	@Override
	/** Attaches each stream to its component, under its receipt: the key of its bytes in the store's files, where the file server holds them. */
	@SuppressWarnings("unchecked")
	public void checkInXCADFilesForMultipleTickets(IENOXContext context, Map<String, ?> streamsByTicket) {
		Store store = Store.get();
		for (Map.Entry<String, ?> ticket : streamsByTicket.entrySet()) {
			for (Map.Entry<IENOXComponentId, List<ENOXStreamInformation>> entry : ((Map<IENOXComponentId, List<ENOXStreamInformation>>) ticket.getValue()).entrySet()) {
				Store.Component component = store.component(entry.getKey().getPublicId());
				if (component == null) {
					((ENOPSUContext) context).addError(ENOXDeclarations.sErrorRetrieveObject, entry.getKey().getPublicId(), "Object not found: " + entry.getKey().getPublicId());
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
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}

	@Override
	public void changeComponentsCS(IENOXContext context, Map<IENOXComponentId, String> collabSpaces) {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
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
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}

	@Override
	public Map<String, IENOXInstanceId> createInstances(IENOXContext context, Map<String, ENOXRelationType> relationTypes,
			Map<String, IENOXComponentId> parents, Map<String, IENOXComponentId> children,
			Map<String, Map<String, IENOXProperty>> properties, Map<String, Map<String, String>> extensions) {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}

	@Override
	public Map<String, IENOXInstanceId> updateOrSplitInstances(IENOXContext context, Map<String, IENOXInstanceId> instances,
			Map<String, Map<String, IENOXProperty>> properties, Map<String, Map<String, String>> extensions) {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}

	@Override
	public Map<String, IENOXInstanceId> replaceInstances(IENOXContext context, Map<String, IENOXInstanceId> instances,
			Map<String, IENOXComponentId> newChildren) {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}

	@Override
	public void deleteInstances(IENOXContext context, Map<String, IENOXInstanceId> instances) {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}

	@Override
	public void reorderInstances(IENOXContext context, Map<String, IENOXInstanceId> instances, Map<String, IENOXComponentId> parents,
			Map<String, Map<String, IENOXProperty>> properties, Set<IENOXInstanceId> reordered) {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}
}
