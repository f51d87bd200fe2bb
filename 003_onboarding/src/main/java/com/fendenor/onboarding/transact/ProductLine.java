/*
 * Two product lines, deposits and accounts, with no extra data.
 */
package com.fendenor.onboarding.transact;

public enum ProductLine {
    DEPOSITS,
    ACCOUNTS
}
