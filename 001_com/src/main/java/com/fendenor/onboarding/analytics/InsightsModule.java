/*
 * Lists the insights service modules, each with a hostname fragment and a port.
 * EventConsumerMethod builds a hostname of the form fragment-dot-appId.appspot.com.
 */
package com.fendenor.onboarding.analytics;

public enum InsightsModule {
    /**
     * With app id abc, this gives eventconsumer-dot-abc.appspot.com.
     */
    EventConsumer("eventconsumer", 8080),
    DataProvider("dataprovider", 8081),
    ApiServer("apiserver", 8082),
    Provisioning("provisioning", 8083),
    Dashboard("dashboard", 8084),
    Visualiser("visualiser", 9001);
    
    private final String hostnameFragment;
    private final int ldsPort;
    
    InsightsModule(String hostnameFragment, int ldsPort) {
        this.hostnameFragment = hostnameFragment;
        this.ldsPort = ldsPort;
    }
    
    public String getHostnameFragment() { return this.hostnameFragment; }
    public int getLdsPort() { return this.ldsPort; }
}
