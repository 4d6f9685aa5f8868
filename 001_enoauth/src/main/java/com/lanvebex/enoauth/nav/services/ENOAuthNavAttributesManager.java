package com.lanvebex.enoauth.nav.services;

import com.lanvebex.enong.foundation.ParametrizationAttributesReader;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 *  This manager class provides helper functions to centralize and unify
 *  the processing of application attributes. It sorts a list of attributes 
 *  into core attributes, custom attributes and unknown attributes, and also 
 *  handles custom extension attributes in the same process.
 *
 */
public final class ENOAuthNavAttributesManager {
  
  private static final XLogger mlogger = XLoggerFactory
    .getXLogger(ENOAuthNavAttributesManager.class);

  /**
   * Core Attributes Set, list of the requested attributes that are 
   * not handled as custom or extension attributes.
   */
  private Set<String> coreAttrSet;

  /**
   * Custo Attributes Map, list of custom attributes to ask for 
   * each type.
   */
  private Map<String, List<String>> custoAttrMap;
  

  /**
   * Custom extension attributes Set, list of the custom extensions 
   * for which attributes are asked.
   */
  private Set<String> custoExtensionsSet;

  /**
   * Unknown Attributes Set, list of attributes that we want to ask,
   * but that cannot be found in any dictionary.
   */
  private Set<String> unknownAttrSet;
  
  /**
   * Complete Attributes Set, all of the custom attributes asked 
   * over all types.
   */
  private Set<String> allUserAttrSet;

  private static final String ENOAuthNavWS_CONFIGURATION = "ENOAuthNavWS_configuration.json";
  
  /**
   * The holder class keeps one instance per thread, created on first use, so that the results of
   * one request's sortAttributes are not overwritten by another request's.
   */
  private static class  ENOAuthNavAttributesManagerSingleton {
    private static final ThreadLocal<ENOAuthNavAttributesManager> INSTANCE = ThreadLocal.withInitial(ENOAuthNavAttributesManager::new);
  }
  
  /**
   * get the instance of the calling thread
   * @return the initialized instance
   */
  public static ENOAuthNavAttributesManager getInstance() {
    // init runs on every call, but it loads only while lwcConfig is null. A failure before line
    // 300 means the next call retries. A failure after line 300 does not.
    ENOAuthNavAttributesManagerSingleton.INSTANCE.get().init();
    return ENOAuthNavAttributesManagerSingleton.INSTANCE.get();
  }
  
  private HashMap<String, Object> lwcConfig = null;

  /**
   * Loads the configuration file once.
   * 
   */
  private synchronized void init() {
    mlogger.entry("Start");

    //  init the core attribute
    if (lwcConfig == null) {
      JsonReader jsonReader = null;
      try {
        InputStream inputStream = this.getClass().getClassLoader()
        .getResourceAsStream(ENOAuthNavWS_CONFIGURATION);
        if(inputStream == null)
        {
          mlogger.error("inputStream is null");
        }
        jsonReader = Json.createReader(inputStream);
        JsonObject jsonObject = jsonReader.readObject();
        jsonReader.close();
        lwcConfig = new HashMap<>();
        JsonArray coreAttrs= jsonObject.getJsonArray("authorizedCoreAttributes");
        Set<String> coreAttrNames=new HashSet<>();
        for (int i=0;i<coreAttrs.size();i++){
        	 coreAttrNames.add(coreAttrs.getString(i));
        }
        lwcConfig.put("authorizedCoreAttributes", coreAttrNames);
         
      } catch (Exception e) {
        e.printStackTrace();
      }finally {
        if(jsonReader  != null) {
          jsonReader.close();
        }
      }
    }
    mlogger.exit("Exit");
  }

