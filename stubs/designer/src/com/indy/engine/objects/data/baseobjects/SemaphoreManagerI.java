// Stand-in for the xDI runtime's secret codec: a password is kept on the node in Base64.
package com.indy.engine.objects.data.baseobjects;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SemaphoreManagerI {

	private String error = "Invalid value";

	/** Sets the message of the exception thrown for a value that is not encoded. */
	public void getIsSemaphore(String error) {
		this.error = error;
	}

	public String getStringAsciiInfo(String encoded) throws Exception {
		try {
			return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new Exception(error, e);
		}
	}

	public String getAsciiInfoString(String clear) {
		return Base64.getEncoder().encodeToString(clear.getBytes(StandardCharsets.UTF_8));
	}
}
