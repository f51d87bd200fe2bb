/* Stand-in for the middleware host's API (the real host cannot be had): the factory that hands out the
   implementations the plug-ins' mappers (META-INF/services/com.dbp.core.api.DBPAPIMapper) name */
package com.dbp.core.api.factory.impl;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;

import com.dbp.core.api.BackendDelegate;
import com.dbp.core.api.BusinessDelegate;
import com.dbp.core.api.DBPAPIMapper;
import com.dbp.core.api.Resource;
import com.dbp.core.api.factory.BusinessDelegateFactory;
import com.dbp.core.api.factory.ResourceFactory;

public class DBPAPIAbstractFactoryImpl {
    private static final DBPAPIAbstractFactoryImpl INSTANCE = new DBPAPIAbstractFactoryImpl();
    private final Map<Class<?>, Class<?>> mappings = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();
    private final ResourceFactory resourceFactory = DBPAPIAbstractFactoryImpl::getResource;
    private final BusinessDelegateFactory businessDelegateFactory = DBPAPIAbstractFactoryImpl::getBusinessDelegate;

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private DBPAPIAbstractFactoryImpl() {
        Iterator<DBPAPIMapper> mappers = ServiceLoader.load(DBPAPIMapper.class).iterator();
        while (mappers.hasNext()) {
            try {
                mappings.putAll((Map<Class<?>, Class<?>>) mappers.next().getAPIMappings());
            } catch (ServiceConfigurationError e) {
                LogManager.getLogger(DBPAPIAbstractFactoryImpl.class).error("A mapper cannot be loaded", e);
            }
        }
    }

    public static DBPAPIAbstractFactoryImpl getInstance() {
        return INSTANCE;
    }

    public <F> F getFactoryInstance(Class<F> factoryType) {
        if (factoryType == ResourceFactory.class) {
            return factoryType.cast(resourceFactory);
        }
        if (factoryType == BusinessDelegateFactory.class) {
            return factoryType.cast(businessDelegateFactory);
        }
        throw new IllegalArgumentException("No factory for " + factoryType.getName());
    }

    public static <T extends Resource> T getResource(Class<T> type) {
        return INSTANCE.lookup(type);
    }

    public static <T extends BusinessDelegate> T getBusinessDelegate(Class<T> type) {
        return INSTANCE.lookup(type);
    }

    public static <T extends BackendDelegate> T getBackendDelegate(Class<T> type) {
        return INSTANCE.lookup(type);
    }

    private <T> T lookup(Class<T> type) {
        Class<?> implementation = mappings.get(type);
        if (implementation == null) {
            throw new IllegalStateException("No implementation is mapped for " + type.getName());
        }
        return type.cast(instances.computeIfAbsent(implementation, c -> {
            try {
                return c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + c.getName() + " for " + type.getName(), e);
            }
        }));
    }
}
