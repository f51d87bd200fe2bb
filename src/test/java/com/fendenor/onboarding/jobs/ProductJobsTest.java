/*
 * Tests the product-selection, product-hierarchy, loan-simulation, catalog, account-creation and
 * reference-data jobs through a fresh Runner, checking the answers and the stub core's stored
 * accounts. op and run turn a flat list of alternating keys and values into the params object of a
 * script line. Most tests start with create, which puts an application of the given product group
 * into the session; the products-selected and catalog steps fail without one.
 */
package com.fendenor.onboarding.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.Runner;
import stubs.systems.OnboardingDBXServices;

/** Products, driven through the runner. */
class ProductJobsTest {
    private static final String PRE = "com.fendenor.onboarding.preprocessor.";
    private static final String POST = "com.fendenor.onboarding.postprocessor.";
    /**
     * Loan product JSON whose %s is filled with the Term through String.format; an empty term
     * makes an invalid product.
     */
    private static final String LOAN = "{\"ProductRef\":\"PERSONAL.LOAN.STANDARD\",\"BranchReference\":\"GB0010001\","
            + "\"ProductCurrencyId\":\"USD\",\"Loan\":{\"Simulations\":[{\"LoanAmount\":\"10000\",\"Term\":\"%s\"}]}}";
    private static final String OVERDRAFT = "{\"ProductRef\":\"CURRENT.ACCOUNT.EVERYDAY\",\"BranchReference\":\"GB0010001\","
            + "\"ProductCurrencyId\":\"USD\",\"OverdraftInfo\":{\"Limit\":\"500\"}}";
    /**
     * A new instance per test method gives each test its own Runner and session.
     */
    private final Runner runner = new Runner();

    private JSONObject op(String op, Object... params) {
        return run(new JSONObject().put("op", op), params);
    }

    /**
     * Takes params as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException and a
     * non-String key throws ClassCastException. It puts "params" onto the line passed in, so that
     * line is changed.
     */
    private JSONObject run(JSONObject line, Object... params) {
        JSONObject map = new JSONObject();
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        return runner.run(line.put("params", map));
    }

    /**
     * Creates an application in the session for the product group and returns its id.
     */
    private String create(String group) {
        return op("CreateApplicationOperation", "FormCode", "onboarding", "StartDate", "2024-05-02", "ProductGroupRef",
                group).getString("id");
    }

    private JSONArray products(JSONObject answer) {
        return answer.getJSONArray("Products");
    }

    @Test
    void updateProductSelectionEnrichesOverdraftAndLoanFromTheCatalog() {
        create("CURRENT_ACCOUNTS");
        // The selection entity already exists after create; its ID must be sent back on update.
        String entityId = op("GetProductSelectionOperation").getString("ID");
        JSONObject answer = op("UpdateProductSelectionOperation", "EntityId", entityId, "NoOfProducts", "2",
                "Products", "{\"Product\":[" + OVERDRAFT + "," + String.format(LOAN, "24") + "]}");
        assertFalse(answer.has("dbpErrCode"), answer.toString());
        JSONArray stored = products(op("GetProductSelectionOperation"));
        assertEquals("18.9%", stored.getJSONObject(0).getJSONObject("OverdraftInfo").getString("InterestRate"));
        assertEquals("25", stored.getJSONObject(0).getJSONObject("OverdraftInfo").getString("ChargeAmount"));
        JSONObject loan = stored.getJSONObject(1).getJSONObject("Loan").getJSONArray("Simulations").getJSONObject(0);
        // 450.0 is the rounded annuity payment for 10000 at 7.5% a year over 24 months: monthly
        // rate 0.00625, about 449.98.
        assertEquals("450.0", loan.getString("InstallmentAmount"));
        assertEquals("250", loan.getString("Charges"));
        assertEquals("7.5", loan.getString("InterestRate"));
        // The end date is today plus the 24-month term, so this check follows the clock of the
        // machine running the test.
        assertEquals(java.time.LocalDate.now().plusMonths(24).toString(), loan.getString("PaymentEndDate"));

        // An empty term is refused with 73200, and the two stored products stay as they were.
        JSONObject refused = op("UpdateProductSelectionOperation", "EntityId", entityId, "NoOfProducts", "1",
                "Products", "{\"Product\":[" + String.format(LOAN, "") + "]}");
        assertEquals("73200", refused.getString("dbpErrCode"));
        assertEquals(2, products(op("GetProductSelectionOperation")).length());
    }

