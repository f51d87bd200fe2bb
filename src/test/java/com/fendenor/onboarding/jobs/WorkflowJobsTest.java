/*
 * Drives the back-office onboarding operations end to end through one Runner, sending an operation
 * name plus JSON params and checking either the JSON answer or the stores that the stub systems
 * expose as static fields. Most tests first call application(), which creates the application, a
 * user, a login, a prospect profile and the data-storage sections that later operations read, and
 * sets app and user. The helpers build params scoped to ApplicationId and read or write items
 * keyed by app, so they work only after application() has run. Each error path is checked by the
 * dbpErrCode an operation returns when a required parameter is left out.
 */
package com.fendenor.onboarding.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.Runner;
import stubs.systems.DBXDBServices;
import stubs.systems.JMRestAPIs;
import stubs.systems.OnboardingDBXServices;
import stubs.systems.SalesForceAPIs;

/** The back-office workflow through the runner: customers, accounts, card, upgrades, CRM, form engine. */
class WorkflowJobsTest {
    /**
     * Prefix that run() puts before bare operation class names.
     */
    private static final String J = "com.fendenor.onboarding.javaservice.";
    private final Runner runner = new Runner();
    /**
     * A nanoTime stamp for each instance, appended to product refs, emails and customer ids so
     * that records from one test don't collide with another test's records in the stubs' static
     * stores.
     */
    private final String id = String.valueOf(System.nanoTime());
    /**
     * Both are set by application(): app is the data-storage key for every item lookup, and user
     * is the signed-in applicant's id, used in section names such as PersonalInfo_<user>.
     */
    private String app;
    private String user;

    /**
     * A name containing a slash, such as DataStorageAPIs/getEntityItem, is a service path and is
     * sent unchanged; any other name is taken as an operation class and gets J in front.
     */
    private JSONObject run(String op, JSONObject params) {
        return runner.run(new JSONObject().put("op", op.contains("/") ? op : J + op).put("params", params));
    }

