/*
 * Checked exception that InfomanDBClient.login throws when the server rejects the credentials,
 * with the username as its message.
 */
package de.seldelia.infomandb.client;

public class InfomanDBAccessDeniedException extends Exception {

	public InfomanDBAccessDeniedException() {
	}

	public InfomanDBAccessDeniedException(String msg) {
		super(msg);
	}

}
