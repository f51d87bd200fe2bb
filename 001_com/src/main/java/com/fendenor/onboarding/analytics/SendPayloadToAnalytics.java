package com.fendenor.onboarding.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.konylabs.middleware.controller.DataControllerRequest;

import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Posts JSON payloads to EventConsumer endpoints using the supplied OAuth credential.
 */
public class SendPayloadToAnalytics {
    /** Global instance of the {@link HttpTransport}. */
    private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    /**
     * Both timeouts are in milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 10_000; // 10 seconds
    private static final int READ_TIMEOUT = 60_000; // 60 seconds

    /**
     * One mapper shared by all calls; the date settings applied by the metadata overload stay in
     * effect for every later serialisation, including analytics payloads.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Sends a payload to the intended EventConsumer method
     * @throws IOException
     */
    public void sendEventConsumerPayload(EventConsumerMethod ecMethod,
                                         GoogleCredential credential,
                                         String tv,
                                         MetadataPayload payload,
                                         DataControllerRequest request
    ) throws IOException {

        //...set serialization config
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // XXX writes the zone offset as +05:30 style, or Z when the offset is zero.
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX"));
        final HttpRequestFactory reqFactory
                = HTTP_TRANSPORT
                //...create a request factory
                .createRequestFactory(new HttpRequestInitializer() {
                    // Attaching the credential makes each request carry its access token.
                    @Override
                    public void initialize(HttpRequest request)
                            throws IOException {
                        // Set up OAuth credentials
                        credential.initialize(request);
                        // Set up conn. & read timeout
                        request.setConnectTimeout(CONNECT_TIMEOUT);
                        request.setReadTimeout(READ_TIMEOUT);
                    }
                });

        // Properties tagged with a different view are dropped; untagged ones are still written
        // under Jackson's default view inclusion.
        final HttpContent content = new ByteArrayContent(
                "application/json", mapper
                // ...use Factory to write object as byte array
                .writerWithView(WireFormat.class)
                // ...object for serialisation
                .writeValueAsBytes(payload)
        );
        // tv is passed through unchanged; both EventConsumerMethod constants ignore it.
        final GenericUrl url = ecMethod.getEndpointURL(tv, request);

        // The request is executed below; a non-success status throws HttpResponseException, an
        // IOException subtype.
        final HttpRequest httpReq = reqFactory.buildPostRequest(url, content);

        final HttpHeaders headers = httpReq.getHeaders();
        // Overrides the transport's default User-Agent on this request only.
        headers.setUserAgent("Transaction Manager");

        // Submit request.
        httpReq.execute().disconnect();
    }

    /**
     * Sends a payload to the intended EventConsumer method
     * @throws IOException
     */
    public void sendEventConsumerPayload(EventConsumerMethod ecMethod,
                                         GoogleCredential credential,
                                         String tv,
                                         EventConsumerMethod.EventConsumerPayload payload,
                                         DataControllerRequest request
    ) throws IOException {

        // Same initializer as the metadata overload: OAuth plus 10 s connect and 60 s read
        // timeouts.
        final HttpRequestFactory reqFactory
                = HTTP_TRANSPORT
                //...create a request factory
                .createRequestFactory(new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request)
                            throws IOException {
                        // Set up OAuth credentials
                        credential.initialize(request);
                        // Set up conn. & read timeout
                        request.setConnectTimeout(CONNECT_TIMEOUT);
                        request.setReadTimeout(READ_TIMEOUT);
                    }
                });

        // Uses AnalyticsPayload.WireFormat rather than this class's view, serialises the wrapped
        // object instead of the wrapper, and sets no date format itself.
        final HttpContent content = new ByteArrayContent(
                "application/json", mapper
                // ...use Factory to write object as byte array
                .writerWithView(AnalyticsPayload.WireFormat.class)
                // ...object for serialisation
                .writeValueAsBytes(payload.getPayload())
        );
        final GenericUrl url = ecMethod.getEndpointURL(tv, request);

        final HttpRequest httpReq = reqFactory.buildPostRequest(url, content);

        final HttpHeaders headers = httpReq.getHeaders();
        headers.setUserAgent("Transaction Manager");

        // Submit request.
        httpReq.execute().disconnect();
    }

    /**
     * Jackson view used when serialising the metadata payload for transmission
     */
    public interface WireFormat {
    }

}