    @Test
    void hierarchyIsStoredAsSentAndReadBack() {
        create("SAVINGS_ACCOUNTS");
        String entityId = op("GetProductSelectionHierarchyOperation").getString("ID");
        // The hierarchy is stored as sent, and the products-selected read sees the same single
        // product.
        op("UpdateProductSelectionHierarchyOperation", "EntityId", entityId, "ProgressStatus", "Done",
                "NoOfProducts", "1", "Products", "{\"Product\":[{\"ProductRef\":\"SAVINGS.SALARY.INFINITY\"}]}");
        JSONObject answer = op("GetProductSelectionHierarchyOperation");
        assertEquals("1", answer.getString("NoOfProducts"));
        assertEquals("SAVINGS.SALARY.INFINITY", products(answer).getJSONObject(0).getString("ProductRef"));
        assertEquals(1, products(op("GetProductsSelectedOperation")).length());

        // A Products value that is not JSON is refused with 73200.
        assertEquals("73200", op("UpdateProductSelectionHierarchyOperation", "EntityId", entityId, "Products",
                "not json").getString("dbpErrCode"));
    }

    @Test
    void productsSelectedNeedAnApplicationInTheSession() {
        // No create ran here, so there is no application in the session and the call answers
        // 71009.
        assertEquals("71009", op("GetProductsSelectedOperation").getString("dbpErrCode"));
    }

    @Test
    void loanSimulationIsComputedFromAmountTermAndRate() {
        JSONObject answer = op("GetLoanSimulationDetailsOperation", "productId", "PR1LOAN00001", "currencyId", "USD",
                "branchRef", "GB0010001", "principalAmount", "10000", "term", "24", "group", "PERSONAL_LOANS");
        assertEquals(450.0, answer.getDouble("monthlyPayment"));
        assertEquals("10000", answer.getString("totalPrincipal"));
        assertEquals("e0Y e1M e0W e0D", answer.getString("paymentFrequency"));
        // APR is asserted only as a range: above the 7.5 rate and below 11 with the 250 charge
        // included.
        assertTrue(answer.getDouble("apr") > 7.5 && answer.getDouble("apr") < 11, answer.toString());
        assertEquals(250, answer.getJSONArray("charges").getJSONObject(0).getInt("amount"));

        // With no currencyId and an empty term, the simulation is refused with 71000.
        JSONObject refused = op("GetLoanSimulationDetailsOperation", "productId", "PR1LOAN00001", "branchRef",
                "GB0010001", "principalAmount", "10000", "term", "");
        assertEquals("71000", refused.getString("dbpErrCode"));
    }

