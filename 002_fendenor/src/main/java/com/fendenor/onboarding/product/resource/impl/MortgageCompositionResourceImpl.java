/*
 * Builds and stores mortgage repayment data for an onboarding application, kept in a storage
 * section named "ProductSelection". updatePaymentSchedule turns each loan simulation into a
 * request and fetches the schedules in parallel. Each callback writes its reshaped schedule back
 * into the shared section and saves it. generateMortgageCompositionDocument fills an XML template
 * from one simulation's schedule, sends it Base64-encoded to a generate operation, downloads the
 * result and records the returned document id on the matching simulation. GetMortgageXAIOperation
 * maps request fields into a payload for the XAI delegate and converts its answer into a Result.
 */
package com.fendenor.onboarding.product.resource.impl;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.dbp.core.error.DBPApplicationException;
import com.dbp.core.fabric.extn.DBPServiceExecutor;
import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telsalor.dbx.jwt.auth.AuthenticationOnboarding;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.JSONToResult;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.product.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.product.businessdelegate.api.XAIBusinessDelegate;
import com.fendenor.onboarding.product.resource.api.MortgageCompositionResource;
import com.fendenor.onboarding.utilities.IdentityUtilities;
import com.fendenor.onboarding.utilities.OnboardingConstants;
import com.fendenor.onboarding.utilities.OnboardingUtilities;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.storage.backenddelegate.api.StorageBackendDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Holds no instance state apart from the logger, so all data lives in locals and in the JSON
 * objects passed between the private helpers during a single call.
 */
public class MortgageCompositionResourceImpl implements MortgageCompositionResource {
    private static final Logger logger = LogManager.getLogger(MortgageCompositionResourceImpl.class);
    
    /**
     * Reads the section once, calls the schedule service for every simulation on a pool, and lets
     * each callback store its schedule under the simulation at the same index. After all callbacks
     * finish it reads the section again, so a success response carries what storage now holds
     * rather than the in-memory copy. A failure in any callback, or any exception in the outer
     * flow, yields opstatus -1, HTTP 500 and the failure status.
     */
    @Override
    public Result updatePaymentSchedule(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
            DataControllerResponse dcresponse) {
        Result result = new Result();

        try {
            // The application id and form code come from the session and address the stored
            // section for every read and write in this method.
            String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
            String entityDefinitionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
            StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
                    .getBusinessDelegate(StorageBusinessDelegate.class);
            JSONObject responseObj = storageBusinessDelegate.getSection(entityDefinitionCode, applicationId,
                    "ProductSelection");

            // There might be multiple simulations. Placing them in an array and building request body for API call
            ArrayList<Map<String, Object>> simulationsPayload = getSimulationsPayload(responseObj, dcRequest);

            // Ten worker threads per call; when there are more simulations than that, the extra
            // tasks wait in the pool's queue. The pool is local to this call and is shut down
            // below.
            ExecutorService executor = Executors.newFixedThreadPool(10);

            // Every callback writes opstatus, HTTP status and message into the same result, one
            // callback at a time; a failure is not overwritten. The values left there after allOf
            // decide the branch below.
            List<CompletableFuture<Void>> futures = IntStream.range(0, simulationsPayload.size()).mapToObj(
                    index -> CompletableFuture.supplyAsync(() -> fetchPaymentSchedule(simulationsPayload.get(index)), executor)
                            .thenAccept(res -> {

                                // Every callback mutates and saves the same responseObj, so
                                // locking on it serialises the edit and the write. Each saved copy
                                // therefore includes the schedules placed by earlier callbacks,
                                // and the last write holds them all.
                                synchronized (responseObj) {
                                try {
                                    // A null response from fetchPaymentSchedule, or one without a
                                    // header map, throws here and lands in the generic catch
                                    // below, which sets the failure values.
                                    if (((String) ((Map<?, ?>) res.get("header")).get("status")).equalsIgnoreCase("success")) {
                                        JSONObject updateResponse = updateScheduleProductSelection(res, responseObj, index);
                                        // The 500 check keeps an earlier failure from being
                                        // replaced by a later success, because callbacks run in
                                        // completion order, not index order.
                                        if (updateResponse != null && !"500".equals(result.getHttpStatusCodeParamValue())) {
                                            result.addOpstatusParam(0);
                                            result.addHttpStatusCodeParam(200);
                                            result.addParam("status", "Schedule Updated Successfully");
                                        }
                                    } else {
                                        // Failure values are written unconditionally, so a single
                                        // failed simulation decides the outcome whichever order
                                        // the callbacks finish in.
                                        result.addOpstatusParam(-1);
                                        result.addHttpStatusCodeParam(500);
                                        result.addParam("status", "Schedule Updation Failed");
                                    }
                                } catch (DBPApplicationException e1) {
                                    result.addOpstatusParam(-1);
                                    result.addHttpStatusCodeParam(500);
                                    result.addParam("status", "Schedule Updation Failed");
                                    logger.error("Error in fetchPaymentSchedule : " + e1.getMessage());
                                } catch (Exception e1) {
                                    result.addOpstatusParam(-1);
                                    result.addHttpStatusCodeParam(500);
                                    result.addParam("status", "Schedule Updation Failed");
                                    logger.error("Error in fetchPaymentSchedule : " + e1.getMessage());
                                }
                                }

                            })).collect(Collectors.toList());
            // shutdown only stops new submissions; tasks already handed over by supplyAsync still
            // run to completion.
            executor.shutdown();
            // Blocks until every callback has finished. If a task ends with an uncaught exception,
            // get throws ExecutionException and the outer catch returns the failure result.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).get();

            JSONObject responseObjs = storageBusinessDelegate.getSection(entityDefinitionCode, applicationId,
                    "ProductSelection");

            // A status other than "200" means a callback reported failure, so the accumulated
            // failure values are returned instead of the reloaded section.
            if (!result.getHttpStatusCodeParamValue().equals("200")) {
                return result;
            }
            // The reloaded section is flattened into a Result, and the success markers are added
            // on top of its fields.
            Result resultNew = JSONToResult.convert(responseObjs.toString());
            resultNew.addOpstatusParam(0);
            resultNew.addHttpStatusCodeParam(200);
            resultNew.addParam("status", "Schedule Updated Successfully");
            return resultNew;
        } catch (Exception e) {
            logger.error("Error in fetchPaymentSchedule : " + e.getMessage());
            result.addOpstatusParam(-1);
            result.addHttpStatusCodeParam(500);
            result.addParam("status", "Schedule Updation Failed");
        }

        return result;
    }
    
