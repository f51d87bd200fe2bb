/*
 * JUnit tests that send onboarding operations to a stub runner as JSON script lines, then check
 * the answers. Some checks read the returned JSON, others read stored entity items or customer
 * rows, so one call's effects can be seen in several stores. The runner keeps a session (user id
 * and attributes) across calls within a test, so order matters: start creates the application and
 * prospect user, then signs in, and every later operation runs as that user. Error cases are
 * checked through the dbpErrCode and dbpErrMsg fields of the answer, not through exceptions.
 */
package com.fendenor.onboarding.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.Runner;
import stubs.systems.DBXDBServices;

/** Applicant data, co-applicant, lead and prospect jobs, driven through the runner as script lines. */
class ApplicantDataJobsTest {
    /**
     * Package prefix joined to class names in a line's "pre" array to name the preprocessors that
     * run before the operation.
     */
    private static final String PRE = "com.fendenor.onboarding.preprocessor.";
    private final Runner runner = new Runner();
    /**
     * Appended to every generated email, and to one party id, so addresses differ from one test
     * instance to the next.
     */
    private final String tag = String.valueOf(System.nanoTime());
    private String applicationId;
    private String userId;

    /**
     * Builds {"op", "params", "pre": [...]} and returns the runner's answer; with no pre
     * arguments, "pre" is an empty array.
     */
    private JSONObject op(String op, JSONObject params, String... pre) {
        return runner.run(new JSONObject().put("op", op).put("params", params).put("pre", new JSONArray(pre)));
    }

    private JSONObject person(String first, String mail) {
        return new JSONObject().put("FirstName", first).put("LastName", "Berg").put("Email", mail + tag + "@example.org")
                .put("MobileCountryCode", "+44").put("MobileNumber", "7700900123").put("DateOfBirth", "1990-04-01")
                .put("BranchReference", "GB0010001");
    }

    /**
     * Returns the parsed "entry" string of the first matching entity item, or an empty object when
     * none match; the delete check at the end relies on that empty object.
     */
    private JSONObject item(String def, String key, String name) {
        JSONArray items = op("DataStorageAPIs/getEntityItem", new JSONObject().put("entityDefinitionCode", def)
                .put("key", key).put("name", name)).getJSONArray("entityItems");
        return items.isEmpty() ? new JSONObject() : new JSONObject(items.getJSONObject(0).getString("entry"));
    }

    /**
     * A sign-in uses a "login" key in place of "op"; userId is overwritten from the session after
     * each sign-in.
     */
    private void login() {
        runner.run(new JSONObject().put("login", "ProspectLogin/login").put("params", new JSONObject())
                .put("pre", new JSONArray().put(PRE + "ProspectLoginPreprocessor")));
        userId = runner.getSession().getUserId();
    }

    /** Application, prospect user and sign-in; with a lead, signs in again so the lead is in the identity. */
    private String start(String formCode, boolean lead) {
        // Stored in the field, because item lookups and assertions in the tests key on it.
        applicationId = op("CreateApplicationOperation", new JSONObject().put("FormCode", formCode)
                .put("ProductGroupRef", "Accounts")).getString("id");
        op("CreateUserOperation", new JSONObject());
        login();
        // Callers that ask for no lead ignore this null.
        if (!lead) {
            return null;
        }
        // The lead takes the current userId as its id and uses the same anna<tag> address that
        // person("Anna", "anna") builds, so the lead and the applicant profile share an email.
        String leadId = op("CreateLeadOperation", new JSONObject().put("id", userId).put("firstName", "Anna")
                .put("email", "anna" + tag + "@example.org").put("phoneNumber", "+44-7700900123")).getString("leadId");
        login();
        return leadId;
    }

