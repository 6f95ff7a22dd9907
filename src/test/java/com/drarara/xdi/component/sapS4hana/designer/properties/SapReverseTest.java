/*
 * Calls the reverse provider on the connected server node directly, without any UI. It covers the
 * wildcard filter over BAPI, component, object and ABAP names, grouping and descriptions in the
 * reverse language, and reading a table's rows with ReadSapTable. It also checks that a BAPI
 * listing function missing from the server is reported as a ReverseException.
 */
package com.drarara.xdi.component.sapS4hana.designer.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI;
import com.drarara.xdi.component.sapS4hana.designer.InFramework;
import com.stambia.md.MdNode;
import com.stambia.md.custom.Util;
import com.stambia.md.custom.exception.ReverseException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InFramework.class)
class SapReverseTest {

	/**
	 * Both the node and its live connection must be set before getMdNodeChildren is called.
	 */
	private static SapReverse connected(MdNode server) throws Exception {
		SapConnectionComposite.connect(server, true, true);
		SapReverse reverse = new SapReverse();
		reverse.setNode(server);
		reverse.setConnection(server.getConnection());
		return reverse;
	}

	/** The tree's labels, depth first: name (description) of each node. */
	private static List<String> labels(List<MdNode> nodes, List<String> labels) {
		for (MdNode n : nodes) {
			// A missing description prints as "(null)", as containers such as Bapis/Rfcs show in
			// the expected strings.
			labels.add(n.getName() + " (" + n.getAttributeValueByShortCode("description") + ")");
			labels(n.getNode(), labels);
		}
		return labels;
	}

	@Test
	void wildcardFilterMatchesBapiComponentObjectOrAbapNames() throws Exception {
		SapReverse reverse = connected(InFramework.server());
		// In "bapi_*get?ist", * matches any run of characters and ? exactly one. Matches are
		// grouped as component, subcomponent, Bapis/Rfcs container, business object, method.
		assertEquals("[FI (Financial Accounting), Bapis/Rfcs (null), CompanyCode (null), GetList (List of company codes), "
				+ "BC (Basis Components), BC-SRV (" + "Basis Services and Communication Interfaces: business services and currencies and units "
				+ "and number ranges and addresses and the other services that all applications share), Bapis/Rfcs (null), Currency (null), "
				+ "GetList (List of currencies)]", labels(reverse.getMdNodeChildren(null, null, "bapi_*get?ist", "bapi or rfc"), new ArrayList<>()).toString());
		// With several object types given, only the IDoc matches Z*, so no Bapis/Rfcs container
		// appears.
		assertEquals("[SD (Sales and Distribution), Idocs (null), ZORDERS05 (Purchasing/Sales with the item colour)]",
				labels(reverse.getMdNodeChildren(null, null, "Z*", "bapi or rfc", "idoc"), new ArrayList<>()).toString());
		// A function that belongs to no business object is expected at the root, in a Bapis/Rfcs
		// container with no component above it.
		assertEquals("[Bapis/Rfcs (null), STFC_CONNECTION (null)]",
				labels(reverse.getMdNodeChildren(null, null, "STFC_CONNECTION", "bapi or rfc"), new ArrayList<>()).toString());
	}

	@Test
	void componentsAreGroupedAndDescribedInTheReverseLanguage() throws Exception {
		MdNode server = InFramework.server();
		SapReverse reverse = connected(server);
		// Depth-first, index 3 is the table itself: BC, BC-SRV, Tables, TCURC.
		assertEquals("TCURC (Currency Codes)", labels(reverse.getMdNodeChildren(null, null, "TCURC", "table"), new ArrayList<>()).get(3));
		// a new connection in another reverse language lists the tables afresh
		SapConnectionComposite.disConnect(server);
		// The model's resource set has a transactional editing domain, so the attribute is changed
		// inside Util.write.
		Util.write(server, () -> server.setAttribute("reverseLanguage", "FR", true));
		SapConnectionComposite.connect(server, true, true);
		// The reverse keeps its old connection until it is handed the new one.
		reverse.setConnection(server.getConnection());
		// An empty filter lists every table. Descriptions now come back in French.
		List<MdNode> roots = reverse.getMdNodeChildren(null, null, "", "table");
		assertEquals("[BC (Composants de base), BC-SRV (Services de base), Tables (null), TCURC (Codes devise), "
				+ "FI (Comptabilite financiere), Tables (null), T001 (Societes)]", labels(roots, new ArrayList<>()).toString());
		// Each listed root is expected to have the server as its substitute container.
		assertTrue(roots.stream().allMatch(n -> n.getSubstituteContainer() == server));
	}

	@Test
	void readsTheRowsOfEveryOutputTableNarrowestFirst() throws Exception {
		// ReadSapTable is an inner class, so it is created on a connected SapReverse. The
		// arguments are the table, a where clause and the fields to read.
		SapReverse.ReadSapTable names = connected(InFramework.server()).new ReadSapTable("DF14T", "LANGU = 'E'", "FCTR_ID", "NAME");
		names.prepare();
		names.execute();
		List<String> rows = new ArrayList<>();
		// do/while because after execute the reader already stands on the first row. next returns
		// false after the last row.
		do {
			rows.add(names.getString("FCTR_ID") + " " + names.getString("NAME").length());
		} while (names.next());
		assertEquals("[HLA0009500 20, HLA0006382 16, HLA0009600 22, HLA0006393 170]", rows.toString());

		// No row has language X. hasData is false and getString gives null rather than throwing.
		SapReverse.ReadSapTable none = connected(InFramework.server()).new ReadSapTable("DF14T", "LANGU = 'X'", "NAME");
		none.prepare();
		none.execute();
		assertEquals(false, none.hasData());
		assertEquals(null, none.getString("NAME"));
	}

	@Test
	void aFailedBapiListIsAnErrorOfTheListing() throws Exception {
		MdNode server = InFramework.server();
		SapConnectionComposite.connect(server, true, true);
		SapReverse reverse = new SapReverse() {
			@Override
			public ISAPReverseAPI.IJCoFunction createFunction(String name) throws Exception {
				// Returning null makes BAPI_MONITOR_GETLIST look absent from the server. The
				// listing is expected to wrap that failure in a ReverseException whose cause names
				// the function.
				return name.equals("BAPI_MONITOR_GETLIST") ? null : super.createFunction(name);
			}
		};
		reverse.setNode(server);
		reverse.setConnection(server.getConnection());
		ReverseException e = assertThrows(ReverseException.class, () -> reverse.getMdNodeChildren(null, null, "*", "bapi or rfc"));
		assertEquals("BAPI_MONITOR_GETLIST not found in SAP.", e.getCause().getMessage());
	}
}
