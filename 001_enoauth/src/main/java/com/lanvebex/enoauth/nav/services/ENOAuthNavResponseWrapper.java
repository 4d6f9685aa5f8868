/*
 * Builds a JSON response string of the form {"results":[...]} by appending entries to one shared
 * array builder. setPaths adds one {"path":[...]} object per path, setAttributes one
 * {"attributes":[{"name","value"}...]} object per object id, and setPGPOccurrences one
 * {"pgp_overload":{ids:{...}}} object per key. Entries appear in the order the setters are called,
 * then in each map's iteration order; getResults wraps the accumulated array.
 */
package com.lanvebex.enoauth.nav.services;

import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ENOAuthNavResponseWrapper {

	private static final XLogger mlogger = XLoggerFactory.getXLogger(ENOAuthNavResponseWrapper.class);
	
	/**
	 * A null config map makes the factory use default settings.
	 */
	JsonBuilderFactory factory = Json.createBuilderFactory(null);
	JsonArrayBuilder results = factory.createArrayBuilder();
    
	public ENOAuthNavResponseWrapper() {}
	
	public void setPaths(List<String[]> paths){
		for(String[] path : paths){
			JsonArrayBuilder pathArrBuilder = factory.createArrayBuilder();
			for(String s : path){
				pathArrBuilder.add(s);
			}
			
		    JsonObjectBuilder pathBuilder = factory.createObjectBuilder()
	                .add("path", pathArrBuilder);
		    
		    results.add(pathBuilder);
		}
	}
	
	public void setAttributes(Map<IENOXObjectId, Map<String,String>> pathWiseMap){

	    // The object id itself is not written out, so attribute blocks are told apart only by
	    // their position in the array.
	    for(IENOXObjectId publicId : pathWiseMap.keySet()){
	    	JsonArrayBuilder arrBuilder = factory.createArrayBuilder();
	    	Map<String, String> attrsMap = pathWiseMap.get(publicId);
	    	for(String attr : attrsMap.keySet()){
	    		// Jakarta JSON builders reject a null value with NullPointerException, so every
	    		// attribute value must be non-null.
	    		JsonObjectBuilder attrBuilder = factory.createObjectBuilder()
	    	            .add("name", attr)
	    	            .add("value", attrsMap.get(attr));
	    		
	    		
	    		arrBuilder.add(attrBuilder);
	    	}
	    	
		    JsonObjectBuilder attrObj = factory.createObjectBuilder()
		                .add("attributes", arrBuilder);
		   
		    results.add(attrObj);
	    }
	    
	}
	
	public void setPGPOccurrences(Map<List<String>, Map<String, String>> pgpOccurrences){
		
		   // A null map adds nothing to the results.
		   if (pgpOccurrences != null) {

               for (List<String> pathIds: pgpOccurrences.keySet()) {
                      JsonObjectBuilder pgpOccurenceObj = factory.createObjectBuilder();
                      Map<String, String> pgpOccurenceAttrs = pgpOccurrences.get(pathIds);
                      JsonObjectBuilder pgpIdentifiers = factory.createObjectBuilder();
                      for(String pgpOccurenceAttrName : pgpOccurenceAttrs.keySet()) {
                    	  String pgpOccurenceAttrValue = pgpOccurenceAttrs.get(pgpOccurenceAttrName);
                    	  pgpIdentifiers.add(pgpOccurenceAttrName,pgpOccurenceAttrValue);
                      }
                      // path ids joined by commas, without spaces or brackets
                      String pathIdsString = pathIds.toString().replaceAll("\\s", "").replace("[", "").replace("]", "");
                      // Example: key ["a1", "b2"] prints as "[a1, b2]" and becomes the member name
                      // "a1,b2".
                      pgpOccurenceObj.add(pathIdsString, pgpIdentifiers);
                      JsonObjectBuilder pgpOccurenceBuilder = factory.createObjectBuilder()
                                    .add("pgp_overload",pgpOccurenceObj);
                      results.add(pgpOccurenceBuilder);
               }
        }
	    
	}
	
	public String getResults(){
		return factory.createObjectBuilder()
				.add("results", results)
				.build().toString();
				
	}

}