    /**
     * Produces one request map per entry of Products[0].Loan.Simulations, in the same order, so
     * list index i matches simulation i when the schedule is written back.
     */
    private ArrayList<Map<String, Object>> getSimulationsPayload(JSONObject data, DataControllerRequest dcRequest) {
        ArrayList<Map<String, Object>> simulationsPayload = new ArrayList<Map<String, Object>>();
        
        // Only the first product is read, and its currency applies to every simulation.
        JSONObject product = data.getJSONArray("Products").getJSONObject(0);
        String currencyId = product.getString("ProductCurrencyId");

        JSONArray simulations = product.getJSONObject("Loan").getJSONArray("Simulations");
        for (int i = 0; i < simulations.length(); i++) {
            JSONObject obj = simulations.getJSONObject(i);
            
            final Map<String, Object> payload = new HashMap<String, Object>();
            payload.put("ProductId", obj.getString("MortgageProduct"));
            payload.put("CurrencyId", currencyId);
            payload.put("InterestRate", obj.getString("InterestRate"));
            // Terms are sent with a year suffix, so "5" becomes "5Y"; Term two lines below follows
            // the same rule, with "25" becoming "25Y".
            payload.put("FixedInterestTerm", obj.getString("FixedInterestTerm") + "Y");
            payload.put("PeriodicIndex", obj.getString("PeriodicIndex"));
            payload.put("Term", obj.getString("Term") + "Y");
            payload.put("Amount", obj.getString("LoanAmount"));
            
            // The core customer id from the session is used when present; otherwise a fixed
            // fallback id is sent.
            if(IdentityUtilities.getCoreIdFromSession(dcRequest)!=null)
                payload.put("CustomerId", IdentityUtilities.getCoreIdFromSession(dcRequest));
            else
                payload.put("CustomerId", "100100");

            simulationsPayload.add(payload);
        }

        return simulationsPayload;
    }
    
    /**
     * Calls the FetchPaymentSchedule operation with the payload as request parameters and parses
     * the pass-through body into a map with Jackson. Service and parse failures are logged and
     * give null, which the caller treats as a failed fetch.
     */
    @SuppressWarnings("unchecked")
	private Map<String, Object> fetchPaymentSchedule( final Map<String, Object> payload) {
        Map<String, Object> paymentSchedule = null;
        DBPServiceExecutor serviceExecutor = null;

        try {
            serviceExecutor = DBPServiceExecutorBuilder.builder().withServiceId("TransactServices")
                    .withOperationId("FetchPaymentSchedule").withRequestParameters(payload)
                    .withPassThroughOutput(true).build();
            String response = serviceExecutor.getResponse();
            ObjectMapper objMapper = new ObjectMapper();

            paymentSchedule = (Map<String, Object>) objMapper.readValue(response, Map.class);

        } catch (DBPApplicationException | JSONException | IOException e) {
            logger.error("Error in fetchPaymentSchedule : " + e.getMessage());
        }

        return paymentSchedule;
    }
    
