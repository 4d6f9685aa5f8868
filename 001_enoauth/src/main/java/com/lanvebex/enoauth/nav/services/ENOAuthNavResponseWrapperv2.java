/*
 * Collects navigation results into one JSON array and renders it as a response string.
 * setStructureAttributes reads paths whose even positions are treated as nodes and odd positions
 * as links between their two neighbours, and emits one attribute object per distinct public id,
 * taken from database attributes or, when those are missing, from a cloud expand payload. The
 * setPGPOccurrences overloads group per-path display overrides (show, hide, color, opacity,
 * inheritance) into a single pgp_output object. Every setter appends to the shared results
 * builder, so entries appear in call order, and getResults wraps them with a fixed infos header
 * without consuming them.
 */
package com.lanvebex.enoauth.nav.services;

import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

/**
 * An instance holds state across calls: it is filled by one or more setter calls and then read
 * with getResults.
 */
public class ENOAuthNavResponseWrapperv2 {

	private static final XLogger mLogger = XLoggerFactory.getXLogger(ENOAuthNavResponseWrapperv2.class);
	
	/**
	 * Created with no configuration; every builder in the class comes from this one factory.
	 */
	JsonBuilderFactory factory = Json.createBuilderFactory(null);
	/**
	 * Accumulates the objects produced by every setter; getResults replaces it with a builder
	 * seeded from the built array so the content is kept.
	 */
	JsonArrayBuilder results = factory.createArrayBuilder();
	
