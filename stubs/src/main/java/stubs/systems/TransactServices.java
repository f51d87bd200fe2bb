/* Stand-in for the core banking schedule service (serviceId TransactServices, operation FetchPaymentSchedule): the
   monthly repayment schedule of an annuity loan, computed from amount, interest rate and term */
package stubs.systems;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDate;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Services;

public class TransactServices {

    static Object handle(Services.Call call) {
        if (!"FetchPaymentSchedule".equals(call.operationId)) {
            return null;
        }
        BigDecimal amount;
        BigDecimal rate;
        int months;
        try {
            if (StringUtils.isBlank(call.param("ProductId"))) {
                throw new IllegalArgumentException("ProductId is required");
            }
            amount = new BigDecimal(call.param("Amount").replace(",", ""));
            rate = new BigDecimal(call.param("InterestRate"));
            months = Integer.parseInt(StringUtils.removeEnd(call.param("Term"), "Y")) * 12;
            if (amount.signum() <= 0 || rate.signum() < 0 || months <= 0) {
                throw new IllegalArgumentException("Amount, InterestRate and Term must be positive");
            }
        } catch (RuntimeException e) {
            return new JSONObject().put("header", new JSONObject().put("status", "failed"))
                    .put("error", new JSONObject().put("message", "Invalid schedule request: " + e.getMessage()));
        }
        BigDecimal monthlyRate = rate.divide(BigDecimal.valueOf(1200), MathContext.DECIMAL64);
        BigDecimal payment = monthlyRate.signum() == 0 ? amount.divide(BigDecimal.valueOf(months), 2, RoundingMode.HALF_UP)
                : amount.multiply(monthlyRate).divide(BigDecimal.ONE.subtract(BigDecimal.ONE.add(monthlyRate)
                        .pow(-months, MathContext.DECIMAL64)), 2, RoundingMode.HALF_UP);
        LocalDate start = LocalDate.now();
        JSONArray body = new JSONArray().put(row(start, BigDecimal.ZERO, amount, BigDecimal.ZERO, BigDecimal.ZERO));
        BigDecimal balance = amount;
        for (int i = 1; i <= months; i++) {
            BigDecimal interest = balance.multiply(monthlyRate).setScale(2, RoundingMode.HALF_UP);
            BigDecimal principal = i == months ? balance : payment.subtract(interest).min(balance);
            balance = balance.subtract(principal);
            body.put(row(start.plusMonths(i), principal.add(interest), balance, principal, interest));
        }
        return new JSONObject().put("header", new JSONObject().put("status", "success")
                .put("customerId", call.param("CustomerId")).put("productId", call.param("ProductId")))
                .put("body", body);
    }

    private static JSONObject row(LocalDate due, BigDecimal total, BigDecimal outstanding, BigDecimal principal,
            BigDecimal interest) {
        return new JSONObject().put("dueDate", due.toString()).put("scheduleDetails", new JSONArray()
                .put(new JSONObject().put("totalPayment", text(total)).put("outstandingAmount", text(outstanding))
                        .put("propertyType", "PRINCIPAL").put("propertyAmount", text(principal)))
                .put(new JSONObject().put("propertyType", "INTEREST").put("propertyAmount", text(interest))));
    }

    private static String text(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