    /**
     * Reshapes each entry of the response "body" list: the due date, plus the totalPayment and
     * outstandingAmount taken from the first detail, move to the top level, and every detail then
     * gets capitalised keys. For example {dueDate:"D", scheduleDetails:[{totalPayment:"500",
     * outstandingAmount:"9500", propertyAmount:"400"}]} becomes {DueDate:"D", TotalPayment:"500",
     * OutstandingAmount:"9500", ScheduleDetails:[{PropertyAmount:"400"}]}.
     */
    private JSONArray getSchedulesArray(Map<String, Object> response) {
        JSONArray schedules = new JSONArray();
        JSONArray schedulesArray = new JSONArray((List<?>) response.get("body"));

        for (int i = 0; i < schedulesArray.length(); i++) {
            JSONObject obj = schedulesArray.getJSONObject(i);

            JSONObject finalScheduleObject = new JSONObject();
            finalScheduleObject.put("DueDate", obj.getString("dueDate"));

            String totalPayment = obj.getJSONArray("scheduleDetails").getJSONObject(0).getString("totalPayment");
            finalScheduleObject.put("TotalPayment", totalPayment);
            // Removing each lifted field after copying it keeps the field out of the first entry
            // of ScheduleDetails, so only the remaining amounts appear there.
            obj.getJSONArray("scheduleDetails").getJSONObject(0).remove("totalPayment");

            String outstandingAmount = obj.getJSONArray("scheduleDetails").getJSONObject(0).getString("outstandingAmount");
            finalScheduleObject.put("OutstandingAmount", outstandingAmount);
            obj.getJSONArray("scheduleDetails").getJSONObject(0).remove("outstandingAmount");

            JSONArray scheduleDetails = new JSONArray();

            for (Object scheduleDetail : obj.getJSONArray("scheduleDetails")) {
                scheduleDetails.put(convertKeys((JSONObject) scheduleDetail));
            }
            finalScheduleObject.put("ScheduleDetails", scheduleDetails);

            schedules.put(finalScheduleObject);
        }

        return schedules;
    }
    
    /**
     * Copies each entry under a key whose first character is upper-cased, so "interestAmount"
     * becomes "InterestAmount". Values are carried over as they are, not converted deeply. An
     * empty key makes substring throw. Two keys that differ only in their first letter end up on
     * one key, holding whichever value is put last.
     */
    private JSONObject convertKeys(JSONObject inputObj) {
        JSONObject obj = new JSONObject();
        for (String key : inputObj.keySet()) {
            String updatedKey = key.substring(0, 1).toUpperCase() + key.substring(1);
            obj.put(updatedKey, inputObj.get(key));
        }
        return obj;
    }
    
    /**
     * Runs inside the synchronized callback. It writes the reshaped schedules into the simulation
     * at the given index and saves the whole section through the storage backend. The caller
     * checks the returned update response for null to decide whether to report success.
     */
    private JSONObject updateScheduleProductSelection(Map<String, Object> response, JSONObject productObj, int index)
            throws DBPApplicationException, Exception {
       
        JSONArray simulations = productObj.getJSONArray("Products").getJSONObject(0).getJSONObject("Loan").getJSONArray("Simulations");

        // The simulation this response was fetched for receives its schedule.
        simulations.getJSONObject(index).put("Schedule", getSchedulesArray(response));
        StorageBackendDelegate storageBackendDelegate = DBPAPIAbstractFactoryImpl
                .getBackendDelegate(StorageBackendDelegate.class);
        // ID is taken out of the body and passed separately as the entity id, then put back for
        // the next callback.
        String entityId = productObj.getString("ID");
        productObj.remove("ID");
        JSONObject updateResponse = storageBackendDelegate.updateEntityItemById(entityId, productObj.toString());
        productObj.put("ID", entityId);
        return updateResponse;
    }
    
