package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

/** The rules of the host that the plug-ins' callers rely on, driven through the runner. */
class HostRulesTest {

    /** A pre-processor that stops the call with its own answer. */
    public static class Refuse implements DataPreProcessor2 {
        @Override
        @SuppressWarnings("rawtypes")
        public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
                Result result) {
            result.addParam("dbpErrMsg", "refused " + inputMap.get("name"));
            return false;
        }
    }

    @BeforeAll
    static void echo() {
        Services.register("EchoTest", call -> new JSONObject().put("operation", call.operationId)
                .put("params", call.params).put("auth", String.valueOf(call.request.getHeader("X-Kony-Authorization")))
                .put("user", call.request.getServicesManager().getIdentityHandler().getUserId())
                .put("configData", new JSONObject().put("data", call.params.getOrDefault("data", ""))));
        Services.register("LoginTest", call -> new JSONObject().put("opstatus", 0)
                .put("user_attributes", new JSONObject().put("user_id", call.param("UserName"))));
    }

    @Test
    void preProcessorTokenReachesTheCallAndPostProcessorDecodes() {
        String encoded = Base64.getEncoder().encodeToString("{\"a\":1}".getBytes());
        JSONObject answer = new Runner().run(new JSONObject().put("op", "EchoTest/get")
                .put("params", new JSONObject().put("token", "t-1").put("data", encoded))
                .put("pre", new JSONArray().put("com.fendenor.onboarding.preprocessor.UpdateClaimsTokenFromRequestPreprocessor"))
                .put("post", new JSONArray().put("com.fendenor.onboarding.postprocessor.ConfigurationDecodePostProcessor")));
        assertEquals("t-1", answer.getString("auth"));
        assertEquals("{\"a\":1}", answer.getJSONObject("configData").getString("data"));
    }

    @Test
    void preProcessorFalseAnswersItsResultAndSkipsTheCall() {
        JSONObject answer = new Runner().run(new JSONObject().put("op", "EchoTest/get")
                .put("params", new JSONObject().put("name", "x")).put("pre", new JSONArray().put(Refuse.class.getName())));
        assertEquals("refused x", answer.getString("dbpErrMsg"));
        assertFalse(answer.has("operation"));
    }

    @Test
    void loginMakesUserAttributesTheIdentityOfTheSession() {
        Runner runner = new Runner();
        assertEquals("anonymous", runner.run(new JSONObject().put("op", "EchoTest/get")).getString("user"));
        runner.run(new JSONObject().put("login", "LoginTest/login").put("params", new JSONObject().put("UserName", "u7")));
        assertEquals("u7", runner.run(new JSONObject().put("op", "EchoTest/get")).getString("user"));
    }

    @Test
    void unknownServiceOrOperationAnswersAnError() {
        JSONObject answer = new Runner().run(new JSONObject().put("op", "NoSuchService/get"));
        assertNotEquals(0, answer.getInt("opstatus"));
        assertTrue(answer.getString("errmsg").contains("NoSuchService/get"));
    }
}