    @Test
    void catalogIsCutToTheSelectedProductsAndGroups() {
        create("PERSONAL_LOANS");
        op("UpdateAppStatusOperation", "Status", "inprogress", "Application_id", "RTL0001");
        // The selected-products postprocessor cuts the flat catalog to two entries, the second
        // being the credit card.
        JSONObject selected = run(new JSONObject().put("op", "MarketingCatalogAPIs/getProductsForPurpose")
                .put("collections", new JSONArray().put("productCatalogue"))
                .put("pre", new JSONArray().put(PRE + "MarketingCatalogPreProcessor"))
                .put("post", new JSONArray().put(POST + "GetProductsSelectedPostProcessor")), "purpose", "PERSONAL");
        JSONArray flat = selected.getJSONArray("productCatalogue");
        assertEquals(2, flat.length());
        assertEquals("CREDIT.CARD.CLASSIC", flat.getJSONObject(1).getString("productRef"));

        // The purpose postprocessor keeps only the product group of the session's application.
        JSONObject forPurpose = runner.run(new JSONObject().put("object", "MarketingCatalogAPIs/Products/getProductsForPurpose")
                .put("payload", new JSONObject().put("purpose", "PERSONAL"))
                .put("post", new JSONArray().put(POST + "GetProductsForPurposePostProcessor")));
        JSONArray groups = forPurpose.getJSONArray("productCatalogue").getJSONObject(0).getJSONArray("productGroups");
        assertEquals(1, groups.length());
        assertEquals("PERSONAL_LOANS", groups.getJSONObject(0).getString("productGroupRef"));

        // A separate Runner has no application in its session, so the postprocessor answers 73403.
        JSONObject noApplication = new Runner().run(new JSONObject().put("op", "MarketingCatalogAPIs/getProductsForPurpose")
                .put("collections", new JSONArray().put("productCatalogue"))
                .put("post", new JSONArray().put(POST + "GetProductsSelectedPostProcessor")));
        assertEquals("73403", noApplication.getString("dbpErrCode"));
    }

    @Test
    void dummySavingsAccountIsAppended() {
        String id = create("SAVINGS_ACCOUNTS");
        // The dummy savings product is appended after the existing selection, and a call with no
        // ApplicationId returns opstatus -1.
        assertEquals(0, op("CreateDummyAccount", "ApplicationId", id).getInt("opstatus"));
        JSONArray stored = products(op("GetProductsSelectedOperation"));
        assertEquals("SAVINGS.SALARY.INFINITY", stored.getJSONObject(stored.length() - 1).getString("ProductRef"));
        assertEquals(-1, op("CreateDummyAccount").getInt("opstatus"));
    }

    @Test
    void createProductOpensAnAccountPerProduct() {
        String user = "U" + System.nanoTime();
        // The customer must exist in the stub core first; its coreCustomerId is the cif expected
        // on the new accounts.
        String cif = op("OnboardingDBXServices/createCustomer", "id", user, "firstName", "Ann", "userType", "Retail")
                .getString("coreCustomerId");
        String selection = "{\"Products\":{\"Product\":[{\"ProductId\":\"PR1CURRENT01\",\"ProductCurrency\":\"USD\"},"
                + "{\"ProductId\":\"PR1CARD00001\",\"ProductCurrency\":\"EUR\"}]}}";
        // The request sends an authorization header with the line.
        JSONObject line = new JSONObject().put("op", "CreateProductOperation").put("headers", new JSONObject().put("X-Kony-Authorization", "t"));
        // A copy is passed because run adds params to its line, which keeps line clean for the
        // second call; Response lists the new account ids separated by commas, in product order.
        String[] accounts = run(new JSONObject(line.toString()), "dbxUserId", user, "ProductSelection", selection).getString("Response").split(",");
        assertEquals(2, accounts.length);
        assertEquals("EUR", OnboardingDBXServices.ACCOUNTS.get(accounts[1]).getString("currencyId"));
        assertEquals(cif, OnboardingDBXServices.ACCOUNTS.get(accounts[0]).getString("cif"));
        // A product with an empty ProductId is refused with 20207.
        assertEquals("20207", run(line, "dbxUserId", user, "ProductSelection", selection.replace("PR1CARD00001", ""))
                .getString("dbpErrCode"));
        // Without ProductSelection the error message names that parameter.
        assertTrue(op("CreateProductOperation").getString("errmsg").contains("ProductSelection"));
    }

    @Test
    void referenceDataComesFromTheBankingCore() {
        JSONArray references = op("GetReferenceDataOperation", "referenceId", "Countries").getJSONArray("references");
        assertEquals("US", references.getJSONObject(0).getString("id"));
        // An empty referenceId gives a non-zero opstatus.
        assertTrue(op("GetReferenceDataOperation", "referenceId", "").getInt("opstatus") != 0);
    }
}
