/*
 * Holds the record sent to the EventConsumer metadata method: one organization, space, form, form
 * version and form transaction. These are public fields that Jackson writes with the WireFormat
 * view, with dates as yyyy-MM-dd'T'HH:mm:ssXXX text. Every entity extends UniqueBqStorable for its
 * id, which in turn extends BqStorable for last_updated and Serializable. Each entity's equals and
 * hashCode combine the id with its own fields and leave out last_updated, so two records differing
 * only in that date compare equal.
 */
package com.fendenor.onboarding.analytics;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * This class has no equals or hashCode of its own, so two payloads compare by identity even when
 * their entities are equal.
 */
public class MetadataPayload {

    /**
     * Organization refers to its spaces by id in space_ids.
     */
    public static class Organization extends UniqueBqStorable {
        /**
         * Increment the major version if the properties are rearranged or removed
         * Increment the minor version if properties are added
         */
        private static final long serialVersionUID = (long)4;

        public String name;
        public String code;
        public List<Long> space_ids;

        @Override
        public int hashCode() {
            // super.id is the inherited id; Objects.hash boxes it and accepts a null name, code or
            // list.
            return Objects.hash(
                    super.id,
                    this.name,
                    this.code,
                    this.space_ids
            );
        }

        @Override
        public boolean equals(Object o) {
            // instanceof also rejects null, so equals(null) is false; an instance of a subclass
            // still passes this check.
            if (!(o instanceof Organization)) {
                return false;
            }
            Organization other = (Organization) o;
            // id is a primitive long, so == compares values; the other fields use Objects.equals,
            // where two nulls count as equal. Lists compare element by element in order, so
            // space_ids [1, 2] and [2, 1] differ.
            return this.id == other.id
                    && Objects.equals(this.name, other.name)
                    && Objects.equals(this.code, other.code)
                    && Objects.equals(this.space_ids, other.space_ids);
        }

        @Override
        public String toString() {
            // id and last_updated are left out, so two organizations with the same name, code and
            // spaces print identically.
            return "Organization [name=" + name + ", code=" + code + ", space_ids="
                    + space_ids + "]";
        }

    }

    /**
     * Space keeps its organization ids in org_ids, compared in list order just like
     * Organization.space_ids.
     */
    public static class Space extends UniqueBqStorable {
        /**
         * Increment the major version if the properties are rearranged or removed
         * Increment the minor version if properties are added
         */
        private static final long serialVersionUID = (long)4;

        public String name;
        public List<Long> org_ids;

