/*
 * Reverses real functions into the server node and runs them through BapiController and
 * BapiInvoker. It checks the echoed parameter, export structures including the RETURN message, and
 * a table output. It also checks that cancelling leaves the node disconnected. The last test uses
 * EditableViewerUI alone: it toggles a boolean cell and checks the values passed to SAP for an
 * empty and a filled integer cell.
 */
package com.drarara.xdi.component.sapS4hana.designer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.drarara.xdi.component.sapS4hana.designer.InFramework;
import com.drarara.xdi.component.sapS4hana.designer.properties.SapConnectionComposite;
import com.drarara.xdi.component.sapS4hana.designer.properties.SapReverse;
import com.drarara.xdi.component.sapS4hana.designer.ui.EditableViewerUI.ColumnInfo;
import com.drarara.xdi.component.sapS4hana.designer.ui.EditableViewerUI.DataType;
import com.drarara.xdi.component.sapS4hana.designer.ui.EditableViewerUI.Element;
import com.drarara.xdi.component.sapS4hana.designer.ui.EditableViewerUI.IElement;
import com.stambia.md.MdNode;
import com.stambia.md.custom.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InFramework.class)
class BapiInvokerTest {

	/** Reverses the function into the server, as the reverse page does, and returns its node. */
	private static MdNode reversed(MdNode server, String abapName) throws Exception {
		SapConnectionComposite.connect(server, true, true);
		SapReverse reverse = new SapReverse();
		reverse.setNode(server);
		reverse.setConnection(server.getConnection());
		List<MdNode> roots = reverse.getMdNodeChildren(null, null, abapName, "bapi or rfc");
		// The listed roots are reversed first, then added to the server inside a write
		// transaction.
		reverse.doReverse(roots.toArray());
		Util.write(server, () -> server.getNode().addAll(roots));
		// Disconnected again, so the invoker below starts from a disconnected node.
		SapConnectionComposite.disConnect(server);
		// The first node whose abapName matches is returned. If none matches, the test fails with
		// an AssertionError.
		for (Iterator<EObject> it = server.eAllContents(); it.hasNext();) {
			EObject o = it.next();
			if (o instanceof MdNode && abapName.equals(((MdNode) o).getAttributeValueByShortCode("abapName"))) {
				return (MdNode) o;
			}
		}
		throw new AssertionError(abapName + " not reversed");
	}

	private static BapiInvoker run(BapiControler controler, MdNode bapi, String input, String value) throws Exception {
		// The controller is given the node before the invoker is built and before its parameter
		// lists are read.
		controler.setMdNode(bapi);
		BapiInvoker invoker = new BapiInvoker(bapi, controler);
		List<IElement> parameters = controler.getInputParameterData();
		if (input != null) {
			// Only the first input parameter row is filled. A null input leaves every input as the
			// controller made it.
			parameters.get(0).setText(input, value);
		}
		invoker.prepare(parameters, new HashMap<>(), controler.getInputTableData());
		invoker.invoke();
		return invoker;
	}

	@Test
	void runsAReversedFunctionWithItsInputsAndStops() throws Exception {
		MdNode server = InFramework.server();
		BapiInvoker invoker = run(new BapiControler(), reversed(server, "STFC_CONNECTION"), "REQUTEXT", "hello SAP");
		// STFC_CONNECTION is expected to echo REQUTEXT back in ECHOTEXT.
		assertEquals("hello SAP", invoker.getOutputParameterDatas().get(0).getText("ECHOTEXT"));
		invoker.cancel();
		// After cancel the node is expected to be disconnected.
		assertFalse(SapConnectionComposite.isConnected(server));
	}

	@Test
	void showsExportStructuresTablesAndTheReturnMessage() throws Exception {
		MdNode server = InFramework.server();
		BapiControler controler = new BapiControler();
		MdNode detail = reversed(server, "BAPI_COMPANYCODE_GETDETAIL");
		// Output structures are keyed by structure name, each holding a list of rows. Company code
		// 2000 fills COMPANYCODE_DETAIL.
		IElement found = run(controler, detail, "COMPANYCODEID", "2000").getOutputStructureDatas().get("COMPANYCODE_DETAIL").get(0);
		assertEquals("Drarara Deutschland Berlin EUR", found.getText("COMP_NAME") + " " + found.getText("CITY") + " " + found.getText("CURRENCY"));
		// The same controller is reused for a second run. An unknown code gives an E-type message
		// in the RETURN structure.
		IElement missing = run(controler, detail, "COMPANYCODEID", "9999").getOutputStructureDatas().get("RETURN").get(0);
		assertEquals("E Company code 9999 does not exist", missing.getText("TYPE") + " " + missing.getText("MESSAGE"));

		List<IElement> list = run(controler, reversed(server, "BAPI_COMPANYCODE_GETLIST"), null, null).getOutputTablesDatas()
				.get("COMPANYCODE_LIST");
		// Table rows are expected in the order 1000, 2000, 3000.
		assertEquals("1000 2000 3000", list.get(0).getText("COMP_CODE") + " " + list.get(1).getText("COMP_CODE") + " "
				+ list.get(2).getText("COMP_CODE"));
	}

	@Test
	void editsABooleanCellAndSendsAnEmptyIntegerAsNoValue() {
		List<ColumnInfo> columns = List.of(new ColumnInfo("FLAG", DataType.BOOLEAN, null), new ColumnInfo("COUNT", DataType.INTEGER, null));
		IElement row = new Element(columns, new HashMap<>());
		Shell shell = new Shell();
		EditableViewerUI table = new EditableViewerUI();
		table.createControl(shell, columns, EditableViewerUI.Mode.TABLE, true);
		table.setInput(new ArrayList<>(List.of(row)));
		// Editing the unset boolean cell is expected to toggle it to true.
		table.getViewer().editElement(row, 0);
		assertEquals(true, row.getValueForSAP("FLAG"));
		// An empty integer cell is sent as null rather than 0. The text "12" is sent as the
		// Integer 12.
		assertNull(row.getValueForSAP("COUNT"));
		row.setText("COUNT", "12");
		assertEquals(12, row.getValueForSAP("COUNT"));
		shell.dispose();
	}
}
