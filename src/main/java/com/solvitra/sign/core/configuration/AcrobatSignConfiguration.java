/*
 * Defines the OSGi metatype settings for Acrobat Sign: the integration key sent as a Bearer token,
 * the API user email, and the base URL that request paths are added to.
 */
package com.solvitra.sign.core.configuration;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name = "Acrobat Sign Configuration", description = "Acrobat SignConfiguration")
public @interface AcrobatSignConfiguration {

	@AttributeDefinition(name = "Acrobat Sign Integration Key", description = "Integration key you created in Acrobat Sign ")
	String getIntegrationKey();
	
	/**
	 * Holds only the address; the email: prefix is added when the request headers are built.
	 */
	@AttributeDefinition(name = "X-API-USER", description = "X-API-USER email id")
	String getApiUser();

	/**
	 * Base URL of the Acrobat Sign REST API that every call goes to.
	 */
	@AttributeDefinition(name = "Acrobat Sign API URL", description = "Base URL of the Acrobat Sign API")
	String getApiUrl() default "https://api.na1.adobesign.com";
	
	
	
}