        @Override
        public int hashCode() {
            // Hashes exactly the fields that equals compares: id, name and org_ids.
            return Objects.hash(
                    super.id,
                    this.name,
                    this.org_ids
            );
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Space)) {
                return false;
            }
            Space other = (Space) o;
            return this.id == other.id
                    && Objects.equals(this.name, other.name)
                    && Objects.equals(this.org_ids, other.org_ids);
        }

        @Override
        public String toString() {
            // Like Organization, this prints neither id nor last_updated.
            return "Space [name=" + name + ", org_ids=" + org_ids + "]";
        }
    }

    /**
     * Form belongs to one organization through org_id, a primitive long that is 0 when unset.
     */
    public static class Form extends UniqueBqStorable {
        /**
         * Increment the major version if the properties are rearranged or removed
         * Increment the minor version if properties are added
         */
        private static final long serialVersionUID = (long)3;

        public long org_id;
        public String name;
        public String code;

        @Override
        public int hashCode() {
            return Objects.hash(
                    super.id,
                    this.org_id,
                    this.name,
                    this.code
            );
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Form)) {
                return false;
            }
            Form other = (Form) o;
            // Both ids are primitive longs compared with ==, so an unset org_id of 0 equals
            // another unset one.
            return this.id == other.id
                    && this.org_id == other.org_id
                    && Objects.equals(this.name, other.name)
                    && Objects.equals(this.code, other.code);
        }

        @Override
        public String toString() {
            return "Form [org_id=" + org_id + ", name=" + name + ", code="
                    + code + "]";
        }

    }

    /**
     * FormVersion ties a version to its form and organization by id. version_number is text, so
     * "1.10" and "1.1" are different values.
     */
    public static class FormVersion extends UniqueBqStorable {
        /**
         * Increment the major version if the properties are rearranged or removed
         * Increment the minor version if properties are added
         */
        private static final long serialVersionUID = (long)3;

        public long org_id;
        public long form_id;
        public String version_number;

        @Override
        public int hashCode() {
            return Objects.hash(
                    super.id,
                    this.org_id,
                    this.form_id,
                    this.version_number
            );
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FormVersion)) {
                return false;
            }
            FormVersion other = (FormVersion) o;
            // Compares the same four fields that hashCode uses: id, org_id, form_id and
            // version_number.
            return this.id == other.id
                    && this.org_id == other.org_id
                    && this.form_id == other.form_id
                    && Objects.equals(this.version_number, other.version_number);
        }

        @Override
        public String toString() {
            return "FormVersion [org_id=" + org_id + ", form_id=" + form_id
                    + ", version_number=" + version_number + "]";
        }

    }

    /**
     * Links a transaction to its organization, space, form and form version by id, plus job
     * fields, time_opened, tracking_code and form categories.
     */
    public static class FormTransaction extends UniqueBqStorable {
        /**
         * Increment the major version if the properties are rearranged or removed
         * Increment the minor version if properties are added
         */
        private static final long serialVersionUID = (long)4;

        public long org_id;
        public long space_id;
        public long form_id;
        public long form_version_id;
        public boolean authenticated_flag;
        public String job_type;
        public long job_id;
        public long job_step_id;
        public long job_action_id;
        /**
         * The mapper setup in SendPayloadToAnalytics writes this as text with a zone offset rather
         * than as epoch milliseconds.
         */
        public Date time_opened;
        public String tracking_code;
        //additonal info regarding the Forms
        public List<String> form_categories;

        @Override
        public int hashCode() {
            // Hashes eleven values and leaves out job_step_id and job_action_id. equals still
            // compares those two, so equal objects always hash alike, and transactions differing
            // only in them simply share a hash.
            return Objects.hash(
                    super.id,
                    this.org_id,
                    this.space_id,
                    this.form_id,
                    this.form_version_id,
                    this.authenticated_flag,
                    this.job_type,
                    this.job_id,
                    this.time_opened,
                    this.tracking_code,
                    this.form_categories
            );
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FormTransaction)) {
                return false;
            }
            FormTransaction other = (FormTransaction) o;
            // Compares all thirteen fields: primitives with ==, and job_type, time_opened,
            // tracking_code and form_categories with Objects.equals, where two Dates are equal
            // when they hold the same millisecond instant.
            return this.id == other.id
                    && this.org_id == other.org_id
                    && this.space_id == other.space_id
                    && this.form_id == other.form_id
                    && this.form_version_id == other.form_version_id
                    && this.authenticated_flag == other.authenticated_flag
                    && Objects.equals(this.job_type, other.job_type)
                    && this.job_id == other.job_id
                    && this.job_step_id == other.job_step_id
                    && this.job_action_id == other.job_action_id
                    && Objects.equals(this.time_opened, other.time_opened)
                    && Objects.equals(this.tracking_code, other.tracking_code)
                    && Objects.equals(this.form_categories, other.form_categories);
        }

        @Override
        public String toString() {
            // Unlike the other entities, this string includes id; last_updated is still left out.
            return "FormTransaction [id=" + id + ", org_id=" + org_id
                    + ", space_id=" + space_id + ", form_id=" + form_id
                    + ", form_version_id=" + form_version_id
                    + ", authenticated_flag=" + authenticated_flag
                    + ", job_type=" + job_type + ", job_id=" + job_id
                    + ", job_step_id=" + job_step_id 
		    + ", job_action_id=" + job_action_id 
                    + ", time_opened=" + time_opened
                    + ", tracking_code=" + tracking_code
                    + ", form_categories=" + form_categories + "]";
        }

    }

    /**
     * Adds a unique id to the fields common to every entity
     * (object, not table) requiring storage in BigQuery
     */
    public static abstract class UniqueBqStorable extends BqStorable {
        /**
         * Increment the major version if the properties are rearranged or removed
         * Increment the minor version if properties are added
         */
        private static final long serialVersionUID = (long)2;
        /**
         * Defaults to 0; every entity's equals and hashCode include it.
         */
        public long id;

        public UniqueBqStorable() {
            super();
        }

        @Override
        public String toString() {
            // All five entity classes override this, so none of them ever prints this text.
            return "UniqueBqStorable [id=" + id + "]";
        }

    }

    /*
     * This is the abstract top-level class holding the properties common
     * to every entity requiring storage in BigQuery.
     */
    public static abstract class BqStorable implements Serializable {
        /**
         * Increment the major version if the properties are rearranged or removed
         * Increment the minor version if properties are added
         */
        private static final long serialVersionUID = (long)2;
        /**
         * No entity's equals, hashCode or toString reads this; only BqStorable.toString prints it,
         * and every entity overrides that method.
         */
        public Date last_updated;

        public BqStorable() {
            super();
        }

        @Override
        public String toString() {
            return "BqStorable [last_updated=" + last_updated + "]";
        }
    }

    /**
     * Any of these fields may be null; under Jackson's default settings, a null field is written
     * as JSON null.
     */
    public Organization organization;
    public Space space;
    public Form form;
    public FormVersion formVersion;
    public FormTransaction formTransaction;

    @Override
    public String toString() {
        // Nests each entity's own toString, so formTransaction is the only entity whose id appears
        // here.
        return "MetadataPayload [organization=" + organization + ", space="
                + space + ", form=" + form + ", formVersion=" + formVersion
                + ", formTransaction=" + formTransaction + "]";
    }
}
