/*
 * Calls the Acrobat Sign REST API through Apache HttpClient to carry a document through signing.
 * Each method reads the integration key, API user and base URL from the configuration service,
 * builds a new client, sends one request with x-api-user and Bearer headers, and reads the JSON
 * reply with Gson. getTransientDocumentID uploads the document and returns the id that getWidgetID
 * and getAgreementId put into their request bodies. The id that getWidgetID returns is the key
 * getWidgetURL searches for. Calls share no state apart from the injected configuration.
 */
package com.solvitra.sign.core.impl;

import com.adobe.aemfd.docmanager.Document;
import com.solvitra.sign.core.AcrobatSignHelperMethods;
import com.solvitra.sign.core.configuration.AcrobatSignConfigurationService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = AcrobatSignHelperMethods.class, immediate = true)

public class AcrobatSignHelperMethodsImpl implements AcrobatSignHelperMethods {
	
	/**
	 * Source of the credentials and base URL that every method reads at call time.
	 */
	@Reference
	AcrobatSignConfigurationService acrobatSignConfig;
	
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Uploads the document as multipart form data and returns the reply's transientDocumentId.
	 * Network failures surface as IOException, and a reply without that field fails with an
	 * unchecked exception.
	 */
	public String getTransientDocumentID(Document documentForSigning) throws  IOException {
		
		
		String IntegrationKey = acrobatSignConfig.getIntegrationKey();
		String apiUserID = acrobatSignConfig.getApiUserEmail();
		String url = acrobatSignConfig.getApiUrl() + "/api/rest/v6/transientDocuments";


		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// The document goes out under the part name File with a fixed file name; the stream is
		// read when the request is sent, not while the entity is built.
		builder.addBinaryBody("File", documentForSigning.getInputStream(), ContentType.DEFAULT_BINARY, "NDA.PDF");
		builder.addTextBody("File-Name", "NDA.pdf");
		HttpEntity entity = builder.build();		
		log.debug("Build the entity");
		
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		HttpPost httpPost = new HttpPost(url);		
		httpPost.addHeader("x-api-user", "email:" + apiUserID);
		httpPost.addHeader("Authorization", "Bearer " + IntegrationKey);
		httpPost.setEntity(entity);


		// Try-with-resources closes the response first and then the client, in reverse order of
		// declaration, whether parsing succeeds or throws.
		try (httpClient; CloseableHttpResponse response = httpClient.execute(httpPost)) {
			log.debug("Sent the request!!!!");
			log.debug("REsponse code " + response.getStatusLine().getStatusCode());

			HttpEntity httpEntity = response.getEntity();
			String transientDocumentId = JsonParser.parseString(EntityUtils.toString(httpEntity)).getAsJsonObject()
			        .get("transientDocumentId").getAsString();

			log.debug("Transient ID  " + transientDocumentId);

			return transientDocumentId;
		}

		}

