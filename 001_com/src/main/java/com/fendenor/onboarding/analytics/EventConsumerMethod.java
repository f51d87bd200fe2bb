package com.fendenor.onboarding.analytics;

import com.google.api.client.http.GenericUrl;
import com.telsalor.dbx.jwt.auth.utils.FendenorUtilsOnboarding;
import com.konylabs.middleware.controller.DataControllerRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Describes the available EventConsumer methods */
public enum EventConsumerMethod {
    /**
     * Both constants use a fixed suffix, so the tv argument of getEndpointURL is ignored and
     * callers may pass null.
     */
    ANALYTICS("analytics"),
    METADATA("metadata");

    private final Function<String, String> getMethodSuffix;

    private static final String GAE_URL_TEMPLATE = "https://%s";
    private static final String GAE_HOSTNAME_DELIMITER = "-dot-";
    private static final String GAE_HOSTNAME_TEMPLATE = "%s.appspot.com";

    EventConsumerMethod(Function<String,String> getMethodSuffix) {
        this.getMethodSuffix = getMethodSuffix;
    }

    EventConsumerMethod(String methodSuffix) {
        // Wraps the fixed suffix in a function that discards tv.
        this(tv -> methodSuffix);
    }

    /**
     * Builds the endpoint URL for the EventConsumer module
     * to call this method
     */
    public GenericUrl getEndpointURL(String tv, DataControllerRequest request)
            throws MalformedURLException {
        return new GenericUrl(new URL(String.format(
                "%s/_ah/api/eventconsumer/v1/%s", getEventConsumerEndpoint(request),
                getMethodSuffix.apply(tv))));
    }

    /**
     * Utility function to build the endpoint URL of the
     * EventConsumer module
     */
    public static String getEventConsumerEndpoint( DataControllerRequest request){
            // The address is the server setting INSIGHTS_EVENTCONSUMER_URL.
            return FendenorUtilsOnboarding.getServerEnvironmentProperty("INSIGHTS_EVENTCONSUMER_URL", request);
    }

    /**
     * Utility function to build the endpoint URL for the given
     * InsightsModule
     * WARNING: This function assumes that EventConsumer is a Google
     * Endpoints-compliant service and uses the general template
     * used by Google Endpoints-compliant services.
     */
    private static String buildEndpointURL(InsightsModule module,
                                          DataControllerRequest request) {
        return String.format(GAE_URL_TEMPLATE,
                buildEndpointHostname(module, request));
    }

    /**
     * Utility function to build the hostname of the given InsightsModule
     * WARNING: This function assumes that the module referenced is a
     * Google Endpoints-compliant service and uses the general template
     * used by Google Endpoints-compliant services.
     */
    private static String buildEndpointHostname(InsightsModule module, DataControllerRequest request) {
        TIInstance instance = TIInstance.getTIInstance(request);

        String appId = instance.appId;
        // Order matters: the module fragment must come before the app ID to form
        // eventconsumer-dot-myapp.appspot.com.
        List<String> hostnameComponents = new ArrayList<>();
        hostnameComponents.add(module.getHostnameFragment());
        hostnameComponents.add(appId);
        // Use the delimiter to join the module's hostname and project ID
        return String.format(GAE_HOSTNAME_TEMPLATE,
                String.join(GAE_HOSTNAME_DELIMITER, hostnameComponents));
    }

    /** Helper class to hold the Analytics payload to be sent */
    public static final class EventConsumerPayload {
        /**
         * Keeps the reference as given; the sender picks the Jackson view used to serialise it.
         */
        private final Object payload;

        /** Creates an EventConsumerPayload for transmission to analytics */
        public <P> EventConsumerPayload(P payload) {
            this.payload = payload;
        }

        public Object getPayload() { return this.payload; }
    }

}
