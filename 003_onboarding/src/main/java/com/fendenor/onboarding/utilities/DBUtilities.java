/*
 * Builds OData filter strings by joining field, operator and value with spaces and chaining
 * clauses with and.
 */
package com.fendenor.onboarding.utilities;

public class DBUtilities {
	private static final String SPACE = " ";
	public static final String EQUALS = "eq";
	public static final String AND = "and";

	public static String buildODataFilterQuery(String field, String op, String value) {
		StringBuilder sb = new StringBuilder();
		sb.append(field).append(SPACE).append(op).append(SPACE).append(value);
		return sb.toString();
	}

	/**
	 * Example: ("a eq 1", "b eq 2") gives "a eq 1 and b eq 2"; no arguments give an empty string.
	 */
	public static String CombineQueriesWithAnd(String... queries) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < queries.length; i++) {
			sb.append(queries[i]);
			if (i != queries.length - 1) {
				sb.append(SPACE).append(AND).append(SPACE);
			}
		}
		return sb.toString();
	}

}
