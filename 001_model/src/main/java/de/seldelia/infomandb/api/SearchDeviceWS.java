/*
 * Declares a JAX-RS GET on /rest/device/serialNumber that maps a device type and a hardware serial
 * number, both given as query parameters, to a ValueWrapper sent as XML.
 */
package de.seldelia.infomandb.api;

import de.seldelia.infomandb.api.model.ValueWrapper;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("/rest/device")
public interface SearchDeviceWS {

	@GET
	@Path("/serialNumber")
	@Produces("application/xml")
	ValueWrapper getSerialNumber(@QueryParam("deviceType") String deviceType,
			@QueryParam("hardwareSerialNumber") String hardwareSerialNumber);
}
