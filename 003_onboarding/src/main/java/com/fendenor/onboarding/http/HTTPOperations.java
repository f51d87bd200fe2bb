/*
 * These classes post URL-encoded forms over Apache HttpClient. Each constructor sets up an SSL
 * socket factory and a pooling connection manager that serves both http and https. It stores a
 * client builder bound to them; the second constructor also attaches basic-auth credentials.
 * POSTFormRequest builds a client from that builder for each call, sends the form and returns the
 * raw body, or null on any failure. POSTFormRequestAndGetJSON parses that body.
 */
package com.fendenor.onboarding.http;

import com.fendenor.onboarding.utilities.OnboardingUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class HTTPOperations extends OnboardingUtilities {

	private static final Logger logger = LogManager.getLogger(HTTPOperations.class);

	/**
	 * A builder is kept instead of a client, and each request calls build() on it; every built
	 * client is given the same connection manager and so draws on one pool.
	 */
	HttpClientBuilder httpClientBuilder;
	PoolingHttpClientConnectionManager connectionManager;
	SSLConnectionSocketFactory sslConnectionSocketFactory;

	/*
	 * Basic HTTPOperations constructor
	 */
	public HTTPOperations() {
		buildSocketFactoryAndConnectionManager();
		httpClientBuilder = HttpClients.custom().setSSLSocketFactory(sslConnectionSocketFactory)
				.setConnectionManager(connectionManager);
	}

	/*
	 * HTTPOperations constructor that accepts userName and password for Basic Auth
	 */
	public HTTPOperations(String userName, String password) {
		buildSocketFactoryAndConnectionManager();
		CredentialsProvider provider = new BasicCredentialsProvider();
		// AuthScope.ANY offers these credentials to any host or realm that issues an
		// authentication challenge.
		provider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
		httpClientBuilder = HttpClients.custom().setSSLSocketFactory(sslConnectionSocketFactory)
				.setConnectionManager(connectionManager).setDefaultCredentialsProvider(provider);
	}

	private void buildSocketFactoryAndConnectionManager() {
		try {
			// This is the library's default factory, using the default SSL context and hostname
			// verification.
			sslConnectionSocketFactory = SSLConnectionSocketFactory.getSocketFactory();
			Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", new PlainConnectionSocketFactory())
					.register("https", sslConnectionSocketFactory)
					.build();
			connectionManager = new PoolingHttpClientConnectionManager(registry);
			// The cap of 100 applies across all routes; the per-route limit is left at the library
			// default.
			connectionManager.setMaxTotal(100);
		} catch (Exception e) {
		}
	}

	public String POSTFormRequest(String url, Map<String, String> formData) {
		String response = null;
		try {
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			// A null formData throws here; the exception is caught below and the method returns
			// null.
			formData.forEach((key, value) -> form.add(new BasicNameValuePair(key, value)));
			logger.debug("[HTTPOperations] Endpoint : " + url);
			logger.debug("[HTTPOperations] Form Request : " + formData);
			HttpUriRequest httpRequest = RequestBuilder.post(url)
					.setEntity(new UrlEncodedFormEntity(form, Consts.UTF_8)).build();
			CloseableHttpClient httpClient = httpClientBuilder.build();
			// Try-with-resources closes the response, which returns its connection to the pool;
			// the body is read in full before that happens.
			try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) {
				// The body is returned whatever the status code, so error responses come back as
				// ordinary strings; only the status is logged.
				response = EntityUtils.toString(httpResponse.getEntity());
				logger.info("[HTTPOperations] Response status : " + httpResponse.getStatusLine().getStatusCode());
				logger.debug("[HTTPOperations] Response : " + response);
			}
		} catch (Exception e) {
			logger.error("[HTTPOperations] Exception in POSTFormRequest: " + e.toString());
		}
		return response;
	}

	public JSONObject POSTFormRequestAndGetJSON(String url, Map<String, String> formData) {
		String response = POSTFormRequest(url, formData);
		// A null or empty body gives null, while a body that is not JSON throws JSONException to
		// the caller, since this line is outside any catch.
		return StringUtils.isNotEmpty(response) ? new JSONObject(response) : null;
	}

}
