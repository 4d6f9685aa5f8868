/*
 * Registers the three navigation resources (fetch, expand and mixed expand) as one JAX-RS
 * application, so their own @Path values resolve beneath the /resources/enoauthoring base path.
 */
package com.lanvebex.enoauth.nav.rest;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.HashSet;
import java.util.Set;

@ApplicationPath("/resources/enoauthoring")
public class ENOAuthNavConfig extends Application{
	@Override
    public Set<Class<?>> getClasses() {
        final Set<Class<?>> classes = new HashSet<Class<?>>();
        classes.add(ENOAuthNavFetch.class);
        classes.add(ENOAuthNavExpand.class);
        classes.add(ENOAuthNavExpandMixte.class);

        return classes;
    }

}
