/*
 * Runs funding and payment operations through a Runner against stub storage, banking-core and
 * form-engine state, then reads that state directly to check the results. One set of tests builds
 * an application in storage, sets its funding lines and pays into the new account; helpers create
 * the customer, the own account, the stored items and the application in a fixed order before
 * payment. The other set works on form-engine applications found by tracking code. That set covers
 * the funding type, allocation, linked-bank verification, payment details and status, plus the
 * events written by the logging processors. The nanoTime id keeps customer ids and user names
 * apart between test instances.
 */
package com.fendenor.onboarding.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.Runner;
import stubs.systems.DBXDBServices;
import stubs.systems.JMRestAPIs;
import stubs.systems.OnboardingDBXServices;

/** Funding and payments through the runner: the storage side, then the form-engine side. */
class FundingJobsTest {
    private static final String J = "com.fendenor.onboarding.javaservice.";
    private final Runner runner = new Runner();
    /**
     * Taken once per test instance, so customer ids and user names built from it don't clash with
     * earlier instances in the shared stubs.
     */
    private final String id = String.valueOf(System.nanoTime());

    private JSONObject run(String op, JSONObject params) {
        // A name containing "/" is used as given as a service/operation path; any other name gets
        // the Java service package prefix.
        return runner.run(new JSONObject().put("op", op.contains("/") ? op : J + op).put("params", params));
    }

    private JSONObject form(String trackingCode) {
        // Looks up the stored form by tracking code and returns the object under its wrapper key;
        // it fails if the code is unknown.
        return JMRestAPIs.FORMS.get(trackingCode).getJSONObject("AvokaSmartForm");
    }

    @Test
    void holdingsFundingSectionAndFundingStatus() {
        // The customer with a user name and password is created first so the login below can sign
        // in with the same credentials.
        run("DBXDBServices/dbxdb_customer_create", new JSONObject().put("id", id).put("UserName", "u" + id).put("Password", "Pw#1"));
        String cif = run("OnboardingDBXServices/createCustomer", new JSONObject().put("id", id).put("firstName", "Ann")
                .put("userType", "Retail")).getString("coreCustomerId");
        // The CHK01 account opens holding 1200; the SAV02 account gets no amount.
        String own = run("OnboardingDBXServices/createAccount", new JSONObject().put("applicantCif", cif)
                .put("productId", "CHK01").put("amount", "1200")).getString("accountID");
        run("OnboardingDBXServices/createAccount", new JSONObject().put("applicantCif", cif).put("productId", "SAV02"));
        runner.run(new JSONObject().put("login", "ProspectLogin/login").put("params",
                new JSONObject().put("UserName", "u" + id).put("Password", "Pw#1")));
        String app = run("CreateApplicationOperation", new JSONObject().put("FormCode", "onboarding")).getString("id");

        // Both accounts of the signed-in customer are expected among the holdings.
        assertEquals(2, run("GetHoldingsOperation", new JSONObject()).getJSONObject("Accounts").getJSONArray("Accounts").length());
        // FundingProduct is a JSON string. Only the CHK01 line names a debit account, and
        // GetFundingProductsOperation is expected to give that account back on the first line.
        run("UpdateFundingOperation", new JSONObject().put("FundingType", "Internal").put("FundingProduct",
                "{\"FundingProducts\":[{\"FundingProductId\":\"CHK01\",\"FundingAmount\":\"500\",\"DebitAccount\":\"" + own
                        + "\"},{\"FundingProductId\":\"SAV02\",\"FundingAmount\":\"20\"}]}"));
        JSONObject products = run("GetFundingProductsOperation", new JSONObject());
        assertEquals(own, products.getJSONArray("FundingProducts").getJSONObject(0).getString("DebitAccount"));
        assertEquals("Internal", run("GetFundingTypeOperation", new JSONObject()).getString("FundingType"));
        // An update that points at the stored funding item with an unknown debit account answers
        // error code 75614.
        assertEquals("75614", run("UpdateFundingOperation", new JSONObject().put("EntityId", products.getString("ID"))
                .put("DebitAccount", "999")).getString("dbpErrCode"));
        assertEquals("false", run("CheckAccountsFulfillment", new JSONObject().put("ApplicationId", app)).getString("AccountsFulfilled"));

        // The status update is expected to reach the customer application row in the stub table,
        // which is read back directly.
        assertEquals(0, run("UpdateDbxdbFundingStatus", new JSONObject().put("applicationId", "RTL0002").put("fundingStatus", "Funded"))
                .getInt("opstatus"));
        assertEquals("Funded", DBXDBServices.select(DBXDBServices.table("customerapplication"), "ApplicationId eq RTL0002")
                .get(0).getString("FundingStatus"));
        // An empty applicationId answers error code 73021.
        assertEquals("73021", run("UpdateDbxdbFundingStatus", new JSONObject().put("applicationId", "")).getString("dbpErrCode"));
    }

