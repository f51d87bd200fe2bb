/* Stand-ins for the outside systems the plug-ins reach (none of them can be had here): registers each one with
   the host's router for the serviceIds it answers */
package stubs.systems;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;

import org.json.JSONObject;

import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import stubs.Services;

public class Systems {

    public static void registerAll() {
        Services.register("DataStorageAPIs", DataStorage::handle);
        Services.register("DBXDBServices", DBXDBServices::handle);
        Services.register("OnboardingDBXServices", OnboardingDBXServices::handle);
        Services.register("ProspectLogin", ProspectLogin::handle);
        Services.register("OnboardingC360Services", OnboardingC360Services::handle);
        Services.register("C360CustomLoginAPI", OnboardingC360Services.claimsTokenLogin("CustomAPI", "Claims_Token"));
        Services.register("WorkspaceCustomLoginAPI", OnboardingC360Services.claimsTokenLogin("CustomLoginAPI", "Claims_Token",
                "X-Kony-App-Key", "WORKSPACE_APP_KEY", "X-Kony-App-Secret", "WORKSPACE_APP_SECRET",
                "X-Kony-AC-API-Access-Token", "AC_INTERNAL_API_ACCESS_TOKEN"));
        Services.register("DBPLocalLoginService", OnboardingC360Services.claimsTokenLogin("DBPIdentityService", "claims_token",
                "X-Kony-App-Key", "DBP_CORE_APPKEY", "X-Kony-App-Secret", "DBP_CORE_SECRET",
                "X-Kony-DBP-API-Access-Token", "AC_DBP_SHARED_SECRET"));
        Services.register("KeyCloakServices", KeyCloakServices::handle);
        Services.register("GenericConfigServices", GenericConfigServices::handle);
        Services.register("GoogleMapsAPIs", GoogleMapsAPIs::handle);
        Services.register("PAMServices", PAMServices::handle);
        Services.register("JMRestAPIs", JMRestAPIs::handle);
        Services.register("InfinityAssistJSONServices", InfinityAssistJSONServices::handle);
        Services.register("OnboardingJSONServices", OnboardingJSONServices::handle);
        Services.register("PlaidServices", PlaidServices::handle);
        Services.register("MarketingCatalogAPIs", MarketingCatalog::handle);
        Services.register("SalesForceAPIs", SalesForceAPIs::handle);
        Services.register("ProspectAuthOrchestration", ProspectAuthOrchestration::handle);
        Services.register("getcollateralOrch", CollateralLookup::handle);
        Services.register("TransactServices", TransactServices::handle);
        Services.register("MortgageCompostionXAI", MortgageCompostionXAI::handle);
        Services.register("DocumentIntegrationServices", DocumentIntegrationServices::handle);
        Services.register("EntitlementAPIs", EntitlementAPIs::handle);
        Services.register("DocumentStorageObjects", DocumentStorageObjects::handle);
        Services.register("IdologyServices", IdologyServices::handle);
        Services.register("OTPServices", OTPServices::handle);
    }

    /** The plug-ins' auth key store (the setting AUTH_CERT_KEYSTORE), as the services that check their tokens hold it. */
    static KeyStore authKeys() throws Exception {
        try (InputStream in = new FileInputStream(System.getProperty("AUTH_CERT_KEYSTORE"))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, System.getProperty("AUTH_CERT_KEYSTORE_PASSWORD", "").toCharArray());
            return store;
        }
    }

    /** The claims of a token signed with the onboarding plug-ins' auth key, or null for a token anyone else signed. */
    static JWTClaimsSet onboardingClaims(String token) {
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            RSAPublicKey key = (RSAPublicKey) authKeys().getCertificate("ONBOARDING_AUTH").getPublicKey();
            return jwt.verify(new RSASSAVerifier(key)) ? jwt.getJWTClaimsSet() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A data file of a stand-in, from stubs/src/main/resources. */
    static JSONObject data(String file) {
        try (InputStream in = Systems.class.getClassLoader().getResourceAsStream(file)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    static JSONObject ok() {
        return new JSONObject().put("opstatus", 0).put("httpStatusCode", 200);
    }

    static JSONObject error(int code, String message) {
        return new JSONObject().put("opstatus", code).put("httpStatusCode", 400).put("dbpErrCode", code)
                .put("dbpErrMsg", message).put("errmsg", message);
    }
}
