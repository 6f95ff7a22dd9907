/*
 * Builds the panel for picking SAP objects under a server node and importing them into metadata.
 * The constructor lays out a filter row with refresh controls, an empty row for object-type
 * checkboxes, select and deselect buttons, a checkbox tree and a count label. It also wraps one
 * SapReverse instance in a ReverseProvider. The type checkboxes and the element refresh are
 * created only when the panel is shown. reverse() connects when needed, runs the import under a
 * modal progress dialog that echoes each object to a console, and then saves the filter text on
 * the node. Subclasses supply the node and the two page callbacks.
 */
package com.drarara.xdi.component.sapS4hana.designer.properties;

import com.indy.md.ui.editor.ui.MdControl;
import com.indy.md.ui.editor.ui.ReverseProvider;
import com.indy.ui.custom.out.Util;
import com.drarara.xdi.component.sapS4hana.designer.Messages;
import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.custom.MdReverse;
import com.stambia.md.custom.ReverseEvent;
import com.stambia.md.custom.ReverseListener;
import com.stambia.md.custom.exception.ReverseException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public abstract class SapReverseComposite extends Composite{

    private Text filter;

	private Composite compoTypes;

	private Label selectedObjectCount;

	/**
	 * Single reverse engine reused by every getMdReverse call; its node is reset on each call.
	 */
	private SapReverse sapReverse;
	
	private final Logger logger = LogManager.getLogger(SapReverseComposite.class);


	protected SapReverseComposite(Composite parent, int style) {
        super(parent, style);
        Composite composite = this;
        composite.setLayout(new GridLayout(1, false));

        // filter and button refresh
        Composite top = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 4;
        top.setLayout(layout);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        top.setLayoutData(data);
        {
             this.sapReverse=new SapReverse();
             this.reverseProvider=new ReverseProvider() {

                @Override
                public MdReverse getMdReverse() {
                    // Re-pointing the engine at getNode() on every call keeps it on the current
                    // server node. The listener registration below calls this during construction,
                    // so a subclass getNode must already work at that point.
                    sapReverse.setNode(getParent());
                    return sapReverse;
                }
                @Override
                public Object getConnection() throws Exception {
                    return SapReverseComposite.this.getConnection();
                }

                @Override
                public MdNode getParent() {
                    return SapReverseComposite.this.getNode();
                }

                @Override
                public void handleEvent() {
                    // The page counts as complete while the tree selection is non-empty; the
                    // subclass hook runs afterwards.
                    SapReverseComposite.this.handePageComplete(!((List) datastores.getSelection()).isEmpty());
                    SapReverseComposite.this.handleEvent();
                }

            };
            // Field initializers run before this constructor body, so listener is already set
            // here; it drives progress and console output during a reverse.
            this.reverseProvider.getMdReverse().addReverseListener(listener);
            Label l = new Label(top, SWT.NONE);
            l.setText(Messages.SapReverseComposite_0);
            filter = new Text(top, SWT.BORDER);
            filter.setSize(70, 20);
            data = new GridData(GridData.FILL_HORIZONTAL);
            data.widthHint=20;
            filter.setLayoutData(data);
            // The provider takes over the filter text and builds the refresh controls; the
            // auto-refresh control is created but left disabled.
            this.reverseProvider.setFilter(filter);
            this.reverseProvider.createRefresh(top);
            this.reverseProvider.createAutoRefresh(top).setEnabled(false);
        }

        {
            // Left empty here; setVisible fills it with the type checkboxes the first time the
            // panel is shown.
            compoTypes = new Composite(composite, SWT.NONE);
            layout = new GridLayout();
            layout.numColumns = 4;
            compoTypes.setLayout(layout);
            data = new GridData(SWT.FILL, SWT.CENTER, true, false);
            compoTypes.setLayoutData(data);
            
        }
        
        Composite compoSelection = new Composite(composite, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 4;
        compoSelection.setLayout(layout);
        data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        compoSelection.setLayoutData(data);
        Button selectAll = new Button(compoSelection, SWT.NONE);
        selectAll.setText(Messages.SapReverseComposite_3);
        // Both buttons stay disabled until the tree input holds elements, as handleInputChanged
        // sets them.
        selectAll.setEnabled(false);
        Button deselectAll = new Button(compoSelection, SWT.NONE);
        deselectAll.setEnabled(false);
        deselectAll.setText(Messages.SapReverseComposite_4);
        
        final CheckboxTreeViewer ctv = MdControl.createTreeViewer(composite, 8, true);
        ctv.addCheckStateListener(event -> {
            // Checking or unchecking an element applies to its whole subtree. The loop then walks
            // up through MdNode ancestors, stopping just below the panel's own node.
            ctv.setSubtreeChecked(event.getElement(), event.getChecked());
            MdNode node=(MdNode)event.getElement();
            while(node.eContainer()instanceof MdNode && node.eContainer()!=SapReverseComposite.this.getNode()) {
                node=(MdNode)node.eContainer();
                // an unchecked parent stays checked while one of its children is still checked
                if(!event.getChecked()) {
                    // Example: P has children A and B, both checked. Unchecking A finds B checked,
                    // so P stays checked and the walk stops. Unchecking B then finds none, so P is
                    // unchecked and the walk goes on to P's parent.
                    boolean hasChildChecked=false;
                    for(MdNode n:node.getNode()) {
                        hasChildChecked=ctv.getChecked(n);
                        if(hasChildChecked)
                            break;
                    }
                    if(!hasChildChecked) {
                        ctv.setChecked(node, event.getChecked());
                        continue;
                    }
                    break;
                }
                // On a check, every ancestor up to the stop point is checked.
                ctv.setChecked(node, event.getChecked());
            }
            // The count includes checked ancestors, since getCheckedElements returns every checked
            // element in the tree.
            SapReverseComposite.this.selectedCount = ctv.getCheckedElements().length;
            refreshCountLabels();
            SapReverseComposite.this.reverseProvider.handleEvent();
        });
        this.datastores = new MdControl(ctv, null, 3) {

			// Whenever the input changes, both buttons follow whether there are any elements, and
			// the count goes back to 0.
			public void handleInputChanged(java.util.List elements) {
				selectAll.setEnabled(!elements.isEmpty());
				deselectAll.setEnabled(!elements.isEmpty());
				SapReverseComposite.this.selectedCount = 0;
				SapReverseComposite.this.refreshCountLabels();
        	}
        };
        reverseProvider.addControl(this.datastores, new String[] { "com.stambia.appl.sapS4hana.component" });
        GridData gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.verticalAlignment = GridData.FILL;
        gridData.grabExcessVerticalSpace = true;
        ctv.getTree().setLayoutData(gridData);

        selectAll.addMouseListener(new MouseAdapter() {

            public void mouseUp(MouseEvent e) {
                // Only top-level items are iterated because setSubtreeChecked covers their
                // descendants. The page is marked complete once per item, so an empty tree leaves
                // it untouched. Unlike a click in the tree, this does not call the provider's
                // handleEvent.
                for (TreeItem item : ctv.getTree().getItems()) {
                	SapReverseComposite.this.handePageComplete(true);
                    ctv.setSubtreeChecked(item.getData(), true);
                }
                SapReverseComposite.this.selectedCount = ctv.getCheckedElements().length;
                refreshCountLabels();
            }
        });

        deselectAll.addMouseListener(new MouseAdapter() {

            public void mouseUp(MouseEvent e) {
                for (TreeItem item : ctv.getTree().getItems()) {
                	SapReverseComposite.this.handePageComplete(false);
                    ctv.setSubtreeChecked(item.getData(), false);
                }
                // The count is set to 0 directly rather than read back from the tree.
                SapReverseComposite.this.selectedCount = 0;
                refreshCountLabels();
            }
        });
        selectedObjectCount = new Label(composite, SWT.NONE);
        data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.horizontalSpan = 4;
        selectedObjectCount.setLayoutData(data);
        selectedObjectCount.setText(Messages.SapReverseComposite_1);
    }

	private void refreshCountLabels() {
		// Puts the current count into the localized message template.
		selectedObjectCount.setText(NLS.bind(Messages.SapReverseComposite_2, Integer.toString(selectedCount)));
	}
	/**
	 * Checked-element count shown by the label; written by the tree listener, both buttons and
	 * handleInputChanged.
	 */
	int selectedCount = 0;
	protected boolean isComplete = false;
	private ReverseProvider reverseProvider;
	private MdControl datastores;

    public ReverseProvider getReverseProvider() {
        return this.reverseProvider;
    }
    
    /**
     * Guards setVisible so the type checkboxes are created only once.
     */
    private boolean typeAlreadyDone = false;

	public Object getConnection() throws Exception {
	    // Connects only when the node is not already connected, then returns the node's connection
	    // object.
	    if(!SapConnectionComposite.isConnected(getNode()))
	        SapConnectionComposite.connect(getNode(),false, false);
	    return getNode().getConnection();
	}

	public abstract void handleEvent();
	public abstract void handePageComplete(boolean pageComplete);

    public void reverse(ReverseListener listener, IProgressMonitor monitor ) throws ReverseException {
        MdReverse reverse = this.reverseProvider.getMdReverse();
        // The monitor is attached only when a listener is passed.
        if (listener != null) {
            reverse.setProgressMonitor(monitor);
        }
        // A ReverseException passes through unchanged, and any other exception, including a failed
        // connect, is wrapped, so callers handle only ReverseException.
        try {
            this.datastores.reverse(reverse, getConnection(), getNode());
        } catch (ReverseException e) {
            throw e;
        } catch (Exception e) {
            throw new ReverseException(e);
        }
    }

    abstract public MdNode getNode();
    
	
	@Override
	public void dispose() {
	    super.dispose();
	    // Disconnects the node after the widgets are gone; a failure is only logged, so disposal
	    // still completes.
	    try {
            SapConnectionComposite.disConnect(getNode());
        } catch (Exception e) {
            logger.warn("unexpected",e);
        }
	}
    

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			try {
                if (!typeAlreadyDone) {
                	// Creates one checkbox per object type and hands each to the provider as a
                	// type filter. "bapi or rfc" and "idoc" start selected, while "table" and
                	// "data source" start cleared.
                	for (String type: new String[]{"bapi or rfc", "idoc","table", "data source"}) {
                		type = type.trim();
                		Button bType=new Button(compoTypes, SWT.CHECK);
                		bType.setText(type);
                		bType.setSelection(!type.equals("table") && !type.equals("data source"));
                		this.reverseProvider.addTypeFilter(bType);
                	}
                	// The checkboxes were added after the first layout, so the panel must be laid
                	// out again for them to appear.
                	this.layout();
                	this.typeAlreadyDone = true;
                }
                // Elements are refreshed on every show, not only the first; a failure is logged
                // and the panel is still shown.
                this.reverseProvider.refreshElements(1, true);
            } catch (ReverseException e) {
                logger.warn("Error while refreshing elements", e);
            }
		}

        super.setVisible(visible);
    }
    public Text getFilter() {
        return this.filter;
    }
    

    /**
     * Feeds progress and the console during a reverse; the console is looked up once, when the
     * panel is created.
     */
    ReverseListener listener=new ReverseListener() {
        MessageConsole console = Util.findConsole(Messages.SapReverseComposite_15);

        @Override
        public void reverseStart(ReverseEvent event) throws ReverseException {
            // The task size is the number of objects in event.data, and objectReverseEnd adds one
            // unit per object. Example: 5 objects give a task of 5, which five worked(1) calls
            // complete.
            if (event.monitor != null) 
                event.monitor.beginTask(event.objectType, ((Object[])event.data).length);
        }
        @Override
        public void objectReverseStart(ReverseEvent event) throws ReverseException {
            String msg = event.objectType + ": " + event.data;
            if (event.monitor != null) 
                event.monitor.subTask(msg);
            // A new stream is opened and closed for each message.
            try (MessageConsoleStream msc = console.newMessageStream()) {
                msc.println(msg);
            } catch (IOException e) {
                logger.error("Error while writing in console", e);
            }
        }
        @Override
        public void objectReverseEnd(ReverseEvent event) throws ReverseException {
            if (event.monitor != null) {
            	event.monitor.worked(1);
            }
        }
    };

    public void reverse() {
        try {
            MessageConsole console = Util.findConsole(Messages.SapReverseComposite_17);
            console.activate();
            // fork is false, so the reverse runs on the UI thread while the dialog blocks input;
            // cancelable is false, so the dialog has no cancel button.
            new ProgressMonitorDialog(getShell()).run(false, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        reverse(listener, monitor);
                    } catch (ReverseException e2) {
                        MessageDialog.openError(getShell(), Messages.SapReverseComposite_18, e2.getCause().getMessage());
                        logger.warn("Error while reversing", e2);
                    }
                }
            });
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching InterruptedException clears.
            Thread.currentThread().interrupt();
            logger.warn("Interrupted", e);
        } catch (Exception e1) {
            // Shows the wrapped cause when there is one, such as the exception inside an
            // InvocationTargetException; the early return skips saving the filter.
            MessageDialog.openError(getShell(), Messages.SapReverseComposite_18, (e1.getCause() != null ? e1.getCause() : e1).getMessage());
            logger.warn("Error while reversing", e1);
            return;
        }
        // The filter used for this reverse is stored in the node's objectFilter attribute, which
        // is created if missing.
        final Attribute attr=com.stambia.md.custom.Util.getOrCreateAttributeByCode(getNode(), "com.stambia.appl.sapS4hana.server.objectFilter");
        final TransactionalEditingDomain ted=TransactionUtil.getEditingDomain(attr);
        // The write goes through the editing domain's command stack, since a transactional editing
        // domain only accepts changes made inside a command.
        ted.getCommandStack().execute(new SetCommand(ted, attr, MdPackage.eINSTANCE.getAttribute_Value(), getFilter().getText()));
        
    }
}
