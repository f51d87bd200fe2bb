/*
 * Sends an onboarding analytics event, named by the request's eventType parameter, to the
 * EventConsumer service. A Metadata event sends the metadata payload, marks the request with
 * sub_type Started and then also sends a milestone; a Milestone event sends only the milestone.
 * Each send builds its own service-account credential carrying the session's access token. Every
 * exception is logged rather than passed to the caller.
 */
package com.fendenor.onboarding.analytics;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.fendenor.onboarding.utilities.SessionManager;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HandleAnalytics {
    private static final Logger logger = LogManager.getLogger(HandleAnalytics.class);
    public void execute(DataControllerRequest request) throws GeneralSecurityException, IOException {
        // A missing parameter gives null, and switching on null throws NullPointerException, which
        // the last catch logs. Any other unknown value matches default and sends nothing.
        String eventType = request.getParameter("eventType");
        String errorMsg;
        GoogleCredential credential = null;
        //Send Analytics Events to TI
        try {

            switch (eventType) {
                case "Metadata":
                    //Set GoogleCredential
                    credential = getTMCredential(request);
                    //Build the Metadata Payload
                    BuildMetadataPayload buildMetadataPayload = new BuildMetadataPayload();
                    //Setup interface send Metadata Payload to Analytics
                    SendPayloadToAnalytics sendMetaDataPayload = new SendPayloadToAnalytics();

                    //Build and then Send Metadata Payload to Analytics
                    MetadataPayload metadataPayload = buildMetadataPayload.buildPayload(request);
                    // tv is null here; the METADATA suffix function ignores it, so the POST goes
                    // to INSIGHTS_EVENTCONSUMER_URL followed by
                    // /_ah/api/eventconsumer/v1/metadata. This overload takes MetadataPayload
                    // directly and serializes it with the WireFormat view.
                    sendMetaDataPayload.sendEventConsumerPayload(EventConsumerMethod.METADATA, credential, null, metadataPayload, request);

                    //Set sub_type to Started
                    request.addRequestParam_("sub_type", "Started");
                    // falls through to send the Started milestone
                case "Milestone":
                    // Reached for Milestone and, by fall-through, for Metadata; in the Metadata
                    // case the request passed to the milestone builder already carries sub_type
                    // Started.
                    sendMilestoneEvent(request);
                    break;
                default: break;
            }
        }catch(IOException ie){
            // Only the exception text and its top stack frame are logged, and execute returns
            // normally after any caught exception.
            errorMsg = "Error : " + ie.toString() + "..." + ie.getStackTrace()[0].toString();
            logger.error("IOException in SendAnalyticsEventsOperation" +errorMsg );
        } catch (GeneralSecurityException ge) {
            errorMsg = "Error : " + ge.toString() + "..." + ge.getStackTrace()[0].toString();
            logger.error("GeneralSecurityException in SendAnalyticsEventsOperation" + errorMsg);
        }catch(Exception e){
            errorMsg = "Error : " + e.toString() + "..." + e.getStackTrace()[0].toString();
            logger.error("Exception in SendAnalyticsEventsOperation" + errorMsg);
        }
    }

    /**
     * Builds a fresh credential instead of reusing the one from the Metadata branch, so a Metadata
     * event loads the key file and reads the session token twice.
     */
    private void sendMilestoneEvent(DataControllerRequest request) throws GeneralSecurityException, IOException {
        //Set GoogleCredential
        GoogleCredential credential = getTMCredential(request);
        //Build the Action Payload
        BuildMilestonePayload buildAnalyticsPayload = new BuildMilestonePayload();
        //Setup interface send Action Payload to Analytics
        SendPayloadToAnalytics sendMilestonePayload = new SendPayloadToAnalytics();

        AnalyticsPayload analyticsPayload = buildAnalyticsPayload.buildPayload(request);
        // Wrapping the payload in EventConsumerPayload selects the overload that serializes the
        // wrapped object with AnalyticsPayload.WireFormat and posts it to the analytics method.
        sendMilestonePayload.sendEventConsumerPayload(EventConsumerMethod.ANALYTICS, credential, null, new EventConsumerMethod.EventConsumerPayload(analyticsPayload), request);
    }

    /**
     * Package-private. The service-account credential is built from the configured TIInstance, and
     * the session access token is then set on it, so the credential presents that token.
     */
    GoogleCredential getTMCredential(DataControllerRequest request) throws GeneralSecurityException, IOException {
        //Set GoogleCredential
        GetGoogleCredentials getCredential = new GetGoogleCredentials();
        GoogleCredential googleCredential = getCredential.getGlobalTMCredential(request);

        return googleCredential.setAccessToken(getAccessToken(request));
    }

    private String getAccessToken(DataControllerRequest request) {
        // Reads the token stored under JA_ACCESS_TOKEN through SessionManager; whatever comes
        // back, including null, goes straight to setAccessToken.
        return SessionManager.JA_ACCESS_TOKEN.retreiveFromSession(request);
    }
}