	/**
	 * Runs two passes over the same paths, nodes first and then links, so all node objects precede
	 * all link objects in results. An exception thrown midway leaves the objects already added in
	 * results.
	 */
	public void setStructureAttributes(List<List<IENOXObjectId>> foundPaths, Map<IENOXObjectId, Map<String, String>> allDBAttributes, Map<String, JsonObject> cloudData, List<String> bboxInstances) throws Exception {

		mLogger.entry(ENOAuthNavResponseWrapperv2.class);
		
		ProfilerRegistry registry = ProfilerRegistry.getThreadContextInstance();
		Profiler profiler = new Profiler(this.getClass().getName());
		if (registry != null) {
			profiler.registerWith(registry);
		}
		profiler.setLogger(mLogger);
		
		// Public ids already emitted, shared by both passes: an id repeated across paths yields
		// one entry, and an id already emitted as a node is not emitted again as a link.
		Set<String> added = new HashSet<String>();
		
		for (List<IENOXObjectId> path : foundPaths) {
			// Even positions only; for a path [A, x, B], A and B are handled here and x in the
			// second pass.
			for (int i=0; i < path.size(); i=i+2) {
				String id = path.get(i).getPublicId();
				
				if (added.contains(id)) {
					// Nothing
				} else {
					
					Map<String, String> mapProps = allDBAttributes.get(path.get(i));
					
					// The cloud fallback is used only when the database gave nothing for this node
					// and cloud data was supplied; in every other case the database branch runs.
					if ( (mapProps ==null ||  mapProps.isEmpty()) && cloudData!=null) {
						JsonObject cloudJsonNode = cloudData.get(id);
						// A node with neither database attributes nor a cloud entry aborts the
						// whole call.
						if (cloudJsonNode == null)
							throw new Exception("Cannot find node in cloud view expand for " + id);
						
						// Expects an array of name/value objects; entries that are not objects are
						// skipped by the type check below.
						JsonArray attributeList = cloudJsonNode.getJsonArray("attributes");
						
						Iterator<JsonValue> itCloudProps = attributeList.iterator();
						
						JsonObjectBuilder nodeBuilder = factory.createObjectBuilder();
						
						String gType = null;
						
						while (itCloudProps.hasNext()) {
							JsonValue eAttr = itCloudProps.next();

							if (eAttr.getValueType().compareTo(JsonValue.ValueType.OBJECT) ==0) {
								JsonObject jsonAttr = (JsonObject) eAttr;
								String k = jsonAttr.getString("name");
								JsonValue v = jsonAttr.get("value");

								// physicalid becomes resourceid and did is dropped, giving the
								// same keys as the database branch.
								if ("physicalid".compareTo(k) == 0) {
									k = "resourceid";
								}

								if ("did".compareTo(k) == 0) {
									continue;
								}

								// getString requires a string value here; gType later decides
								// whether the bounding box is copied.
								if ( "ds6w:globalType".compareTo(k)==0)
									gType = jsonAttr.getString("value");
								
								
								// Any key containing the color attribute name collapses to one
								// bo.-prefixed key; links use an ro. prefix instead.
								if (k.contains("PGPColorExtension.V_PGP_Colorrgb.asString")) {
									k="bo.PGPColorExtension.V_PGP_ColorRGB.Asstring";
								}
								nodeBuilder.add(k, v);
							}
						}

						// i == 0 is the first element of a path, so that node always gets its
						// bounding box when the cloud has one; a node met only deeper in a path
						// gets one only if it is a document.
						if (i == 0 || (gType!=null && gType.compareTo("ds6w:Document")==0)) { // root node and documents carry the bounding box
							JsonValue bbox = cloudJsonNode.get("boundingbox");
							if (bbox != null) {
								nodeBuilder.add("boundingbox", bbox);
							}
						}
						
						// Recorded in added only after being appended, so a later path revisiting
						// this id skips it.
						results.add(nodeBuilder);
						added.add(id);	
						
						
					} else {
						JsonObjectBuilder nodeBuilder = factory.createObjectBuilder();
						
						// Database values are strings, so every property is emitted as a JSON
						// string, whereas the cloud branch keeps the original JSON value types.
						for (String k : mapProps.keySet()) {
							if (k.equals("did")) {
								continue;
							}
							String name = k;
							if (k.equals("physicalid")) {
								name = "resourceid";
							}
							if (name.contains("PGPColorExtension.V_PGP_Colorrgb.asString")) {
								name="bo.PGPColorExtension.V_PGP_ColorRGB.Asstring";
							}
							nodeBuilder.add(name, mapProps.get(k));
						}
						
						// For database-sourced nodes the bounding box still comes from cloudData,
						// and only for ids listed in bboxInstances.
						if (bboxInstances.contains(id)) {
							JsonObject cloudJsonNode = cloudData.get(id);
							if (cloudJsonNode != null) {
								JsonValue bbox = cloudJsonNode.get("boundingbox");
								if (bbox != null) {
									nodeBuilder.add("boundingbox", bbox);
								}
							}
						}
						
						results.add(nodeBuilder);
						added.add(id);
					}
				}
			}
		}
		
		mLogger.debug("process instance properties....");
		for (List<IENOXObjectId> path : foundPaths) {
			// Odd positions only, each lying between two nodes.
			for (int i=1; i < path.size(); i=i+2) {
				String id = path.get(i).getPublicId();
				
				if (added.contains(id)) {
					// Nothing
				} else {
					
					Map<String, String> mapProps = allDBAttributes.get(path.get(i));
					
					// indexOf returns the first equal element, so from and to are the neighbours
					// of that first occurrence; for [A, x, B], from is A's id and to is B's id. A
					// link in the last position has no right neighbour, and get then throws
					// IndexOutOfBoundsException.
					int insIndex = path.indexOf(path.get(i));
					String from = path.get(insIndex-1).getPublicId();
					String to = path.get(insIndex+1).getPublicId();
					
					if ((mapProps ==null ||  mapProps.isEmpty()) && cloudData!=null) {
						JsonObject cloudJsonNode = cloudData.get(id); //get only instance PUID
						if (cloudJsonNode == null)
						{
							mLogger.error("Cannot find node in cloud view expand for " + id);
							throw new Exception("Cannot find node in cloud view expand for " + id);
						}
						// Same name/value layout as for nodes; renaming and skipping below follow
						// the node rules except for the color prefix.
						JsonArray attributeList = cloudJsonNode.getJsonArray("attributes");
						Iterator<JsonValue> itCloudProps = attributeList.iterator();
						
						JsonObjectBuilder nodeBuilder = factory.createObjectBuilder();
						String gType = null;
						while (itCloudProps.hasNext()) {
							JsonValue eAttr = itCloudProps.next();
							if (eAttr.getValueType().compareTo(JsonValue.ValueType.OBJECT) ==0) {
								JsonObject jsonAttr = (JsonObject) eAttr;
								String k = jsonAttr.getString("name");
								JsonValue v = jsonAttr.get("value");
								if ("physicalid".compareTo(k) == 0) {
									k = "resourceid";
								}
								if ("did".compareTo(k) == 0) {
									continue;
								}
								if ( "ds6w:globalType".compareTo(k)==0)
									gType = jsonAttr.getString("value");
								if (k.contains("PGPColorExtension.V_PGP_Colorrgb.asString")) {
									// The ro. prefix separates a link's color key from the bo. key
									// used on nodes.
									k="ro.PGPColorExtension.V_PGP_ColorRGB.Asstring";
								}
								nodeBuilder.add(k, v);
								// Matched case-insensitively on the already renamed key; the value
								// is also copied under a fixed key, so V_TreeOrder=5 yields both
								// that key and ro.plminstance.V_treeorder=5.
								if (k.toLowerCase().contains("v_treeorder")) {
									nodeBuilder.add("ro.plminstance.V_treeorder", v);
								}
							}
						}
						
					
						// Added after the attributes, so these values replace any attribute
						// already named from or to.
						nodeBuilder.add("from", from);  
						nodeBuilder.add("to", to);  
						
						// Since i is always odd here, only a document global type makes the
						// bounding box get copied.
						if (i == 0 || (gType!=null && gType.compareTo("ds6w:Document")==0)) { // documents carry the bounding box
							JsonValue bbox = cloudJsonNode.get("boundingbox");
							if (bbox != null) {
								nodeBuilder.add("boundingbox", bbox);
							}
						}
						results.add(nodeBuilder);
						added.add(id);	
						
						
					} else { //from DSDB
						mLogger.debug(id +"_instance DB_Properties....");
						// Writes into the caller's map: resourceid defaults to the public id
						// unless the database already supplied one.
						mapProps.putIfAbsent("resourceid", path.get(i).getPublicId());
						JsonObjectBuilder nodeBuilder = factory.createObjectBuilder();
						for (String k : mapProps.keySet()) {
							if (k.equals("did")) {
								continue;
							}
							String name = k;
							if (k.equals("physicalid")) {
								name = "resourceid";
							}
							if (name.contains("PGPColorExtension.V_PGP_Colorrgb.asString")) {
								name="ro.PGPColorExtension.V_PGP_ColorRGB.Asstring";
							}
							nodeBuilder.add(name, mapProps.get(k));
							// Tested on the original key, so the tree-order copy happens even when
							// the key was renamed.
							if (k.toLowerCase().contains("v_treeorder")) {
								nodeBuilder.add("ro.plminstance.V_treeorder",mapProps.get(k));
							}
						}
						// Set last so the neighbour ids win over same-named database properties.
						nodeBuilder.add("from", from);  
						nodeBuilder.add("to", to);
						results.add(nodeBuilder);
						added.add(id);
					}
				}
			}
		}
		mLogger.exit("Exit");
	}
	
