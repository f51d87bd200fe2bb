/*
 * Runs the mortgage product operations through a Runner against a fresh application that
 * @BeforeEach creates with one loan simulation, a signed-in user and a prospect profile. Requests
 * are written as single-quoted JSON text, which org.json accepts, with nested objects embedded as
 * escaped JSON strings. job() calls a product operation, and storage() and section() read
 * onboarding items keyed by applicationId, so each test can compare what an operation returns with
 * what it stored. addSimulation() stores a second simulation before the schedule tests run.
 */
package com.fendenor.onboarding.product.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.Runner;
import stubs.systems.DocumentIntegrationServices;

/** The mortgage product services of 002, run through the runner after an application, a sign-in and a profile. */
class MortgageJobsTest {
    private static final String JOBS = "com.fendenor.onboarding.product.javaservice.";
    private final Runner runner = new Runner();
    /**
     * Set before each test and used as the storage key in every lookup.
     */
    private String applicationId;

    @BeforeEach
    void applicationAndSignIn() {
        // Loan is a JSON string holding one simulation, LoanId 1, for 200000 over a 2-year term;
        // the schedule tests depend on that term.
        applicationId = run("{'op':'com.fendenor.onboarding.javaservice.CreateApplicationOperation','method':'createApplication',"
                + "'params':{'FormCode':'onboarding','ProductGroupRef':'MORTGAGES','ProductCurrencyId':'GBP','Loan':"
                + "'{\"Simulations\":[{\"LoanId\":\"1\",\"LoanAmount\":\"200000\",\"Term\":\"2\",\"MortgageType\":\"Repayment\","
                + "\"MortgageProduct\":\"MORTGAGE.FIXED\",\"InterestRate\":\"4.65\",\"FixedInterestTerm\":\"2\","
                + "\"PeriodicIndex\":\"BASE\",\"APR\":\"4.9\"}]}'}}").getString("id");
        run("{'op':'com.fendenor.onboarding.javaservice.CreateUserOperation','method':'createUser','params':{}}");
        // The login runs with both a preprocessor and a postprocessor.
        run("{'login':'ProspectLogin/login','params':{},'pre':['com.fendenor.onboarding.preprocessor.ProspectLoginPreprocessor'],"
                + "'post':['com.fendenor.onboarding.postprocessor.LoginPostProcessor']}");
        run("{'op':'com.fendenor.onboarding.javaservice.CreateProspectProfileOperation','method':'createProspectProfile',"
                + "'params':{'ApplicantType':'Applicant','FirstName':'Ann','LastName':'Baker','Email':'ann@example.com',"
                + "'MobileCountryCode':'+44','MobileNumber':'7700900123','DateOfBirth':'1985-04-12'}}");
    }

    @Test
    void collateralIsSavedReadAndUpdatedInPlace() {
        // Reading before any collateral is saved must fail with 75624.
        assertEquals("75624", job("GetCollateralOperation", "{}").getString("dbpErrCode"));
        String property = "'PropertyIdentified':'true','objectID':'Collateral','CurrencyId':'GBP','PropertyDetails':'{\"PropertyType\":\"HOUSE\"}',";
        // With no EntityId this call creates the item; its ID is read back next and passed as
        // EntityId, so the second update changes the item in place.
        assertEquals(0, job("UpdateCollateralOperation", "{" + property + "'PropertyAddress':'{\"City\":\"Leeds\"}'}").getInt("opstatus"));
        String id = job("GetCollateralOperation", "{}").getString("ID");
        job("UpdateCollateralOperation", "{" + property + "'EntityId':'" + id + "','PropertyAddress':'{\"City\":\"York\"}'}");
        JSONObject read = job("GetCollateralOperation", "{}");
        assertEquals("York", read.getJSONObject("PropertyAddress").getString("City"));
        assertEquals(1, storage("getEntityItemByName", "CollateralInfo").getJSONArray("entityItems").length());
        // The replace turns the PropertyDetails key into Xetails, so the request lacks
        // PropertyDetails and must fail with 75623.
        assertEquals("75623", job("UpdateCollateralOperation", "{" + property.replace(",'PropertyD", ",'X") + "}").getString("dbpErrCode"));
    }

    @Test
    void collateralLookupTranslatesCodesAndDates() {
        // Codes are expected back as text and dates as dd/MM/yyyy.
        JSONArray collaterals = job("GetCollateralDetails", "{'partyId':'P1001'}").getJSONArray("collaterals");
        assertEquals(2, collaterals.length());
        JSONObject detail = collaterals.getJSONObject(0).getJSONObject("collateralDetail");
        assertEquals("Owner occupied", detail.getString("propertyUsage"));
        assertEquals("House", detail.getString("mortgagePropertyType"));
        assertEquals("30/06/1998", detail.getString("constructionCompletionDate"));
        assertEquals("71000", job("GetCollateralDetails", "{}").getString("dbpErrCode"));
    }

