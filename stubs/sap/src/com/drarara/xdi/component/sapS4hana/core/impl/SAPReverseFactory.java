// Stand-in for the SAP S/4HANA component's module factory (over SAP JCo in the product): connections and APIs
// on the in-memory SAP system of SapSystem. Loaded by the Designer in the module's own class loader.
package com.drarara.xdi.component.sapS4hana.core.impl;

import com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI;

import java.util.Properties;

public class SAPReverseFactory implements ISAPReverseAPI.ISAPReverseFactory {

	@Override
	public ISAPReverseAPI.ISAPConnection createConnection(String id, Properties properties) throws Exception {
		return SapSystem.INSTANCE.logon(properties.getProperty("jco.client"), properties.getProperty("jco.user"),
				properties.getProperty("jco.pwd"));
	}

	@Override
	public ISAPReverseAPI createAPI(ISAPReverseAPI.ISAPConnection connection) throws Exception {
		if (connection == null || !connection.isValid()) {
			throw new IllegalStateException("No open SAP connection");
		}
		SapConnection c = (SapConnection) connection;
		return new ISAPReverseAPI() {
			@Override
			public IJCoFunction createFunction(String name) {
				SapSystem.Function function = SapSystem.INSTANCE.functions.get(name);
				return function == null ? null : new SapFunction(function, c);
			}

			@Override
			public WIDocFactory getIDocFactory() {
				return new SapIDoc.Factory();
			}
		};
	}
}
