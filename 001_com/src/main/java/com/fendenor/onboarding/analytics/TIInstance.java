/*
 * Names each insights deployment and holds its settings: project app id, service-account email,
 * key-store resource name and two further strings. getTIInstance picks the constant named by a
 * server property on every call, with no caching. GetGoogleCredentials reads the account id and
 * key file from the chosen constant, and EventConsumerMethod builds module hostnames from its
 * appId.
 */
package com.fendenor.onboarding.analytics;

import com.telsalor.dbx.jwt.auth.utils.FendenorUtilsOnboarding;
import com.konylabs.middleware.controller.DataControllerRequest;

public enum TIInstance {
        PROD("your-prod-app-id", "your-prod-service-account@your-prod-app-id.iam.gserviceaccount.com", "transact-insights.dat",
                "5729372279844618271", "3087811867597158877"),
        DEV1("your-dev1-app-id", "your-dev1-service-account@your-dev1-app-id.iam.gserviceaccount.com", "transact-insights-dev1.dat",
                "2324108015518122638", "9045087542779202674"),
        DEV2("your-dev2-app-id", "your-dev2-service-account@your-dev2-app-id.iam.gserviceaccount.com", "transact-insights-dev2.dat",
                "300872581857992715", "012123654834607093"),
        DEV3("your-dev3-app-id", "your-dev3-service-account@your-dev3-app-id.iam.gserviceaccount.com", "transact-insights-dev3.dat",
                "727333436283018883", "461504994100487928"),
        DEV4("your-dev4-app-id", "your-dev4-service-account@your-dev4-app-id.iam.gserviceaccount.com", "transact-insights-dev4.dat",
                "3050900531970634", "6230770927391623"),
        TEST("your-test-app-id", "your-test-service-account@your-test-app-id.iam.gserviceaccount.com", "transact-insights-test.dat",
                "2314186239984250423", "5216720338819652742"),
        TEST50("your-test50-app-id", "your-test50-service-account@your-test50-app-id.iam.gserviceaccount.com", "transact-insights-test50.dat",
                "8492794346557865", "5597758534804733"),
        STAGING("your-staging-app-id", "your-staging-service-account@your-staging-app-id.iam.gserviceaccount.com", "transact-insights-staging.dat",
                "413518422733183438", "148252063628028440"),
        DEMO("your-demo-app-id", "your-demo-service-account@your-demo-app-id.iam.gserviceaccount.com", "transact-insights-demo.dat",
                "666497098454780953", "524111194958996597"),
        DEBUG("your-debug-app-id", "your-debug-service-account@your-debug-app-id.iam.gserviceaccount.com", "transact-insights-debug.dat",
                "5566261789203465", "2250914192204970");

        /**
         * Placed after a module fragment and -dot-, then followed by .appspot.com, to form a
         * module hostname.
         */
        public final String appId;
        /**
         * Passed as the service-account id of the credential that authorizes outgoing requests.
         */
        public final String serviceAccountId;
        /**
         * Looked up as a classpath resource. Its bytes must form a PKCS#12 key store that KeyUtil
         * can open with its fixed password and alias.
         */
        public final String keyFilename;
        public final String idInfoName;
        public final String keyInfoName;

        private TIInstance(String appId, String serviceAccountId, String keyFilename,
                           String idInfoName, String keyInfoName) {
            this.appId = appId;
            this.serviceAccountId = serviceAccountId;
            this.keyFilename = keyFilename;
            this.idInfoName = idInfoName;
            this.keyInfoName = keyInfoName;
        }

        /**
         * Retrieves whichever instance is configured in the server environment
         * property INSIGHTS_APPLICATIONID. Throws if the property is missing
         * or does not name a valid instance.
         */
        static TIInstance getTIInstance(DataControllerRequest request) {
            // The value must match a constant name exactly: DEV1 works, while dev1, or DEV1 with a
            // trailing space, throws IllegalArgumentException, and a null value throws
            // NullPointerException.
            final String instanceId = FendenorUtilsOnboarding.getServerEnvironmentProperty("INSIGHTS_APPLICATIONID", request);
            return valueOf(instanceId);
        }
}