    @Test
    void personalInfoJobs() {
        String leadId = start("onboarding", true);
        // The lead's alternate-identity item carries the prospect user id as identityNumber.
        assertEquals(userId, item("lead", leadId, "AlternateIdentity_Infinity").getString("identityNumber"));
        // A lead with only a first name is rejected with 73100.
        assertEquals("73100", op("CreateLeadOperation", new JSONObject().put("firstName", "x")).getString("dbpErrCode"));

        JSONObject anna = person("Anna", "anna").put("ApplicantType", "Applicant").put("Application_id", applicationId);
        assertEquals(applicationId, op("CreateProspectProfileOperation", anna, PRE + "PersonalInfoPreprocessor")
                .getString("Application_id"));
        // The applicant metadata item, named with the user id, records the lead from start,
        // linking the profile to it.
        assertEquals(leadId, item("onboarding", applicationId, "ApplicantMetaData_" + userId).getString("LeadId"));
        // Copies anna through toString, so blanking FirstName here leaves anna unchanged for the
        // update below.
        assertEquals("71000", op("CreateProspectProfileOperation", new JSONObject(anna.toString()).put("FirstName", ""))
                .getString("dbpErrCode"));

        // The applicant's record comes back typed Owner; its ID is passed as EntityId in the
        // updates below.
        JSONObject read = op("GetPersonalInfoOperation", new JSONObject().put("ApplicantType", "Applicant"));
        assertEquals("Owner", read.getString("Type"));
        // anna is changed in place here, so the copy taken a few lines below also carries
        // objectID, LastName Lund and EntityId.
        op("UpdateProspectProfileOperation", anna.put("objectID", "PersonalInfo").put("LastName", "Lund")
                .put("EntityId", read.getString("ID")));
        // One update reaches three stores: the onboarding PersonalInfo item, the lead item and the
        // customer row.
        assertEquals("Lund", item("onboarding", applicationId, "PersonalInfo_" + userId).getString("LastName"));
        assertEquals("Lund", item("lead", leadId, "Lead").getString("lastName"));
        assertEquals("Lund", op("DBXDBServices/dbxdb_customer_get", new JSONObject().put("$filter", "id eq " + userId))
                .getJSONArray("customer").getJSONObject(0).getString("LastName"));
        // A malformed email gives 73200 from this update, while the validation operation below
        // reports 73207 for the same kind of input.
        assertEquals("73200", op("UpdateProspectProfileOperation", new JSONObject(anna.toString()).put("Email", "x@"))
                .getString("dbpErrCode"));

        // This update returns the application id under "id", not under "Application_id".
        assertEquals(applicationId, op("UpdatePersonalInfoOperation", new JSONObject().put("DigitalProfileId", userId)
                .put("EntityId", read.getString("ID")).put("MiddleName", "Maria")).getString("id"));
        assertEquals("Maria", item("onboarding", applicationId, "PersonalInfo_" + userId).getString("MiddleName"));
        // Without DigitalProfileId and EntityId the update fails with 71000.
        assertEquals("71000", op("UpdatePersonalInfoOperation", new JSONObject().put("MiddleName", "M"))
                .getString("dbpErrCode"));
        // Supplying Application_id through PersonalInfoPreprocessor gives 73009.
        assertEquals("73009", op("GetPersonalInfoOperation", new JSONObject().put("Application_id", applicationId),
                PRE + "PersonalInfoPreprocessor").getString("dbpErrCode"));
        assertFalse(op("ValidatePersonalInfoDataOperation", person("Anna", "a")).has("dbpErrCode"));
        // Validation errors are reported as "field:code" in dbpErrMsg.
        assertEquals("Email:73207", op("ValidatePersonalInfoDataOperation", person("Anna", "a@"))
                .getString("dbpErrMsg"));
    }

