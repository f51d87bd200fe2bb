/*
 * Carries form analytics events in a shape Jackson can write two ways. Each FormEvent holds
 * numeric ids, an event classification and field-level measurements. Members with their own
 * WireFormat view come out under short names such as tc and et. Everything else falls under the
 * class-level BQFormat view with its snake_case name. Sub types are stored as short codes and are
 * translated to readable names only through the sub_type getter, while BuildMilestonePayload fills
 * the public fields directly and wraps events in formEvents.
 */
package com.fendenor.onboarding.analytics;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonView;
import com.google.api.server.spi.config.ApiResourceProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsPayload {
    
   /**
    * Marker types used only as Jackson view classes; choosing one as the active view when writing
    * selects which set of members appears in the output.
    */
   public static interface BQFormat {};
   public static interface WireFormat {};

   /**
    * Events sent in one payload; print iterates this list, so it must be non-null there.
    */
   public List<FormEvent> formEvents;

   /**
    * Carried as given; besides toString nothing in this class reads it.
    */
   public String requestLogKey;
   
    /**
     * The class-level view makes BQFormat the default for every field and getter that does not
     * declare its own view. That is how the public snake_case fields and the readable sub_type end
     * up together in one output, apart from the short-named WireFormat getters.
     */
    @JsonView(BQFormat.class)
    public static class FormEvent implements Serializable {
        
        private static final long serialVersionUID = 4L;
        /**
         * Maps short sub type codes to readable names; it is filled once in the static block below
         * and afterwards only read, by getSubType.
         */
        private static final Map<String, String> SUB_TYPE_MAP = new HashMap<>();
        public long org_id;
        public long form_id;
        public long form_version_id;
        public long form_transaction_id;
        public long form_session_id;
        public long space_id;
        public long job_id;
        public long job_step_id;
        public long job_action_id;
        
        public MetadataPayload.FormTransaction form_transaction;
        public String form_session;
        
        /**
         * toString returns the label, so string concatenation, as in print and toString, shows
         * Milestone rather than M.
         */
        public enum EventType {
           M("Milestone"), FC("Field Completion"), SC("Section Completion"), FN("Field Navigation"), FV("Field Validation"),
           FH("Field Help"), N("Navigation"), S("Segment"), CL("Click");
           private String label;
           private EventType(String label) {
              this.label = label;
           }
           public String toString() {
              return label;
           }
        }
        
        public enum Trigger {
           S("Submit"), P("Page"), CH("Change"), V("Visit"), CA("Calculation"), PR("Programmatic"), TM("TM");
           private String label;
           private Trigger(String label) {
              this.label = label;
           }
           public String toString() {
              return label;
           }
        }
        
        @ApiResourceProperty(name = "tc")
        public Date time_created;
        
        @ApiResourceProperty(name = "et")
        public EventType event_type;
        
        /**
         * Private unlike the other fields, so its raw and readable forms are reached only through
         * getSubTypeTM and getSubType.
         */
        @ApiResourceProperty(name = "st")
        private String sub_type;            // Short sub type code; getSubType maps it to a readable value if known.
        
        @ApiResourceProperty(name = "tr")
        public Trigger trigger;
        
        @ApiResourceProperty(name = "fm")
        public String form_mode;
        
        @ApiResourceProperty(name = "sn")
        public String section_name;
        
        @ApiResourceProperty(name = "fn")
        public String field_name;
        
        @ApiResourceProperty(name = "fp")
        public String field_path;
        
        @ApiResourceProperty(name = "fs")
        public int field_sequence;
        
        @ApiResourceProperty(name = "ks")
        public int key_strokes;
        
        @ApiResourceProperty(name = "dl")
        public int data_length;
        
        @ApiResourceProperty(name = "tf")
        public int time_in_field;
        
        @ApiResourceProperty(name = "sgn")
        public String segment_name;
        
        @ApiResourceProperty(name = "sgv")
        public String segment_value;
        
        @ApiResourceProperty(name = "pp")
        public String parent_page;
        
        
        static {
           SUB_TYPE_MAP.put("A", "Abandoned");
           SUB_TYPE_MAP.put("OP", "Opened");
           SUB_TYPE_MAP.put("SU", "Submitted");
           SUB_TYPE_MAP.put("SA", "Saved");
           SUB_TYPE_MAP.put("BS", "BackgroundSaved");
           SUB_TYPE_MAP.put("ST", "Started");
           SUB_TYPE_MAP.put("CA", "Cancelled");
           SUB_TYPE_MAP.put("V", "Validation");
           SUB_TYPE_MAP.put("M", "Mandatory");
        }
        
        // The wire format getters use short JSON names to keep encoded messages small.
        // The sub_type getter and setter expose the readable sub type name.
        @JsonView(WireFormat.class)
        @JsonGetter("tc")
        public Date getTimeCreated() {
           return time_created;
        }
        
        @JsonView(WireFormat.class)
        @JsonGetter("et")
        public EventType getEventType() {
           return event_type;
        }
        
        /**
         * Returns the raw code unchanged, so the wire form carries for example SU, where
         * getSubType would give Submitted.
         */
        @JsonView(WireFormat.class)
        @JsonGetter("st")
        public String getSubTypeTM() {
           return sub_type;
        }
        
        @JsonView(WireFormat.class)
        @JsonGetter("tr")
        public Trigger getTrigger() {
           return trigger;
        }
        
        @JsonView(WireFormat.class)
        @JsonGetter("fm")
        public String getFormMode() {
           return form_mode;
        }
        
        @JsonView(WireFormat.class)
        @JsonGetter("sn")
        public String getSectionName() {
           return section_name;
        }
        
        @JsonView(WireFormat.class)
        @JsonGetter("fn")
        public String getFieldName() {
           return field_name;
        }
        
        @JsonView(WireFormat.class)
        @JsonGetter("fp")
        public String getFieldPath() {
           return field_path;
        }
        
        @JsonView(WireFormat.class)
        @JsonGetter("fs")
        public int getFieldSequence() {
           return field_sequence;
        }
        
        @JsonView(WireFormat.class)
        @JsonGetter("ks")
        public int getKeyStrokes() {
           return key_strokes;
        }
        
        @JsonView(WireFormat.class)
        @JsonGetter("dl")
        public int data_length() {
           return data_length;
        }
        
        @JsonView(WireFormat.class)
        @JsonGetter("tf")
        public int getTimeInField() {
           return time_in_field;
        }
        
        @JsonView(WireFormat.class)
        @JsonGetter("sgn")
        public String getSegmentName() {
           return segment_name;
        }
        
        @JsonView(WireFormat.class)
        @JsonGetter("sgv")
        public String getSegmentValue() {
           return segment_value;
        }
        
        @JsonView(WireFormat.class)
        @JsonGetter("pp")
        public String getParentPage() {
           return parent_page;
        }
        
        /**
         * Looks the stored code up in SUB_TYPE_MAP and falls back to the code itself. SU becomes
         * Submitted, an unmapped XY stays XY, and a null code yields null because the map has no
         * null key.
         */
        @JsonGetter("sub_type")
        public String getSubType() {
           String newSubType = SUB_TYPE_MAP.get(sub_type);
           if (newSubType != null)
              return newSubType;
           return sub_type;
        }
        
        /**
         * Stores the value without translating it. A readable name set here, such as Submitted,
         * finds no map entry and is later returned unchanged by both getters.
         */
        @JsonSetter("sub_type")
        public void setSubType(String sub_type) {
           this.sub_type = sub_type;
        }

        /**
         * Lists every field including the raw sub type code, not its readable name.
         */
        @Override
        public String toString() {
           return "FormEvent [org_id=" + org_id + ", form_id=" + form_id + ", form_version_id=" + form_version_id
                 + ", form_transaction_id=" + form_transaction_id + ", form_session_id=" + form_session_id
                 + ", space_id=" + space_id + ", job_id=" + job_id + ", job_step_id=" + job_step_id + ", job_action_id="
                 + job_action_id + ", form_transaction=" + form_transaction + ", form_session=" + form_session
                 + ", time_created=" + time_created + ", event_type=" + event_type + ", sub_type=" + sub_type
                 + ", trigger=" + trigger + ", form_mode=" + form_mode + ", section_name=" + section_name
                 + ", field_name=" + field_name + ", field_path=" + field_path + ", field_sequence=" + field_sequence
                 + ", key_strokes=" + key_strokes + ", data_length=" + data_length + ", time_in_field=" + time_in_field
                 + ", segment_name=" + segment_name + ", segment_value=" + segment_value + ", parent_page=" + parent_page
                 + "]";
        }
    }

    @Override
    public String toString() {
       return "AnalyticsPayload [formEvents=" + formEvents + ", requestLogKey=" + requestLogKey + "]";
    }
    
    /**
     * Debug output to standard error, one line per event with its type label and section name;
     * throws NullPointerException when formEvents is null.
     */
    public void print() {
       for (FormEvent event : formEvents)
          System.err.println("Event: " + event.event_type + " - " + event.section_name);
    }
}
