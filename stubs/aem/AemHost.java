/*
 * Stand-in for AEM, the host that loads this bundle, which isn't here: with Apache Sling's OSGi
 * mocks it activates the bundle's two components from their own DS metadata, as AEM would with a
 * configuration, and hands the helper a file as a Document.
 * Arguments: API URL, integration key, API user, file, signer email.
 */
package aem;

import com.adobe.aemfd.docmanager.Document;
import com.solvitra.sign.core.AcrobatSignHelperMethods;
import com.solvitra.sign.core.configuration.AcrobatSignConfigurationService;
import com.solvitra.sign.core.impl.AcrobatSignHelperMethodsImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.osgi.framework.BundleContext;

public class AemHost {

	public static void main(String[] args) throws IOException {
		BundleContext bundleContext = MockOsgi.newBundleContext();
		AcrobatSignHelperMethods helper = start(bundleContext, args[0], args[1], args[2]);
		String transientDocumentId = helper.getTransientDocumentID(new FileDocument(new File(args[3])));
		String widgetId = helper.getWidgetID(transientDocumentId);
		System.out.println("Transient document id: " + transientDocumentId);
		System.out.println("Widget id: " + widgetId);
		System.out.println("Widget URL: " + helper.getWidgetURL(widgetId));
		System.out.println("Agreement id: " + helper.getAgreementId(transientDocumentId, args[4]));
		MockOsgi.shutdown(bundleContext);
	}

	/** Configures and activates both components, then returns the helper service. */
	public static AcrobatSignHelperMethods start(BundleContext bundleContext, String apiUrl, String integrationKey,
			String apiUser) {
		MockOsgi.setConfigForPid(bundleContext, AcrobatSignConfigurationService.class.getName(),
				"getApiUrl", apiUrl, "getIntegrationKey", integrationKey, "getApiUser", apiUser);
		MockOsgi.registerInjectActivateService(AcrobatSignConfigurationService.class, bundleContext);
		MockOsgi.registerInjectActivateService(AcrobatSignHelperMethodsImpl.class, bundleContext);
		return bundleContext.getService(bundleContext.getServiceReference(AcrobatSignHelperMethods.class));
	}

	/** A Document that reads a file: AEM's DocumentFactory, behind Document's own constructors, isn't here. */
	public static class FileDocument extends Document {
		private final File file;

		public FileDocument(File file) {
			this.file = file;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return new FileInputStream(file);
		}
	}
}