    /**
     * Params always carry ApplicationId = app, followed by alternating key/value pairs;
     * with("ProductRef", "CHK1") gives {ApplicationId, ProductRef}. An odd count throws
     * ArrayIndexOutOfBoundsException on keyValues[i + 1]. A bare with() is how the error tests
     * leave out an operation's required field.
     */
    private JSONObject with(String... keyValues) {
        JSONObject params = new JSONObject().put("ApplicationId", app);
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /**
     * Returns the first item stored under def, key app and name; getJSONObject(0) throws
     * JSONException when there is none, so a missing section fails the test instead of yielding
     * null.
     */
    private JSONObject item(String def, String name) {
        return run("DataStorageAPIs/getEntityItem", new JSONObject().put("entityDefinitionCode", def).put("key", app)
                .put("name", name)).getJSONArray("entityItems").getJSONObject(0);
    }

    /**
     * Storage keeps the entry as a JSON string, so it is parsed here; edits to the result stay
     * local until they are written back with updateEntityItemById.
     */
    private JSONObject section(String def, String name) {
        return new JSONObject(item(def, name).getString("entry"));
    }

    /**
     * The entry is serialized to a string to match how storage keeps entries and how section()
     * parses them.
     */
    private void put(String def, String name, String kind, JSONObject entry) {
        run("DataStorageAPIs/createEntityItem", new JSONObject().put("entityDefinitionCode", def).put("key", app)
                .put("name", name).put("entityItemDefinitionName", kind).put("entry", entry.toString()));
    }

    /**
     * AccountNumber starts empty; after CreateAccountOperation the account tests read it back to
     * find the opened account.
     */
    private JSONObject product(String ref, String group) {
        return new JSONObject().put("ProductRef", ref).put("ProductName", ref + " name").put("ProductGroupRef", group)
                .put("ProductCurrencyId", "USD").put("AccountNumber", "");
    }

    /** An application of the definition with a signed-in applicant, address, identity and the products. */
    private void application(String def, JSONObject... products) {
        // Order matters: the application must exist before the user and the login, and the
        // prospect profile must exist before PersonalInfo_<user> is read below, because item()
        // fails when that section is absent.
        app = run("CreateApplicationOperation", new JSONObject().put("FormCode", def).put("StartDate", "2024-05-02")).getString("id");
        run("CreateUserOperation", new JSONObject());
        // The login goes through the runner's login entry with the prospect preprocessor, and the
        // applicant id comes from user_attributes.user_id in the answer.
        user = runner.run(new JSONObject().put("login", "ProspectLogin/login")
                .put("pre", new JSONArray().put("com.fendenor.onboarding.preprocessor.ProspectLoginPreprocessor")))
                .getJSONObject("user_attributes").getString("user_id");
        run("CreateProspectProfileOperation", new JSONObject().put("ApplicantType", "Applicant").put("FirstName", "Ann")
                .put("LastName", "Lee").put("Email", "a" + id + "@example.org").put("MobileCountryCode", "44")
                .put("MobileNumber", "7700900123").put("DateOfBirth", "1990-04-01").put("BranchReference", "GB0010001"));
        // The profile's own PersonalInfo is read, given a RelationshipWithCompany and written back
        // by id, so its other fields are kept.
        JSONObject personal = section(def, "PersonalInfo_" + user).put("RelationshipWithCompany", "Director");
        run("DataStorageAPIs/updateEntityItemById", new JSONObject().put("id", item(def, "PersonalInfo_" + user).getString("id"))
                .put("entry", personal.toString()));
        JSONObject address = new JSONObject().put("AddressLine1", "1 High St").put("AddressLine2", "").put("City", "Leeds")
                .put("State", "WYK").put("Zipcode", "LS1 1AA").put("Country", "GB");
        put(def, "AddressInfo_" + user, "AddressInfo", address);
        put(def, "IdentityInfo_" + user, "IdentityInfo", new JSONObject().put("TaxIdNum", "QQ1").put("IDType", "Passport")
                .put("IdNumber", "P1").put("IssuedState", "").put("IssuedCountry", "GB").put("IssuedDate", "2020-01-15")
                .put("ExpirationDate", "2030-01-14"));
        // The existing ProductSelection item is overwritten by id, so its Products become exactly
        // the given products in argument order.
        run("DataStorageAPIs/updateEntityItemById", new JSONObject().put("id", item(def, "ProductSelection").getString("id"))
                .put("entry", new JSONObject().put("Products", new JSONArray(products)).toString()));
        // SME applications also get company and related-company parties sharing the same details
        // and address, each with ApplicantMetaData whose CIF and PartyId start empty.
        if (def.equals("SMEOnboarding")) {
            JSONObject company = new JSONObject().put("CompanyName", "Lee Ltd").put("CountryIncorporation", "GB")
                    .put("EmployeeCount", "9").put("RegistrationDate", "2015-06-01").put("IndustryType", "C16")
                    .put("SubIndustryType", "C16.2").put("TaxIdNumber", "GB1").put("MobileNumber", "1904555000")
                    .put("Email", "o" + id + "@example.org").put("RelationshipWithCompany", "Parent");
            put(def, "PersonalInfo_Company", "PersonalInfo", company);
            put(def, "PersonalInfo_RelatedCompany", "PersonalInfo", company);
            put(def, "AddressInfo_Company_1", "AddressInfo", address);
            put(def, "AddressInfo_RelatedCompany_RCA1", "AddressInfo", address);
            for (String party : new String[] { "Company", "RelatedCompany" }) {
                put(def, "ApplicantMetaData_" + party, "ApplicantMetaData", new JSONObject().put("CIF", "").put("PartyId", "")
                        .put("BranchReference", "GB0010001").put("AddressList", new JSONArray().put("AddressInfo_" + party + "_1")));
            }
        }
    }

    /**
     * The card limit goes in as the text of the CARD.LIMIT feature, so a value with a thousands
     * comma such as "3,000" can be tested.
     */
    private JSONObject card(String limit) {
        return product("CARD" + id, "CREDIT.CARDS").put("FeatureSelection", new JSONObject().put("Features", new JSONObject()
                .put("Feature", new JSONArray().put(new JSONObject().put("FeatureId", "CARD.LIMIT").put("SelectedValue", limit)))));
    }

    /**
     * Returns the CIF that customer creation writes to the applicant's metadata; because it always
     * reads the onboarding definition, it fits only onboarding applications.
     */
    private String customer() {
        assertEquals(0, run("CreateCustomerOperation", with("DigitalProfileId", user)).getInt("opstatus"));
        return section("onboarding", "ApplicantMetaData_" + user).getString("CIF");
    }

    @Test
    void initiateWorkflowEchoesTheApplication() {
        assertEquals("K9", run("InitiateWorkflowOperation", new JSONObject().put("Application_id", "K9")).getString("Application_id"));
    }

    @Test
    void createCustomerStoresCifAndParty() {
        application("onboarding", product("CHK" + id, "ACCOUNTS"));
        String cif = customer();
        // The backendidentifier table must map the new CIF back to the applicant's user id as
        // Customer_id.
        assertEquals(user, DBXDBServices.select(DBXDBServices.table("backendidentifier"), "BackendId eq " + cif).get(0)
                .getString("Customer_id"));
        // Without DigitalProfileId the answer must be dbpErrCode 74103.
        assertEquals("74103", run("CreateCustomerOperation", with()).getString("dbpErrCode"));
    }

    @Test
    void createAccountOpensEachProductOnce() {
        application("onboarding", product("CHK" + id, "ACCOUNTS"), product("SAV" + id, "ACCOUNTS"));
        String cif = customer();
        run("CreateAccountOperation", with("ProductRef", "CHK" + id));
        run("CreateAccountOperation", with("ProductRef", "SAV" + id));
        // CHK is requested a second time; the checks below read products by position, with 0 for
        // CHK and 1 for SAV, as they were passed to application().
        run("CreateAccountOperation", with("ProductRef", "CHK" + id));
        JSONArray products = section("onboarding", "ProductSelection").getJSONArray("Products");
        String account = products.getJSONObject(0).getString("AccountNumber");
        // The account opened for the first product must belong to the customer's CIF.
        assertEquals(cif, OnboardingDBXServices.ACCOUNTS.get(account).getString("cif"));
        assertTrue(products.getJSONObject(1).getString("AccountNumber").length() > 0);
        assertEquals("73202", run("CreateAccountOperation", with()).getString("dbpErrCode"));
    }

    @Test
    void creditCardTakesTheSmallerLimitAndTheCardLimitWithoutInput() {
        application("onboarding", card("3,000"));
        // The requested 5000 is above the card's 3,000 limit, so the stored limit must be the
        // smaller value, 3000.0; the next call gives no CreditLimit and must fall back to the
        // card's own 3000.
        run("CreateCreditCardOperation", with("ProductRef", "CARD" + id, "CreditLimit", "5000"));
        run("CreateCreditCardOperation", with("ProductRef", "CARD" + id));
        // Cards are appended to a shared list, so this test's two cards are its last two entries.
        int cards = OnboardingDBXServices.CARDS.size();
        assertEquals("3000.0", OnboardingDBXServices.CARDS.get(cards - 2).getString("creditLimit"));
        assertEquals("3000.0", OnboardingDBXServices.CARDS.get(cards - 1).getString("creditLimit"));
        assertEquals("Ann Lee", OnboardingDBXServices.CARDS.get(cards - 1).getString("cardHolderName"));
        assertEquals("78006", run("CreateCreditCardOperation", with()).getString("dbpErrCode"));
    }

    @Test
    void updateCustomerFindsTheApplicantByPartyId() {
        application("onboarding", product("CHK" + id, "ACCOUNTS"));
        customer();
        String party = section("onboarding", "ApplicantMetaData_" + user).getString("PartyId");
        // LastName is changed in the stored PersonalInfo first, so that the update has a new value
        // to push to the party found by PartyId.
        run("DataStorageAPIs/updateEntityItemById", new JSONObject().put("id", item("onboarding", "PersonalInfo_" + user)
                .getString("id")).put("entry", section("onboarding", "PersonalInfo_" + user).put("LastName", "Lund").toString()));
        assertEquals(0, run("UpdateCustomerOperation", with("PartyId", party)).getInt("opstatus"));
        // The party store uses lower-case field names, so the LastName written above is read back
        // as lastName.
        assertEquals("Lund", OnboardingDBXServices.PARTIES.get(party).getJSONObject("PersonalInfo").getString("lastName"));
        assertEquals("74103", run("UpdateCustomerOperation", with()).getString("dbpErrCode"));
    }

    @Test
    void upgradesLinkTheAccountsToPrimaryAndCoApplicantProfiles() {
        application("onboarding", product("CHK" + id, "ACCOUNTS"), card("1000"));
        customer();
        run("CreateAccountOperation", with("ProductRef", "CHK" + id));
        String account = section("onboarding", "ProductSelection").getJSONArray("Products").getJSONObject(0).getString("AccountNumber");
        assertEquals(0, run("UpgradeDigitalProfileOperation", with("DigitalProfileId", user)).getInt("opstatus"));
        // A co-applicant customer is created directly in the database stub; its id is what gets
        // passed as DigitalProfileId below.
        run("DBXDBServices/dbxdb_customer_create", new JSONObject().put("id", "C" + id).put("UserName", "c" + id));
        assertEquals(0, run("UpgradeCoApplicantDigitalProfileOperation", with("DigitalProfileId", "C" + id)).getInt("opstatus"));
        // Profiles must appear in call order: the primary applicant, then the co-applicant.
        assertEquals(new JSONArray().put(user).put("C" + id).toString(),
                OnboardingDBXServices.ACCOUNTS.get(account).getJSONArray("profiles").toString());
        assertEquals("73202", run("UpgradeDigitalProfileOperation", with()).getString("dbpErrCode"));
        // For the co-applicant an empty DigitalProfileId must also be refused, with 73202.
        assertEquals("73202", run("UpgradeCoApplicantDigitalProfileOperation", with("DigitalProfileId", "")).getString("dbpErrCode"));
    }

    @Test
    void smeCustomersAccountAndUpgrade() {
        application("SMEOnboarding", product("BIZ" + id, "ACCOUNTS"));
        // The company and related-company parties are addressed as <app>_Company and
        // <app>_RelatedCompany, and the applicant by the user id; each of the three must succeed.
        for (String party : new String[] { app + "_Company", app + "_RelatedCompany", user }) {
            assertEquals(0, run("CreateSMECustomerOperation", with("DigitalProfileId", party)).getInt("opstatus"));
        }
        String companyCif = section("SMEOnboarding", "ApplicantMetaData_Company").getString("CIF");
        assertEquals("74103", run("CreateSMECustomerOperation", with()).getString("dbpErrCode"));
        run("CreateSMEAccountOperation", with("ProductRef", "BIZ" + id));
        String account = section("SMEOnboarding", "ProductSelection").getJSONArray("Products").getJSONObject(0).getString("AccountNumber");
        // The SME account must be owned by the company's CIF.
        assertEquals(companyCif, OnboardingDBXServices.ACCOUNTS.get(account).getString("cif"));
        assertEquals("73202", run("CreateSMEAccountOperation", with()).getString("dbpErrCode"));
        assertEquals(0, run("UpgradeSMEDigitalProfileOperation", with("DigitalProfileId", user)).getInt("opstatus"));
        assertEquals(user, OnboardingDBXServices.ACCOUNTS.get(account).getJSONArray("profiles").getString(0));
        assertEquals("73202", run("UpgradeSMEDigitalProfileOperation", with()).getString("dbpErrCode"));
    }

    @Test
    void applicationStatusCallbackWritesTheUserStoreRow() {
        JSONObject params = new JSONObject().put("applicationId", "RTL0002").put("applicationStatus", "AutoApproved");
        JSONObject headers = new JSONObject().put("X-Kony-Authorization", "token");
        // The runner is called directly because this operation needs a headers entry that run()
        // never sends.
        runner.run(new JSONObject().put("op", J + "UpdateApplicationStatusOperation").put("params", params).put("headers", headers));
        // The incoming AutoApproved status must be stored as Approved on the row for RTL0002.
        assertEquals("Approved", DBXDBServices.select(DBXDBServices.table("customerapplication"), "ApplicationId eq RTL0002")
                .get(0).getString("ApplicationStatus"));
        // params is reused with its status removed, so the second call differs only in the missing
        // applicationStatus.
        params.remove("applicationStatus");
        assertEquals("75302", runner.run(new JSONObject().put("op", J + "UpdateApplicationStatusOperation").put("params", params)
                .put("headers", headers)).getString("dbpErrCode"));
    }

    @Test
    void formEngineTaskStatusAndTimeout() {
        // This call comes before the test creates its form, and its expected answer is 75103.
        assertEquals("75103", run("UpdateWorkflowTimeOutOperation", new JSONObject()).getString("dbpErrCode"));
        String code = run("JMRestAPIs/createApplication", new JSONObject().put("formCode", "onboarding")).getString("trackingCode");
        String task = run("CreateWorkspaceTaskOperation", new JSONObject().put("email", "ops@example.org")
                .put("trackingCode", code)).getString("taskKey");
        assertEquals(task, JMRestAPIs.FORMS.get(code).getJSONArray("WorkspaceTasks").getJSONObject(0).getString("taskKey"));
        // Without an email, task creation must fail with 75104.
        assertEquals("75104", run("CreateWorkspaceTaskOperation", new JSONObject().put("trackingCode", code)).getString("dbpErrCode"));
        assertEquals(code, run("UpdateAppStatusOperation", new JSONObject().put("Status", "Approved").put("Application_id", code))
                .getString("Application_id"));
        assertEquals("73202", run("UpdateAppStatusOperation", new JSONObject()).getString("dbpErrCode"));
        // The same empty call as the first one; afterwards the form must still have Status
        // Approved and must now carry FundingStatus WorkflowTimeOut.
        run("UpdateWorkflowTimeOutOperation", new JSONObject());
        JSONObject form = JMRestAPIs.FORMS.get(code).getJSONObject("AvokaSmartForm");
        assertEquals("Approved", form.getJSONObject("Application").getString("Status"));
        assertEquals("WorkflowTimeOut", form.getJSONObject("Funding").getString("FundingStatus"));
    }

    @Test
    void crmAccountFromTheLeadEventThenItsUpdates() {
        application("onboarding", product("CHK" + id, "ACCOUNTS"));
        // The lead's key comes from the createEntityItem response, and it ties the CRM record and
        // the later update events to this lead.
        String lead = run("DataStorageAPIs/createEntityItem", new JSONObject().put("entityDefinitionCode", "lead").put("name", "Lead")
                .put("entityItemDefinitionName", "Lead").put("entry", "{}")).getJSONArray("standardEntityWithKeyIdResponses")
                .getJSONObject(0).getString("key");
        // The alternate identity holds the applicant's user id as DigitalProfileId, which is how
        // the new CRM account id is expected to reach ApplicantMetaData_<user>.
        JSONArray entry = new JSONArray()
                .put(new JSONObject().put("entityItemDefinitionName", "Lead").put("entry", new JSONObject().put("firstName", "Ann")
                        .put("lastName", "Lee").put("dateOfBirth", "1990-04-01").toString()))
                .put(new JSONObject().put("entityItemDefinitionName", "AlternateIdentity").put("entry", new JSONObject()
                        .put("identitySource", "Infinity").put("identityType", "DigitalProfileId").put("identityNumber", user)
                        .put("startDate", "2024-05-02").toString()));
        JSONObject body = new JSONObject().put("entityDefinitionCode", "lead").put("key", lead).put("entry", entry.toString());
        assertEquals("Salesforce account created successfully", run("CreateSalesForceAccountOperation", new JSONObject()
                .put("context", "{}").put("body", body.toString())).getString("message"));
        String account = section("onboarding", "ApplicantMetaData_" + user).getString("SFDCAccountId");
        assertEquals(lead, SalesForceAPIs.RECORDS.get(account).getString("leadId"));
        // Without a body the answer is a failure message rather than a dbpErrCode.
        assertEquals("Failed to create SalesForce account", run("CreateSalesForceAccountOperation", new JSONObject()
                .put("context", "{}")).getString("message"));

        // A party event that names the CRM account as its alternate identity must write partyId
        // onto that record.
        JSONObject party = new JSONObject().put("partyId", "P" + id).put("alternateIdentities", new JSONArray().put(
                new JSONObject().put("identityType", "SalesForce").put("identityNumber", account)));
        assertEquals(0, run("UpdateSalesForceAccountOperation", new JSONObject().put("partyEventData", party.toString())).getInt("opstatus"));
        JSONObject event = new JSONObject().put("eventType", "UPDATE").put("name", "Address_Physical_Home");
        JSONObject params = new JSONObject().put("context", new JSONObject().put("applicationId", lead).toString());
        // params and event are copied through toString before body and entry are added, so the
        // originals stay without them; the last call therefore sends the same UPDATE event with no
        // entry, which must fail with 73024.
        run("UpdateSalesForceAccountOperation", new JSONObject(params.toString()).put("body", new JSONObject(event.toString())
                .put("entry", new JSONObject().put("town", "Leeds").toString()).toString()));
        assertEquals("P" + id, SalesForceAPIs.RECORDS.get(account).getString("partyId"));
        assertEquals("Leeds", SalesForceAPIs.RECORDS.get(account).getJSONObject("Address").getString("town"));
        assertEquals("73024", run("UpdateSalesForceAccountOperation", params.put("body", event.toString())).getString("dbpErrCode"));
    }
}
