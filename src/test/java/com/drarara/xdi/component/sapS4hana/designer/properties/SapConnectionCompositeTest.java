/*
 * Checks the connection composite against the model's server node. The password field shows the
 * value stored on the node, and a wrong typed password makes connect fail with a logon failure and
 * leave the node disconnected. After a good connect the composite shows a Disconnect button and
 * disables the password field, and after disconnecting it enables the field again.
 */
package com.drarara.xdi.component.sapS4hana.designer.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.component.sapS4hana.designer.InFramework;
import com.stambia.md.MdNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InFramework.class)
class SapConnectionCompositeTest {

	@Test
	void connectsWithWhatIsTypedAndRefusesAWrongPassword() throws Exception {
		MdNode server = InFramework.server();
		Shell shell = new Shell();
		// Empty handlers, so messages and connection changes the composite reports go nowhere
		// during the test.
		SapConnectionComposite composite = new SapConnectionComposite(shell, SWT.NONE, server) {
			@Override
			public void handleErrorMessage(String message) {
			}

			@Override
			public void handleConnection(boolean connected) {
			}
		};
		Text password = null;
		// The password field is found among the children of the composite's first child by its
		// PASSWORD style bit. If several match, the last one is kept.
		for (Control c : ((org.eclipse.swt.widgets.Composite) composite.getChildren()[0]).getChildren()) {
			if (c instanceof Text && (c.getStyle() & SWT.PASSWORD) != 0) {
				password = (Text) c;
			}
		}
		assertEquals("stand-in", password.getText());

		password.setText("wrong");
		// The test expects the static connect to read the password just typed into the field, not
		// the one saved on the node.
		Exception refused = assertThrows(Exception.class, () -> SapConnectionComposite.connect(server, true, true));
		assertTrue(refused.getMessage().contains("LOGON_FAILURE"), refused.getMessage());
		assertFalse(SapConnectionComposite.isConnected(server));

		password.setText("stand-in");
		SapConnectionComposite.connect(server, true, true);
		assertTrue(SapConnectionComposite.isConnected(server));
		// The node is already connected here, so the test expects this call to bring the composite
		// into its connected state rather than open a new connection.
		composite.connectOrDisconnect();
		assertNotNull(InFramework.find(composite, Button.class, "Disconnect"));
		assertFalse(password.isEnabled());

		SapConnectionComposite.disConnect(server);
		composite.connectOrDisconnect();
		assertFalse(SapConnectionComposite.isConnected(server));
		assertTrue(password.isEnabled());
		shell.dispose();
	}
}
