// Stand-in for the xDI Designer's wizard page on a metadata node.
package com.indy.md.ui.editor.ui;

import com.stambia.md.MdNode;

import org.eclipse.jface.wizard.WizardPage;

public abstract class MdWizardPage extends WizardPage {

	protected MdWizardPage(String pageName, MdNode node) {
		super(pageName);
		setTitle(node.getName());
	}
}
