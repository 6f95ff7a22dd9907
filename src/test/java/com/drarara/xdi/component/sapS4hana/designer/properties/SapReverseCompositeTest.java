/*
 * Drives the reverse composite end to end. It selects the table and data source types, sets the
 * filter to "*", fills the tree, ticks three of the four top-level items and reverses them into
 * the server node. It then reads the new metadata back: BAPI parameters and structures, table
 * fields, IDoc segments, data source fields, and the filter stored on the node as objectFilter.
 */
package com.drarara.xdi.component.sapS4hana.designer.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarara.xdi.component.sapS4hana.designer.InFramework;
import com.stambia.md.MdNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InFramework.class)
class SapReverseCompositeTest {

	/**
	 * Prefix of the type codes passed to getNodeByName and getNodeByCode.
	 */
	private static final String SAP = "com.stambia.appl.sapS4hana.";

	@Test
	void listsTheServerObjectsAndReversesTheCheckedOnes() throws Exception {
		MdNode server = InFramework.server();
		Shell shell = new Shell();
		// The composite is not on a property page here, so its node is supplied directly.
		SapReverseComposite composite = new SapReverseComposite(shell, SWT.NONE) {
			@Override
			public MdNode getNode() {
				return server;
			}

			@Override
			public void handePageComplete(boolean pageComplete) {
			}

			@Override
			public void handleEvent() {
			}
		};
		composite.setVisible(true);
		// find matches by text prefix, so the first button whose label starts with "table" is
		// ticked.
		InFramework.find(composite, Button.class, "table").setSelection(true);
		InFramework.find(composite, Button.class, "data source").setSelection(true);
		composite.getFilter().setText("*");
		// The tree is filled by calling the reverse provider directly, so the test does not depend
		// on the filter's own event handling.
		composite.getReverseProvider().refreshElements(1, true);
		Tree tree = InFramework.find(composite, Tree.class, null);
		List<String> labels = new ArrayList<>();
		for (TreeItem item : tree.getItems()) {
			labels.add(item.getText());
		}
		// The expected labels are in alphabetical order.
		assertEquals(List.of("BC - Basis Components", "Data Sources", "FI - Financial Accounting", "SD - Sales and Distribution"), labels);

		// Items 1, 2 and 3 are Data Sources, FI and SD, so BC stays unticked. setChecked sends no
		// event in SWT. A Selection event with detail CHECK is sent by hand so the composite's
		// listener sees the tick as a user's click.
		for (int i : new int[] { 1, 2, 3 }) {
			TreeItem item = tree.getItem(i);
			item.setChecked(true);
			Event check = new Event();
			check.item = item;
			check.detail = SWT.CHECK;
			tree.notifyListeners(SWT.Selection, check);
		}
		composite.reverse();

		MdNode fi = server.getNodeByName(SAP + "component", "FI");
		MdNode getDetail = fi.getNodeByName(SAP + "bapiContainer", "Bapis/Rfcs").getNodeByName(SAP + "object", "CompanyCode")
				.getNodeByName(SAP + "bapi", "GetDetail");
		// The first child of the import parameter container is expected to be the COMPANYCODEID
		// parameter.
		assertEquals("COMPANYCODEID", getDetail.getNodeByCode(SAP + "bapi.importParameterContainer").get(0).getNode().get(0).getName());
		MdNode detail = getDetail.getNodeByCode(SAP + "bapi.exportStructureContainer").get(0).getNodeByName(SAP + "bapi.structure",
				"COMPANYCODE_DETAIL");
		assertEquals(6, detail.getNode().size());
		MdNode t001 = fi.getNodeByName(SAP + "tableContainer", "Tables").getNodeByName(SAP + "table", "T001");
		assertEquals("[BUKRS 4 CHAR, BUTXT 25 CHAR, ORT01 25 CHAR, LAND1 3 CHAR, WAERS 5 CUKY, SPRAS 1 LANG]", fields(t001, "size", "type"));
		MdNode orders = server.getNodeByName(SAP + "component", "SD").getNodeByName(SAP + "idocContainer", "Idocs")
				.getNodeByName(SAP + "idoc", "ZORDERS05");
		assertEquals("[EDI_DC40 1, E1EDK01 1, E1EDP01 999999]", fields(orders, "maxOccurs"));
		MdNode item = orders.getNodeByName(SAP + "idoc.segment", "E1EDP01");
		// Child segments such as E1EDP19 appear among the fields and show "null" for decimal.
		// MENGE is the only field here with decimals.
		assertEquals("[POSEX null, MENGE 3, MENEE null, E1EDP19 null, Z1EDP01X null]", fields(item, "decimal"));
		MdNode source = server.getNodeByName(SAP + "dataSourceContainer", "Data Sources").getNodeByName(SAP + "dataSource", "0FI_GL_4");
		// position is read as an EMF feature of the node, not as a short-code attribute.
		assertEquals("[BUKRS 0 1, HKONT 0 2, DMBTR 2 3, WAERS 0 4]", fields(source, "decimal", "position"));
		assertEquals("*", server.evaluate("@objectFilter"));
		shell.dispose();
	}

	/**
	 * Builds one "NAME a1 a2" string per child, in child order. An absent attribute prints as
	 * null. List.toString then joins them, for example "[BUKRS 4 CHAR, BUTXT 25 CHAR]".
	 */
	private static String fields(MdNode node, String... attributes) {
		List<String> fields = new ArrayList<>();
		for (MdNode field : node.getNode()) {
			StringBuilder s = new StringBuilder(field.getName());
			for (String a : attributes) {
				s.append(' ').append(a.equals("position") ? field.eGet(field.eClass().getEStructuralFeature(a))
						: field.getAttributeValueByShortCode(a));
			}
			fields.add(s.toString());
		}
		return fields.toString();
	}
}
