/*
 * Declares a JAX-RS health check: a GET on /rest/common/ping that returns plain text.
 */
package de.seldelia.infomandb.api;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("/rest/common")
public interface InfomanDBCommonWS {

	@GET
	@Path("/ping")
	@Produces("text/plain")
	String ping();
}