    /**
     * Builds the document for the simulation whose LoanId equals the request's loanId, then
     * generates and downloads it from the document service. The content and name are returned to
     * the caller, and the new document id is stored on that simulation. Every failure inside the
     * try yields opstatus -1, HTTP 500 and the failure message.
     */
    @Override
    public Result generateMortgageCompositionDocument(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
            DataControllerResponse dcresponse) {
        Result result = null;
        String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
        String entityDefinitionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
        JSONObject request = OnboardingUtilities.getJSONFromRequest(dcRequest);
        // loanId is read outside the try, so a request without an integer loanId makes getInt
        // throw a JSONException out of this method instead of producing the failure result.
        int loanId = request.getInt("loanId");
        Map<String, Object> response = new HashMap<>();
        StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
        JSONObject productSelection;
        try {
            productSelection = storageBusinessDelegate.getSection(entityDefinitionCode, applicationId,
                    "ProductSelection");
            JSONObject metadata = storageBusinessDelegate.getSection(entityDefinitionCode, applicationId,
                    "MetaData");
            // The profile id is the second "_"-separated part of PrimaryApplicant, so "P_42" reads
            // the section "PersonalInfo_42". A value without "_" throws and ends in the failure
            // result.
            String digitalProfileId = metadata.getString("PrimaryApplicant").split("_")[1];
            JSONObject personalInfo = storageBusinessDelegate.getSection(entityDefinitionCode, applicationId,
                    "PersonalInfo_"+digitalProfileId);
            String customerName = personalInfo.getString("FirstName") +" "+personalInfo.getString("LastName") ;
            
            // These three keys are inputs for getDocumentPayload and updateDocumentId;
            // updateDocumentId removes them before saving, so they never reach storage.
            productSelection.put("ApplicationId", applicationId);
            productSelection.put("CustomerName", customerName);
            productSelection.put("LoanId", loanId);
            // getDocumentPayload returns null when no simulation matches the loan id or when
            // building fails; the put a few lines below then throws, and the generic catch returns
            // the failure result.
            Map<String, Object> documentPayload = getDocumentPayload(productSelection);
            AuthenticationOnboarding authenticationOnboarding = AuthenticationOnboarding.getInstance();
            String userId = IdentityUtilities.getUserIdFromSession(dcRequest);
            // The payload carries a DMS token for the "DocumentOwner" role and the caller's Fabric
            // auth header. generateAndDownloadDocument uses that header as the Fabric token for
            // both service calls.
            String jwt = authenticationOnboarding.generateDMSToken(dcRequest, "DocumentOwner", userId);
            documentPayload.put("Authorization", jwt);
            documentPayload.put("xKonyAuthorization", dcRequest.getHeader("X-Kony-Authorization"));
            response = generateAndDownloadDocument(documentPayload);
            // The "content" key exists only when the download step parsed its response. A null map
            // from either service step throws here and is caught as a failure.
            if(response.containsKey("content")) {
                productSelection.put("DocumentId", (String) response.get("documentId"));
                updateDocumentId(productSelection);
                result = new Result();
                result.addParam("content", (String) response.get("content"));
                result.addParam("documentName", (String) response.get("documentName"));
                result.addParam("message", "Document generated Successfully");
                result.addOpstatusParam(0);
                result.addHttpStatusCodeParam(200);
            } else {
                result = new Result();
                result.addOpstatusParam(-1);
                result.addHttpStatusCodeParam(500);
                result.addStringParam("message", "Document Generation failed");
            }
        } catch (DBPApplicationException e) {
            logger.error("Error in generateMortgageCompositionDocument : " + e.getMessage());
            result = new Result();
            result.addOpstatusParam(-1);
            result.addHttpStatusCodeParam(500);
            result.addStringParam("message", "Document Generation failed");
        } catch (Exception e) {
            logger.error("Error in generateMortgageCompositionDocument : " + e.getMessage());
            result = new Result();
            result.addOpstatusParam(-1);
            result.addHttpStatusCodeParam(500);
            result.addStringParam("message", "Document Generation failed");
        }
        return result;
    }
    
    /**
     * Loads MortgageDocumentTemplate.xml from the classpath and fills it from the matching
     * simulation. It returns a generation payload holding the Base64 XML, plus the owner system id
     * and document group. Placeholders are written as {Name} and filled by replaceValues. Any
     * exception is logged and gives null.
     */
    private Map<String, Object> getDocumentPayload(JSONObject documentInput)
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Map<String, Object> documentInfo = null;
        