    @Test
    void fundingPositionKeepsTheSurplusAndRefusesADeficit() {
        assertEquals("75620", job("GetFundingPositionOperation", "{}").getString("dbpErrCode"));
        // Sources total 40000 + 10000 = 50000 and uses total 230000 + 5000.5 = 235000.5.
        String funds = "'sourceOfFunds':'{\"savings\":40000,\"gift\":10000}','useOfFunds':'{\"price\":230000,\"fees\":5000.5}',"
                + "'currencyId':'GBP','ConsentIdentifiers':'[{\"ConsentIdentifier\":\"FUNDING\",\"AcceptanceStatus\":\"Accepted\","
                + "\"AppliesTo\":\"RelatedParty_LoggedIn\"}]'";
        assertEquals(0, job("UpdateFundingPositionOperation", "{'loanAmount':'210000','maximumEligibleAmount':'240000',"
                + "'maximumAllowedTerm':'30'," + funds + "}").getInt("opstatus"));
        // A loan of 210000 plus 50000 of sources, minus 235000.5 of uses, leaves a surplus of
        // 24999.5.
        assertEquals(24999.5, job("GetFundingPositionOperation", "{}").getDouble("surplusOrDeficitAmount"));
        JSONObject loan = section("ProductSelection").getJSONArray("Products").getJSONObject(0).getJSONObject("Loan");
        assertEquals("240000", loan.getString("MaximumEligibleAmount"));
        assertEquals("210000", loan.getJSONArray("Simulations").getJSONObject(0).getString("LoanAmount"));
        assertEquals("FUNDING", section("MetaData").getJSONArray("ApplicationConsents").getJSONObject(0).getString("ConsentIdentifier"));
        // With a loan of 100000 the same funds give 150000 − 235000.5 = −85000.5, a deficit that
        // must be refused with 75621; with no loanAmount the answer is 75625.
        assertEquals("75621", job("UpdateFundingPositionOperation", "{'loanAmount':'100000'," + funds + "}").getString("dbpErrCode"));
        assertEquals("75625", job("UpdateFundingPositionOperation", "{" + funds + "}").getString("dbpErrCode"));
    }

    @Test
    void mortgageXaiAnswersEachKindOfRequest() {
        String figures = "'propertyPrice':'300000','income':'60000','maxMonthlyPayment':'1400','maxTermLength':'25',"
                + "'mortgageTypes':'Repayment,InterestOnly','fixedInterestTerms':'2,5'";
        // Two mortgage types and two fixed terms are given, and four results are expected; the
        // first pays 1400.00, equal to maxMonthlyPayment.
        JSONArray options = job("GetMortgageXAIOperation", "{" + figures + ",'maxDeposit':'45000'}").getJSONArray("results");
        assertEquals(4, options.length());
        assertEquals("1400.00", options.getJSONObject(0).getString("monthlyPayment"));
        // The outstanding 150000 plus the additional 20000 must give a loan amount of 170000.00.
        assertEquals("170000.00", job("GetMortgageXAIOperation", "{" + figures + ",'outstandingLoanAmount':'150000',"
                + "'additionalLoanAmount':'20000'}").getJSONArray("results").getJSONObject(0).getString("loanAmount"));
        assertEquals(2, job("GetMortgageXAIOperation", "{" + figures + ",'mortgagePartitions':'[{\"amount\":150000,"
                + "\"mortgageType\":\"Repayment\",\"fixedInterestTerm\":5},{\"amount\":50000,\"mortgageType\":\"InterestOnly\","
                + "\"fixedInterestTerm\":2}]'}").getJSONArray("results").length());
        // With income as the only figure, the answer is 71000.
        assertEquals("71000", job("GetMortgageXAIOperation", "{'income':'60000'}").getString("dbpErrCode"));
    }