	/**
	 * Creates an active widget with one SIGNER member from the template and returns the new
	 * widget's id. Any failure, from the connection to a missing id field, is logged and becomes
	 * null.
	 */
	public String getWidgetID(String transientDocID) {


		String IntegrationKey = acrobatSignConfig.getIntegrationKey();
		String apiUserEmail = acrobatSignConfig.getApiUserEmail();

		


		String url = acrobatSignConfig.getApiUrl() + "/api/rest/v6/widgets";


		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		HttpPost httpPost = new HttpPost(url);

		httpPost.addHeader("x-api-user", "email:" + apiUserEmail);
		httpPost.addHeader("Authorization", "Bearer " + IntegrationKey);
		
		// Request template; the transient document id is filled in below
		String jsonREquest = "{\r\n"
				+ "  \"fileInfos\": [\r\n"
				+ "    {\r\n"
				+ "      \"transientDocumentId\": \"a\"\r\n"
				+ "    }\r\n"
				+ "  ],\r\n"
				+ "  \"name\": \"Release and Waiver Agreement\",\r\n"
				+ "  \"state\": \"ACTIVE\",\r\n"
				+ "  \"widgetParticipantSetInfo\": {\r\n"
				+ "    \"memberInfos\": [\r\n"
				+ "      {\r\n"
				+ "        \"email\": \"\"\r\n"
				+ "      }\r\n"
				+ "    ],\r\n"
				+ "    \"role\": \"SIGNER\"\r\n"
				+ "  }\r\n"
				+ "}";
		
		
		JsonObject jsonReq = JsonParser.parseString(jsonREquest).getAsJsonObject();
		// Overwrites the placeholder in the first fileInfos entry; for example, transientDocID T1
		// gives fileInfos [{transientDocumentId: T1}], and the rest of the template is sent as
		// written.
		jsonReq.getAsJsonArray("fileInfos").get(0).getAsJsonObject().addProperty("transientDocumentId", transientDocID);
		log.debug("The updated json object is " + jsonReq);  
		
		try (httpClient) {
			httpPost.setEntity(new StringEntity(jsonReq.toString()));
			// The JSON content type is set here because StringEntity on its own would describe the
			// body as plain text.
			httpPost.addHeader("Content-Type", "application/json");

			try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
				log.debug("The response is  " + response.getStatusLine().getStatusCode());
				String widgetID = JsonParser.parseString(EntityUtils.toString(response.getEntity())).getAsJsonObject()
				        .get("id").getAsString();
				log.debug("The widget id is " +widgetID);
				return widgetID;
			}

		} catch (Exception e) {
			log.debug("Error in getting Widget ID:" +  e.getMessage());
			return null;
		}

		
		
	}

	/**
	 * Lists the API user's widgets and returns the url of the one whose id equals widgetID,
	 * ignoring case. It returns null when none matches, including when the list is empty.
	 */
	public String getWidgetURL(String widgetID) throws ClientProtocolException, IOException { 
		
		log.debug("$$$$ in get Widget URL for " + widgetID+ "widget id");
		
		String url = acrobatSignConfig.getApiUrl() + "/api/rest/v6/widgets";


		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("x-api-user", "email:" + acrobatSignConfig.getApiUserEmail());
		httpGet.addHeader("Authorization", "Bearer " + acrobatSignConfig.getIntegrationKey());
		JsonObject jsonResponse;
		// The reply is parsed inside the block, so the client and response are already closed
		// before the list is searched.
		try (httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {
			jsonResponse = JsonParser.parseString(EntityUtils.toString(response.getEntity())).getAsJsonObject();
		}
		
		log.debug("The json response from get widgets is " + jsonResponse.toString());
		
		JsonArray userWidgetList = jsonResponse.get("userWidgetList").getAsJsonArray();
		log.debug("The array size is " + userWidgetList.size());
		
		
		// Look up the widget with the given id in the user's widget list
		for(int i=0; i<userWidgetList.size(); i++) {
			
			log.debug("Getting widget object " + i);
			JsonObject widget = userWidgetList.get(i).getAsJsonObject();
			log.debug("The widget object "+ i+ "is " + widget.toString());
			// Every element needs an id; the first match wins, so any later duplicates are never
			// reached.
			if(widget.get("id").getAsString().equalsIgnoreCase(widgetID)) {
				log.debug("Bingo found the matching widget id  " + i);
				return widget.get("url").getAsString();
			}
			
		}
		return null;

		
	}

	/**
	 * Starts an agreement in state IN_PROCESS with the given email as the only SIGNER of
	 * participant set 1 and returns its id. Any exception is logged at debug level and yields
	 * null.
	 */
	public String getAgreementId(String transientDocumentID, String email)
			throws ClientProtocolException, IOException {
		
		String integrationKey = acrobatSignConfig.getIntegrationKey();
		String apiUser = acrobatSignConfig.getApiUserEmail();
		String url = acrobatSignConfig.getApiUrl() + "/api/rest/v6/agreements";
		
		
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		HttpPost httpPost = new HttpPost(url);

		
		httpPost.addHeader("x-api-user", "email:" + apiUser);
		httpPost.addHeader("Authorization", "Bearer " + integrationKey);
		
		// Request template; document id and signer email are filled in below
		String jsonRequest = "{\r\n"
				+ "    \"fileInfos\": [\r\n"
				+ "        {\r\n"
				+ "            \"transientDocumentId\": \"1\"\r\n"
				+ "        }\r\n"
				+ "    ],\r\n"
				+ "    \"name\": \"w-9 Form\",\r\n"
				+ "    \"participantSetsInfo\": [\r\n"
				+ "        {\r\n"
				+ "            \"order\": 1,\r\n"
				+ "            \"role\": \"SIGNER\",\r\n"
				+ "            \"memberInfos\": [\r\n"
				+ "                {\r\n"
				+ "                    \"email\": \"signer@mail.example\"\r\n"
				+ "                }\r\n"
				+ "            ]\r\n"
				+ "        }\r\n"
				+ "    ],\r\n"
				+ "    \"signatureType\": \"ESIGN\",\r\n"
				+ "    \"state\": \"IN_PROCESS\"\r\n"
				+ "}";
		
		
		JsonObject jsonReq = JsonParser.parseString(jsonRequest).getAsJsonObject();
		jsonReq.getAsJsonArray("fileInfos").get(0).getAsJsonObject().addProperty("transientDocumentId", transientDocumentID);
		// Walks participantSetsInfo[0].memberInfos[0] and replaces the template email with the
		// caller's; a null email is stored as JSON null by Gson's addProperty.
		jsonReq.getAsJsonArray("participantSetsInfo").get(0).getAsJsonObject().getAsJsonArray("memberInfos").get(0).getAsJsonObject().addProperty("email", email);
		
		
		System.out.println("The updated json object is " + jsonReq);  
		

		try (httpClient) {
			
			httpPost.setEntity(new StringEntity(jsonReq.toString()));
			httpPost.addHeader("Content-Type", "application/json");

			try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
				log.debug("The response is  " + response.getStatusLine().getStatusCode());
				return JsonParser.parseString(EntityUtils.toString(response.getEntity())).getAsJsonObject()
				        .get("id").getAsString();
			}
		} catch (Exception e) {
			log.debug(e.getMessage());
		}
		return null;
		
	}


}