        try {
            // These features stop the parser from reading external entities or accepting a
            // DOCTYPE, both for the template and for the fragments re-parsed below.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            
            DocumentBuilder builder = factory.newDocumentBuilder();

            InputStream inputStream = MortgageCompositionResourceImpl.class.getClassLoader().getResourceAsStream("MortgageDocumentTemplate.xml");
            Document xmlDoc = builder.parse(inputStream);
            inputStream.close();
            
            
            // The first repayment-schedule element is cloned as a template before the loop, so the
            // template survives the removal of the original further down.
            Node mortgageDetailsNode = xmlDoc.getElementsByTagName("mortgage-repayment-schedule").item(0).cloneNode(true);
            JSONArray simulations = documentInput.getJSONArray("Products").getJSONObject(0).getJSONObject("Loan").getJSONArray("Simulations");
            
            for (int index = 0; index < simulations.length(); index++) {
                JSONObject simulation = documentInput.getJSONArray("Products").getJSONObject(0).getJSONObject("Loan").getJSONArray("Simulations").getJSONObject(index);
                
                // Only a simulation whose LoanId equals the LoanId passed in is rendered; all
                // others are skipped.
                if (simulation.getInt("LoanId") == documentInput.getInt("LoanId")) {
                    JSONArray schedulesArray = documentInput.getJSONArray("Products").getJSONObject(0).getJSONObject("Loan").getJSONArray("Simulations").getJSONObject(index)
                            .getJSONArray("Schedule");
                    Map<String, String> replacementValues = new HashMap<String, String>();
                    replacementValues.put("ApplicationId", documentInput.optString("ApplicationId"));
                    replacementValues.put("MortgageType", simulation.optString("MortgageType"));
                    replacementValues.put("CustomerName", documentInput.optString("CustomerName"));
                    replacementValues.put("ProductCurrencyId", documentInput.getJSONArray("Products").getJSONObject(0).optString("ProductCurrencyId"));
                    replacementValues.put("LoanAmount", simulation.optString("LoanAmount"));
                    replacementValues.put("Term", simulation.optString("Term"));
                    // Combines rate and fixed term, so rate "3.5" with term "10" gives "3.5% - 10
                    // years fixed rate".
                    replacementValues.put("InterestRate", simulation.optString("InterestRate") + "% - " + simulation.optString("FixedInterestTerm") + " years fixed rate");
                    replacementValues.put("APR", simulation.optString("APR"));
                    // When the simulation has no RepaymentFrequency, "Monthly" is used.
                    replacementValues.put("RepaymentFrequency", simulation.optString("RepaymentFrequency", "Monthly"));
                    replacementValues.put("PaymentStartDate", OnboardingUtilities.getDate(OnboardingConstants.DATE_FORMAT_MM_DD_YY));
                    replacementValues.put("ApplicationDate", OnboardingUtilities.getDate(OnboardingConstants.DATE_FORMAT_MM_DD_YY));
                    // The end date is today plus Term years. Term must be an integer string;
                    // otherwise parseInt throws and the method returns null.
                    String endDate = OnboardingUtilities.getDateAfterAddingYears(Integer.parseInt(simulation.optString("Term")));
                    replacementValues.put("PaymentEndDate", OnboardingUtilities.convertDateFormat(endDate, OnboardingConstants.DATE_FORMAT_ISO, OnboardingConstants.DATE_FORMAT_MM_DD_YY));
                    // The first schedule entry is not rendered as a row, because the row loop
                    // starts at 1. The count is therefore one less than the array length: 13
                    // entries give "12".
                    replacementValues.put("SchedulesCount", Integer.toString(schedulesArray.length() - 1));
                    
                    
                    // The filled copy is re-parsed, imported and appended at the end of the root.
                    // The first element of this name is therefore still the unfilled original, and
                    // the next statements remove it.
                    String mortgageDetails = replaceValues(mortgageDetailsNode.cloneNode(true), replacementValues);
                    Node finalMortgageDetailsChild = builder.parse(new InputSource(new StringReader(mortgageDetails))).getElementsByTagName("mortgage-repayment-schedule").item(0);
                    xmlDoc.getDocumentElement().appendChild(xmlDoc.importNode(finalMortgageDetailsChild, true));
                    xmlDoc.getDocumentElement().removeChild(xmlDoc.getElementsByTagName("mortgage-repayment-schedule").item(0));
               
                    // The first repayment-table element is the row template; each row below is a
                    // filled clone of it appended to the root.
                    Node scheduleTemplate = xmlDoc.getElementsByTagName("illustrative-repayment-table").item(0).cloneNode(true);
                       
                    // Row numbers start at 1 and equal the array index, so entries 1 to 12 of a
                    // 13-entry schedule become rows 1 to 12.
                    for (int i = 1; i < schedulesArray.length(); i++) {
                        JSONObject scheduleObj = schedulesArray.getJSONObject(i);
                        replacementValues = new HashMap<String, String>();
                        replacementValues.put("PaymentNumber", Integer.toString(i));
                        replacementValues.put("PaymentDueDate", scheduleObj.getString("DueDate"));
                        try {
                            // The amounts in the first two details lose their grouping commas so
                            // BigDecimal can parse them; for example "1,000.50" becomes "1000.50".
                            replacementValues.put("PrincipalAmount", scheduleObj.getJSONArray("ScheduleDetails").getJSONObject(0).getString("PropertyAmount").replaceAll(",", ""));
                            replacementValues.put("InterestAmount", scheduleObj.getJSONArray("ScheduleDetails").getJSONObject(1).getString("PropertyAmount").replaceAll(",", ""));
                        }
                        catch(JSONException e) {
                            // If the second detail or its amount is absent, interest counts as "0"
                            // and the payment equals the principal.
                            replacementValues.put("InterestAmount", "0");
                        }
                        // The payment is the sum of the first two detail amounts. For example,
                        // "1000.50" + "200.25" gives "1200.75", computed with exact decimal arithmetic.
                        String MonthlyPaymentAmount = new BigDecimal(replacementValues.get("PrincipalAmount")).add(new BigDecimal(replacementValues.get("InterestAmount"))).toPlainString();
                        replacementValues.put("ChargeAmount", "0");
                        replacementValues.put("MonthlyPaymentAmount", MonthlyPaymentAmount);
                        replacementValues.put("OutstandingAmount", scheduleObj.getString("OutstandingAmount"));
                        String schedule = replaceValues(scheduleTemplate.cloneNode(true), replacementValues);
                        Node finalScheduleChild = builder.parse(new InputSource(new StringReader(schedule))).getElementsByTagName("illustrative-repayment-table").item(0);
                        xmlDoc.getDocumentElement().appendChild(xmlDoc.importNode(finalScheduleChild, true));
                    }
                
                    // Rows were appended after the template, so the first element of this name is
                    // the template itself, removed once all rows exist.
                    xmlDoc.getDocumentElement().removeChild(xmlDoc.getElementsByTagName("illustrative-repayment-table").item(0));
               
               
                
                    // The whole document is serialised with a default transformer and then
                    // Base64-encoded for the generation request.
                    DOMSource domSource = new DOMSource(xmlDoc);
                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer transformer = tf.newTransformer();
                    
                    StringWriter sw = new StringWriter();
                    StreamResult sr = new StreamResult(sw);
                    transformer.transform(domSource, sr);
                 
                    String xmlString = sw.toString();
                    String encodedXml = getEncodedData(xmlString);
                    
                    JSONObject searchMetadata = new JSONObject();
                    searchMetadata.put("documentType", "systemGenerated");
                    
                    
                    JSONObject documentDetails = new JSONObject();
                    documentDetails.put("searchMetadata", searchMetadata);
                    
                    JSONObject generationDetails = new JSONObject();
                    
                    // The template name selects the layout on the document service, and data
                    // carries the encoded XML.
                    generationDetails.put("templateName", "mortgage-composition-repayment-schedule");
                    generationDetails.put("data", encodedXml);
                    
                    JSONObject payload = new JSONObject();
                    payload.put("documentDetails", documentDetails);
                    payload.put("generationDetails", generationDetails);
                    documentInfo = new HashMap<String, Object>();
                    
                    documentInfo.put("payload", payload);
                    String ownerSystemId = EnvironmentConfiguration.ONBOARDING_DMS_RETAIL_OWNER_SYSTEM_ID.getValue();
                    // The group ties the document to the application; for example, application
                    // "A1" gives "journey-retail-A1".
                    String documentGroup = "journey-retail-" +documentInput.getString("ApplicationId");
                    documentInfo.put("ownerSystemId", ownerSystemId);
                    documentInfo.put("documentGroup", documentGroup);
                }
                   
            }

        }
        catch(Exception e)
        {
            logger.error("Error in generateMortgageCompositionDocument : " + e.getMessage());
        }
       
