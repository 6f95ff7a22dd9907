/*
 * Supplies a wizard page whose content is a SapReverseComposite tied to the metadata node given at
 * construction, which the composite reads back through the page.
 */
package com.drarara.xdi.component.sapS4hana.designer.wizard;

import com.indy.md.ui.editor.ui.MdWizardPage;
import com.drarara.xdi.component.sapS4hana.designer.properties.SapReverseComposite;
import com.stambia.md.MdNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class SapReverseWizardPage extends MdWizardPage {

	private MdNode server;
	private SapReverseComposite composite;

	public SapReverseWizardPage(String currentPageName,
			MdNode currentNode) {

		super(currentPageName, currentNode);
		// Kept so the composite built later in createControl can return it from getNode.
		server = currentNode;

	}

	@Override
	public void createControl(Composite parent) {

		composite = new SapReverseComposite(parent, SWT.NONE) {

			@Override
			public MdNode getNode() {

				return SapReverseWizardPage.this.server;

			}

			@Override
			public void handePageComplete(boolean b) {

			}

			@Override
			public void handleEvent() {

			}
		};

		// Registers the composite as this page's top-level control.
		setControl(composite);

	}
}