    @Test
    void identityAddressAndIncomeJobs() {
        start("onboarding", false);
        // The hyphenated last name is checked again later, in the PrimaryApplicant section of the
        // application details.
        op("CreateProspectProfileOperation", person("Anna", "anna").put("ApplicantType", "Applicant").put("LastName", "Okafor-Lind"));
        // The same document number goes in both IdNum and IdNumber; the read-back below returns
        // IdNumber, and IDType Passport is stored on the customer row as ID_PASSPORT.
        JSONObject identity = new JSONObject().put("objectID", "IdentityInfo").put("ApplicantType", "Applicant")
                .put("IDType", "Passport").put("IdNum", "P1234567").put("IdNumber", "P1234567")
                .put("TaxIdNum", "AB123456").put("ExpirationDate", "2030-01-01");
        assertEquals(applicationId, op("UpdateIdentityInfoOperation", identity).getString("Application_id"));
        assertEquals("ID_PASSPORT", op("DBXDBServices/dbxdb_customer_get", new JSONObject().put("$filter",
                "id eq " + userId)).getJSONArray("customer").getJSONObject(0).getString("IDType_id"));
        assertEquals("P1234567", op("GetIdentityInfoOperation", new JSONObject().put("ApplicantType", "Applicant"))
                .getString("IdNumber"));
        // put changes identity in place; an empty mandatory field yields code 73202, whereas a
        // badly formed value (Email, Salary) yields 73207.
        assertEquals("IdNum:73202", op("UpdateIdentityInfoOperation", identity.put("IdNum", "")).getString("dbpErrMsg"));

        JSONObject address = new JSONObject().put("objectID", "AddressInfo").put("ApplicantType", "Applicant")
                .put("AddressLine1", "1 High St").put("City", "Stratford-upon-Avon").put("Zipcode", "LS11AA");
        // Address and income updates return the application id under "id", unlike the identity
        // update, which returns Application_id.
        assertEquals(applicationId, op("UpdateAddressInfoOperation", address).getString("id"));
        assertEquals("Stratford-upon-Avon", op("GetAddressInfoOperation", new JSONObject().put("ApplicantType", "Applicant"))
                .getString("City"));
        assertEquals("AddressLine1:73202", op("UpdateAddressInfoOperation", address.put("AddressLine1", ""))
                .getString("dbpErrMsg"));

        JSONObject income = new JSONObject().put("objectID", "IncomeEmploymentInfo").put("ApplicantType", "Applicant")
                .put("Salary", "52000").put("IncomePeriod", "Yearly").put("Occupation", "Engineer");
        assertEquals(applicationId, op("UpdateIncomeEmploymentInfoOperation", income).getString("id"));
        assertEquals("Engineer", op("GetIncomeEmploymentInfoOperation", new JSONObject().put("ApplicantType",
                "Applicant")).getString("Occupation"));
        // A non-numeric salary is a format error, 73207.
        assertEquals("Salary:73207", op("UpdateIncomeEmploymentInfoOperation", income.put("Salary", "lots"))
                .getString("dbpErrMsg"));

        // The co-applicant is created only so the details call below can be checked.
        op("createCoApplicantsOperation", person("Bo", "bo").put("objectID", "CoApplicant"));
        // The details gather every section: co-applicants, their metadata and the primary
        // applicant's sections.
        JSONObject details = op("GetApplicationDetails", new JSONObject().put("ApplicationId", applicationId)
                .put("FormCode", "onboarding"));
        assertEquals("Bo", details.getJSONArray("CoApplicants").getJSONObject(0).getJSONObject("PersonalInfo").getString("FirstName"));
        JSONObject boMeta = details.getJSONObject("MetaData").getJSONArray("CoApplicants").getJSONObject(0);
        // The co-applicant's metadata links a lead and a digital profile, and the date of birth
        // reaches both.
        assertEquals("1990-04-01", item("lead", boMeta.getString("LeadId"), "Lead").getString("dateOfBirth"));
        assertEquals("1990-04-01", op("DBXDBServices/dbxdb_customer_get", new JSONObject().put("$filter", "id eq "
                + boMeta.getString("DigitalProfileId"))).getJSONArray("customer").getJSONObject(0).getString("DateOfBirth"));
        // The income section appears under IncomeEmployment, not under the IncomeEmploymentInfo
        // objectID used to write it.
        JSONObject sections = details.getJSONObject("PrimaryApplicant");
        assertEquals("Okafor-Lind", sections.getJSONObject("PersonalInfo").getString("LastName"));
        assertEquals("P1234567", sections.getJSONObject("IdentityInfo").getString("IdNumber"));
        assertEquals("Stratford-upon-Avon", sections.getJSONObject("AddressInfo").getString("City"));
        assertEquals("52000", sections.getJSONObject("IncomeEmployment").getString("Salary"));
    }

