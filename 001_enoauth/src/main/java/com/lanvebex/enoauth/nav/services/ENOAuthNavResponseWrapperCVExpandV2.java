/*
 * Assembles one JSON response for a progressive structure expand by appending entries to a shared
 * results array builder through the set methods; getResults then wraps those entries with a fixed
 * infos header and serializes everything. setStructureAttributes turns the alternating reference
 * and instance nodes of each path into property objects, taken from database attributes or, when
 * those are missing, from objects in a CV response. setPaths and setOccurencePath append Path
 * objects. The two setPGPOccurrences overloads append one pgp_output object grouped by show, hide,
 * color, opacity and inheritance. Entries appear in results in the order the calls are made, and
 * nothing removes them once added.
 */
package com.lanvebex.enoauth.nav.services;

import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

/**
 * Holds per-instance state across calls, so one instance collects one response; every set method
 * appends to the same results builder.
 */
public class ENOAuthNavResponseWrapperCVExpandV2 {

	private static final XLogger mLogger = XLoggerFactory.getXLogger(ENOAuthNavResponseWrapperCVExpandV2.class);
	
	/**
	 * Json.createBuilderFactory accepts a null configuration map and then gives default builders;
	 * most arrays and objects in this class come from this one factory.
	 */
	JsonBuilderFactory factory = Json.createBuilderFactory(null);
	/**
	 * Collects every entry the set methods append; getResults builds it and then reseeds it with
	 * the built entries, so its contents only grow over the instance's life.
	 */
	JsonArrayBuilder results = factory.createArrayBuilder();

