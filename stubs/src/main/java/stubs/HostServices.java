/* Stand-in for the middleware host (the real host cannot be had): services manager of one request (identity,
   result cache, the operation being run) */
package stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.konylabs.middleware.api.IdentityHandler;
import com.konylabs.middleware.api.OperationData;
import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.ehcache.ResultCache;

public class HostServices implements ServicesManager, OperationData {
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();
    private static final ResultCache RESULT_CACHE = new ResultCache() {
        @Override
        public void insertIntoCache(String key, Object value, int ttlSeconds) {
            CACHE.put(key, new Object[] { value, System.currentTimeMillis() + ttlSeconds * 1000L });
        }

        @Override
        public Object retrieveFromCache(String key) {
            Object[] entry = CACHE.get(key);
            if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
                CACHE.remove(key);
                return null;
            }
            return entry[0];
        }
    };
    private final HostSession session;
    private final String serviceId;
    private final String objectId;
    private final String operationId;

    public HostServices(HostSession session, String serviceId, String objectId, String operationId) {
        this.session = session;
        this.serviceId = serviceId;
        this.objectId = objectId;
        this.operationId = operationId;
    }

    @Override
    public ResultCache getResultCache() {
        return RESULT_CACHE;
    }

    @Override
    public IdentityHandler getIdentityHandler() {
        return session;
    }

    @Override
    public OperationData getOperationData() {
        return this;
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    @Override
    public String getObjectId() {
        return objectId;
    }

    @Override
    public String getOperationId() {
        return operationId;
    }
}
