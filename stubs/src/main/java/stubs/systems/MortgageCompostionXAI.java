/* Stand-in for the mortgage recommendation service with explanations (serviceId MortgageCompostionXAI): options for a
   mortgage, a remortgage or a partitioned simulation, computed from the applicant's figures, each with the reasons
   that decided it */
package stubs.systems;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Services;

public class MortgageCompostionXAI {
    /** Income multiple a lender allows at most. */
    private static final BigDecimal INCOME_MULTIPLE = new BigDecimal("4.5");

    static Object handle(Services.Call call) {
        String key = System.getProperty("XAI_SECURITY_KEY", System.getenv("XAI_SECURITY_KEY"));
        if (key == null || !key.equals(call.param("key"))) {
            return new JSONObject().put("status", 401).put("message", "Invalid security key");
        }
        try {
            switch (call.operationId) {
            case "getMortgageXAI":
                return mortgage(call, null);
            case "getRemortgageXAI":
                return mortgage(call, number(call, "outstandingLoanAmount").add(optNumber(call, "additionalLoanAmount")));
            case "getMortgageSimulationXAI":
                JSONArray results = new JSONArray();
                JSONArray partitions = new JSONArray(call.param("mortgagePartitions"));
                for (int i = 0; i < partitions.length(); i++) {
                    JSONObject partition = partitions.getJSONObject(i);
                    results.put(option(partition.getString("mortgageType"), partition.getInt("fixedInterestTerm"),
                            new BigDecimal(partition.get("amount").toString()), number(call, "propertyPrice"),
                            number(call, "maxTermLength").intValue(), new JSONArray().put("Partition " + (i + 1)
                                    + " amount chosen by the applicant")));
                }
                return new JSONObject().put("results", results);
            default:
                return null;
            }
        } catch (RuntimeException e) {
            return new JSONObject().put("status", 400).put("message", "Invalid request: " + e.getMessage());
        }
    }

    /** One option per mortgage type and fixed term; the loan is the largest the constraints allow. */
    private static JSONObject mortgage(Services.Call call, BigDecimal requested) {
        BigDecimal price = number(call, "propertyPrice");
        BigDecimal maxPayment = number(call, "maxMonthlyPayment");
        int termYears = number(call, "maxTermLength").intValue();
        JSONArray results = new JSONArray();
        for (Object type : list(call.param("mortgageTypes"))) {
            for (Object fixed : list(call.param("fixedInterestTerms"))) {
                JSONArray reasons = new JSONArray();
                BigDecimal loan = requested != null ? requested : price.subtract(optNumber(call, "maxDeposit"));
                reasons.put((requested != null ? "Outstanding plus additional amount " : "Property price less deposit ")
                        + loan.toPlainString());
                loan = limit(loan, number(call, "income").multiply(INCOME_MULTIPLE), "Income multiple of 4.5", reasons);
                if (StringUtils.isNotBlank(call.param("maxLoanAmount"))) {
                    loan = limit(loan, number(call, "maxLoanAmount"), "Maximum loan amount", reasons);
                }
                int years = Integer.parseInt(fixed.toString().replaceAll("\\D", ""));
                BigDecimal rate = rate(type.toString(), years, loan, price);
                BigDecimal perUnit = payment(type.toString(), BigDecimal.ONE, rate, termYears);
                loan = limit(loan, maxPayment.divide(perUnit, 0, RoundingMode.DOWN), "Maximum monthly payment "
                        + maxPayment.toPlainString(), reasons);
                results.put(option(type.toString(), years, loan, price, termYears, reasons));
            }
        }
        return new JSONObject().put("results", results);
    }

    private static JSONObject option(String type, int fixedYears, BigDecimal loan, BigDecimal price, int termYears,
            JSONArray reasons) {
        BigDecimal rate = rate(type, fixedYears, loan, price);
        return new JSONObject().put("mortgageType", type).put("fixedInterestTerm", fixedYears)
                .put("loanAmount", loan.setScale(2, RoundingMode.HALF_UP).toPlainString())
                .put("loanToValue", loan.multiply(BigDecimal.valueOf(100)).divide(price, 2, RoundingMode.HALF_UP).toPlainString())
                .put("interestRate", rate.toPlainString()).put("termLength", termYears)
                .put("monthlyPayment", payment(type, loan, rate, termYears).setScale(2, RoundingMode.HALF_UP).toPlainString())
                .put("explanation", reasons.put("Rate " + rate.toPlainString() + "% for " + fixedYears
                        + " years fixed" + (loanToValueAbove80(loan, price) ? ", loan to value above 80%" : "")));
    }

    private static BigDecimal limit(BigDecimal loan, BigDecimal cap, String reason, JSONArray reasons) {
        if (loan.compareTo(cap) > 0) {
            reasons.put(reason + " limits the loan to " + cap.toPlainString());
            return cap;
        }
        return loan;
    }

    /** 3.90% plus 0.15 a fixed year, 0.30 more interest only, 0.50 more above 80% loan to value. */
    private static BigDecimal rate(String type, int fixedYears, BigDecimal loan, BigDecimal price) {
        BigDecimal rate = new BigDecimal("3.90").add(new BigDecimal("0.15").multiply(BigDecimal.valueOf(fixedYears)));
        if (type.toLowerCase().contains("interest")) {
            rate = rate.add(new BigDecimal("0.30"));
        }
        return loanToValueAbove80(loan, price) ? rate.add(new BigDecimal("0.50")) : rate;
    }

    private static boolean loanToValueAbove80(BigDecimal loan, BigDecimal price) {
        return loan.multiply(BigDecimal.valueOf(5)).compareTo(price.multiply(BigDecimal.valueOf(4))) > 0;
    }

    private static BigDecimal payment(String type, BigDecimal loan, BigDecimal rate, int termYears) {
        BigDecimal monthly = rate.divide(BigDecimal.valueOf(1200), MathContext.DECIMAL64);
        if (type.toLowerCase().contains("interest")) {
            return loan.multiply(monthly);
        }
        return loan.multiply(monthly).divide(BigDecimal.ONE.subtract(BigDecimal.ONE.add(monthly)
                .pow(-termYears * 12, MathContext.DECIMAL64)), MathContext.DECIMAL64);
    }

    private static JSONArray list(String text) {
        return text.trim().startsWith("[") ? new JSONArray(text) : new JSONArray(text.split("\\s*,\\s*"));
    }

    private static BigDecimal number(Services.Call call, String name) {
        return new BigDecimal(call.param(name));
    }

    private static BigDecimal optNumber(Services.Call call, String name) {
        return StringUtils.isBlank(call.param(name)) ? BigDecimal.ZERO : number(call, name);
    }
}
