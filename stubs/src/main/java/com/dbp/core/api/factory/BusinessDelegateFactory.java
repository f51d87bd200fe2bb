/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.dbp.core.api.factory;

import com.dbp.core.api.BusinessDelegate;

public interface BusinessDelegateFactory {
    <T extends BusinessDelegate> T getBusinessDelegate(Class<T> type);
}