    @Test
    void fundingApplicationInTheFormEngineAndPayment() {
        // The application must be marked inprogress before its funding application can be created;
        // the answer gives the tracking code used to read the form.
        run("UpdateAppStatusOperation", new JSONObject().put("Status", "inprogress").put("Application_id", "RTL0001"));
        String code = run("CreateFundingApplicationOperation", new JSONObject().put("Application_id", "RTL0001")
                .put("StartDate", "2024-05-02")).getString("trackingCode");
        JSONObject funding = form(code).getJSONObject("FundingApplication");
        // The form is expected to carry the applicant's and co-applicant's CIFs.
        assertEquals("7100001", funding.getJSONObject("Applicant").getString("CIF"));
        assertEquals("7100002", funding.getJSONObject("CoApplicant").getString("CIF"));

        run("UpdateFundingTypeOperation", new JSONObject().put("FundingType", "Internal"));
        // The allocation is a JSON string of product lines; a successful call has no dbpErrCode.
        assertEquals(false, run("UpdateFundingAllocationOperation", new JSONObject().put("objectID", "Funding").put("FundingProducts",
                "[{\"FundingProduct\":[{\"FundingProductId\":\"CHK01\",\"FundingAmount\":\"500\"},"
                        + "{\"FundingProductId\":\"SAV02\",\"FundingAmount\":\"20\"}]}]")).has("dbpErrCode"));
        // Verification with the link token and account id is expected to return that account's
        // details.
        assertEquals("Everyday Checking", run("IdentityVerificationOperation", new JSONObject()
                .put("public_token", "public-link-ann-0001").put("accountId", "ext-ann-chk-1")).getJSONObject("account").getString("name"));
        assertEquals(0, run("UpdatePaymentDetailsOperation", new JSONObject().put("DebitAccount", "ext-ann-chk-1")).getInt("opstatus"));
        run("UpdateFundingStatusOperation", new JSONObject().put("FundingStatus", "Funded"));
        JSONObject stored = form(code).getJSONObject("Funding");
        assertEquals("Internal", stored.getString("FundingType"));
        assertEquals("Funded", stored.getString("FundingStatus"));
        JSONArray lines = stored.getJSONObject("FundingProducts").getJSONArray("FundingProduct");
        // After the payment details update, the second allocation line carries the verified debit
        // account.
        assertEquals("ext-ann-chk-1", lines.getJSONObject(1).getString("DebitAccount"));
        String credit = ownAccount();
        JSONObject payment = new JSONObject().put("debitAccount", "ext-ann-chk-1").put("debitCurrency", "USD")
                .put("debitRoutingNumber", "011000015").put("fundingCurrency", "USD").put("fundingAmount", "500");
        // The payment params are copied through toMap, so creditAccount goes into the copy only.
        // The 500 payment raises the own account from 1200 to 1700.
        assertEquals(0, run("ExecutePaymentOperation", new JSONObject(payment.toMap()).put("creditAccount", credit)).getInt("opstatus"));
        // The credit account has the form prefix-accountID, so split("-")[1] gives the key used in
        // the stub accounts.
        assertEquals("1700", OnboardingDBXServices.ACCOUNTS.get(credit.split("-")[1]).getBigDecimal("balance").toPlainString());
        // This put changes the original payment object; an unknown credit account answers error
        // code 75616.
        assertEquals("75616", run("ExecutePaymentOperation", payment.put("creditAccount", "GB0010001-404")).getString("dbpErrCode"));
        // The form's transactions are expected to list the party id shown as the first data
        // extract.
        assertEquals("5100001", run("JMRestAPIs/GetTransactions", new JSONObject().put("trackingCode", code))
                .getJSONArray("dataExtracts").getJSONObject(0).getString("PartyID"));
    }

