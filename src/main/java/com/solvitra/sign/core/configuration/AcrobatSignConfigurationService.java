/*
 * Publishes the Acrobat Sign settings as an immediate OSGi component so other components can read
 * them through plain getters.
 */
package com.solvitra.sign.core.configuration;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.metatype.annotations.Designate;

@Component(immediate = true, service = AcrobatSignConfigurationService.class)
@Designate(ocd = AcrobatSignConfiguration.class)
public class AcrobatSignConfigurationService {

	private String IntegrationKey;
	private String apiUserEmail;
	private String apiUrl;

	public String getIntegrationKey() {
		return IntegrationKey;
	}
	
	public String getApiUserEmail() {
		return apiUserEmail;
	}

	public String getApiUrl() {
		return apiUrl;
	}
	
	

	/**
	 * Copies each configured value into a field on activation, so the getters return what the
	 * configuration held at that moment.
	 */
	@Activate
	protected final void activate(AcrobatSignConfiguration config) {
		this.IntegrationKey = config.getIntegrationKey();
		this.apiUserEmail = config.getApiUser();
		this.apiUrl = config.getApiUrl();
	}

}
