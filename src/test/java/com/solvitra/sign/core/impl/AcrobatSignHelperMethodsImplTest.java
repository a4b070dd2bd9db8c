/*
 * Tests the Acrobat Sign helper component against an in-process HTTP server that imitates the API,
 * with Sling's OSGi mocks handling configuration and activation. One server serves the whole
 * class. Each test gets a fresh OSGi context and a fresh PDF in its own temporary folder. Tests
 * get the helper through AemHost.start, call it, and compare its results with the server's
 * in-memory maps. Widgets and agreements are always made from a transient document id that an
 * upload in the same test returned.
 */
package com.solvitra.sign.core.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import acrobatsign.AcrobatSignApi;
import aem.AemHost;
import com.google.gson.JsonObject;
import com.solvitra.sign.core.AcrobatSignHelperMethods;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.sling.testing.mock.osgi.ReferenceViolationException;
import org.apache.sling.testing.mock.osgi.junit5.OsgiContext;
import org.apache.sling.testing.mock.osgi.junit5.OsgiContextExtension;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(OsgiContextExtension.class)
class AcrobatSignHelperMethodsImplTest {

	private static final String KEY = "test-integration-key";
	private static final String USER = "sender@example.com";
	/**
	 * Holds CRLF line endings and a byte above 0x7F, so the byte-exact comparison after upload
	 * fails if the multipart body is rebuilt as text, re-encoded or has its line endings changed.
	 */
	private static final byte[] PDF = "%PDF-1.4\r\n\u00e9 --\r\n%%EOF".getBytes(StandardCharsets.ISO_8859_1);

	/**
	 * Shared by all tests and never cleared, so its maps keep growing; assertions look up only ids
	 * returned within the same test.
	 */
	private static AcrobatSignApi api;
	private final OsgiContext context = new OsgiContext();
	private AemHost.FileDocument document;

	@BeforeAll
	static void startApi() throws Exception {
		// Port 0 has the system pick a free port, which url() then reports.
		api = new AcrobatSignApi(0, KEY);
	}

	@AfterAll
	static void stopApi() {
		api.stop();
	}

	@BeforeEach
	void writeDocument(@TempDir File folder) throws Exception {
		File file = new File(folder, "nda.pdf");
		Files.write(file.toPath(), PDF);
		document = new AemHost.FileDocument(file);
	}

	private AcrobatSignHelperMethods helper(String key) {
		return AemHost.start(context.bundleContext(), api.url(), key, USER);
	}

	@Test
	void configuration_isNeededToStartAndItsKeyReachesTheApi() {
		// With no configuration registered, the helper's configuration reference can't be
		// satisfied, so registration fails with this exception.
		assertThrows(ReferenceViolationException.class,
				() -> context.registerInjectActivateService(AcrobatSignHelperMethodsImpl.class));
		AcrobatSignHelperMethods helper = helper("another-key");
		// The server answers 401 to any key but KEY, and the helper is expected to raise that as
		// an unchecked exception.
		assertThrows(RuntimeException.class, () -> helper.getTransientDocumentID(document));
	}

	@Test
	void upload_keepsTheDocumentUnderTheReturnedId() throws Exception {
		String transientDocumentId = helper(KEY).getTransientDocumentID(document);
		assertArrayEquals(PDF, api.transientDocuments.get(transientDocumentId));
	}

	@Test
	void widget_isCreatedForTheDocument_orNullForAnUnknownDocument() throws Exception {
		AcrobatSignHelperMethods helper = helper(KEY);
		String transientDocumentId = helper.getTransientDocumentID(document);
		String widgetId = helper.getWidgetID(transientDocumentId);
		assertEquals(transientDocumentId, api.widgetDocuments.get(widgetId));
		assertTrue(api.userWidgets.get(USER).stream().anyMatch(widget -> widget.get("id").getAsString().equals(widgetId)));
		// The server answers 404 for a transient document id it never issued; the helper is
		// expected to return null then.
		assertNull(helper.getWidgetID("unknown-transient-document"));
	}

	@Test
	void widgetUrl_isTheUsersWidgetUrl_orNullForAWidgetTheUserHasNot() throws Exception {
		AcrobatSignHelperMethods helper = helper(KEY);
		String widgetId = helper.getWidgetID(helper.getTransientDocumentID(document));
		assertEquals(api.url() + "/public/esignWidget?wid=" + widgetId, helper.getWidgetURL(widgetId));
		assertNull(helper.getWidgetURL("widget-of-another-user"));
	}

	@Test
	void agreement_isSentForTheDocumentToTheSigner() throws Exception {
		AcrobatSignHelperMethods helper = helper(KEY);
		String transientDocumentId = helper.getTransientDocumentID(document);
		JsonObject agreement = api.agreements.get(helper.getAgreementId(transientDocumentId, "signer@example.com"));
		assertEquals(transientDocumentId, agreement.get("transientDocumentId").getAsString());
		assertEquals("[\"signer@example.com\"]", agreement.get("signers").toString());
	}

	@Test
	void calls_closeTheirConnections() throws Exception {
		AcrobatSignHelperMethods helper = helper(KEY);
		// This cast works only on Unix-like JVMs.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long openFiles = os.getOpenFileDescriptorCount();
		for (int i = 0; i < 5; i++) {
			String transientDocumentId = helper.getTransientDocumentID(document);
			helper.getWidgetURL(helper.getWidgetID(transientDocumentId));
			helper.getAgreementId(transientDocumentId, "signer@example.com");
		}
		// The server runs in this JVM, so its socket descriptors are counted too; the pause lets
		// it finish closing its exchanges.
		Thread.sleep(200);
		// Twenty calls, each leaving a connection open, would go past this margin of five.
		assertTrue(os.getOpenFileDescriptorCount() - openFiles < 5);
	}
}