    @Test
    void coApplicantJobs() throws InterruptedException {
        start("onboarding", false);
        JSONObject bo = person("Bo", "bo").put("objectID", "CoApplicant");
        // Index identifies a co-applicant in the later get, update and delete calls.
        String first = op("createCoApplicantsOperation", bo).getString("Index");
        // Waits just over a second, so the two creations fall in different seconds; the test then
        // treats the two returned Index values as distinct keys.
        Thread.sleep(1100);
        String second = op("createCoApplicantsOperation", person("Cy", "cy").put("objectID", "CoApplicant"))
                .getString("Index");
        // bo is changed in place; a blank LastName is rejected and adds no co-applicant, because
        // the count below stays 2.
        assertEquals("LastName:73202", op("createCoApplicantsOperation", bo.put("LastName", "")).getString("dbpErrMsg"));
        // The count comes back as the string "2", and the list starts with Bo, the first
        // co-applicant created.
        JSONObject list = op("GetCoApplicantsBasicInfo", new JSONObject());
        assertEquals("2", list.getString("CoApplicantCount"));
        assertEquals("Bo", list.getJSONArray("CoApplicants").getJSONObject(0).getString("FirstName"));
        assertEquals("Cy", op("GetPersonalInfoOperation", new JSONObject().put("ApplicantType", "CoApplicant")
                .put("Index", second)).getString("FirstName"));
        // Updates the co-applicant chosen by Index and sets a tag-unique Party_id.
        op("UpdateProspectProfileOperation", person("Cyd", "cy").put("ApplicantType", "CoApplicant").put("Index", second)
                .put("Party_id", "PTY" + tag));
        // The session attribute DIGITAL_PROFILE_IDS is a JSON string mapping each Index to a
        // customer id; it is used here to read the stub customer table directly.
        String cy = new JSONObject((String) runner.getSession().getAttribute("DIGITAL_PROFILE_IDS")).getString(second);
        assertEquals("Cyd", DBXDBServices.select(DBXDBServices.table("customer"), "id eq " + cy).get(0).getString("FirstName"));

        JSONObject ed = person("Ed", "ed").put("objectID", "CoApplicant").put("ApplicantType", "CoApplicant");
        // The party operation returns a party id, and the personal-info item is named with that id
        // rather than with a user id.
        String party = op("CreateCoApplicantPartyOperation", ed).getString("CoAppParty_id");
        assertEquals("Ed", item("onboarding", applicationId, "PersonalInfo_" + party).getString("FirstName"));
        // Creating the same party a second time gives 77208.
        assertEquals("77208", op("CreateCoApplicantPartyOperation", ed).getString("dbpErrCode"));

        assertEquals(0, op("DeleteCoApplicantsOperation", new JSONObject().put("Index", first)).getInt("opstatus"));
        assertEquals(0, op("DeleteCoApplicantsOperation", new JSONObject().put("Index", second)).getInt("opstatus"));
        // After both deletes, the application metadata shows a co-applicant count of "0".
        assertEquals("0", item("onboarding", applicationId, "MetaData").getString("CoApplicantCount"));
        assertEquals("73200", op("DeleteCoApplicantsOperation", new JSONObject()).getString("dbpErrCode"));
    }

    @Test
    void companyJobs() {
        // An SME form, so entity items below are read under the SMEOnboarding definition.
        start("SMEOnboarding", false);
        op("CreateProspectProfileOperation", person("Anna", "anna").put("ApplicantType", "Applicant"));
        // The company name goes in FirstName, with Classification matching ApplicantType.
        assertEquals(applicationId, op("CreateCompanyProfileOperation", new JSONObject().put("ApplicantType", "Company")
                .put("Classification", "Company").put("FirstName", "Acme Ltd")).getString("id"));
        op("CreateCompanyProfileOperation", new JSONObject().put("ApplicantType", "RelatedCompany")
                .put("Classification", "RelatedCompany").put("FirstName", "Acme Holdings"));
        // Omitting Classification and FirstName gives 73200.
        assertEquals("73200", op("CreateCompanyProfileOperation", new JSONObject().put("ApplicantType", "Company"))
                .getString("dbpErrCode"));
        // Both addresses use index "1" and differ only in ApplicantType; they are sent as a JSON
        // string in CompanyInfoAddress, not as an array.
        JSONArray addresses = new JSONArray()
                .put(new JSONObject().put("index", "1").put("ApplicantType", "Company").put("City", "Hull"))
                .put(new JSONObject().put("index", "1").put("ApplicantType", "RelatedCompany").put("City", "York"));
        assertEquals(applicationId, op("UpdateCompanyAddressOperation", new JSONObject().put("SectionProgress",
                "Completed").put("CompanyInfoAddress", addresses.toString())).getString("id"));
        // The company metadata lists address item names built as AddressInfo_<type>_<index>.
        assertEquals("AddressInfo_Company_1", item("SMEOnboarding", applicationId, "ApplicantMetaData_Company")
                .getJSONArray("AddressList").getString(0));
        assertEquals("73200", op("UpdateCompanyAddressOperation", new JSONObject()).getString("dbpErrCode"));
        assertEquals(2, op("GetCompanyAddressOperation", new JSONObject()).getJSONArray("Address").length());
        // Expects three PersonalInfo entries, matching the three profiles created in this test.
        assertEquals(3, op("getCompanyInfoOperation", new JSONObject()).getJSONArray("PersonalInfo").length());
    }

