/*
 * Static helpers that store and read string values in the middleware result cache, reached through
 * the request's services manager. Public overloads take either a DataControllerRequest or a
 * FabricRequestManager and pass through to two private methods that do the cache work. Entries
 * expire after a given number of seconds, 900 by default. Reads turn absent entries into an empty
 * string.
 */
package com.fendenor.onboarding.utilities;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.ehcache.ResultCache;
import com.konylabs.middleware.registry.AppRegistryException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheManager {
    private static final Logger LOG = LogManager.getLogger(CacheManager.class);
    /**
     * 15 * 60 = 900 seconds, so entries stored without an explicit expiry last fifteen minutes.
     */
    private static final int DEFAULT_EXPIRY_TIME = 15 * 60;
    public static final String KEYCLOAK_TOKEN = "KEYCLOAK_TOKEN";

    //DataControllerRequest
    public static void insertToCache(DataControllerRequest request, String key, String value) {
        try {
            insertToCache(request.getServicesManager(), key, value, DEFAULT_EXPIRY_TIME);
        } catch (AppRegistryException e) {
            LOG.error("[CacheManager] Error while inserting {} to cache", key);
        }
    }

    public static void insertToCache(DataControllerRequest request, String key, String value,
            int expiryTimeInSeconds) {
        try {
            insertToCache(request.getServicesManager(), key, value, expiryTimeInSeconds);
        } catch (AppRegistryException e) {
            LOG.error("[CacheManager] Error while inserting {} to cache", key);
        }
    }

    //FabricRequestManager
    public static void insertToCache(FabricRequestManager request, String key, String value) {
        insertToCache(request.getServicesManager(), key, value, DEFAULT_EXPIRY_TIME);
    }

    public static void insertToCache(FabricRequestManager request, String key, String value,
            int expiryTimeInSeconds) {
        insertToCache(request.getServicesManager(), key, value, expiryTimeInSeconds);
    }

    private static void insertToCache(ServicesManager serviceManger, String key, String value,
            int expiryTimeInSeconds) {
        ResultCache cache = serviceManger.getResultCache();
        cache.insertIntoCache(key, value, expiryTimeInSeconds);
        LOG.info("[CacheManager] Inserted value of " + key + " to cache");
    }

    //DataControllerRequest
    public static String retreiveFromCache(DataControllerRequest request, String key) {
        try {
            return retreiveFromCache(request.getServicesManager(), key);
        } catch (AppRegistryException e) {
            LOG.error("[CacheManager] Error while inserting {} to cache", key);
            return "";
        }
    }

    //FabricRequestManager
    public static String retreiveFromCache(FabricRequestManager request, String key) {
        try {
            return retreiveFromCache(request.getServicesManager(), key);
        } catch (Exception e) {
            return "";
        }
    }

    private static String retreiveFromCache(ServicesManager serviceManger, String key) {

        ResultCache cache = serviceManger.getResultCache();
        Object value = cache.retrieveFromCache(key);
        LOG.info("[CacheManager] Retreived value for " + key + " from cache");
        // Casts the cached object to String; a null lookup becomes an empty string.
        return value != null ? (String) value : "";
    }

}