    /** A second simulation on the stored loan product: a copy of the first with these fields changed. */
    private void addSimulation(JSONObject changes) {
        JSONObject item = storage("getEntityItem", "ProductSelection").getJSONArray("entityItems").getJSONObject(0);
        JSONArray products = new JSONObject(item.getString("entry")).getJSONArray("Products");
        JSONArray simulations = products.getJSONObject(0).getJSONObject("Loan").getJSONArray("Simulations");
        // The copy goes through toString so that it is a separate object and the changes can't
        // alter the first simulation.
        JSONObject copy = new JSONObject(simulations.getJSONObject(0).toString());
        changes.keySet().forEach(key -> copy.put(key, changes.get(key)));
        simulations.put(copy);
        // The whole Products array, wrapped as {"Product": [...]}, is sent as a string with the
        // item's id, so the stored item is replaced in place.
        JSONObject params = new JSONObject().put("EntityId", item.getString("id"))
                .put("Products", new JSONObject().put("Product", products).toString());
        JSONObject answer = runner.run(new JSONObject().put("op", "com.fendenor.onboarding.javaservice."
                + "UpdateProductSelectionHierarchyOperation").put("params", params));
        assertEquals(false, answer.has("dbpErrCode"));
    }

    @Test
    void scheduleEachSimulationThenDocumentTheChosenOne() {
        // Loan 2 is 100000 over 1 year at 3.5.
        addSimulation(new JSONObject().put("LoanId", "2").put("LoanAmount", "100000").put("Term", "1").put("InterestRate", "3.5"));

        assertEquals("Schedule Updated Successfully", job("UpdatePaymentScheduleOperation", "{}").getString("status"));
        JSONArray simulations = section("ProductSelection").getJSONArray("Products").getJSONObject(0).getJSONObject("Loan").getJSONArray("Simulations");
        // The row counts match term × 12 + 1: 2 years give 25 rows and 1 year gives 13, and loan
        // 2's first row starts at the full 100000.00.
        assertEquals(25, simulations.getJSONObject(0).getJSONArray("Schedule").length());
        assertEquals(13, simulations.getJSONObject(1).getJSONArray("Schedule").length());
        assertEquals("100000.00", simulations.getJSONObject(1).getJSONArray("Schedule").getJSONObject(0).getString("OutstandingAmount"));

        JSONObject document = job("GenerateMortgageCompositionDocument", "{'loanId':'2'}");
        // The content is Base64 of UTF-8 text, and for a 1-year loan it must show 12 payments.
        String text = new String(Base64.getDecoder().decode(document.getString("content")), StandardCharsets.UTF_8);
        assertTrue(text.contains("customer-name: Ann Baker") && text.contains("number-of-payments: 12"), text);
        // The new document's id is stored on simulation index 1, the one with loanId 2, and its
        // group is built from the application id.
        String documentId = section("ProductSelection").getJSONArray("Products").getJSONObject(0).getJSONObject("Loan")
                .getJSONArray("Simulations").getJSONObject(1).getString("DocumentId");
        assertEquals("journey-retail-" + applicationId, DocumentIntegrationServices.document(documentId).getString("documentGroup"));
        // No simulation has loanId 7.
        assertEquals("Document Generation failed", job("GenerateMortgageCompositionDocument", "{'loanId':'7'}").getString("message"));
    }

    @Test
    void aSimulationTheCoreRefusesFailsTheScheduleButTheOthersKeepTheirs() {
        addSimulation(new JSONObject().put("LoanId", "2").put("LoanAmount", ""));

        JSONObject answer = job("UpdatePaymentScheduleOperation", "{}");
        // One refused simulation marks the whole call failed with opstatus -1, yet the first
        // simulation keeps its 25 rows and the second one's Schedule is left as an empty string.
        assertEquals("Schedule Updation Failed", answer.getString("status"));
        assertEquals(-1, answer.getInt("opstatus"));
        JSONArray simulations = section("ProductSelection").getJSONArray("Products").getJSONObject(0).getJSONObject("Loan").getJSONArray("Simulations");
        assertEquals(25, simulations.getJSONObject(0).getJSONArray("Schedule").length());
        assertEquals("", simulations.getJSONObject(1).getString("Schedule"));
    }

    private JSONObject job(String name, String params) {
        // method repeats the operation name, and params is pasted in as JSON text.
        return run("{'op':'" + JOBS + name + "','method':'" + name + "','params':" + params + "}");
    }

    private JSONObject storage(String operation, String name) {
        // applicationId and name are concatenated into the JSON text without escaping, so neither
        // may contain a quote.
        return run("{'op':'DataStorageAPIs/" + operation + "','params':{'entityDefinitionCode':'onboarding','key':'"
                + applicationId + "','name':'" + name + "'}}");
    }

    private JSONObject section(String name) {
        return new JSONObject(storage("getEntityItem", name).getJSONArray("entityItems").getJSONObject(0).getString("entry"));
    }

    private JSONObject run(String line) {
        return runner.run(new JSONObject(line));
    }
}