    /**
     * Returns the first stored item with this name under the application's key; it fails if there
     * is none.
     */
    private JSONObject item(String app, String name) {
        return run("DataStorageAPIs/getEntityItem", new JSONObject().put("entityDefinitionCode", "onboarding").put("key", app)
                .put("name", name)).getJSONArray("entityItems").getJSONObject(0);
    }

    /**
     * The item definition name is the part of the name before the first underscore, so
     * "AddressInfo_42" is stored under "AddressInfo".
     */
    private void put(String app, String name, JSONObject entry) {
        run("DataStorageAPIs/createEntityItem", new JSONObject().put("entityDefinitionCode", "onboarding").put("key", app)
                .put("name", name).put("entityItemDefinitionName", name.split("_")[0]).put("entry", entry.toString()));
    }

    /** An own account at the banking core holding 1200, with its company prefix. */
    private String ownAccount() {
        String cif = run("OnboardingDBXServices/createCustomer", new JSONObject().put("firstName", "Ann").put("userType", "Retail"))
                .getString("coreCustomerId");
        return "GB0010001-" + run("OnboardingDBXServices/createAccount", new JSONObject().put("applicantCif", cif)
                .put("productId", "CHK01").put("amount", "1200")).getString("accountID");
    }

    /**
     * The product reference used for the account created and paid by the payment tests.
     */
    private static final String REF = "CURRENT.ACCOUNT.EVERYDAY";

    /** A signed-in applicant whose product REF has its new account and one funding item of 1,000 USD paid from {debit}. */
    private String fundedApplication(String debit) {
        // The application is created before the user signs in and adds the profile; the items
        // keyed by user id need that user id.
        String app = run("CreateApplicationOperation", new JSONObject().put("FormCode", "onboarding")).getString("id");
        run("CreateUserOperation", new JSONObject());
        String user = runner.run(new JSONObject().put("login", "ProspectLogin/login")
                .put("pre", new JSONArray().put("com.fendenor.onboarding.preprocessor.ProspectLoginPreprocessor")))
                .getJSONObject("user_attributes").getString("user_id");
        run("CreateProspectProfileOperation", new JSONObject().put("ApplicantType", "Applicant").put("FirstName", "Ann")
                .put("LastName", "Lee").put("Email", "a" + id + "@example.org").put("MobileCountryCode", "44")
                .put("MobileNumber", "7700900123").put("DateOfBirth", "1990-04-01").put("BranchReference", "GB0010001"));
        put(app, "AddressInfo_" + user, new JSONObject().put("AddressLine1", "1 High St").put("AddressLine2", "")
                .put("City", "Leeds").put("State", "WYK").put("Zipcode", "LS1 1AA").put("Country", "GB"));
        put(app, "IdentityInfo_" + user, new JSONObject().put("TaxIdNum", "QQ1").put("IDType", "Passport").put("IdNumber", "P1")
                .put("IssuedState", "").put("IssuedCountry", "GB").put("IssuedDate", "2020-01-15").put("ExpirationDate", "2030-01-14"));
        // The product line starts with an empty AccountNumber; paysOnce later reads the account
        // number from it as the credit account, so account creation is expected to fill it in.
        run("DataStorageAPIs/updateEntityItemById", new JSONObject().put("id", item(app, "ProductSelection").getString("id"))
                .put("entry", "{\"Products\":[{\"ProductRef\":\"" + REF + "\",\"ProductCurrencyId\":\"USD\",\"AccountNumber\":\"\"}]}"));
        // debit is a JSON fragment put into the single funding line, for example
        // "DebitAccount":"ext-ann-chk-1". The amount "1,000" has a thousands separator, while
        // paysOnce expects a balance of 1000.
        run("UpdateFundingOperation", new JSONObject().put("FundingType", "Internal").put("FundingProduct", "{\"FundingProducts\":[{"
                + "\"FundingProductId\":\"" + REF + "\",\"FundingAmount\":\"1,000\",\"FundingCurrency\":\"USD\"," + debit + "}]}"));
        // The customer is created before the account for the referenced product.
        run("CreateCustomerOperation", new JSONObject().put("ApplicationId", app).put("DigitalProfileId", user));
        run("CreateAccountOperation", new JSONObject().put("ApplicationId", app).put("ProductRef", REF));
        return app;
    }