	/**
	 * Appends one JSON object per distinct node public id in two passes: first the even positions
	 * of every path, then the odd positions, so all reference objects precede all instance
	 * objects. Example: paths [[R1, I1, R2], [R1, I2, R3]] yield R1, R2, R3, then I1 (from R1 to
	 * R2) and I2 (from R1 to R3), and the second R1 is skipped. attributesById is keyed by object
	 * id, while duplicates are detected by public id string.
	 */
	public void setStructureAttributes(
    		List<List<IENOXObjectId>> paths, 
    		Map<IENOXObjectId, Map<String, String>> attributesById,
    		Map<String, JsonObject> cvResponse,
    		List<String> progressiveNodes
    		) throws Exception
    {
        mLogger.entry(ENOAuthNavResponseWrapperCVExpandV2.class);
        ProfilerRegistry profilerRegistry = ProfilerRegistry.getThreadContextInstance();
        Profiler profiler = new Profiler(this.getClass().getName());
        if (profilerRegistry != null) {
            profiler.registerWith(profilerRegistry);
        }		
        profiler.setLogger(mLogger);
        try {

        	//first add all reference nodes (even indexes) of the paths

        	Set<String> processedIds = new HashSet<String>();
        	
        	mLogger.debug("lReturnedIENOXObjectIdPaths="
        			+paths.size());

        	for (List<IENOXObjectId> currentpath : paths) {

        		int i;
                // Stepping by two from 0 visits positions 0, 2, 4 and so on, so a path [R1, I1,
                // R2] contributes R1 and R2 here and I1 only in the second pass.
                for (i = 0; i < currentpath.size(); i += 2) {

                	// processedIds is shared by both passes and all paths. A node that appears in
                	// several paths is emitted once, and its first occurrence wins.
                	if(!processedIds.contains(currentpath.get(i).getPublicId())) {

                	    // getOrDefault supplies a fresh empty map for ids that have no entry; the
                	    // null test below still covers an id that is explicitly mapped to null.
                	    Map<String, String> attributeMap =attributesById.getOrDefault(currentpath.get(i), new HashMap<String, String>());

	                	    //No attributes: directly use the CV response
	                	    if(attributeMap == null|| attributeMap.isEmpty()) {
	                	    	
	                	    	// With no attributes and a CV response present, the CV object is
	                	    	// emitted unchanged: no key renaming and no bounding box step. A
	                	    	// node missing from the CV response aborts everything after it.
	                	    	// With a null CV response, an empty or missing attribute map still
	                	    	// produces an empty object.
	                	    	if(cvResponse !=null) {
	                	    		// The CV response is keyed by public id string, not by object
	                	    		// id.
	                	    		JsonObject cvNode = cvResponse.get(currentpath.get(i).getPublicId());
		                	    	if(cvNode ==null) {
		                	    		mLogger.error("Cannot find node in CVExpandV2 expand for "+currentpath.get(i).getPublicId());
		                	    		throw new Exception("Cannot find node CVExpandV2 expand for "+currentpath.get(i).getPublicId());
		                	    	}
		                	    	
		                	    	mLogger.debug(currentpath.get(i).getPublicId()+"=>directly use CV Proerties");
		                	    	results.add(cvNode);
		                	    	// Marking the id here is required because the continue below
		                	    	// skips the marking at the end of the loop body; without it a
		                	    	// repeated node would be emitted again.
		                	    	processedIds.add(currentpath.get(i).getPublicId());
		                	    	
		                	    	continue;
	                	    		
	                	    	}
	                	   }
                	  
                           // Reached when attributes exist, or when they are empty and there is no
                           // CV response at all.
                           JsonObjectBuilder oPropertyObjectBuilder = factory.createObjectBuilder();
                           for (String key : attributeMap.keySet()) {

            					// The did attribute is never copied into the output object.
            					if(key.equals("did")) {
            						continue;
            					}
            					
            					String name =key;
            					
								// physicalid is emitted as resourceid. If the map also holds a
								// resourceid key, both write the same name, and JsonObjectBuilder
								// keeps the value written last in the map's iteration order.
								if(key.equals("physicalid")) {
		                         	name="resourceid";
								}

                        	    // Any key that contains the color text, including longer keys
                        	    // around it, is renamed to the bo-prefixed color name for
                        	    // reference nodes; instance nodes use an ro prefix instead.
                        	    if (name.contains("PGPColorExtension.V_PGP_Colorrgb.asString")) {
                        		 name="bo.PGPColorExtension.V_PGP_ColorRGB.Asstring";
            				}

								oPropertyObjectBuilder.add(name, attributeMap.get(key));
                            	
                            }

                           //Also get bounding box coordinates from CV (if any)
                           if(progressiveNodes.contains(currentpath.get(i).getPublicId())) {
                        	   // The bounding box is copied only for ids listed in
                        	   // progressiveNodes, and only when the CV response holds the node
                        	   // and that node has a boundingbox member; otherwise the object
                        	   // lacks it. progressiveNodes is dereferenced for every reference
                        	   // node that gets here, so it must be non-null.
                        	   if(cvResponse !=null) {
                        		   JsonObject cvNode = cvResponse.get(currentpath.get(i).getPublicId());
                        		   if(cvNode !=null) {
	                        		   JsonValue boundBox = cvNode.get("boundingbox");
	                        		   if(boundBox!=null) {
	                        			   oPropertyObjectBuilder.add("boundingbox", boundBox);   
	                        		      }
                        		   }
                        	      }	   
                           }
                           // JsonArrayBuilder.add builds the object builder at this point, so the
                           // object's members are fixed once it is added.
                           results.add(oPropertyObjectBuilder);

                           processedIds.add(currentpath.get(i).getPublicId());     			
	                		  
                		}
                		
                }
                
        	}
        	
        	mLogger.debug("process instance properties....");
     
        	// Runs only after the whole first pass, so a public id already emitted as a reference
        	// node is never emitted again as an instance.
        	for (List<IENOXObjectId> currentpath : paths) {

        		//add instance properties (odd indexes)

        		int i;
                // Positions 1, 3, 5 and so on are instance nodes, each expected to sit between two
                // reference nodes.
                for (i = 1; i < currentpath.size(); i += 2) {
                	
                	if(!processedIds.contains(currentpath.get(i).getPublicId())) {

                	    Map<String, String> attributeMap =attributesById.getOrDefault(currentpath.get(i), new HashMap<String, String>());
                	    
                	    // indexOf returns the first position whose element equals this one, which
                	    // is i unless the same element appears earlier; from and to are the
                	    // neighbours of that first position. An even-length path such as [R1, I1]
                	    // has nothing after its last instance and throws
                	    // IndexOutOfBoundsException, which the catch rethrows.
                	    int instanceIndex = currentpath.indexOf(currentpath.get(i));
                	    String  from =currentpath.get(instanceIndex-1).getPublicId() ;
                        String  to=currentpath.get(instanceIndex+1).getPublicId() ;

                        //No attributes: directly use the CV response
	                	    if(attributeMap == null|| attributeMap.isEmpty()) {
	                	    	
	                	    	if(cvResponse !=null) {
		                	    	JsonObject cvNode = cvResponse.get(currentpath.get(i).getPublicId());
		                	    	if(cvNode ==null) {
		                	    		mLogger.error("Cannot find node in CVExpandV2expand for "+currentpath.get(i).getPublicId());
		                	    		throw new Exception("Cannot find node in CVExpandV2 expand for "+currentpath.get(i).getPublicId());
		                	    	}
		                	    	
		                	    	results.add(cvNode);
		                	    	// Marked here for the same reason as in the first pass: the
		                	    	// continue skips the marking at the end of the loop body.
		                	    	processedIds.add(currentpath.get(i).getPublicId());
		                	    	
		                	    	continue;
	                	    	}
	                	    	
	                	   }
                	  
                        // Guarantees that the object has a resourceid member. When the map came
                        // from attributesById, this writes into the caller's map; an empty default
                        // map yields an object holding only resourceid, from and to.
                        attributeMap.putIfAbsent("resourceid", currentpath.get(i).getPublicId());

                        JsonObjectBuilder oPropertyObjectBuilder = factory
                                .createObjectBuilder();
                        for (String key : attributeMap.keySet()) {

							if(key.equals("did")) {
								continue;
							}
							
							String name =key;

							if(key.equals("physicalid")) {
								name="resourceid";
							}

							if (name.contains("PGPColorExtension.V_PGP_Colorrgb.asString")) {
								name="ro.PGPColorExtension.V_PGP_ColorRGB.Asstring";
							}

                            oPropertyObjectBuilder.add(name, attributeMap.get(key));

                            //Determine treeorder
                       	   if(key.toLowerCase().contains("v_treeorder")) {
                       		// A key matching v_treeorder in any letter case is emitted twice,
                       		// under its own name and again under ENOXDeclarations.sTreeOrder.
                       		oPropertyObjectBuilder.add(ENOXDeclarations.sTreeOrder, attributeMap.get(key));
                       	   }
                            
                        }

                        // from and to are the public ids of the reference nodes on either side,
                        // e.g. path [R1, I1, R2] gives I1 from R1 to R2. Being added last, they
                        // replace any attributes named from or to.
                        oPropertyObjectBuilder.add("from", from);
                        oPropertyObjectBuilder.add("to", to);
                        results.add(oPropertyObjectBuilder);

                        processedIds.add(currentpath.get(i).getPublicId());
                		
                	}
        		
        		}
        	} 

        }catch(Exception e) {
        	
        	// Any failure, including a node missing from the CV response, is logged and rethrown to
        	// the caller. Entries appended before the failure stay in results.
        	mLogger.debug("/expand/v2/progressive setStructureAttributes error:"+e.getMessage());
        	throw e;
        	
        }
        
        // Logged only on success, because the catch rethrows before control reaches this line.
        mLogger.exit("Exit");
    }
	
