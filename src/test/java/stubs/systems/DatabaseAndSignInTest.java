package stubs.systems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

import stubs.Runner;

/** The database stand-in's $filter rules and the prospect sign-in, driven through the runner. */
class DatabaseAndSignInTest {
    private final Runner runner = new Runner();
    private final String a = String.valueOf(System.nanoTime());
    private final String b = a + "1";

    private JSONObject call(String op, JSONObject params) {
        return runner.run(new JSONObject().put("op", "DBXDBServices/" + op).put("params", params));
    }

    private int rows(String table, String filter) {
        return call("dbxdb_" + table + "_get", new JSONObject().put("$filter", filter))
                .optJSONArray(table, new JSONArray()).length();
    }

    @Test
    void filterTakesEqAndOrUnquotedValuesAndTrailingSpaces() {
        call("dbxdb_customer_create", new JSONObject().put("id", a).put("UserName", "app-" + a).put("Password", "x"));
        call("dbxdb_customer_create", new JSONObject().put("id", b).put("UserName", "app-" + b).put("Password", "x"));
        call("dbxdb_backendidentifier_create", new JSONObject().put("id", "bi-" + a).put("Customer_id", a)
                .put("BackendId", "core-" + a).put("BackendType", "T24"));

        assertEquals(2, rows("customer", "id eq " + a + " or id eq " + b + " "));
        assertEquals(1, rows("customer", "id eq " + a + " "));
        assertEquals(1, rows("customer", "id eq " + b + " and UserName eq app-" + b));
        assertEquals(0, rows("customer", "id eq " + a + " and UserName eq app-" + b));
        assertEquals(1, rows("backendidentifier", "BackendType eq T24 and Customer_id eq " + a));
        assertEquals(0, rows("backendidentifier", "BackendType eq PARTY and Customer_id eq " + a));
        assertEquals(1, call("dbxdb_customer_delete", new JSONObject().put("id", b)).getInt("deletedRecords"));
        assertEquals(1, rows("customer", "id eq " + a + " or id eq " + b + " "));
    }

    @Test
    void signInChecksThePasswordAsStored() {
        call("dbxdb_customer_create", new JSONObject().put("id", a).put("UserName", "app-" + a).put("Password", "Tmp#12ab"));
        call("dbxdb_backendidentifier_create", new JSONObject().put("id", "bi-" + a).put("Customer_id", a)
                .put("BackendId", "party-" + a).put("BackendType", "PARTY"));

        JSONObject wrong = login("app-" + a, "Tmp#12ac");
        assertTrue(wrong.has("errcode") && wrong.has("errmsg"));
        assertEquals("anonymous", runner.getSession().getUserId());

        JSONObject right = login("app-" + a, "Tmp#12ab");
        assertEquals(a, right.getJSONObject("user_attributes").getString("user_id"));
        assertEquals(a, runner.getSession().getUserId());
        assertEquals("party-" + a, new JSONObject(runner.getSession().getUserAttributes().get("backendIdentifiers")
                .toString()).getJSONArray("PARTY").getJSONObject(0).getString("BackendId"));

        call("dbxdb_customer_update", new JSONObject().put("id", a).put("Password", BCrypt.hashpw("New#34cd", BCrypt.gensalt(4))));
        assertTrue(login("app-" + a, "Tmp#12ab").has("errcode"));
        assertEquals(a, login("app-" + a, "New#34cd").getJSONObject("user_attributes").getString("user_id"));
    }

    private JSONObject login(String userName, String password) {
        return runner.run(new JSONObject().put("login", "ProspectLogin/login")
                .put("params", new JSONObject().put("UserName", userName).put("Password", password)));
    }
}
