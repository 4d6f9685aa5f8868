/* Stand-in for the PLM platform: product-configuration navigation over the store's data: object
 * identities, navigated objects and connections, expand profiles, expanded trees and configuration
 * filters.
 * A configuration filter's compiled form is a JSON object
 *   {"PhysicalId": "<filter id>", "excludedInstances": ["<instance id>", ...]}
 * and a filtered expand leaves those instances, and all that lies under them, out. The filter may
 * also be given by its id, whose compiled form the store's filters hold; an empty filter keeps all. */
package standin;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.lanvebex.enopsu.navigation.services.impl.v1.ENOPSUNavigationServices;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IExpandProfile;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusTree;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.product.services.ProductBrowseProvider;
import com.lanvebex.plm.config.entity.itf.StaticMappingServicesFactory;

import jakarta.json.Json;
import matrix.db.Context;

public final class ProductNavigation {

	private ProductNavigation() {
	}

	/** The identity of a component or an instance of the store; its id is its physical id. */
	public static Oxid oxid(String physicalId) {
		Object object = Structure.object(Store.get().data, physicalId);
		if (object == null) {
			throw new IllegalArgumentException("Object not found: " + physicalId);
		}
		return new Oxid(physicalId, physicalId,
				object instanceof Store.Component ? ((Store.Component) object).type : ((Store.Instance) object).type);
	}

	/** The instances that a configuration filter, given by compiled form or by id, leaves out. */
	public static Set<String> excluded(String filter) {
		Set<String> result = new HashSet<>();
		if (filter != null && !filter.isBlank()) {
			String form = filter.trim().startsWith("{") ? filter : Store.get().filters.get(filter);
			if (form == null) {
				throw new IllegalArgumentException("Configuration filter not found: " + filter);
			}
			result.addAll(Store.strings(Json.createReader(new StringReader(form)).readObject().getJsonArray("excludedInstances")));
		}
		return result;
	}

	static class Element implements IOxIdentifiable {
		private final Oxid oxid;

		Element(Oxid oxid) {
			this.oxid = oxid;
		}

		@Override
		public Oxid getOxid() {
			return oxid;
		}

		String id() {
			return oxid.getPhysicalid();
		}

		@Override
		public String toString() {
			return id();
		}
	}

	/** A component; in an expanded tree, its children are the connections under it. */
	static class Node extends Element implements INavBusObject {
		private final List<INavBusConnection> children = new ArrayList<>();

		Node(Oxid oxid) {
			super(oxid);
		}

		@Override
		public List<INavBusConnection> listChildren() {
			return children;
		}
	}

	/** An instance, from its parent to its child. */
	static class Link extends Element implements INavBusConnection {
		private final Node from, to;

		Link(Oxid oxid, Node from, Node to) {
			super(oxid);
			this.from = from;
			this.to = to;
		}

		@Override
		public INavBusObject getTo() {
			return to;
		}

		@Override
		public INavBusObject getFrom() {
			return from;
		}
	}

	/** Levels to expand (0 or less: all) and configuration filter. */
	static class Profile implements IExpandProfile {
		private final int level;
		private final String filter;

		Profile(int level, String filter) {
			this.level = level;
			this.filter = filter;
		}
	}

	/** An expanded tree: every path from its root holds one connection per instance met. */
	static class Tree implements INavBusTree {
		private final Node root;

		Tree(Node root) {
			this.root = root;
		}

		@Override
		public INavBusObject getTreeRoot() {
			return root;
		}

		/** One occurrence per connection of the tree: the connections from the root down to it. */
		@Override
		public List<List<INavBus>> getOccurrences() {
			List<List<INavBus>> result = new ArrayList<>();
			occurrences(root, new ArrayList<>(), result);
			return result;
		}

		private static void occurrences(Node node, List<INavBus> above, List<List<INavBus>> result) {
			for (INavBusConnection link : node.listChildren()) {
				List<INavBus> occurrence = new ArrayList<>(above);
				occurrence.add(link);
				result.add(occurrence);
				occurrences((Node) link.getTo(), occurrence, result);
			}
		}

		@Override
		public List<INavBus> getAll() {
			List<INavBus> result = new ArrayList<>();
			if (root != null) {
				result.add(root);
				for (List<INavBus> occurrence : getOccurrences()) {
					INavBusConnection link = (INavBusConnection) occurrence.get(occurrence.size() - 1);
					result.add(link);
					result.add(link.getTo());
				}
			}
			return result;
		}

		@Override
		public Set<INavBusObject> getNodeSet() {
			Set<INavBusObject> result = new LinkedHashSet<>();
			for (INavBus element : getAll()) {
				if (element instanceof INavBusObject) {
					result.add((INavBusObject) element);
				}
			}
			return result;
		}
	}

