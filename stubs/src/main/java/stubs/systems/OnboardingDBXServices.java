/* Stand-in for the digital-banking core OnboardingDBXServices: prospects and customers (the customer and
   backendidentifier rows of DBXDBServices), parties, accounts, cards, payment orders, reference data
   (onboarding_dbx.json) and an outbox of e-mails and SMS */
package stubs.systems;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

import stubs.Services;

public class OnboardingDBXServices {
    /** E-mails and SMS sent, oldest first: the call's params plus "channel" (email / sms). */
    public static final List<JSONObject> OUTBOX = new CopyOnWriteArrayList<>();
    public static final Map<String, JSONObject> PARTIES = new ConcurrentHashMap<>();
    public static final Map<String, JSONObject> ACCOUNTS = new ConcurrentHashMap<>();
    public static final List<JSONObject> CARDS = new CopyOnWriteArrayList<>();
    private static final JSONObject REFERENCES = Systems.data("onboarding_dbx.json").getJSONObject("references");
    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() % 100000000L);

    static Object handle(Services.Call call) {
        switch (call.operationId) {
        case "createDBXProspect":
            return createDBXProspect(call);
        case "createInfinityProspect":
            return createInfinityProspect(call);
        case "updateInfinityProspect":
            return updateInfinityProspect(call);
        case "createCustomer":
            return createCustomer(call);
        case "dbxUpdateCustomer":
            return updateCustomer(call);
        case "dbxUpgradeDigitalProfile":
        case "dbxUpgradeSMEDigitalProfile":
            return upgrade(call.param("customerId"), call.param("accounts"));
        case "dbxUpgradeCoDigitalProfile":
            return customer(call.param("primaryApplicantId")) == null
                    ? Systems.error(20201, "No digital profile " + call.param("primaryApplicantId"))
                    : upgrade(call.param("coApplicantId"), call.param("accounts"));
        case "createCreditCard":
            return createCreditCard(call);
        case "createAccount":
            return createAccount(call);
        case "getAccountBalance":
            return accountBalance(call.param("userName"));
        case "createPaymentOrder":
            return createPaymentOrder(call);
        case "getCustomerDetails":
            return customerDetails(call.param("partyID"));
        case "getParty":
            return party(call.param("partyID"));
        case "getReferenceById":
            return REFERENCES.has(String.valueOf(call.param("referenceID")))
                    ? Systems.ok().put("references", REFERENCES.get(call.param("referenceID")))
                    : Systems.error(20202, "No reference " + call.param("referenceID"));
        case "sendEmail":
            return sendEmail(call);
        case "sendSMS":
            return sendSMS(call);
        default:
            return null;
        }
    }

    private static String nextId() {
        return String.valueOf(1000000000L + SEQUENCE.incrementAndGet());
    }

    private static JSONObject customer(String id) {
        List<JSONObject> rows = DBXDBServices.select(DBXDBServices.table("customer"), "id eq " + id);
        return id == null || rows.isEmpty() ? null : rows.get(0);
    }

    private static void backendIdentifier(String customerId, String backendId, String type) {
        if (StringUtils.isNotBlank(customerId)) {
            DBXDBServices.table("backendidentifier").add(new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("Customer_id", customerId).put("BackendId", backendId).put("BackendType", type)
                    .put("sequenceNumber", "1").put("identifier_name", type + "Id"));
        }
    }

    /** A party record: PersonalInfo, Addresses and Identity in the shape getCustomerDetails answers. */
    private static JSONObject newParty(String firstName, String lastName, String dateOfBirth, String email,
            String phone, String companyId) {
        String partyId = nextId();
        JSONObject party = new JSONObject().put("partyID", partyId).put("companyId", companyId)
                .put("PersonalInfo", new JSONObject().put("firstName", firstName).put("lastName", lastName)
                        .put("dateOfBirth", dateOfBirth).put("email", email)
                        .put("countryCode", StringUtils.substringBefore(phone, "-"))
                        .put("phoneNo", StringUtils.substringAfter(phone, "-")))
                .put("Addresses", new JSONArray()).put("Identity", new JSONArray());
        PARTIES.put(partyId, party);
        return party;
    }

    private static JSONObject partyWithEmail(String email) {
        for (JSONObject party : PARTIES.values()) {
            if (StringUtils.equalsIgnoreCase(party.getJSONObject("PersonalInfo").optString("email"), email)) {
                return party;
            }
        }
        return null;
    }

    private static Object createDBXProspect(Services.Call call) {
        if (StringUtils.isAnyBlank(call.param("Email"), call.param("FirstName"), call.param("LastName"))) {
            return Systems.error(20203, "Email, FirstName and LastName are required");
        }
        if (partyWithEmail(call.param("Email")) != null) {
            return Systems.error(10146, "User with email address exists");
        }
        JSONObject party = newParty(call.param("FirstName"), call.param("LastName"), call.param("DateOfBirth"),
                call.param("Email"), call.param("Phone"), call.param("CompanyId"));
        backendIdentifier(call.param("Id"), party.getString("partyID"), "PARTY");
        return Systems.ok().put("partyID", party.getString("partyID"));
    }

    private static Object createInfinityProspect(Services.Call call) {
        if (StringUtils.isAnyBlank(call.param("email"), call.param("firstName"), call.param("lastName"))) {
            return Systems.error(20203, "email, firstName and lastName are required");
        }
        String id = nextId();
        String password = call.param("password");
        DBXDBServices.table("customer").add(new JSONObject().put("id", id).put("FirstName", call.param("firstName"))
                .put("UserName", StringUtils.defaultIfBlank(call.param("userName"), id))
                .putOpt("Password", StringUtils.isBlank(password) ? null : BCrypt.hashpw(password, BCrypt.gensalt()))
                .put("LastName", call.param("lastName")).put("DateOfBirth", call.param("dateOfBirth"))
                .put("Email", call.param("email")).put("Phone", call.param("phoneNumber"))
                .put("CustomerType_id", "TYPE_ID_PROSPECT").put("Status_id", "SID_CUS_NEW"));
        return Systems.ok().put("id", id);
    }

    private static Object updateInfinityProspect(Services.Call call) {
        JSONObject row = customer(call.param("id"));
        if (row == null) {
            return Systems.error(20201, "No digital profile " + call.param("id"));
        }
        row.putOpt("FirstName", call.param("firstName")).putOpt("LastName", call.param("lastName"))
                .putOpt("Email", call.param("email")).putOpt("DateOfBirth", call.param("dateOfBirth"))
                .putOpt("Phone", call.param("phoneNumber"));
        return Systems.ok().put("id", row.getString("id"));
    }

    /** Nested values come as JSON text with ' for ". */
    private static JSONArray list(String text) {
        return StringUtils.isBlank(text) ? new JSONArray() : new JSONArray(text.replace('\'', '"'));
    }

    private static Object createCustomer(Services.Call call) {
        if (StringUtils.isBlank(call.param("firstName")) || StringUtils.isBlank(call.param("userType"))) {
            return Systems.error(20203, "firstName and userType are required");
        }
        JSONObject phone = list(call.param("phoneNumbers")).optJSONObject(0, new JSONObject());
        JSONObject party = newParty(call.param("firstName"), call.param("lastName"), call.param("dateOfBirth"),
                call.param("email"), phone.optString("phoneCountryCode") + "-" + phone.optString("phoneNumber"),
                call.param("companyId"));
        for (Object item : list(call.param("addresses"))) {
            JSONObject address = (JSONObject) item;
            party.getJSONArray("Addresses").put(new JSONObject().put("addressType", address.optString("Addr_type"))
                    .put("buildingName", address.optString("addrLine1")).put("streetName", address.optString("addrLine2"))
                    .put("town", address.optString("City_id")).put("countrySubdivision", address.optString("Region_id"))
                    .put("country", address.optString("countryCode")).put("postalOrZipCode", address.optString("ZipCode")));
        }
        for (Object item : list(call.param("identities"))) {
            JSONObject identity = (JSONObject) item;
            party.getJSONArray("Identity").put(new JSONObject().put("identityType", identity.optString("IdentityType"))
                    .put("identifierNumber", identity.optString("IdentityNumber"))
                    .put("issuedDate", identity.optString("IssueDate")).put("expiryDate", identity.optString("ExpiryDate"))
                    .put("issuingCountry", identity.optString("IssuingCountry"))
                    .put("issuingState", identity.optString("IssuingState")));
        }
        String coreCustomerId = nextId();
        party.put("coreCustomerId", coreCustomerId).put("status", call.param("status"))
                .put("userType", call.param("userType")).putOpt("entityName", call.param("entityName"));
        backendIdentifier(call.param("id"), party.getString("partyID"), "PARTY");
        backendIdentifier(call.param("id"), coreCustomerId, "T24");
        return Systems.ok().put("coreCustomerId", coreCustomerId).put("partyID", party.getString("partyID"));
    }

    private static JSONObject partyOf(String partyId, String coreCustomerId) {
        for (JSONObject party : PARTIES.values()) {
            if (party.getString("partyID").equals(partyId)
                    || StringUtils.isNotBlank(coreCustomerId) && party.optString("coreCustomerId").equals(coreCustomerId)) {
                return party;
            }
        }
        return null;
    }

    private static Object updateCustomer(Services.Call call) {
        JSONObject party = partyOf(call.param("partyID"), call.param("coreCustomerID"));
        if (party == null) {
            return Systems.error(20204, "No customer " + call.param("partyID") + "/" + call.param("coreCustomerID"));
        }
        JSONObject info = party.getJSONObject("PersonalInfo");
        info.putOpt("firstName", call.param("FirstName")).putOpt("lastName", call.param("LastName"))
                .putOpt("dateOfBirth", call.param("dateOfBirth"));
        JSONObject email = list(call.param("EmailIds")).optJSONObject(0);
        if (email != null) {
            info.put("email", email.optString("value"));
        }
        party.putOpt("status", call.param("status"));
        return Systems.ok().put("partyID", party.getString("partyID"));
    }

    private static Object upgrade(String customerId, String accounts) {
        if (customer(customerId) == null) {
            return Systems.error(20201, "No digital profile " + customerId);
        }
        List<String> linked = new ArrayList<>();
        for (Object item : list(accounts)) {
            String accountId = ((JSONObject) item).optString("accountId");
            if (!ACCOUNTS.containsKey(accountId)) {
                return Systems.error(20205, "No account " + accountId);
            }
            linked.add(accountId);
        }
        linked.forEach(id -> ACCOUNTS.get(id).getJSONArray("profiles").put(customerId));
        return Systems.ok().put("customerId", customerId).put("linkedAccounts", linked.size());
    }

    private static Object createCreditCard(Services.Call call) {
        if (StringUtils.isBlank(call.param("cardHolderName")) || customer(call.param("userId")) == null
                || !org.apache.commons.lang3.math.NumberUtils.isCreatable(call.param("creditLimit"))) {
            return Systems.error(20206, "cardHolderName, a known userId and a numeric creditLimit are required");
        }
        JSONObject card = new JSONObject(call.params).put("cardId", nextId());
        CARDS.add(card);
        return Systems.ok().put("cardId", card.getString("cardId"));
    }

    private static Object createAccount(Services.Call call) {
        String cif = call.param("applicantCif");
        if (StringUtils.isBlank(call.param("productId")) || partyOf(null, cif) == null) {
            return Systems.error(20207, "productId and a known applicantCif are required");
        }
        String amount = StringUtils.defaultIfBlank(call.param("amount"), "0");
        JSONObject account = new JSONObject().put("accountID", nextId()).put("cif", cif)
                .put("productId", call.param("productId")).put("productLine", call.param("productLine"))
                .put("currencyId", call.param("currencyId")).put("companyId", call.param("companyId"))
                .put("term", call.param("term")).put("balance", new BigDecimal(amount)).put("profiles", new JSONArray());
        ACCOUNTS.put(account.getString("accountID"), account);
        return Systems.ok().put("accountID", account.getString("accountID"));
    }

    private static Object accountBalance(String userName) {
        List<JSONObject> rows = DBXDBServices.select(DBXDBServices.table("customer"), "UserName eq " + userName);
        if (userName == null || rows.isEmpty()) {
            return Systems.error(20208, "No user " + userName);
        }
        String customerId = rows.get(0).getString("id");
        List<String> cifs = new ArrayList<>();
        DBXDBServices.select(DBXDBServices.table("backendidentifier"), "Customer_id eq " + customerId + " and BackendType eq T24")
                .forEach(row -> cifs.add(row.getString("BackendId")));
        JSONArray accounts = new JSONArray();
        for (JSONObject account : ACCOUNTS.values()) {
            if (cifs.contains(account.getString("cif")) || account.getJSONArray("profiles").toList().contains(customerId)) {
                accounts.put(new JSONObject().put("accountID", account.getString("accountID"))
                        .put("availableBalance", account.getBigDecimal("balance").toPlainString())
                        .put("currencyCode", account.optString("currencyId")));
            }
        }
        return Systems.ok().put("Accounts", accounts);
    }

    /** Pays between own accounts, or books an incoming payment when the order names the outside bank (IBAN or routing number). */
    private static Object createPaymentOrder(Services.Call call) {
        boolean incoming = StringUtils.isNotBlank(call.param("debitIBAN")) || StringUtils.isNotBlank(call.param("debitRoutingNumber"));
        JSONObject debit = incoming ? null : account(call.param("debitAccountId"));
        JSONObject credit = account(call.param("creditAccountId"));
        String amount = StringUtils.remove(call.param("amount"), ',');
        if ((debit == null && !incoming) || credit == null || !org.apache.commons.lang3.math.NumberUtils.isCreatable(amount)) {
            return Systems.error(20209, "A known or outside debit account, a known credit account and a numeric amount are required");
        }
        if (debit != null) {
            if (debit.getBigDecimal("balance").compareTo(new BigDecimal(amount)) < 0) {
                return Systems.error(20211, "Insufficient funds in " + debit.getString("accountID"));
            }
            debit.put("balance", debit.getBigDecimal("balance").subtract(new BigDecimal(amount)));
        }
        credit.put("balance", credit.getBigDecimal("balance").add(new BigDecimal(amount)));
        return Systems.ok().put("Payment_reference", "PO" + nextId());
    }

    /** An account by its id, with or without the company prefix ("GB0010001-<id>"). */
    private static JSONObject account(String id) {
        return id == null ? null : ACCOUNTS.get(id.contains("-") ? StringUtils.substringAfter(id, "-") : id);
    }

    private static Object customerDetails(String partyId) {
        JSONObject party = partyId == null ? null : PARTIES.get(partyId);
        if (party == null) {
            return Systems.error(20204, "No party " + partyId);
        }
        return Systems.ok().put("PersonalInfo", party.get("PersonalInfo")).put("Addresses", party.get("Addresses"))
                .put("Identity", party.get("Identity"));
    }

    private static Object party(String partyId) {
        JSONObject party = partyId == null ? null : PARTIES.get(partyId);
        if (party == null) {
            return Systems.error(20204, "No party " + partyId);
        }
        JSONObject info = party.getJSONObject("PersonalInfo");
        return Systems.ok().put("User", new JSONArray().put(new JSONObject()
                .put("dateOfBirth", info.optString("dateOfBirth")).put("firstname", info.optString("firstName"))
                .put("lastname", info.optString("lastName"))
                .put("ContactNumbers", new JSONArray().put(new JSONObject()
                        .put("phoneCountryCode", info.optString("countryCode")).put("phoneNumber", info.optString("phoneNo"))))
                .put("EmailIds", new JSONArray().put(new JSONObject().put("email", info.optString("email"))))));
    }

    private static Object sendEmail(Services.Call call) {
        if (StringUtils.isAnyBlank(call.param("Email"), call.param("EmailType"))) {
            return Systems.ok().put("KMSemailStatus", "false").put("KMSemailMsg", "Email and EmailType are required");
        }
        OUTBOX.add(new JSONObject(call.params).put("channel", "email"));
        return Systems.ok().put("KMSemailStatus", "true").put("KMSemailMsg", "Request Queued");
    }

    private static Object sendSMS(Services.Call call) {
        if (StringUtils.isAnyBlank(call.param("SendToMobiles"), call.param("Content"))) {
            return Systems.error(20210, "SendToMobiles and Content are required");
        }
        OUTBOX.add(new JSONObject(call.params).put("channel", "sms"));
        return Systems.ok().put("SMSStatus", "true");
    }
}
