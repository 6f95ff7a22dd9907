/*
 * Opens the reverse wizard page on the server node in a dialog that does not block, and checks the
 * top-level tree items it lists. Only the three components are expected, with no Data Sources
 * entry.
 */
package com.drarara.xdi.component.sapS4hana.designer.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarara.xdi.component.sapS4hana.designer.InFramework;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InFramework.class)
class SapReverseWizardPageTest {

	@Test
	void listsTheServerObjectsInTheWizard() {
		Wizard wizard = new Wizard() {
			@Override
			public boolean performFinish() {
				return true;
			}
		};
		SapReverseWizardPage page = new SapReverseWizardPage("sapReverse", InFramework.server());
		wizard.addPage(page);
		WizardDialog dialog = new WizardDialog(new Shell(), wizard);
		// Without this, open would run the event loop until the dialog closed and the test would
		// hang on the display thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		List<String> labels = new ArrayList<>();
		for (TreeItem item : InFramework.find((Composite) page.getControl(), Tree.class, null).getItems()) {
			labels.add(item.getText());
		}
		// The dialog is closed before the assertion, so a failing check does not leave it open.
		dialog.close();
		assertEquals(List.of("BC - Basis Components", "FI - Financial Accounting", "SD - Sales and Distribution"), labels);
	}
}
