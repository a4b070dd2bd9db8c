/**
 * Gives the servlets package OSGi semantic version 1.0 for bundle export.
 */
@Version("1.0")
package com.solvitra.sign.core.servlets;

import org.osgi.annotation.versioning.Version;
