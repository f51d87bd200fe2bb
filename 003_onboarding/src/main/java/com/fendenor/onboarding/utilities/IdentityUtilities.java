/*
 * Reads the current session user's attributes from the identity handler and pulls out single
 * values: backend ids, user id, user name, customer id, or a chosen set of attributes. Backend ids
 * come from the backendIdentifiers attribute. Its text is parsed into an object of arrays keyed by
 * backend name (T24, PARTY, Lead), and BackendId is taken from the first entry. Paired overloads
 * for DataControllerRequest and FabricRequestManager share the same logic. No method lets an
 * exception out: any failure, including a missing attribute, becomes null, or an empty string for
 * the lead id.
 */
package com.fendenor.onboarding.utilities;

import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.controller.DataControllerRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class IdentityUtilities {
    private static final Logger LOG = LogManager.getLogger(IdentityUtilities.class);

    /**
     * Example: if the parsed object holds T24 as [{"BackendId":"100"},{"BackendId":"200"}], only
     * the first entry counts and 100 is returned.
     */
    public static String getCoreIdFromSession(DataControllerRequest request) {
    	try {
    		// If backendIdentifiers is absent, get returns null and toString throws, which the
    		// catch turns into null.
    		Map<String, Object> userAttributes = request.getServicesManager().getIdentityHandler().getUserAttributes();
    		JSONObject obj = OnboardingUtilities.getStringAsJSONObject(
    				userAttributes.get("backendIdentifiers").toString());
			
	        // A missing T24 key returns null directly; an empty T24 array instead fails at get(0)
	        // and reaches the catch, with the same result.
	        if (!obj.has("T24")) {
	        	return null;
	        }
	        
	        JSONObject coreObj = OnboardingUtilities.getStringAsJSONObject(obj.getJSONArray("T24").get(0).toString());
	        return coreObj.getString("BackendId");
	    } catch(Exception e) {
	    	return null;
	    }
    }

    /**
     * Same steps as the DataControllerRequest overload, reached through the fabric request's
     * services manager.
     */
    public static String getCoreIdFromSession(FabricRequestManager request) {
    	try {
        	Map<String, Object> userAttributes = request.getServicesManager().getIdentityHandler().getUserAttributes();
        	JSONObject obj = OnboardingUtilities.getStringAsJSONObject(
        			userAttributes.get("backendIdentifiers").toString());
        	
        	if (!obj.has("T24")) {
        		return null;
        	}
        	
        	JSONObject coreObj = OnboardingUtilities.getStringAsJSONObject(obj.getJSONArray("T24").get(0).toString());
	        return coreObj.getString("BackendId");
        } catch(Exception e) {
        	return null;
        }
    }
    
    /**
     * Mirrors getCoreIdFromSession but reads the PARTY array; again only its first entry's
     * BackendId is used.
     */
    public static String getPartyIdFromSession(DataControllerRequest request) {
    	try {
    		Map<String, Object> userAttributes = request.getServicesManager().getIdentityHandler().getUserAttributes();
    		JSONObject obj = OnboardingUtilities.getStringAsJSONObject(
    				userAttributes.get("backendIdentifiers").toString());

    		if (!obj.has("PARTY")) {
    			return null;
    		}
    		JSONObject partyObj = OnboardingUtilities.getStringAsJSONObject(obj.getJSONArray("PARTY").get(0).toString());
    		return partyObj.getString("BackendId");
    	} catch(Exception e) {
    		return null;
    	}
    }

    /**
     * Same PARTY lookup for fabric requests.
     */
    public static String getPartyIdFromSession(FabricRequestManager request) {
    	try {
    		Map<String, Object> userAttributes = request.getServicesManager().getIdentityHandler().getUserAttributes();
    		JSONObject obj = OnboardingUtilities.getStringAsJSONObject(
    				userAttributes.get("backendIdentifiers").toString());

    		if (!obj.has("PARTY")) {
    			return null;
    		}
    		JSONObject partyObj = OnboardingUtilities.getStringAsJSONObject(obj.getJSONArray("PARTY").get(0).toString());
    		return partyObj.getString("BackendId");
    	} catch(Exception e) {
    		return null;
    	}    	
    }

    /**
     * Unlike the core and party getters, both a missing Lead key and any failure return an empty
     * string rather than null, so an empty result is the only not-found signal.
     */
    public static String getLeadIdFromSession(DataControllerRequest request) {
        try {
            Map<String, Object> userAttributes = request.getServicesManager().getIdentityHandler()
                    .getUserAttributes();
            JSONObject obj = OnboardingUtilities.getStringAsJSONObject(
                    userAttributes.get("backendIdentifiers").toString());

            if (!obj.has("Lead")) {
                return "";
            }
            JSONObject partyObj = OnboardingUtilities
                    .getStringAsJSONObject(obj.getJSONArray("Lead").get(0).toString());
            return partyObj.getString("BackendId");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same Lead lookup and empty-string results for fabric requests.
     */
    public static String getLeadIdFromSession(FabricRequestManager request) {
        try {
            Map<String, Object> userAttributes = request.getServicesManager().getIdentityHandler()
                    .getUserAttributes();
            JSONObject obj = OnboardingUtilities.getStringAsJSONObject(
                    userAttributes.get("backendIdentifiers").toString());

            if (!obj.has("Lead")) {
                return "";
            }
            JSONObject partyObj = OnboardingUtilities
                    .getStringAsJSONObject(obj.getJSONArray("Lead").get(0).toString());
            return partyObj.getString("BackendId");
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * The cast fails if user_id holds a non-string value; that exception is caught and also yields
     * null, as does a missing attribute.
     */
    public static String getUserIdFromSession(DataControllerRequest request) {
    	try {
    		Map<String, Object> userAttributes = request.getServicesManager().getIdentityHandler().getUserAttributes();
    		return (String) userAttributes.get("user_id");
    	} catch (Exception e) {
    		return null;
    	}
    }

    public static String getUserIdFromSession(FabricRequestManager request) {
    	try {
    		Map<String, Object> userAttributes = request.getServicesManager().getIdentityHandler().getUserAttributes();
    		return (String) userAttributes.get("user_id");
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    /**
     * Returns a map from each requested name to its attribute value, with null where the attribute
     * is absent; duplicate names collapse into one key.
     */
    public static Map<String, String> getUserDetailsFromIdentity(DataControllerRequest request,
            List<String> attributes) {
        Map<String, String> requiredAttributes = new HashMap<>();
        try {
            Map<String, Object> userAttributes = request.getServicesManager().getIdentityHandler()
                    .getUserAttributes();
            // A failure midway, such as a non-string value, is logged, and the entries added
            // before it are still returned, so the map can be partial.
            attributes.forEach(
                    attribute -> requiredAttributes.put(attribute, (String) userAttributes.get(attribute)));
        } catch (Exception e) {
            LOG.error("Error in CommonUtils getUserDetailsFromIdentity" + e.toString());
        }
        return requiredAttributes;
    }
    
    /**
     * Reads UserName with the same cast and catch-to-null handling as getUserIdFromSession.
     */
    public static String getUserNameFromSession(DataControllerRequest request) {
    	try {
    		Map<String, Object> userAttributes = request.getServicesManager().getIdentityHandler().getUserAttributes();
    		return (String) userAttributes.get("UserName");
    	} catch (Exception e) {
    		return null;
    	}
    }

    /**
     * Reads customer_id; the result is null for absent, non-string or unreachable values.
     */
    public static String getCustomerIdFromSession(DataControllerRequest request) {
    	try {
    		Map<String, Object> userAttributes = request.getServicesManager().getIdentityHandler().getUserAttributes();
    		return (String) userAttributes.get("customer_id");
    	} catch (Exception e) {
    		return null;
    	}
    }

    /**
     * Fabric counterpart with the same null results.
     */
    public static String getCustomerIdFromSession(FabricRequestManager request) {
    	try {
    		Map<String, Object> userAttributes = request.getServicesManager().getIdentityHandler().getUserAttributes();
    		return (String) userAttributes.get("customer_id");
    	} catch (Exception e) {
    		return null;
    	}
    }
}
