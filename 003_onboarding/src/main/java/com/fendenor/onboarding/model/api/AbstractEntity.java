/*
 * Abstract base for entities that keeps a chainable flag marking whether the entity is new.
 */
package com.fendenor.onboarding.model.api;

public abstract class AbstractEntity implements Entity {

    private boolean isNew;

    public boolean isNew() {
        return isNew;
    }

    public AbstractEntity setNew(boolean aNew) {
        isNew = aNew;
        return this;
    }
}
