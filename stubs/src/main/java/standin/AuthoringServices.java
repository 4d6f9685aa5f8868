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
	public Map<String, Object> reviseComponentsBulkPerType(IENOXContext context, Map<ENOXType, Set<IENOXComponentId>> componentsByType) {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}

	@Override
	public Map<String, IENOXComponentId> createInitialXCADComponents(IENOXContext context, Map<ENOXType, Set<String>> correlationIdsByType,
			Map<String, Map<String, IENOXProperty>> properties, Map<String, String> names, Map<String, Set<String>> itemsByFamily,
			Map<String, IENOXComponentId> subComponents) {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}

	@Override
	public void updateXCADComponents(IENOXContext context, Map<String, IENOXComponentId> components, Map<String, ENOXType> types,
			Map<String, String> renames, Map<String, Map<String, IENOXProperty>> added, Map<String, Set<String>> removed,
			Map<String, Map<String, String>> parentToChildLinks) {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}

	@Override
	public void convertProdToPart(IENOXContext context, List<IENOXComponentId> products, String targetFormat) {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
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