	/**
	 * Appends one object {"Path": [...]} per list, keeping the strings in list order. An empty
	 * inner list gives an empty Path array, and an empty outer list appends nothing.
	 */
	public void setPaths(List<List<String>> lReturnedNodePaths) {
        
        mLogger.debug("      start /expand/v2/progressive setPaths");
    	
    	mLogger.debug("Paths to add:"+ lReturnedNodePaths.size());
    	
		for (List<String> listpath : lReturnedNodePaths) {
			 
			JsonArrayBuilder jsonArrayBuilder = factory.createArrayBuilder();
	        
			for (String item : listpath) {
				jsonArrayBuilder.add(item);
			}
			
			JsonObjectBuilder pathBuilder = factory.createObjectBuilder().
					  add("Path", jsonArrayBuilder);
					
			results.add(pathBuilder);
			
		}
		
		mLogger.debug("     end /expand/v2/progressive setPaths");
	
     }
	
	/**
	 * Appends entries of the same {"Path": [...]} shape as setPaths, but builds the array and
	 * object before adding them and takes the object builder from Json rather than the shared
	 * factory. The debug line renders all paths with toString.
	 */
	public void setOccurencePath(List<List<String>> ocPaths) {
        
        mLogger.debug(" 3-24-start /expand/v2/progressive setOCPaths");
    	
    	mLogger.debug("3-24-ocp-to-add:"+ ocPaths.toString());
    	
		for (List<String> listpath : ocPaths) {
			 
			JsonArrayBuilder jsonArrayBuilder = factory.createArrayBuilder();
	        
			for (String item : listpath) {
				jsonArrayBuilder.add(item);
			}
			
			JsonArray pathArray = jsonArrayBuilder.build();
			
    		JsonObjectBuilder pathBuilder = Json.createObjectBuilder();
    		pathBuilder.add("Path", pathArray);
    		
			results.add(pathBuilder.build());
			
		}

		mLogger.debug("3-24-OccurencePaths done");
	
     }

