/*
 * Fetches stamp and lock status for a list of object ids asynchronously through the navigation
 * services passed in, returning a future of a map keyed by object id.
 */
package com.lanvebex.enoauth.nav.services;

import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXXCADNavigationServices;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DBCestamp {

    private static final XLogger mLogger = XLoggerFactory.getXLogger(DBCestamp.class);

    public  CompletableFuture<Map<IENOXObjectId, Map<String, String>>> getData(IENOXContext context,List<IENOXObjectId> lDbIds,IENOXXCADNavigationServices db3dxPartsServices) throws Exception {
        try {
            // Runs on the common pool; a lookup failure is logged and rethrown as
            // IllegalStateException, which the caller sees through the future.
            return CompletableFuture.supplyAsync(()->{
                Map<IENOXObjectId, Map<String, String>> stampsAndLocks = null;
                try {
                    stampsAndLocks = db3dxPartsServices.getObjectsStampsAndLockStatus(context, lDbIds);
                } catch (Exception e) {
                    mLogger.catching(e);
                    throw new IllegalStateException("getObjectsStampsAndLockStatus: " + e.getMessage());
                }
                return stampsAndLocks;
            });
        } catch (Exception e) {
            mLogger.catching(e);
            throw new Exception("getObjectsStampsAndLockStatus failed"+e.getMessage());
        }
    }
}