	/**
	 * The tree of an occurrence (a component, or connections from a root) expanded levels levels
	 * below its leaf, through the store's instances that the filter keeps. An occurrence that the
	 * filter cuts gives a tree without root; one that is not of the store fails.
	 */
	static Tree tree(List<INavBus> occurrence, int levels, String filter) {
		Set<String> excluded = excluded(filter);
		List<String> ids = new ArrayList<>();
		Node start = occurrence.get(0) instanceof Node ? (Node) occurrence.get(0) : ((Link) occurrence.get(0)).from;
		ids.add(start.id());
		for (INavBus element : occurrence) {
			if (element instanceof Link) {
				ids.add(((Link) element).id());
				ids.add(((Link) element).to.id());
			}
		}
		if (Structure.misfit(Store.get().data, ids) != null) {
			throw new IllegalArgumentException("Invalid input path: " + ids);
		}
		for (int i = 1; i < ids.size(); i += 2) {
			if (excluded.contains(ids.get(i))) {
				return new Tree(null);
			}
		}
		Node root = new Node(start.getOxid());
		for (List<String> path : Structure.expand(Store.get().data, ids, levels <= 0 ? -1 : levels, excluded)) {
			Node node = root;
			for (int i = 1; i < path.size(); i += 2) {
				node = child(node, path.get(i), path.get(i + 1));
			}
		}
		return new Tree(root);
	}

	private static Node child(Node parent, String instanceId, String childId) {
		for (INavBusConnection link : parent.listChildren()) {
			if (((Link) link).id().equals(instanceId)) {
				return ((Link) link).to;
			}
		}
		Link link = new Link(oxid(instanceId), parent, new Node(oxid(childId)));
		parent.children.add(link);
		return link.to;
	}

	/** The objects of an occurrence, from its root to its leaf. */
	static List<INavBusObject> prefix(List<INavBus> occurrence) {
		List<INavBusObject> result = new ArrayList<>();
		if (occurrence.get(0) instanceof Node) {
			result.add((Node) occurrence.get(0));
		} else {
			result.add(((Link) occurrence.get(0)).from);
			occurrence.forEach(link -> result.add(((Link) link).to));
		}
		return result;
	}

	public static final IOxidService OXID_SERVICE = new IOxidService() {
		@Override
		public List<Oxid> getOxidsFromPids(Context context, List<String> physicalIds) {
			List<Oxid> result = new ArrayList<>();
			physicalIds.forEach(id -> result.add(oxid(id)));
			return result;
		}

		@Override
		public Oxid getOxidFromPid(Context context, String physicalId) {
			return oxid(physicalId);
		}
	};

	public static final ENOPSUNavigationServices.NavBusProvider NAV_BUS_PROVIDER = new ENOPSUNavigationServices.NavBusProvider() {
		@Override
		public INavBusConnection createNavBusConnection(Context context, Oxid oxid) {
			Store.Instance instance = Store.get().instance(oxid.getPhysicalid());
			if (instance == null) {
				throw new IllegalArgumentException("Instance not found: " + oxid.getPhysicalid());
			}
			return new Link(oxid, new Node(oxid(instance.parent)), new Node(oxid(instance.child)));
		}

		@Override
		public INavBusObject createNavBusObject(Context context, Oxid oxid) {
			return new Node(oxid);
		}
	};

	/** Expands start at the occurrence's root and go levels levels below its leaf; expandProductStructure starts at root. */
	public static final ENOPSUNavigationServices.XCADOpenServices OPEN_SERVICES = new ENOPSUNavigationServices.XCADOpenServices() {
		@Override
		public List<INavBusObject> getPrefixFromOccurences(Context context, List<INavBus> occurrence) {
			return prefix(occurrence);
		}

		@Override
		public INavBusObject getLeafNodeFromOccurences(Context context, List<INavBus> occurrence) {
			List<INavBusObject> objects = prefix(occurrence);
			return objects.get(objects.size() - 1);
		}

		@Override
		public INavBusTree expandXCADProductStructure(Context context, List<INavBus> occurrence, String configFilter, short level,
				String relationPattern, String typePattern, List<String> referenceTypes, List<String> instanceTypes) {
			return tree(occurrence, level, configFilter);
		}

		@Override
		public INavBusTree expandXCADProductStructure(Context context, List<INavBus> occurrence, String configFilter, int level) {
			return tree(occurrence, level, configFilter);
		}

		@Override
		public INavBusTree expandProductStructure(Context context, INavBusObject root, List<INavBusObject> prefix, IExpandProfile profile) {
			return tree(List.of(root), ((Profile) profile).level, ((Profile) profile).filter);
		}
	};

	/** Profiles keep every occurrence, so disabling duplicate prevention leaves a profile as it is. */
	public static final ProductBrowseProvider.ExpandProfileFactory PROFILE_FACTORY = new ProductBrowseProvider.ExpandProfileFactory() {
		@Override
		public IExpandProfile getProductExpandProfile(short level, String configFilter, List<INavBus> occurrence, String relationPattern,
				String typePattern, List<String> instanceTypes, List<String> referenceTypes) {
			return new Profile(level, configFilter);
		}

		@Override
		public IExpandProfile getProductExpandProfile(short level, String configFilter, String relationPattern, String typePattern,
				List<String> instanceTypes, List<String> referenceTypes) {
			return new Profile(level, configFilter);
		}

		@Override
		public IExpandProfile disablePreventDuplicatesOptionOnExpandProfile(IExpandProfile profile) {
			return profile;
		}
	};

	/** Loads a filter of the store by id; its compiled form is the one the store holds. */
	public static final StaticMappingServicesFactory.ConfigurationFilterServices FILTER_SERVICES = (context, filterId, staticMapping) -> {
		String form = Store.get().filters.get(filterId);
		if (form == null) {
			throw new IllegalArgumentException("Configuration filter not found: " + filterId);
		}
		return () -> form;
	};
}
