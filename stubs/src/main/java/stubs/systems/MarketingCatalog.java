/* Stand-in for the product catalog (serviceId MarketingCatalogAPIs): product lines, groups and products with their
   conditions, charges, interest and features by product and branch (product_catalog.json); loan terms and
   simulations computed from amount, term and rate */
package stubs.systems;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Services;

public class MarketingCatalog {
    private static final JSONObject CATALOG = Systems.data("product_catalog.json");

    static Object handle(Services.Call call) {
        String key = call.param("x-api-key") != null ? call.param("x-api-key") : call.param("x-functions-key");
        String expected = System.getProperty("MCMS_AUTHORIZATION_KEY", System.getenv("MCMS_AUTHORIZATION_KEY"));
        if (key != null && !key.equals(expected)) {
            return Systems.error(401, "API key not issued for the catalog");
        }
        switch (call.operationId) {
        case "getProductsForPurpose":
            return productsForPurpose(call.param("purpose"));
        case "getProductDetails":
            return productDetails(call);
        case "getProductFeatures": {
            JSONObject product = find(call.param("productRef"), call.param("branchRef"), null);
            return product == null ? notFound(call) : Systems.ok().put("features", product.optJSONArray("features", new JSONArray()));
        }
        case "getLoanSimulation":
            return loanTerms(call);
        case "getLoanSimulationDetails":
            return simulate(call);
        default:
            return null;
        }
    }

    /** The catalog's lines and groups holding the products offered for a purpose (all when none is given). */
    private static JSONObject productsForPurpose(String purpose) {
        JSONArray lines = new JSONArray();
        for (Object l : CATALOG.getJSONArray("productLines")) {
            JSONObject line = (JSONObject) l;
            JSONArray groups = new JSONArray();
            for (Object g : line.getJSONArray("productGroups")) {
                JSONObject group = (JSONObject) g;
                JSONArray products = new JSONArray();
                for (Object p : group.getJSONArray("products")) {
                    JSONObject product = (JSONObject) p;
                    if (StringUtils.isEmpty(purpose) || product.getJSONArray("purposes").toList().contains(purpose)) {
                        products.put(new JSONObject().put("productId", product.get("productId"))
                                .put("productRef", product.get("productRef")).put("productName", product.get("productName"))
                                .put("currency", product.get("currency")));
                    }
                }
                if (!products.isEmpty()) {
                    groups.put(new JSONObject().put("productGroupRef", group.get("productGroupRef"))
                            .put("productGroupName", group.get("productGroupName")).put("products", products));
                }
            }
            if (!groups.isEmpty()) {
                lines.put(new JSONObject().put("productLineRef", line.get("productLineRef"))
                        .put("productLineName", line.get("productLineName")).put("productGroups", groups));
            }
        }
        return Systems.ok().put("productCatalogue", lines);
    }

    private static Object productDetails(Services.Call call) {
        JSONObject product = find(call.param("productRef"), call.param("branchRef"), null);
        if (product == null) {
            return notFound(call);
        }
        JSONArray charges = new JSONArray();
        for (Object c : product.getJSONArray("charges")) {
            JSONObject charge = (JSONObject) c;
            charges.put(new JSONObject().put("chargeType", charge.get("property"))
                    .put("chargeCurrency", product.get("currency")).put("fixedAmount", charge.getInt("amount")));
        }
        JSONObject interest = new JSONObject().put("interestDetailsId", product.get("productRef") + "-INT")
                .put("property", "PRINCIPALINT")
                .put("debitInterests", rates(product.optString("debitRate")))
                .put("creditInterests", rates(product.optString("creditRate")));
        return Systems.ok().put("productId", product.get("productId")).put("productRef", product.get("productRef"))
                .put("productName", product.get("productName")).put("productConditions", new JSONArray()
                        .put(new JSONObject().put("productConditionsId", product.get("productRef") + "-" + call.param("branchRef"))
                                .put("chargeDetails", charges).put("interestDetails", new JSONArray().put(interest))));
    }

    private static JSONArray rates(String rate) {
        return StringUtils.isEmpty(rate) ? new JSONArray() : new JSONArray().put(new JSONObject().put("fixedRate", rate));
    }

