// Stand-in for the xDI Designer's reverse provider: the filter, the type check boxes and Refresh, which lists
// the server's objects through the MdReverse into the tree control.
package com.indy.md.ui.editor.ui;

import com.stambia.md.MdNode;
import com.stambia.md.custom.MdReverse;
import com.stambia.md.custom.exception.ReverseException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public abstract class ReverseProvider {

	private Text filter;
	private MdControl control;
	private final List<Button> typeFilters = new ArrayList<>();

	public abstract MdReverse getMdReverse();

	public abstract Object getConnection() throws Exception;

	public abstract MdNode getParent();

	public abstract void handleEvent();

	public void setFilter(Text filter) {
		this.filter = filter;
	}

	public Button createRefresh(Composite parent) {
		Button refresh = new Button(parent, SWT.PUSH);
		refresh.setText("Refresh");
		refresh.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					refreshElements(1, true);
				} catch (ReverseException ex) {
					Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
					MessageDialog.openError(parent.getShell(), "Refresh", cause.toString());
				}
			}
		});
		return refresh;
	}

	public Button createAutoRefresh(Composite parent) {
		Button autoRefresh = new Button(parent, SWT.CHECK);
		autoRefresh.setText("Auto refresh");
		return autoRefresh;
	}

	public void addControl(MdControl control, String[] types) {
		this.control = control;
	}

	public void addTypeFilter(Button type) {
		typeFilters.add(type);
	}

	public void refreshElements(int depth, boolean force) throws ReverseException {
		try {
			MdReverse reverse = getMdReverse();
			reverse.setConnection(getConnection());
			List<String> types = new ArrayList<>();
			for (Button b : typeFilters) {
				if (b.getSelection()) {
					types.add(b.getText());
				}
			}
			control.setInput(reverse.getMdNodeChildren(null, null, filter.getText(), types.toArray(new String[0])));
			handleEvent();
		} catch (ReverseException e) {
			throw e;
		} catch (Exception e) {
			throw new ReverseException(e);
		}
	}
}
