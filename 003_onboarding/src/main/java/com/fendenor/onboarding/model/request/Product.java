/*
 * Request holder for one product choice: product and branch references, currency, amount, term and
 * purpose, all kept as plain strings. Each setter returns the same instance, so a caller can chain
 * calls such as new Product().setCurrency(c).setAmount(a). No value is checked, trimmed or
 * converted, so amount and term stay exactly the text that was set, and any field never set reads
 * back as null.
 */
package com.fendenor.onboarding.model.request;

public class Product {

    private String productRef;
    private String branchRef;
    private String currency;
    private String amount;
    private String term;
    private String purpose;

    public String getProductRef() {
        return productRef;
    }

    public Product setProductRef(String productRef) {
        this.productRef = productRef;
        return this;
    }

    public String getBranchRef() {
        return branchRef;
    }

    public Product setBranchRef(String branchRef) {
        this.branchRef = branchRef;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public Product setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public String getAmount() {
        return amount;
    }

    public Product setAmount(String amount) {
        this.amount = amount;
        return this;
    }

    public String getTerm() {
        return term;
    }

    public Product setTerm(String term) {
        this.term = term;
        return this;
    }

    public String getPurpose() {
        return purpose;
    }

    public Product setPurpose(String purpose) {
        this.purpose = purpose;
        return this;
    }
}
