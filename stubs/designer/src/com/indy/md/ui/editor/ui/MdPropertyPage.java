// Stand-in for the xDI Designer's property page of a metadata node: the host hands it the node.
package com.indy.md.ui.editor.ui;

import com.stambia.md.MdNode;

import org.eclipse.jface.preference.PreferencePage;

public abstract class MdPropertyPage extends PreferencePage {

	private MdNode mdNode;

	public MdNode getMdNode() {
		return mdNode;
	}

	public void setMdNode(MdNode mdNode) {
		this.mdNode = mdNode;
	}
}