    /** Pays twice; asserts one payment of 1000 reached the new account and its reference is on the funding item. */
    private void paysOnce(String operation, String app) {
        JSONObject pay = new JSONObject().put("ApplicationId", app).put("ProductRef", REF);
        // Both calls succeed, but the new account's balance must show only 1000, so the second
        // call pays nothing more.
        assertEquals(0, run(operation, pay).getInt("opstatus"));
        assertEquals(0, run(operation, pay).getInt("opstatus"));
        String credit = new JSONObject(item(app, "ProductSelection").getString("entry")).getJSONArray("Products")
                .getJSONObject(0).getString("AccountNumber");
        // The funding line is expected to carry a payment reference that starts with "PO".
        assertEquals(true, new JSONObject(item(app, "Funding").getString("entry")).getJSONArray("FundingProducts")
                .getJSONObject(0).getString("PaymentReference").startsWith("PO"));
        assertEquals("1000", OnboardingDBXServices.ACCOUNTS.get(credit).getBigDecimal("balance").toPlainString());
    }

    @Test
    void intraPaymentFundsTheNewAccountOnce() {
        String own = ownAccount();
        String app = fundedApplication("\"DebitAccount\":\"" + own + "\"");
        paysOnce("ExecuteIntraPaymentOperation", app);
        // The own account held 1200 before the payment, so paying 1000 from it leaves 200.
        assertEquals("200", OnboardingDBXServices.ACCOUNTS.get(own.split("-")[1]).getBigDecimal("balance").toPlainString());
        // A product reference with no funding line answers error code 78001.
        assertEquals("78001", run("ExecuteIntraPaymentOperation", new JSONObject().put("ApplicationId", app)
                .put("ProductRef", "SAVINGS.X")).getString("dbpErrCode"));
    }

    @Test
    void interPaymentFundsTheNewAccountFromTheLinkedBank() {
        // This debit has a routing number and bank name. The next application lists only the
        // account, and its inter payment answers error code 75616.
        paysOnce("ExecuteInterPaymentOperation", fundedApplication("\"DebitAccount\":\"ext-ann-chk-1\","
                + "\"DebitRoutingNumber\":\"011000015\",\"BankName\":\"Northfield Bank\""));
        String unknown = fundedApplication("\"DebitAccount\":\"ext-ann-chk-1\"");
        assertEquals("75616", run("ExecuteInterPaymentOperation", new JSONObject().put("ApplicationId", unknown)
                .put("ProductRef", REF)).getString("dbpErrCode"));
    }

