// Stand-in for the xDI Designer's control manager: binds each control to its node attribute both ways.
// Kinds: 0 the attribute's label, 1 its value, 3 the node's name. A password is kept encoded on the node.
package com.indy.md.ui.editor.ui;

import com.indy.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.stambia.md.MdNode;
import com.stambia.md.custom.Util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MdControlManager {

	private record Binding(Control control, MdNode node, String attribute, int kind) {
	}

	private final List<Binding> bindings = new ArrayList<>();

	public void addControl(Control control, MdNode node, String attribute, int kind, boolean editable, boolean mandatory) {
		bindings.add(new Binding(control, node, attribute, kind));
	}

	public void init() {
		SemaphoreManagerI codec = new SemaphoreManagerI();
		for (Binding b : bindings) {
			Control control = b.control();
			MdNode node = b.node();
			String attribute = b.attribute();
			int kind = b.kind();
			String value = kind == 3 ? node.getName() : node.getAttributeValueByShortCode(attribute);
			boolean secret = (control.getStyle() & SWT.PASSWORD) != 0;
			if (kind == 0) {
				((Label) control).setText(MdNode.getTechnologyProperty("label." + attribute, attribute));
			} else if (control instanceof Button) {
				Button button = (Button) control;
				button.setSelection("true".equals(value));
				button.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						Util.write(node, () -> node.setAttribute(attribute, Boolean.toString(button.getSelection()), true));
					}
				});
			} else if (control instanceof Combo) {
				Combo combo = (Combo) control;
				combo.setItems(MdNode.getTechnologyProperty("values." + attribute, "").split(","));
				combo.setText(value == null ? "" : value);
				combo.addModifyListener(e -> Util.write(node, () -> node.setAttribute(attribute, combo.getText(), true)));
			} else {
				Text text = (Text) control;
				try {
					text.setText(value == null ? "" : secret ? codec.getStringAsciiInfo(value) : value);
				} catch (Exception e) {
					text.setText("");
				}
				text.addModifyListener(e -> Util.write(node, () -> {
					if (kind == 3) {
						node.setName(text.getText());
					} else {
						node.setAttribute(attribute, secret ? codec.getAsciiInfoString(text.getText()) : text.getText(), true);
					}
				}));
			}
		}
	}
}
