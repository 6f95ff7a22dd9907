// Stand-in for a SAP JCo destination: a logon of the in-memory SAP system.
package com.drarara.xdi.component.sapS4hana.core.impl;

import com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI;

import java.util.UUID;

final class SapConnection implements ISAPReverseAPI.ISAPConnection {

	final String client;
	final String user;
	private boolean valid = true;

	SapConnection(String client, String user) {
		this.client = client;
		this.user = user;
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	@Override
	public void close() {
		valid = false;
	}

	@Override
	public String createTID() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase();
	}
}