    @Test
    void prospectAndLeadJobs() {
        JSONObject carl = new JSONObject().put("objectID", "InfinityProspect").put("firstName", "Carl")
                .put("lastName", "Dahl").put("email", "carl" + tag + "@example.org").put("phoneNumber", "+46-701234567")
                .put("dateOfBirth", "1979-07-07");
        // The validation answer supplies SFDCFlow, which is copied into the create request below.
        JSONObject checked = op("DataValidationForCreateProspectSFDCOperation", carl);
        assertFalse(checked.has("dbpErrMsg"));
        // This application exists before the prospect, and no one has signed in yet.
        String prospectApplication = op("CreateApplicationOperation", new JSONObject().put("FormCode", "onboarding")).getString("id");
        JSONObject made = op("CreateInfinityProspectOperation", new JSONObject(carl.toString()).put("SFDCFlow",
                checked.getString("SFDCFlow")), PRE + "CreateProspectDataValidationPreprocessor",
                PRE + "InfinityProspectPreprocessor");
        assertEquals(0, made.getInt("opstatus"));
        // The new prospect can sign in with the application id as user name and the session's
        // TEMPORARY_KEY as password.
        assertEquals(prospectApplication, runner.run(new JSONObject().put("login", "ProspectLogin/login").put("params",
                new JSONObject().put("UserName", prospectApplication).put("Password", runner.getSession().getAttribute("TEMPORARY_KEY"))))
                .getJSONObject("user_attributes").getString("UserName"));
        // Creating the same prospect again gives 77208, and a blank dateOfBirth gives 73101; carl
        // is changed in place at each step.
        assertEquals("77208", op("CreateInfinityProspectOperation", carl).getString("dbpErrCode"));
        assertEquals("73101", op("CreateInfinityProspectOperation", carl.put("dateOfBirth", "")).getString("dbpErrCode"));
        JSONObject bad = op("DataValidationForCreateProspectSFDCOperation", carl.put("dateOfBirth", "1979-07-07")
                .put("firstName", ""));
        assertEquals("FirstName is mandatory", bad.getString("dbpErrMsg"));
        // With SFDCFlow "true" and an error message already present, the validation preprocessor
        // leaves an empty answer.
        assertTrue(op("CreateInfinityProspectOperation", carl.put("SFDCFlow", "true").put("dbpErrMsg",
                bad.getString("dbpErrMsg")), PRE + "CreateProspectDataValidationPreprocessor").isEmpty());

        // Starts a fresh application with a lead in the same runner, so the session now belongs to
        // the new user.
        String leadId = start("onboarding", true);
        op("CreateProspectProfileOperation", person("Anna", "anna").put("ApplicantType", "Applicant"));
        // An "object" line names a service path and sends a "payload" instead of "params"; it is
        // copied before its first use because put changes it.
        JSONObject object = new JSONObject().put("object", "OnBoardingJavaServices/PersonalInfo/"
                + "ValidatePersonalInfoDataOperation").put("pre", new JSONArray().put(PRE + "DataValidationPreProcessor"));
        // With the payload's Id set to the application, the preprocessor returns the validation
        // error; without Id, the answer below is empty.
        assertEquals("Email:73207", runner.run(new JSONObject(object.toString()).put("payload", person("A", "a@")
                .put("Id", applicationId))).getString("dbpErrMsg"));
        assertTrue(runner.run(object.put("payload", person("A", "a@"))).isEmpty());

        // The lead is found from the session, not from a parameter; the new email is stored in the
        // lead's Address_Email_Home item.
        assertEquals(leadId, op("UpdateLeadOperation", new JSONObject().put("FirstName", "Anna").put("LastName", "Berg")
                .put("Email", "berg" + tag + "@example.org")).getString("leadId"));
        assertEquals("Berg", item("lead", leadId, "Lead").getString("lastName"));
        assertEquals("berg" + tag + "@example.org", item("lead", leadId, "Address_Email_Home").getString("electronicAddress"));
        // Deleting the lead needs both ApplicationId and DigitalProfileId; afterwards item returns
        // its empty fallback, and omitting DigitalProfileId gives 74103.
        assertEquals(0, op("DeleteLeadOperation", new JSONObject().put("ApplicationId", applicationId)
                .put("DigitalProfileId", userId)).getInt("opstatus"));
        assertTrue(item("lead", leadId, "Lead").isEmpty());
        assertEquals("74103", op("DeleteLeadOperation", new JSONObject().put("ApplicationId", applicationId))
                .getString("dbpErrCode"));
    }
}
