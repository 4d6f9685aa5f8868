/*
 * Declares the JAX-RS application rooted at /resources/xcadps, whose getClasses result tells the
 * runtime which seven resource classes to serve.
 */
package com.lanvebex.enoauth.ps.rest;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.HashSet;
import java.util.Set;

/**
  * This class registers all endpoints exposed through the PS adapter 
  */

@ApplicationPath("/resources/xcadps")
public class ENOPartSuppyConfig extends Application {

	/**
	 * A new set is built on each call; a class added twice would be kept once.
	 */
	public Set<Class<?>> getClasses() {
		Set<Class<?>> classes = new HashSet<Class<?>>();

		classes.add(ENOFindObject.class);
		classes.add(ENOFCSTicket.class);
		classes.add(ENOImportObject.class);
		classes.add(ENOUpdateStructure.class);
		classes.add(ENODetectUnsync.class);
		classes.add(ENOUpdateMappingStamp.class);
		classes.add(ENOSynchronizeObject.class);

		return classes;
	}
}
