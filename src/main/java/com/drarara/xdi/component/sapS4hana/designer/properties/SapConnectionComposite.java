/*
 * Builds an SWT form for editing the connection attributes of an SAP server metadata node and for
 * opening or closing a live connection from it. Each field is registered with an MdControlManager
 * against the node attribute of the same name, and the static connect method reads the values back
 * from the node with evaluate, not from the widgets. The connect button toggles between connecting
 * and disconnecting. connectOrDisconnect then relabels the button, locks or unlocks the fields and
 * reports the state to the subclass through handleConnection. The connection is stored on the node
 * itself, so isConnected, connect and disConnect share it through getConnection and setConnection.
 */
package com.drarara.xdi.component.sapS4hana.designer.properties;

import com.indy.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.indy.md.ui.editor.ui.MdControlManager;
import com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI;
import com.drarara.xdi.component.sapS4hana.designer.Messages;
import com.drarara.xdi.component.sapS4hana.designer.reverse.SAPFactoryProvider;
import com.stambia.md.MdNode;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Subclasses supply two callbacks. handleErrorMessage receives null when the name is valid.
 * handleConnection is told the state after each refresh.
 */
public abstract class SapConnectionComposite extends Composite {

	/**
	 * Width hint in pixels for the text fields; most of them also span three of the four grid
	 * columns, to the right of their label.
	 */
	private static final int SIZING_TEXT_FIELD_WIDTH = 250;


	/**
	 * Binds widgets to attributes of sapServer; every control is added before init is called at
	 * the end of the constructor.
	 */
	private MdControlManager mcm;

	private Text nameField;
	/**
	 * Node whose attributes back the form and which also holds the open connection.
	 */
	private MdNode sapServer;
	private Text host;
	private Text user;
	private Text password;

	private Text client;
	private Text system;
	private Text language;
	private Button connect;
	private Combo reverseLanguage;
	private Button enableMs;
	private Text r3name;
	private Text group;

	private static final Logger logger = LogManager.getLogger(SapConnectionComposite.class);
	
	/**
	 * Called with an error text, or with null to clear it; the implementation decides how to show
	 * it.
	 */
	public abstract void handleErrorMessage(String message);