	    return documentInfo;
    }


    /**
     * Encodes the string's bytes, taken in the platform default charset, as standard Base64.
     */
    private String getEncodedData(String formattedXMLString) throws Exception {
        String encodedXml = Base64.getEncoder().encodeToString(formattedXMLString.getBytes());
        return encodedXml;
    }

    
    
    /**
     * Serialises the node to text and replaces each {Key} with its map value; placeholders with no
     * map entry stay as written. For example "<term>{Term}</term>" with Term "25" becomes
     * "<term>25</term>". Callers pass a clone, so the template node itself is not changed.
     */
    private String replaceValues( Node doc, Map<String, String> replacementValues) throws Exception
    {
        
        DOMSource domSource = new DOMSource(doc);
        TransformerFactory transFact = TransformerFactory.newInstance();
        // An empty access list for external DTDs means the transformer may not load any.
        transFact.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        Transformer transformer = transFact.newTransformer();
        StringWriter sw = new StringWriter();
        StreamResult sr = new StreamResult(sw);
        transformer.transform(domSource, sr);
        String xmlString = sw.toString();
        StrSubstitutor sub = new StrSubstitutor(replacementValues, "{", "}");
        
	    return sub.replace(xmlString);
    }
    
    /**
     * Calls generateDocument with the payload, then copies the auth token, document group, owner
     * system id and Fabric header into the parsed response. downloadDocument can then send them
     * together with the fields the generate call returned. Service and JSON failures are logged
     * and give null.
     */
    public Map<String, Object> generateAndDownloadDocument(Map<String, Object> documentPayload) {
        DBPServiceExecutor serviceExecutor = null;
        Map<String, Object> documentRespMap = null;
        try {
            serviceExecutor = DBPServiceExecutorBuilder.builder()
                    .withServiceId("DocumentIntegrationServices")
                    .withFabricAuthToken((String) documentPayload.get("xKonyAuthorization"))
                    .withOperationId("generateDocument").withRequestParameters(documentPayload).build();
            String response = serviceExecutor.getResponse();
            ObjectMapper objMapper = new ObjectMapper();
            Map<String, Object> result = objMapper.readValue(response, Map.class);
            result.put("authorization", documentPayload.get("Authorization"));
            result.put("documentGroup", documentPayload.get("documentGroup"));
            result.put("ownerSystemId", documentPayload.get("ownerSystemId"));
            result.put("xKonyAuthorization", documentPayload.get("xKonyAuthorization"));
            documentRespMap = downloadDocument(result);
        } catch (DBPApplicationException de) {
            logger.error("Error in generateMortgageCompositionDocument : " + de.getMessage());
        } catch (JsonMappingException e) {
            logger.error("Error in generateMortgageCompositionDocument : " + e.getMessage());
        } catch (JsonProcessingException e) {
            logger.error("Error in generateMortgageCompositionDocument : " + e.getMessage());
        }
        return documentRespMap;
    }
    
    
    /**
     * Calls downloadDocument and keeps only content and documentName from its answer, plus the
     * documentId carried over from the generate response. Returns null on service or JSON failure.
     */
    public Map<String, Object> downloadDocument(Map<String, Object> documentPayload) {
        DBPServiceExecutor serviceExecutor = null;
        Map<String, Object> downloadRespMap = null;
        try {
            serviceExecutor = DBPServiceExecutorBuilder.builder()
                    .withServiceId("DocumentIntegrationServices")
                    .withFabricAuthToken((String) documentPayload.get("xKonyAuthorization"))
                    .withOperationId("downloadDocument").withRequestParameters(documentPayload).build();
            String response = serviceExecutor.getResponse();
            ObjectMapper objMapper = new ObjectMapper();
            Map<String, Object> result = objMapper.readValue(response, Map.class);
            downloadRespMap = new HashMap<String, Object>();
            downloadRespMap.put("content", result.get("content"));
            downloadRespMap.put("documentName", result.get("documentName"));
            downloadRespMap.put("documentId", documentPayload.get("documentId"));
        } catch (DBPApplicationException de) {
            logger.error("Error in generateMortgageCompositionDocument : " + de.getMessage());
        } catch (JsonMappingException e) {
            logger.error("Error in generateMortgageCompositionDocument : " + e.getMessage());
        } catch (JsonProcessingException e) {
            logger.error("Error in generateMortgageCompositionDocument : " + e.getMessage());
        }
        return downloadRespMap;
    }
    
    /**
     * Sets DocumentId on every simulation whose LoanId equals the top-level LoanId. It then strips
     * the ID and the keys added by generateMortgageCompositionDocument and saves the section under
     * that ID. The object is left without those keys afterwards.
     */
    private JSONObject updateDocumentId(JSONObject productObj)
            throws DBPApplicationException, Exception {
       
        JSONArray simulations = productObj.getJSONArray("Products").getJSONObject(0).getJSONObject("Loan").getJSONArray("Simulations");

        for (int index = 0; index < simulations.length(); index++) {
            if (productObj.getJSONArray("Products").getJSONObject(0).getJSONObject("Loan").getJSONArray("Simulations").getJSONObject(index).getInt("LoanId") == productObj.getInt("LoanId")) {
                productObj.getJSONArray("Products").getJSONObject(0).getJSONObject("Loan").getJSONArray("Simulations").getJSONObject(index).put("DocumentId",
                        productObj.getString("DocumentId"));
            }
        }
        StorageBackendDelegate storageBackendDelegate = DBPAPIAbstractFactoryImpl
                .getBackendDelegate(StorageBackendDelegate.class);
        String entityId = productObj.getString("ID");
        // Removing unnecessary keys which doesn't need to be saved
        productObj.remove("ID");
        productObj.remove("ApplicationId");
        productObj.remove("CustomerName");
        productObj.remove("LoanId");
        productObj.remove("DocumentId");
        return storageBackendDelegate.updateEntityItemById(entityId, productObj.toString());
    }
    
    /**
     * Copies request fields into the XAI payload. propertyPrice, income, maxMonthlyPayment,
     * maxTermLength, mortgageTypes and fixedInterestTerms are read with getString and throw when
     * absent; the other fields are added only when present. The configured security key is added
     * under "key".
     */
    public Map<String, Object> getXAIPayload(DataControllerRequest dcRequest) {
    	 Map<String,Object> payload = new HashMap<>();
    	 String key = EnvironmentConfiguration.XAI_SECURITY_KEY.getValue();
    	 JSONObject request = OnboardingUtilities.getJSONFromRequest(dcRequest);
    	 
		 payload.put("propertyPrice", request.getString("propertyPrice"));
		 payload.put("income", request.getString("income"));
    	 if (request.has("maxDeposit")) payload.put("maxDeposit", request.getString("maxDeposit"));
		 payload.put("maxMonthlyPayment", request.getString("maxMonthlyPayment"));
		 payload.put("maxTermLength", request.getString("maxTermLength"));
		 payload.put("mortgageTypes", request.getString("mortgageTypes"));
		 
		 if (request.has("maxLoanAmount")) payload.put("maxLoanAmount", request.getString("maxLoanAmount"));
		 
		 payload.put("fixedInterestTerms", request.getString("fixedInterestTerms"));
   		 payload.put("key", key);
		 
		 if (request.has("mortgagePartitions")) payload.put("mortgagePartitions", request.getString("mortgagePartitions"));
	     if (request.has("outstandingLoanAmount")) payload.put("outstandingLoanAmount", request.getString("outstandingLoanAmount"));
	     if (request.has("additionalLoanAmount")) payload.put("additionalLoanAmount", request.getString("additionalLoanAmount"));
	     if (request.has("paymentOption")) payload.put("paymentOption", request.getString("paymentOption"));
	     if (request.has("certaintyOrFlexibility")) payload.put("certaintyOrFlexibility", request.getString("certaintyOrFlexibility"));
         if (request.has("overpayments")) payload.put("overpayments", request.getString("overpayments"));
         if (request.has("interestRateViews")) payload.put("interestRateViews", request.getString("interestRateViews"));
		
    	return payload;
    }
    
    
    /**
     * getXAIPayload runs before the try, so a missing required field throws a JSONException to the
     * caller instead of returning the error result. An answer without "results" raises ERR_81106.
     */
    @Override
	public Result GetMortgageXAIOperation(String methodID, Object[] inputArray,
			DataControllerRequest dcRequest, DataControllerResponse dcresponse) throws OnBoardingException {
	
		Result result = new Result();
		XAIBusinessDelegate xaiBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(XAIBusinessDelegate.class);
		Map<String,Object> payload = this.getXAIPayload(dcRequest);
		JSONObject responseObj = null;

		try {
			responseObj = xaiBusinessDelegate.getMortgageXAI(payload);
			if(!responseObj.has("results"))
			{
				throw new OnBoardingException(ErrorCodeEnum.ERR_81106);
			}
		} catch ( OnBoardingException oe) {
			// Rethrown with the same code and message. Other exceptions are logged and returned as an error result.
			throw new OnBoardingException(oe.getErrorCode(), oe.getErrorMessage());
		}catch (Exception e) {
			logger.error("Error in getXAI : " + e.getMessage());
			result.addOpstatusParam(-1);
			result.addHttpStatusCodeParam(500);
			return result;
		}
		// The whole XAI answer, not only its results, is converted into the Result.
		result = JSONToResult.convert(responseObj.toString());
		return result;
	}

}
