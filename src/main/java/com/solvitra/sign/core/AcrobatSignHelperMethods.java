/*
 * Declares the calls a signing flow needs: upload a document to get a transient id, use that id to
 * create a widget or an agreement, and find a widget's URL.
 */
package com.solvitra.sign.core;

import com.adobe.aemfd.docmanager.Document;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public interface AcrobatSignHelperMethods {
	public String getTransientDocumentID(Document document) throws  IOException;
	public String getWidgetID(String transientDocID);
	public String getWidgetURL(String widgetID) throws ClientProtocolException, IOException ; 
	public String getAgreementId(String transientDocumentID, String email) throws ClientProtocolException, IOException ;
}
