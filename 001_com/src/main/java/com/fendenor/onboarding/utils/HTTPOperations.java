/*
 * Declares an empty public class, HTTPOperations, with no fields or methods.
 */
package com.fendenor.onboarding.utils;

public class HTTPOperations {

}