    @Test
    void manualPaymentFundsTheNewAccountFromTheEnteredAccount() {
        // The manual debit gives an account number and an IBAN.
        paysOnce("ExecuteManualPaymentOperation", fundedApplication("\"DebitAccount\":\"31926819\","
                + "\"DebitIBAN\":\"GB29NWBK60161331926819\""));
        // An unknown application id answers error code 78001.
        assertEquals("78001", run("ExecuteManualPaymentOperation", new JSONObject().put("ApplicationId", "none")
                .put("ProductRef", REF)).getString("dbpErrCode"));
    }

    @Test
    void fundingRulesAndErrors() {
        // Only RTL0002 is set inprogress here; a funding application for RTL0001 answers error
        // code 71009.
        run("UpdateAppStatusOperation", new JSONObject().put("Status", "inprogress").put("Application_id", "RTL0002"));
        assertEquals("71009", run("CreateFundingApplicationOperation", new JSONObject().put("Application_id", "RTL0001"))
                .getString("dbpErrCode"));
        // Verification fails with error code 75610 for an unknown token, and also for a valid
        // token paired with an account id outside that link.
        assertEquals("75610", run("IdentityVerificationOperation", new JSONObject().put("public_token", "nope")
                .put("accountId", "ext-ann-chk-1")).getString("dbpErrCode"));
        assertEquals("75610", run("IdentityVerificationOperation", new JSONObject().put("public_token", "public-link-cy-0002")
                .put("accountId", "ext-ann-chk-1")).getString("dbpErrCode"));
        // A funding application and a verified account for RTL0002 are set up before the funding
        // type and payment checks.
        run("CreateFundingApplicationOperation", new JSONObject().put("Application_id", "RTL0002"));
        run("IdentityVerificationOperation", new JSONObject().put("public_token", "public-link-cy-0002").put("accountId", "ext-cy-chk-1"));
        // An empty funding type answers error code 73202.
        assertEquals("73202", run("UpdateFundingTypeOperation", new JSONObject().put("FundingType", "")).getString("dbpErrCode"));
        // A non-numeric funding amount answers error code 73200.
        assertEquals("73200", run("UpdateFundingAllocationOperation", new JSONObject().put("objectID", "Funding")
                .put("FundingProducts", "[{\"FundingProduct\":[{\"FundingAmount\":\"abc\"}]}]")).getString("dbpErrCode"));
        run("UpdateFundingTypeOperation", new JSONObject().put("FundingType", "Internal"));
        // An unknown credit account answers error code 75614; a payment holding only a debit
        // account answers 73202.
        assertEquals("75614", run("ExecutePaymentOperation", new JSONObject().put("debitAccount", "ext-ann-chk-1").put("debitCurrency", "USD")
                .put("fundingCurrency", "USD").put("fundingAmount", "5").put("creditAccount", "C")).getString("dbpErrCode"));
        assertEquals("73202", run("ExecutePaymentOperation", new JSONObject().put("debitAccount", "ext-cy-chk-1")).getString("dbpErrCode"));
    }

