/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.dbp.core.api;

public interface Resource {
}
