/* Stand-in for the maps places service behind the GetGoogleMaps* pre-processors (GoogleMapsAPIs/searchPlaces):
   the places in maps_places.json whose name holds the query and, given a radius (metres), that lie within it */
package stubs.systems;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Services;

public class GoogleMapsAPIs {
    private static final JSONArray PLACES = Systems.data("maps_places.json").getJSONArray("places");

    static Object handle(Services.Call call) {
        if (!"searchPlaces".equals(call.operationId)) {
            return null;
        }
        String key = System.getProperty("GOOGLE_MAPS_API_KEY", System.getenv("GOOGLE_MAPS_API_KEY"));
        if (key == null || !key.equals(call.param("API_KEY"))) {
            return Systems.error(20501, "The provided API key is invalid").put("status", "REQUEST_DENIED");
        }
        String radius = call.param("radius");
        JSONArray results = new JSONArray();
        for (int i = 0; i < PLACES.length(); i++) {
            JSONObject place = PLACES.getJSONObject(i);
            // Only the place name is matched against the query, and any place farther away than
            // the radius is dropped. Google's Places text search also matches on the address and
            // other fields. It treats a radius as a bias, so it can return places outside the
            // radius.
            if (StringUtils.containsIgnoreCase(place.getString("name"), StringUtils.defaultString(call.param("query")))
                    && (StringUtils.isEmpty(radius) || metres(place, Double.parseDouble(call.param("currLatitude")),
                            Double.parseDouble(call.param("currLongitude"))) <= Double.parseDouble(radius))) {
                results.put(place);
            }
        }
        return Systems.ok().put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", results);
    }

    private static double metres(JSONObject place, double latitude, double longitude) {
        double dLat = Math.toRadians(place.getDouble("lat") - latitude);
        double dLng = Math.toRadians(place.getDouble("lng") - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(place.getDouble("lat"))) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