    /** The conditions a loan simulation runs on, once the amount and term are within the product's limits. */
    private static Object loanTerms(Services.Call call) {
        JSONObject product = find(call.param("productId"), call.param("branchRef"), call.param("group"));
        if (product == null || !product.has("repaymentFrequency")) {
            return notFound(call);
        }
        String refused = refuse(product, call.param("principalAmount"), call.param("term"), call.param("currencyId"));
        if (refused != null) {
            return Systems.error(422, refused);
        }
        String today = LocalDate.now().toString();
        JSONObject interest = new JSONObject().put("daybasis", product.get("dayBasis")).put("compounding", false)
                .put("compoundingYield", false).put("compoundingFrequency", 12)
                .put("interest", new JSONArray().put(new JSONObject().put("rate", product.getDouble("debitRate")).put("startDate", today)));
        return Systems.ok().put("productId", product.get("productId")).put("currency", product.get("currency"))
                .put("repaymentFrequency", product.get("repaymentFrequency")).put("repaymentDate", today)
                .put("charges", product.getJSONArray("charges")).put("interestConditions", interest);
    }

    /** A level-payment loan: monthly payment, charges, rate, APR (fees included) and repayment dates. */
    private static Object simulate(Services.Call call) {
        JSONObject product = find(call.param("productRef"), call.param("branchRef"), null);
        if (product == null || !product.has("repaymentFrequency")
                || StringUtils.isNotEmpty(call.param("purpose")) && !product.getJSONArray("purposes").toList().contains(call.param("purpose"))) {
            return notFound(call);
        }
        String refused = refuse(product, call.param("amount"), call.param("term"), call.param("currency"));
        if (refused != null) {
            return Systems.error(422, refused);
        }
        double amount = Double.parseDouble(call.param("amount"));
        int term = Integer.parseInt(call.param("term"));
        double rate = product.getDouble("debitRate");
        double payment = payment(amount, rate / 1200, term);
        JSONArray charges = new JSONArray();
        double fees = 0;
        for (Object c : product.getJSONArray("charges")) {
            JSONObject charge = (JSONObject) c;
            fees += charge.getDouble("amount");
            charges.put(new JSONObject().put("property", charge.get("property")).put("amount", charge.getInt("amount"))
                    .put("currency", product.get("currency")));
        }
        double low = 0, high = 1;
        for (int i = 0; i < 100; i++) {
            double mid = (low + high) / 2;
            if (payment(amount - fees, mid, term) < payment) {
                low = mid;
            } else {
                high = mid;
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        LocalDate today = LocalDate.now();
        return Systems.ok().put("currency", product.get("currency")).put("charges", charges)
                .put("interestDetails", new JSONArray().put(new JSONObject().put("rate", rate)))
                .put("monthlyPayment", round(payment)).put("apr", String.valueOf(round((Math.pow(1 + low, 12) - 1) * 100)))
                .put("repaymentDetails", new JSONObject().put("repaymentStartDate", format.format(date(today.plusMonths(1))))
                        .put("repaymentEndDate", format.format(date(today.plusMonths(term)))));
    }

    private static double payment(double amount, double monthlyRate, int term) {
        return monthlyRate == 0 ? amount / term : amount * monthlyRate / (1 - Math.pow(1 + monthlyRate, -term));
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Why the amount, term or currency cannot be had for this product, or null. */
    private static String refuse(JSONObject product, String amount, String term, String currency) {
        if (!StringUtils.isNumeric(term) || StringUtils.isBlank(amount) || !amount.matches("\\d+(\\.\\d+)?")) {
            return "amount and term (months) are required";
        }
        double value = Double.parseDouble(amount);
        int months = Integer.parseInt(term);
        if (value < product.getDouble("minAmount") || value > product.getDouble("maxAmount")) {
            return "amount outside " + product.get("minAmount") + " - " + product.get("maxAmount");
        }
        if (months < product.getInt("minTerm") || months > product.getInt("maxTerm")) {
            return "term outside " + product.get("minTerm") + " - " + product.get("maxTerm") + " months";
        }
        if (StringUtils.isNotEmpty(currency) && !currency.equals(product.getString("currency"))) {
            return "product not offered in " + currency;
        }
        return null;
    }

    /** The product with this ref or id offered at the branch (and in the group, when one is given). */
    private static JSONObject find(String ref, String branch, String group) {
        for (Object l : CATALOG.getJSONArray("productLines")) {
            for (Object g : ((JSONObject) l).getJSONArray("productGroups")) {
                if (StringUtils.isNotEmpty(group) && !group.equals(((JSONObject) g).getString("productGroupRef"))) {
                    continue;
                }
                for (Object p : ((JSONObject) g).getJSONArray("products")) {
                    JSONObject product = (JSONObject) p;
                    if (ref != null && (ref.equals(product.getString("productRef")) || ref.equals(product.getString("productId")))
                            && product.getJSONArray("branches").toList().contains(branch)) {
                        return product;
                    }
                }
            }
        }
        return null;
    }

    private static JSONObject notFound(Services.Call call) {
        return Systems.error(404, "No such product at branch " + call.param("branchRef") + ": "
                + StringUtils.defaultIfEmpty(call.param("productRef"), call.param("productId")));
    }
}
