/*
 * Registers the single resource class ENOAuthEditProdToPart as a JAX-RS application served under
 * the /resources/enoedit base path, so its endpoints resolve relative to that prefix.
 */
package com.lanvebex.enoauth.edit.rest;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.HashSet;
import java.util.Set;

@ApplicationPath("/resources/enoedit")
public class ENOAuthEditConfig extends Application {
        @Override
        public Set<Class<?>> getClasses() {
                final Set<Class<?>> classes = new HashSet<Class<?>>();
                classes.add(ENOAuthEditProdToPart.class);
                return classes;
        }
}