    @Test
    void fundingPreAndPostProcessors() {
        String pre = "com.fendenor.onboarding.preprocessor.JmsFundingObjectInitialisationPreprocessor";
        run("UpdateAppStatusOperation", new JSONObject().put("Status", "inprogress").put("Application_id", "RTL0002"));
        // With the initialisation pre-processor, the call for RTL0001 gives no tracking code,
        // while the call for RTL0002 does.
        JSONObject skipped = runner.run(new JSONObject().put("op", J + "CreateFundingApplicationOperation")
                .put("params", new JSONObject().put("Application_id", "RTL0001")).put("pre", new JSONArray().put(pre)));
        assertEquals(false, skipped.has("trackingCode"));
        String code = runner.run(new JSONObject().put("op", J + "CreateFundingApplicationOperation")
                .put("params", new JSONObject().put("Application_id", "RTL0002")).put("pre", new JSONArray().put(pre)))
                .getString("trackingCode");
        assertEquals("7100003", form(code).getJSONObject("FundingApplication").getJSONObject("Applicant").getString("CIF"));

        // Events are counted before the call, so Host.EVENTS.get(events) is the first event it
        // adds.
        int events = Host.EVENTS.size();
        // Object calls send a payload through the logging processors; the status update must reach
        // the form and write an event whose ApplicationId is the tracking code.
        runner.run(new JSONObject().put("object", "OnBoardingJavaServices/Funding/UpdateFundingStatusOperation")
                .put("payload", new JSONObject().put("FundingStatus", "Funded"))
                .put("pre", new JSONArray().put("com.fendenor.onboarding.preprocessor.LogServicePreprocessor"))
                .put("post", new JSONArray().put("com.fendenor.onboarding.postprocessor.FundingLogServicePostProcessor")));
        assertEquals("Funded", form(code).getJSONObject("Funding").getString("FundingStatus"));
        assertEquals(code, Host.EVENTS.get(events).getJSONObject("customParams").getString("ApplicationId"));
        runner.run(new JSONObject().put("object", "OnBoardingJavaServices/Funding/updateFundingAllocation")
                .put("payload", new JSONObject().put("FundingProducts", new JSONArray().put(new JSONObject().put("FundingProduct",
                        new JSONArray().put(new JSONObject().put("FundingProductId", "CHK01").put("FundingAmount", "1,250.50"))
                                .put(new JSONObject().put("FundingProductId", "SAV02").put("FundingAmount", "300"))))))
                .put("pre", new JSONArray().put("com.fendenor.onboarding.preprocessor.LogServicePreprocessor"))
                .put("post", new JSONArray().put("com.fendenor.onboarding.postprocessor.FundingLogServicePostProcessor")));
        // The allocation event reports its producer and a total with separators removed:
        // "1,250.50" plus "300" gives "1550.50". The stored amount keeps its original "1,250.50"
        // text.
        JSONObject event = Host.EVENTS.get(Host.EVENTS.size() - 1);
        assertEquals("Funding_updateFundingAllocation", event.getString("producer"));
        assertEquals("1550.50", event.getJSONObject("customParams").getString("totalFundingAmount"));
        assertEquals("1,250.50", form(code).getJSONObject("Funding").getJSONObject("FundingProducts").getJSONArray("FundingProduct")
                .getJSONObject(0).getString("FundingAmount"));

        // A new storage application gets external funding details, which getFundingProducts then
        // reads back through the processors.
        run("CreateApplicationOperation", new JSONObject().put("FormCode", "onboarding"));
        run("UpdateFundingOperation", new JSONObject().put("FundingType", "External").put("FundingProduct", "{\"FundingProducts\":[{"
                + "\"FundingProductId\":\"CHK01\",\"DebitAccount\":\"12345678\",\"BankName\":\"Northfield Bank\",\"DebitIBAN\":\"GB29X\"}]}"));
        runner.run(new JSONObject().put("object", "OnBoardingJavaServices/Funding/getFundingProducts")
                .put("pre", new JSONArray().put("com.fendenor.onboarding.preprocessor.LogServicePreprocessor"))
                .put("post", new JSONArray().put("com.fendenor.onboarding.postprocessor.FundingLogServicePostProcessor")));
        // In the logged payload the debit account is masked: "12345678" keeps its first three and
        // last three digits, with x in place of the two in between. BankName and DebitIBAN are
        // left out.
        JSONObject line = Host.EVENTS.get(Host.EVENTS.size() - 1).getJSONObject("payload").getJSONArray("FundingProducts").getJSONObject(0);
        assertEquals("123xx678", line.getString("DebitAccount"));
        assertEquals(false, line.has("BankName") || line.has("DebitIBAN"));
    }
}
