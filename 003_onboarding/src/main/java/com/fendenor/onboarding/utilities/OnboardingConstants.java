/*
 * Shared constant names: property file names and keys, cloud provider identifiers, application
 * entity names, income and address field keys, and date-time patterns.
 */
package com.fendenor.onboarding.utilities;

import java.util.Arrays;
import java.util.List;

public class OnboardingConstants {
    public static String ENDPOINT_PROPERTIES = "Endpoint.properties";
    public static String CONFIGURATION_PROPERTIES = "OriginationConfiguration.properties";
    public static String ENDPOINT_PROPERTY_REVIEW_INITIATE = "REVIEW.INITIATE";
    public static String CONFIGURATION_RETAIL_MCMS_PURPOSE = "RETAIL.MCMS.PURPOSE";
    public static String CONFIGURATION_SME_MCMS_PURPOSE = "SME.MCMS.PURPOSE";
    public static final String AZURE = "azure";
    public static final String AWS = "aws";
    /**
     * Arrays.asList gives a fixed-size list: add or remove throws UnsupportedOperationException,
     * while set still changes an element for every reader.
     */
    public static final List<String> APPLICATION_ENTITIES = Arrays.asList("ProductSelection",
            "TermsAndCondition", "Funding");
    public static String SALARY = "Salary";
    public static String MONTHLY_INCOME = "MonthlyIncome";
    public static String INCOME_PERIOD = "IncomePeriod";
    public static String HOURS_PER_WEEK = "HoursPerWeek";
    public static String HOURLY = "HOURLY";
    public static String MONTHLY = "MONTHLY";
    public static String ADDRESS_LINE_1 = "AddressLine1";
    public static String ADDRESS_LINE_2 = "AddressLine2";
    public static String STATE = "State";
    public static String CITY = "City";
    public static String ZIP_CODE = "ZipCode";
    public static String COUNTRY = "Country";
    /**
     * Patterns: a four-digit year with two-digit month and day; a form with day name, month name,
     * time, zone offset and year; and month/day/two-digit year.
     */
    public static String DATE_FORMAT_ISO = "yyyy-MM-dd";	
    public static String DATE_FORMAT_DETAILED = "E MMM dd HH:mm:ss Z yyyy";
    public static String DATE_FORMAT_MM_DD_YY = "MM/dd/yy";
    
}
