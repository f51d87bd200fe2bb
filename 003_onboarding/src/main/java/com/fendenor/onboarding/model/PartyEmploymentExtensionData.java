package com.fendenor.onboarding.model;

/**
 * Key type of PartyEmployments.extensionData. Its constants are not named anywhere in the code;
 * Jackson binds extensionData through the raw-Map setter, so the keys stay plain field names.
 */
public enum PartyEmploymentExtensionData {
}