	public SapConnectionComposite(Composite parent, int style, MdNode sapServer) {
		super(parent, style);
		this.sapServer = sapServer;

		Composite composite = this;
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setFont(parent.getFont());

		// Create NameGroup

		Composite nameGroup = new Composite(composite, SWT.NONE);
		layout = new GridLayout();
		// Four columns give a label plus a three-column field per row, except the MS checkbox and
		// the group field, which take one column each and so share a row with their labels.
		layout.numColumns = 4;
		layout.marginWidth = 10;
		nameGroup.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		nameGroup.setLayoutData(data);

		mcm = new MdControlManager();
		
		Label label = new Label(nameGroup, SWT.WRAP);
		label.setText("Name");

		nameField = new Text(nameGroup, SWT.BORDER);
		nameField.addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				if(nameField.getText()!=null) {
				
				
					// The name must start with a letter, followed only by letters or digits:
					// "S4Dev1" clears the error, while "1dev" or "s4-dev" reports
					// SapConnectionComposite_1.
					if( nameField.getText().matches("[A-Za-z][A-Za-z0-9]*")) {
					    handleErrorMessage(null);
					}
					    else {
					    	 handleErrorMessage(Messages.SapConnectionComposite_1);
					}
				}
				// Runs after the pattern check, so for an empty name the empty-name message
				// replaces the pattern message.
				if(nameField.getText()==null || nameField.getText().isEmpty()) {
					handleErrorMessage(Messages.SapConnectionComposite_2);
				}
				
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		// Registered with a null attribute name, unlike every other field here.
		mcm.addControl(nameField, sapServer, null, 3, true, false);


		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		nameField.setLayoutData(data);


		//creating host attr
		mcm.addControl(new Label(nameGroup, SWT.WRAP), sapServer,"host", 0, true, false);
		host = new Text(nameGroup, SWT.BORDER);
		mcm.addControl(host, sapServer,"host", 1, true, true);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		host.setLayoutData(data);



		//creating ms
				mcm.addControl(new Label(nameGroup, SWT.WRAP), sapServer,"ms", 0, true, false);

		    	// Checkbox for the "ms" attribute; msListener keeps group and r3name enabled only
		    	// while it is ticked.
		    	enableMs = new Button(nameGroup, SWT.CHECK);

				mcm.addControl(enableMs, sapServer,"ms", 1, true, false);
				data = new GridData(GridData.FILL_HORIZONTAL);
				enableMs.setLayoutData(data);
		
		//creating group
		mcm.addControl(new Label(nameGroup, SWT.WRAP), sapServer,"group", 0, true, false);

		group = new Text(nameGroup, SWT.BORDER);

		mcm.addControl(group, sapServer,"group", 1, true, false);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		group.setLayoutData(data);
		
		
		//creating r3name
		mcm.addControl(new Label(nameGroup, SWT.WRAP), sapServer,"r3name", 0, true, false);

		r3name = new Text(nameGroup, SWT.BORDER);

		mcm.addControl(r3name, sapServer,"r3name", 1, true, false);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		r3name.setLayoutData(data);



		//creating client
		mcm.addControl(new Label(nameGroup, SWT.WRAP), sapServer,"client", 0, true, false);
		client = new Text(nameGroup, SWT.BORDER);
		mcm.addControl(client, sapServer,"client", 1, true, true);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		client.setLayoutData(data);


		//creating user attr
		mcm.addControl(new Label(nameGroup, SWT.WRAP), sapServer,"user", 0, true, false);
		user = new Text(nameGroup, SWT.BORDER);
		mcm.addControl(user, sapServer,"user", 1, true, true);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		user.setLayoutData(data);



		//creating password attr
		mcm.addControl(new Label(nameGroup, SWT.WRAP), sapServer,"password", 0, true, false);
		password = new Text(nameGroup, SWT.BORDER|SWT.PASSWORD);
		mcm.addControl(password, sapServer,"password", 1, true, true);

		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		password.setLayoutData(data);


		//creating language attr
		mcm.addControl(new Label(nameGroup, SWT.WRAP), sapServer,"language", 0, true, false);
		language = new Text(nameGroup, SWT.BORDER);
		mcm.addControl(language, sapServer,"language", 1, true, false);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		language.setLayoutData(data);



		//creating system attr
		mcm.addControl(new Label(nameGroup, SWT.WRAP), sapServer,"system", 0, true, false);
		system = new Text(nameGroup, SWT.BORDER);
		mcm.addControl(system, sapServer,"system", 1,true, true);

		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		system.setLayoutData(data);
		

		//creating Reverse language attr
		mcm.addControl(new Label(nameGroup, SWT.WRAP), sapServer,"reverseLanguage", 0, true, false);
		// Created without SWT.READ_ONLY, so the user can type a value as well as pick one.
		reverseLanguage = new Combo(nameGroup, SWT.BORDER);
		mcm.addControl(reverseLanguage, sapServer,"reverseLanguage", 1,true, true);

		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		reverseLanguage.setLayoutData(data);

		
		
									
		connect = new Button(nameGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);

		data.horizontalSpan = 3;
		connect.setLayoutData(data);
		connect.setText(Messages.SapConnectionComposite_23);
		connect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				
				
				try {
					// When there is no valid connection, this connects and confirms with a dialog;
					// otherwise it closes the connection. Either way, connectOrDisconnect
					// refreshes the form.
					if (!isConnected(sapServer)) {
						connect(sapServer, true, true);
						connectOrDisconnect();
						MessageDialog.openInformation(getShell(),
								Messages.SapConnectionComposite_24,
								Messages.SapConnectionComposite_25);
					}
					else {
						disConnect(sapServer);
						connectOrDisconnect();
					}
				} catch (Throwable e) {
					// Any failure, including one from the connection factory, is shown in an error
					// dialog rather than escaping the SWT event loop.
					printException(e, getShell());
				}
			}});

		// Runs only after every control has been registered.
		mcm.init();
		// Ignores its event argument, so it can be called with null to re-apply the checkbox
		// state.
		msListener = new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				if (enableMs.getSelection()) {
					
					group.setEnabled(true);
					r3name.setEnabled(true);							
				
					
				}
				else {
					
					group.setEnabled(false);
					r3name.setEnabled(false);							
				}
			}
		};
		// Applies the initial checkbox state once, before the listener is attached, so group and
		// r3name start in the right enabled state.
		msListener.widgetSelected(null);
		enableMs.addSelectionListener(msListener);

	}
	/**
	 * Assigned in the constructor; connectOrDisconnect depends on it being set.
	 */
	private SelectionListener msListener;

	/**
	 * Shows the exception text in a dialog, then logs it twice: at error level with a localized
	 * message, and at warn level.
	 */
	public static void printException(Throwable e, Shell shell) {
		MessageDialog.openError(shell, Messages.SapConnectionComposite_26, e
				.toString());
		logger.error(Messages.SapConnectionComposite_27, e);
		logger.warn("unexpected", e);
	}

	public static boolean isConnected(MdNode sapServer) throws Exception {
		ISAPReverseAPI.ISAPConnection destination = (ISAPReverseAPI.ISAPConnection) sapServer
				.getConnection();
		// A connection counts only if the node holds one and it reports itself valid, so an
		// invalid connection reads as disconnected.
		if ((destination == null) || (!destination.isValid())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Each time the composite is shown, this refreshes the button and fields, since the connection
	 * on the node may have changed while it was hidden.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			try {
				connectOrDisconnect();
			} catch (Throwable e) {
				printException(e, getShell());
			}
		}
	}

	/**
	 * Disposing the form also closes the node's connection; failures are only logged so that
	 * disposal completes.
	 */
	public void dispose() {
		super.dispose();
		try {
			disConnect(sapServer);
		} catch (Exception e) {
			logger.warn("unexpected", e);
		}
	}

	public void connectOrDisconnect() throws Exception {
		boolean connected = isConnected(sapServer);
		if (connected) {
			connect.setText(Messages.SapConnectionComposite_28);
		} else {
			connect.setText(Messages.SapConnectionComposite_29);
		}

		// While connected, every field is locked so that the values on screen match the open
		// connection.
		host.setEnabled(!connected);
		password.setEnabled(!connected);
		user.setEnabled(!connected);
		client.setEnabled(!connected);
		system.setEnabled(!connected);
		language.setEnabled(!connected);
		reverseLanguage.setEnabled(!connected);
		enableMs.setEnabled(!connected);
		group.setEnabled(!connected);
		r3name.setEnabled(!connected);
		
		
		// Unlocking above enables group and r3name unconditionally; this call disables them again
		// when MS is unticked.
		if (!connected)
			msListener.widgetSelected(null);
		handleConnection(connected);
	}

	public abstract void handleConnection(boolean connected);

	/**
	 * Static and synchronized on the class, so connects and disconnects from any form run one at a
	 * time. All settings come from the node's attributes, so it works without a form.
	 */
	public synchronized static void connect(MdNode sapServer,
			boolean reinit, boolean forceReconnection) throws Exception {
		String user = sapServer.evaluate("@user"); //$NON-NLS-1$
		String password = sapServer.evaluate("@password"); //$NON-NLS-1$
		// A non-empty password is passed through SemaphoreManagerI before use; if that throws, a
		// warning is logged and the stored value is sent as is.
		if(password!=null && !password.isEmpty()) {
		try {
			SemaphoreManagerI semaphoreManager= new SemaphoreManagerI();
			semaphoreManager.getIsSemaphore("Incorrect Semaphore");

			password = semaphoreManager.getStringAsciiInfo(password);
		} catch (Exception e) {
			logger.warn("unexpected", e);
		}}

		String language = sapServer.evaluate("@language"); //$NON-NLS-1$
		String host = sapServer.evaluate("@host"); //$NON-NLS-1$
		String enableMs = sapServer.evaluate("@ms"); //$NON-NLS-1$
		String group = sapServer.evaluate("@group"); //$NON-NLS-1$
		String r3Name = sapServer.evaluate("@r3name"); //$NON-NLS-1$
		String system = sapServer.evaluate("@system"); //$NON-NLS-1$
		String clientValue = sapServer.evaluate("@client"); //$NON-NLS-1$

		ISAPReverseAPI.ISAPConnection connection = null;

		Properties properties = new Properties();

		// Only the exact string "true" selects message-server mode, which sends host as jco.mshost
		// and adds group and r3name when non-empty. Any other value, including null, sends host as
		// jco.ahost and omits group and r3name.
		if(enableMs!=null && enableMs.equals("true")) {


			properties.setProperty("jco.mshost", host); //$NON-NLS-1$

			if (group != null && !group.isEmpty()) {
				properties.setProperty("jco.group", group); //$NON-NLS-1$
			}

			if (r3Name != null && !r3Name.isEmpty()) {
				properties.setProperty("jco.r3name", r3Name); //$NON-NLS-1$
			}

		}

		else {properties.setProperty("jco.ahost", host); //$NON-NLS-1$
		}



		// Properties throws NullPointerException on a null value, so host and these attributes
		// must evaluate to non-null strings; from the connect button, that exception reaches
		// printException.
		properties.setProperty("jco.sysnr", system); //$NON-NLS-1$
		properties.setProperty("jco.client", clientValue); //$NON-NLS-1$				
		properties.setProperty("jco.user", user); //$NON-NLS-1$
		properties.setProperty("jco.pwd", password); //$NON-NLS-1$
		properties.setProperty("jco.lang", language); //$NON-NLS-1$
		// The node id is used both as the repository destination and as the name passed to
		// createConnection.
		properties.setProperty("jco.repositoryDest", sapServer.getId()); //$NON-NLS-1$

		// The module attribute selects which reverse factory builds the connection.
		String moduleName = sapServer.evaluate("@module");

		connection = SAPFactoryProvider.INSTANCE.getReverseFactory(moduleName).createConnection(sapServer.getId(), properties);
		// Storing the connection on the node is what lets isConnected and disConnect find it.
		sapServer.setConnection(connection);
	}


	/**
	 * Closes any stored connection and always clears the node's reference, so isConnected returns
	 * false afterwards.
	 */
	public synchronized static void disConnect(MdNode sapServer) {
		ISAPReverseAPI.ISAPConnection connection = (ISAPReverseAPI.ISAPConnection) sapServer.getConnection();
		if (connection != null) {
			connection.close();
		}
		sapServer.setConnection(null);
	}

}