	/**
	 * @param dbPGPOcc
	 *   Result Occurrences list by DB
	 */
	public void setPGPOccurrences(Map<List<String>, Map<String, String>> dbPGPOcc) {
		
		mLogger.entry(ENOAuthNavResponseWrapperv2.class);
		
		ProfilerRegistry registry;
		Profiler profiler;
		registry = ProfilerRegistry.getThreadContextInstance();
		profiler = new Profiler(this.getClass().getName());
		if (registry != null) {
			profiler.registerWith(registry);
		}
		profiler.setLogger(mLogger);
		
		// One builder per category; each occurrence path can feed several categories depending on
		// which keys its attribute map holds.
		JsonArrayBuilder hidePathBuilder = factory.createArrayBuilder();
		JsonArrayBuilder showPathBuilder = factory.createArrayBuilder();
		JsonArrayBuilder colorPathBuilder = factory.createArrayBuilder();
		JsonArrayBuilder opacityPathBuilder = factory.createArrayBuilder();
		JsonArrayBuilder inheritancePathBuilder = factory.createArrayBuilder();
		
		for (List<String> entryIds : dbPGPOcc.keySet() ) {

			Map<String, String> allAttributes = dbPGPOcc.get(entryIds);
			// The key list becomes a JSON string array reused in every entry produced for this
			// occurrence.
			JsonArray path = factory.createArrayBuilder(entryIds).build();
			
			for (String k : allAttributes.keySet()) {
								
				// Only the values true or false, in any letter case, count; any other value puts
				// the path in neither list.
				if (k.equals("PGPShowExtension.V_PGP_Show") && allAttributes.get("PGPShowExtension.V_PGP_Show").toLowerCase().equals("true")) {
					showPathBuilder.add(path);
				}
				if (k.equals("PGPShowExtension.V_PGP_Show") && allAttributes.get("PGPShowExtension.V_PGP_Show").toLowerCase().equals("false")) {
					hidePathBuilder.add(path);
				}
				// Both spellings of the color key produce a color entry, so a map holding both
				// yields two entries for the same path.
				if (k.equals("PGPColorExtension.V_PGP_Colorrgb")) {
					mLogger.debug(k +" is DB_CV_V1 name");
					
					JsonObjectBuilder colorPgpBuilder = factory.createObjectBuilder();
					colorPgpBuilder.add("path", path);
					colorPgpBuilder.add("color", allAttributes.get("PGPColorExtension.V_PGP_Colorrgb"));
					// Inheritance, when present, is attached to color and opacity entries as well
					// as getting its own entry below.
					if(allAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance")!=null) {
						colorPgpBuilder.add("inheritance", allAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance"));
					}
					
					colorPathBuilder.add(colorPgpBuilder);
				} else if (k.equals("PGPColorExtension.V_PGP_ColorRGB")) {
					mLogger.debug(k +" is CV_V2 name");
					
					JsonObjectBuilder colorPgpBuilder = factory.createObjectBuilder();
					colorPgpBuilder.add("path", path);
					colorPgpBuilder.add("color", allAttributes.get("PGPColorExtension.V_PGP_ColorRGB"));
					if(allAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance")!=null) {
						colorPgpBuilder.add("inheritance", allAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance"));
					}
					
					colorPathBuilder.add(colorPgpBuilder);
				} 

				if (k.equals("PGPOpacityExtension.V_PGP_Opacity")) {
					JsonObjectBuilder opacityPgpBuilder = factory.createObjectBuilder();
					opacityPgpBuilder.add("path", path);
					opacityPgpBuilder.add("opacity", allAttributes.get("PGPOpacityExtension.V_PGP_Opacity"));
					if(allAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance")!=null) {
						opacityPgpBuilder.add("inheritance", allAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance"));
					}
					
					opacityPathBuilder.add(opacityPgpBuilder);
				} 
				
				// Emitted independently of whether a color or opacity entry exists for the path.
				if (k.equals("PGPInheritanceExtension.V_PGP_Inheritance")) {
					JsonObjectBuilder inheritancePgpBuilder = factory.createObjectBuilder();
					inheritancePgpBuilder.add("path", path);
					inheritancePgpBuilder.add("inheritance", allAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance"));
					
					inheritancePathBuilder.add(inheritancePgpBuilder);
				}
			}
		}
		JsonObjectBuilder pgpOutputBuilder = factory.createObjectBuilder();
		JsonArray showPaths = showPathBuilder.build();
		JsonArray hidePaths = hidePathBuilder.build();
		JsonArray colorPaths = colorPathBuilder.build();
		JsonArray opacityPaths = opacityPathBuilder.build();
		JsonArray inheritancePaths = inheritancePathBuilder.build();
		
		// Empty categories are left out rather than written as empty arrays.
		if(showPaths.size()>0) {
			
			pgpOutputBuilder.add("pgp_show",showPaths);
		}
		if(hidePaths.size()>0) {
			
			pgpOutputBuilder.add("pgp_hide",hidePaths);
		}
		if(colorPaths.size()>0) {
			
			pgpOutputBuilder.add("pgp_color",colorPaths);
		}
		if(opacityPaths.size()>0) {

			pgpOutputBuilder.add("pgp_opacity",opacityPaths);
		}
		if(inheritancePaths.size()>0) {

			pgpOutputBuilder.add("pgp_inheritance",inheritancePaths);
		}

		JsonObject pgpOutput = pgpOutputBuilder.build();
		
		// When no occurrence carried a recognized key, nothing is appended to results.
		if(pgpOutput.size()>0) {
		
			// the builder is emptied by build(), so the built object is added
			results.add(factory.createObjectBuilder().add("pgp_output",pgpOutput));
		}
		
		
		mLogger.debug("setPGPOccurences DB");

        mLogger.exit("Exit");
	}
	
	/**
	 * @param dbPGPOcc
	 *   Result Occurrences list by DB
	 * @param allPGPCloudOcc
	 *   Result Occurrences list by Cloud
	 */
	public void setPGPOccurrences(Map<List<String>, Map<String, String>> dbPGPOcc, Map<List<String>, Map<String, String>> allPGPCloudOcc) {
		
		mLogger.entry(ENOAuthNavResponseWrapperv2.class);
		
		ProfilerRegistry registry;
		Profiler profiler;
		registry = ProfilerRegistry.getThreadContextInstance();
		profiler = new Profiler(this.getClass().getName());
		if (registry != null) {
			profiler.registerWith(registry);
		}
		profiler.setLogger(mLogger);
		
		// Same grouping as the single-map overload, applied to the merged cloud and database
		// occurrences.
		JsonArrayBuilder hidePathBuilder = factory.createArrayBuilder();
		JsonArrayBuilder showPathBuilder = factory.createArrayBuilder();
		JsonArrayBuilder colorPathBuilder = factory.createArrayBuilder();
		JsonArrayBuilder opacityPathBuilder = factory.createArrayBuilder();
		JsonArrayBuilder inheritancePathBuilder = factory.createArrayBuilder();
		
		// Merge cloud + db PGP occurrences
		Map<List<String>, Map<String, String>> allPGPOcc = new HashMap<>();
		
		// The cloud map itself is used, not a new map, so the putAll below writes database entries
		// into the caller's cloud map.
		if(allPGPCloudOcc!=null) {
			allPGPOcc = allPGPCloudOcc;
			mLogger.debug("1.CV_PGP:"+allPGPCloudOcc.size());
			}
		if(dbPGPOcc != null) {
			// Database entries replace cloud entries whose path lists are equal element by
			// element; with both maps null the loop sees no entries and nothing is added.
			allPGPOcc.putAll(dbPGPOcc);
			mLogger.debug("2.DB_PGP:"+dbPGPOcc.size());
			}
		for (List<String> entryIds : allPGPOcc.keySet() ) {
		

			Map<String, String> allAttributes = allPGPOcc.get(entryIds);
			JsonArray path = factory.createArrayBuilder(entryIds).build();
			
			for (String k : allAttributes.keySet()) {
								
				// Same true/false rule as the single-map overload; the value is lower-cased before
				// comparing.
				if (k.equals("PGPShowExtension.V_PGP_Show") && allAttributes.get("PGPShowExtension.V_PGP_Show").toLowerCase().equals("true")) {
					
					showPathBuilder.add(path);
				}
				if (k.equals("PGPShowExtension.V_PGP_Show") && allAttributes.get("PGPShowExtension.V_PGP_Show").toLowerCase().equals("false")) {
					
					hidePathBuilder.add(path);
				}
				
				// Either color spelling yields an entry carrying the value under color.
				if (k.equals("PGPColorExtension.V_PGP_Colorrgb")) {
					final JsonObjectBuilder colorPgpBuilder = factory.createObjectBuilder();
					colorPgpBuilder.add("path", path);
					colorPgpBuilder.add("color", allAttributes.get("PGPColorExtension.V_PGP_Colorrgb"));
					if(allAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance")!=null) {
						
						colorPgpBuilder.add("inheritance", allAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance"));
					}
					
					colorPathBuilder.add(colorPgpBuilder);
				} else if (k.equals("PGPColorExtension.V_PGP_ColorRGB")) {
					final JsonObjectBuilder colorPgpBuilder = factory.createObjectBuilder();
					colorPgpBuilder.add("path", path);
					colorPgpBuilder.add("color", allAttributes.get("PGPColorExtension.V_PGP_ColorRGB"));
					if(allAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance")!=null) {
						
						colorPgpBuilder.add("inheritance", allAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance"));
					}
					
					colorPathBuilder.add(colorPgpBuilder);
				}

				if (k.equals("PGPOpacityExtension.V_PGP_Opacity")) {

					JsonObjectBuilder opacityPgpBuilder = factory.createObjectBuilder();
					opacityPgpBuilder.add("path", path);
					opacityPgpBuilder.add("opacity", allAttributes.get("PGPOpacityExtension.V_PGP_Opacity"));
					if(allAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance")!=null) {
						opacityPgpBuilder.add("inheritance", allAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance"));
					}
					
					opacityPathBuilder.add(opacityPgpBuilder);
				} 
				
				// A separate inheritance entry is produced in addition to any attached to color or
				// opacity.
				if (k.equals("PGPInheritanceExtension.V_PGP_Inheritance")) {
					JsonObjectBuilder inheritancePgpBuilder = factory.createObjectBuilder();
					inheritancePgpBuilder.add("path", path);
					inheritancePgpBuilder.add("inheritance", allAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance"));
					
					inheritancePathBuilder.add(inheritancePgpBuilder);
				}
			}
			
		}

		JsonObjectBuilder pgpOutputBuilder = factory.createObjectBuilder();
		JsonArray showPaths = showPathBuilder.build();
		JsonArray hidePaths = hidePathBuilder.build();
		JsonArray colorPaths = colorPathBuilder.build();
		JsonArray opacityPaths = opacityPathBuilder.build();
		JsonArray inheritancePaths = inheritancePathBuilder.build();
		
		// Sizes are logged before the empty-check, so a zero here explains a missing pgp_show or
		// pgp_hide key.
		mLogger.debug("PGPShowJsonArray for pgp_show=" + showPaths.size());
		if(showPaths.size()>0) {
			pgpOutputBuilder.add("pgp_show",showPaths);
		}
		mLogger.debug("PGPHideJsonArray for pgp_hide=" + hidePaths.size());
		if(hidePaths.size()>0) {
			pgpOutputBuilder.add("pgp_hide",hidePaths);
		}
		if(colorPaths.size()>0) {
			pgpOutputBuilder.add("pgp_color",colorPaths);
		}
		if(opacityPaths.size()>0) {
			pgpOutputBuilder.add("pgp_opacity",opacityPaths);
		}
		if(inheritancePaths.size()>0) {
			pgpOutputBuilder.add("pgp_inheritance",inheritancePaths);
		}

		JsonObject pgpOutput = pgpOutputBuilder.build();
		// An object with no categories is not appended, so results stay unchanged.
		if(pgpOutput.size()>0) {
			// the builder is emptied by build(), so the built object is added
			results.add(factory.createObjectBuilder().add("pgp_output",pgpOutput));
		}

        mLogger.exit("Exit");
	}

	public String getResults() {
		
		// The infos header is the same on every call; only the results array varies.
		JsonObjectBuilder responseBuilder = factory.createObjectBuilder();
		
		 JsonObjectBuilder infosModel = factory.createObjectBuilder();
		 infosModel.add("encoding", "UTF-8");
		 infosModel.add("kind", "InstRef");
		 infosModel.add("version", "1.1");
		 responseBuilder.add("infos", infosModel);
		 
		 // Building consumes the builder's content, so results is recreated from the built array;
		 // repeated calls return the same entries and later setter calls append after them.
		 JsonArray resultArray = results.build();
		 results = factory.createArrayBuilder(resultArray);
		 responseBuilder.add("results", resultArray);
		 
		 // Serialized as compact JSON text.
		 return responseBuilder.build().toString();
	}
}
