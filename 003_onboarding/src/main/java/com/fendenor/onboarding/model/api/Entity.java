/*
 * Contract for entities that can save, delete and fetch themselves.
 */
package com.fendenor.onboarding.model.api;

public interface Entity {

    boolean save();

    boolean delete();

    Object fetch();

}
