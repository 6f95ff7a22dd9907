/*
 * Property page that shows a SapConnectionComposite for its metadata node, with no default or
 * apply buttons and with empty error and connection callbacks.
 */
package com.drarara.xdi.component.sapS4hana.designer.properties;

import com.indy.md.ui.editor.ui.MdPropertyPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SapConnectionPage extends MdPropertyPage {

	private SapConnectionComposite composite;

	public SapConnectionPage() {
	}

	public void dispose() {
		super.dispose();
		// Disposing the composite also closes the node's connection; the isDisposed check avoids a
		// second dispose.
		if (composite != null) {
			if (!composite.isDisposed())
				composite.dispose();
		}

	}

	protected Control createContents(Composite parent) {
		noDefaultAndApplyButton();
		composite = new SapConnectionComposite(parent, SWT.SINGLE,
				this.getMdNode()) {

					@Override
					public void handleErrorMessage(String message) {
					}
					@Override
					public void handleConnection(boolean connected) {
						
					}

		};
		return composite;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);

		// Forwarding visibility makes the composite refresh its connection state; createContents
		// must already have run.
		if (visible) {
			composite.setVisible(visible);
		}
	}
}