  /**
   * Results are stored in fields of the calling thread's instance, so read them through the
   * getters before the next call sorts again. Every requested attribute starts as core and leaves the core set
   * once an extension or a type claims it.
   */
  public void sortAttributes(Context ctx, List<String> attrs, List<String>extraAttrs,
    Set<String> types, Set<String> extensions) {
    mlogger.entry("Start with input");
    
    coreAttrSet = new HashSet<String>(attrs); 
    custoAttrMap = new HashMap<String, List<String>>();
    allUserAttrSet = new HashSet<String>();
    unknownAttrSet = new HashSet<String>();
    custoExtensionsSet = new HashSet<String>();
    
    // always include the default extensions
    if( extensions == null) {
      extensions = new HashSet<String>();
    }
    // This adds to the caller's set, so a non-null extensions set must be mutable.
    extensions.add("XP_VPMReference_Ext");
    extensions.add("XP_VPMRepReference_Ext");
    
    List<String> extra = new ArrayList<String>();
    
    // preprocess the attributes of custo extensions if any
    for ( String ext : extensions) {
      // This works on a fresh copy of attrs, cut down to the extension's attributes.
      List<String> extAttrs = new ArrayList<String>(attrs);
      Set<String> extensionAttrs=ParametrizationAttributesReader.getCustoExtensionAttributesWithSixW(ctx,ext);
      if (extensionAttrs != null && !extensionAttrs.isEmpty()) {
      extAttrs.retainAll(extensionAttrs);
      if ( extAttrs != null && !extAttrs.isEmpty() ) {
        extra.addAll(extAttrs);
        // extra accumulates over all extensions, so this log and the removal below cover every
        // extension seen so far.
        mlogger.debug("Custo attributes to ask for extension : " + ext + " [" + extra.toString() + "]");
        custoExtensionsSet.add(ext);
        coreAttrSet.removeAll(extra);
       }
      }
     }
    
    
    // preprocess the custom attributes map by types
    Set<String> sixwTypes = new HashSet<>();
    // for these types only the extension attributes are asked
    sixwTypes.add("VPMReference");
    sixwTypes.add("VPMInstance");
    
    sixwTypes.add("VPMRepInstance");
    sixwTypes.add("VPMRepReference");
    if (types != null) {
    	for (String type : types) {
    	     List<String> typAttrs = new ArrayList<String>();
    	      if ( !sixwTypes.contains(type) ) {
    	          typAttrs.addAll(attrs);
    	          typAttrs.retainAll(ParametrizationAttributesReader.getTypeAttributesWithSixW(ctx, type)); 
    	      }
    	      // The extension attributes are appended to every type's list. Because it is a list,
    	      // it can hold duplicates. For example, with attrs [a,b], an extension defining b and
    	      // a type defining a and b, the list becomes [a,b,b].
    	      if ( extra != null && !extra.isEmpty() ) {
    	        typAttrs.addAll(extra);
    	      }
    	      // A type with nothing to ask gets no entry in the map.
    	      if( typAttrs != null && !typAttrs.isEmpty() ) {
    	          custoAttrMap.put(type, typAttrs);
    	          allUserAttrSet.addAll(typAttrs);
    	          coreAttrSet.removeAll(typAttrs);
    	          mlogger.debug("Custo attributes to ask for type : " + type + " [" + typAttrs.toString() + "]");
    	       }      
        }	
    }
    
        
    // preprocess the ad hoc attributes which are not handled in the mapping
    if( extraAttrs != null) {
      // Ad hoc names are mapped to their ENOX declaration names.
      if(extraAttrs.contains("icon")) {
        coreAttrSet.add(ENOXDeclarations.sIcon);
      }
      
      if(extraAttrs.contains("thumbnail_2d")) {
        coreAttrSet.add(ENOXDeclarations.sThumbnail_2D);
      }
      
      if(extraAttrs.contains("cgr")) {
        coreAttrSet.add(ENOXDeclarations.sCGR);
      }
    }
    // A status request also needs the policy.
    if ( coreAttrSet.contains(ENOXDeclarations.sStatus) ) {
      coreAttrSet.add(ENOXDeclarations.sPolicy);
    }

    if ( coreAttrSet.contains("owner")) {
      coreAttrSet.add(ENOXDeclarations.sOwner);
    }
    mlogger.exit("Exit");
    
  }

  /**
   * sortAttributes must have run first, since these fields are null until then.
   */
  public Set<String> getCoreAttrSet() {
    mlogger.debug("Core attributes set are  [" + this.coreAttrSet.toString() + "]");
    return coreAttrSet;
  }

  public Map<String, List<String>> getCustoAttrMap() {
    mlogger.debug("Custo attributes map are [" + this.custoAttrMap.keySet().toString() + "]");
    return custoAttrMap;
  }

  public Set<String> getUnknownAttrSet() {
    mlogger.debug("Unknown attributes are [" + this.unknownAttrSet.toString() + "]");
    return unknownAttrSet;
  }

  public Set<String> getCustoExtensionsSet() {
    mlogger.debug("Custom extension sets are  [" + this.custoExtensionsSet.toString() + "]");
    return custoExtensionsSet;
  }
  
  public Set<String> getAllUserAttrSet() {
    mlogger.debug("allUserAttrSet are [" + this.allUserAttrSet.toString() + "]");
    return allUserAttrSet;
  }

}