	/**
	 * Groups the PGP attributes of each path into five arrays and appends them as one
	 * {"pgp_output": {...}} entry; it leaves out empty arrays and appends nothing when all five
	 * are empty. Any exception, such as a null attribute map or a null show value, is logged at
	 * debug level and swallowed; since the entry is added only at the end, a failure leaves
	 * results unchanged.
	 */
	public void setPGPOccurrences(Map<List<String>, Map<String, String>> pgpOccurrences) {

		mLogger.entry(ENOAuthNavResponseWrapperCVExpandV2.class);
        ProfilerRegistry profilerRegistry = ProfilerRegistry.getThreadContextInstance();
        Profiler profiler = new Profiler(this.getClass().getName());
        
        if (profilerRegistry != null) {
            profiler.registerWith(profilerRegistry);
        }		
        profiler.setLogger(mLogger);
        
        try{
        	JsonArrayBuilder hidePathBuilder = factory.createArrayBuilder();
        	JsonArrayBuilder showPathBuilder = factory.createArrayBuilder();
        	JsonArrayBuilder colorPathBuilder = factory.createArrayBuilder();
        	JsonArrayBuilder opacityPathBuilder = factory.createArrayBuilder();
        	JsonArrayBuilder inheritancePathBuilder = factory.createArrayBuilder();
        	
        	for (List<String> path : pgpOccurrences.keySet()) {

                Map<String, String> pgpAttributes = pgpOccurrences.get(path);

                // The path list is turned into a JSON array once and shared by every entry made
                // for that path.
                JsonArray jsonPath = factory.createArrayBuilder(path).build();

                for (String key : pgpAttributes.keySet()) {

            		if(key.equals("PGPShowExtension.V_PGP_Show")) {
                    	 // Show values are compared case-insensitively: TRUE goes to pgp_show,
                    	 // False to pgp_hide, and any other value goes to neither.
                    	 if(pgpAttributes.get("PGPShowExtension.V_PGP_Show").toLowerCase().equals("true")) {
                             showPathBuilder.add(jsonPath);
                    	 }
                    }

                    if(key.equals("PGPShowExtension.V_PGP_Show")) {
                    	 if(pgpAttributes.get("PGPShowExtension.V_PGP_Show").toLowerCase().equals("false")) {
                             hidePathBuilder.add(jsonPath);
                    	 }
                    }       

                    // Both spellings of the color key are accepted, so a map holding both gives
                    // two color entries for the same path. Each color entry also carries the
                    // path's inheritance value when one is present.
                    if(key.equals("PGPColorExtension.V_PGP_Colorrgb")) {
                    
                    	JsonObjectBuilder objBuilder = factory.createObjectBuilder();
                    	objBuilder.add("path", jsonPath);
                    	objBuilder.add("color",pgpAttributes.get("PGPColorExtension.V_PGP_Colorrgb")); 
                    	if(pgpAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance")!=null) {
                    		objBuilder.add("inheritance", pgpAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance"));
                    	}
                    	colorPathBuilder.add(objBuilder);
                    	
                    }
                    else if(key.equals("PGPColorExtension.V_PGP_ColorRGB")) {
                    	
                    	JsonObjectBuilder objBuilder = factory.createObjectBuilder();
                    	objBuilder.add("path", jsonPath);
                    	objBuilder.add("color", pgpAttributes.get("PGPColorExtension.V_PGP_ColorRGB"));
                    	if(pgpAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance")!=null) {
                    		objBuilder.add("inheritance", pgpAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance"));
                    	}
                    	colorPathBuilder.add(objBuilder);
                    	
                    }

                    if(key.equals("PGPOpacityExtension.V_PGP_Opacity")) {
                     	
                    	// Opacity entries follow the color layout, with an opacity member in place
                    	// of color.
                    	JsonObjectBuilder objBuilder = factory.createObjectBuilder();
                    	objBuilder.add("path", jsonPath);
                    	objBuilder.add("opacity", pgpAttributes.get("PGPOpacityExtension.V_PGP_Opacity"));
                    	if(pgpAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance")!=null) {
                    		objBuilder.add("inheritance", pgpAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance"));
                    	}
                    	opacityPathBuilder.add(objBuilder);
                    	
                    }if(key.equals("PGPInheritanceExtension.V_PGP_Inheritance")) {
                    	
                    	// An inheritance value also gets its own pgp_inheritance entry, apart from
                    	// any color or opacity entry that already copies it.
                    	JsonObjectBuilder objBuilder = factory.createObjectBuilder();
                    	objBuilder.add("path", jsonPath);
                    	objBuilder.add("inheritance", pgpAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance"));
                        inheritancePathBuilder.add(objBuilder);
                    	
                    }
                }
            }
        
        	JsonObjectBuilder pgpOcBuilder = factory.createObjectBuilder();
        	
        	JsonArray hidePaths = hidePathBuilder.build();
        	JsonArray showPaths = showPathBuilder.build();
        	JsonArray colorPaths = colorPathBuilder.build();
        	JsonArray opacityPaths = opacityPathBuilder.build();
        	JsonArray inheritancePaths = inheritancePathBuilder.build();
        	 
        	// Each category is added only when non-empty, so a key appears in the output only if
        	// at least one path set it.
        	if(showPaths.size()>0) {
        		pgpOcBuilder.add("pgp_show", showPaths);
        	}
        	
        	if(hidePaths.size()>0) {
        		pgpOcBuilder.add("pgp_hide", hidePaths);  
        	}
        	
        	if(colorPaths.size()>0) {
        		pgpOcBuilder.add("pgp_color", colorPaths);    
        	}
        	
        	if(opacityPaths.size()>0) {
        		pgpOcBuilder.add("pgp_opacity", opacityPaths);  
        	}
        	
        	if(inheritancePaths.size()>0) {
        		pgpOcBuilder.add("pgp_inheritance", inheritancePaths); 
        	}

            JsonObject pgpOc = pgpOcBuilder.build();
            // When every category is empty the object has no members, and no pgp_output entry is
            // appended.
            if (pgpOc.size()>0) {
                JsonObjectBuilder pgpOcWrapperBuilder = factory.createObjectBuilder().add("pgp_output", pgpOc);
                results.add(pgpOcWrapperBuilder);
            }

            mLogger.debug("setPGPOccurences DB done");
        }catch(Exception e) {
        	
        	mLogger.debug("sePGPDB error:"+e.getMessage());
        	
        }
        
       mLogger.exit("Exit");
    }
	/**
	 * Builds the same five categories from the database map, fills from cvPgpOutput whatever the
	 * database left empty, and appends one pgp_output entry if anything results. Database data
	 * wins per category, with show and hide handled as one pair. A null or empty pgpOccurrences
	 * leaves all database arrays empty, so the CV values are used throughout. Exceptions are
	 * logged at error level and not rethrown.
	 */
	public void setPGPOccurrences(Map<List<String>, Map<String, String>> pgpOccurrences, JsonObject cvPgpOutput) throws Exception{

		//combine DB and CV PGP info
		
		try {
		
		mLogger.entry(ENOAuthNavResponseWrapperCVExpandV2.class);
        ProfilerRegistry profilerRegistry = ProfilerRegistry.getThreadContextInstance();
        Profiler profiler = new Profiler(this.getClass().getName());
        
        if (profilerRegistry != null) {
            profiler.registerWith(profilerRegistry);
        }		
        profiler.setLogger(mLogger);

        	JsonArrayBuilder hidePathBuilder = factory.createArrayBuilder();
        	JsonArrayBuilder showPathBuilder = factory.createArrayBuilder();
        	JsonArrayBuilder colorPathBuilder = factory.createArrayBuilder();
        	JsonArrayBuilder opacityPathBuilder = factory.createArrayBuilder();
        	JsonArrayBuilder inheritancePathBuilder = factory.createArrayBuilder();
        	
        	// Unlike the single-argument overload, a null map is accepted here and simply skips
        	// the database step.
        	if(pgpOccurrences!=null && !pgpOccurrences.isEmpty()) {
        		mLogger.debug("process DB_PGP:"+pgpOccurrences.size());
        		
        	for (List<String> path : pgpOccurrences.keySet()) {

                Map<String, String> pgpAttributes = pgpOccurrences.get(path);

                JsonArray jsonPath = factory.createArrayBuilder(path).build();

                for (String key : pgpAttributes.keySet()) {

            		if(key.equals("PGPShowExtension.V_PGP_Show")) {
                    	 if(pgpAttributes.get("PGPShowExtension.V_PGP_Show").toLowerCase().equals("true")) {
                             showPathBuilder.add(jsonPath);
                    	 }
                    }

                    if(key.equals("PGPShowExtension.V_PGP_Show")) {
                    	 if(pgpAttributes.get("PGPShowExtension.V_PGP_Show").toLowerCase().equals("false")) {
                             hidePathBuilder.add(jsonPath);
                    	 }
                    }       

                    if(key.equals("PGPColorExtension.V_PGP_Colorrgb")) {
                    	JsonObjectBuilder objBuilder = factory.createObjectBuilder();
                    	objBuilder.add("path", jsonPath);
                    	objBuilder.add("color",pgpAttributes.get("PGPColorExtension.V_PGP_Colorrgb")); 
                    	if(pgpAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance")!=null) {
                    		objBuilder.add("inheritance", pgpAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance"));
                    	}
                    	
                    	colorPathBuilder.add(objBuilder);
                    }
                    else if(key.equals("PGPColorExtension.V_PGP_ColorRGB")) {
                    	JsonObjectBuilder objBuilder = factory.createObjectBuilder();
                    	objBuilder.add("path", jsonPath);
                    	objBuilder.add("color", pgpAttributes.get("PGPColorExtension.V_PGP_ColorRGB"));
                    	if(pgpAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance")!=null) {
                    		objBuilder.add("inheritance", pgpAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance"));
                    	}
                    	colorPathBuilder.add(objBuilder);
                    }

                    if(key.equals("PGPOpacityExtension.V_PGP_Opacity")) {
                    	JsonObjectBuilder objBuilder = factory.createObjectBuilder();
                    	objBuilder.add("path", jsonPath);
                    	objBuilder.add("opacity", pgpAttributes.get("PGPOpacityExtension.V_PGP_Opacity"));
                    	if(pgpAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance")!=null) {
                    		objBuilder.add("inheritance", pgpAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance"));
                    	}
                    	opacityPathBuilder.add(objBuilder);
                    }if(key.equals("PGPInheritanceExtension.V_PGP_Inheritance")) {
                    	JsonObjectBuilder objBuilder = factory.createObjectBuilder();
                    	objBuilder.add("path", jsonPath);
                    	objBuilder.add("inheritance", pgpAttributes.get("PGPInheritanceExtension.V_PGP_Inheritance"));
                        inheritancePathBuilder.add(objBuilder);
                    }
                }
            }
        	
        	}
        	else {
        		mLogger.debug("NO PGP Occurence from DB");
        	}
        
        	JsonObjectBuilder pgpOcBuilder = factory.createObjectBuilder();
        	
        	JsonArray hidePaths = hidePathBuilder.build();
        	JsonArray showPaths = showPathBuilder.build();
        	JsonArray colorPaths = colorPathBuilder.build();
        	JsonArray opacityPaths = opacityPathBuilder.build();
        	JsonArray inheritancePaths = inheritancePathBuilder.build();

        	//PGP info from CV
        	
        	JsonArray cvHidePaths=null;
        	JsonArray cvShowPaths=null;
        	JsonArray cvColorPaths=null;
        	JsonArray cvOpacityPaths=null;
        	JsonArray cvInheritancePaths=null;
        	
        	if(cvPgpOutput !=null) {
        		
        		// getJsonArray returns null for an absent member, which the later null checks
        		// handle. A member that is present but not an array throws ClassCastException and
        		// ends in the catch with nothing appended.
        		cvHidePaths =cvPgpOutput.getJsonArray("pgp_hide");
        		cvShowPaths =cvPgpOutput.getJsonArray("pgp_show");

        		cvColorPaths =cvPgpOutput.getJsonArray("pgp_color");
        		cvOpacityPaths =cvPgpOutput.getJsonArray("pgp_opacity");
        		cvInheritancePaths =cvPgpOutput.getJsonArray("pgp_inheritance");

				 if(mLogger.isDebugEnabled()) {
		        		
	        		mLogger.debug("1.check CV pgp_color:"+cvColorPaths);
	        		mLogger.debug("1.check CV pgp_opacity:"+cvOpacityPaths);
	        		mLogger.debug("1.check CV pgp_inheritance:"+cvInheritancePaths);
	        		
	        		mLogger.debug("1.check CV pgp_hide:"+cvHidePaths);
	        		mLogger.debug("1.check CV pgp_show:"+cvShowPaths);
	        		
	        	}
        	}
       	
        	 if(mLogger.isDebugEnabled()) {
        		       mLogger.debug("DB pgp_show="+showPaths.size());
               	   mLogger.debug("DB pgp_hide="+hidePaths.size());
               	
               	   mLogger.debug("DB pgp_color="+colorPaths.size());
               	   mLogger.debug("DB pgp_opacity="+opacityPaths.size());
               	   mLogger.debug("DB pgp_inheritance="+inheritancePaths.size());
          	 }
        	
        	if(showPaths.size()>0) {
        		pgpOcBuilder.add("pgp_show", showPaths);
        	}
        	
        	if(hidePaths.size()>0) {
        		pgpOcBuilder.add("pgp_hide", hidePaths);  
        	}

        	//use CV show/hide only when the DB has neither
        	if(showPaths.size()==0 && hidePaths.size()==0) {
        		
        		// Example: the DB has one show path and no hide path while the CV has two hide
        		// paths; this branch is skipped, so the output holds the DB pgp_show and no
        		// pgp_hide.
        		mLogger.debug("use CV pgp_output/show or hide");
        		
        		if(cvShowPaths !=null && cvShowPaths.size()>0) {
        			pgpOcBuilder.add("pgp_show", cvShowPaths);
        		}
        		
        		if(cvHidePaths !=null && cvHidePaths.size()>0) {
        			pgpOcBuilder.add("pgp_hide", cvHidePaths);  
        		}
        		
        	}
        	
        	// Color, opacity and inheritance fall back independently; an empty DB color array
        	// takes the CV pgp_color even when DB opacity is present.
        	if(colorPaths.size()>0) {
        		pgpOcBuilder.add("pgp_color", colorPaths);    
        	}else {
        		if(cvColorPaths !=null && cvColorPaths.size()>0) {
        			pgpOcBuilder.add("pgp_color", cvColorPaths);    
        		}
        	}
        	
        	if(opacityPaths.size()>0) {
        		pgpOcBuilder.add("pgp_opacity", opacityPaths);  
        	}else {
        		if(cvOpacityPaths !=null && cvOpacityPaths.size()>0) {
        			pgpOcBuilder.add("pgp_opacity", cvOpacityPaths);  
        		}
        	}
        	
        	if(inheritancePaths.size()>0) {
        		pgpOcBuilder.add("pgp_inheritance", inheritancePaths); 
        	}else {
        		if(cvInheritancePaths !=null && cvInheritancePaths.size()>0) {
        			pgpOcBuilder.add("pgp_inheritance", cvInheritancePaths); 
        		}
        	}

            JsonObject pgpOc = pgpOcBuilder.build();
            // With nothing from either source the object is empty and results stays unchanged.
            if (pgpOc.size()>0) {
                JsonObjectBuilder pgpOcWrapperBuilder = factory.createObjectBuilder().add("pgp_output", pgpOc);
                results.add(pgpOcWrapperBuilder);
            }

            mLogger.debug("setPGP_CV_DB done");
        }catch(Exception e) {
        	
        	mLogger.error("setPGP_CV_DB error:"+e.getMessage());
        	
        }
        
       mLogger.exit("Exit");
		
	}
	
    /**
     * Serializes {"infos": {...}, "results": [...]}, where infos always holds the same encoding,
     * kind and version strings, and returns the compact JSON text.
     */
    public String getResults() {
    	
    	JsonObjectBuilder resultBuilder = factory.createObjectBuilder();
    	JsonObjectBuilder infosBuilder = factory.createObjectBuilder();
    	infosBuilder.add("encoding", "UTF-8");
        infosBuilder.add("kind", "InstRef");
        infosBuilder.add("version", "1.1");
        resultBuilder.add("infos", infosBuilder);
        JsonArray resultArray = results.build();
        // Recreating the builder from the built array keeps every accumulated entry, so later set
        // calls append after them and a repeated getResults returns all entries so far.
        results = factory.createArrayBuilder(resultArray);
        resultBuilder.add("results", resultArray);
    	
        return resultBuilder.build().toString();
    }
	
}
