/*
 * Runs a BAPI described by a metadata node from a one-page wizard dialog and shows its outputs.
 * The page has a run and a stop button, the read-only abapName of the node, and an embedded
 * BapiTestControl. Run schedules a background job that prepares the invoker from the control's
 * input data, records those inputs, invokes the BAPI, and hands the outputs back to the control on
 * the display thread. Inputs are kept in a small repository keyed by the node's URI fragment. The
 * repository is loaded from a plugin state file when the wizard is built and written back on
 * finish or close, so the page can refill the inputs from an earlier run on the same node.
 */
package com.drarara.xdi.component.sapS4hana.designer.ui;

import com.drarara.xdi.component.sapS4hana.designer.Activator;
import com.drarara.xdi.component.sapS4hana.designer.Messages;
import com.drarara.xdi.component.sapS4hana.designer.ui.EditableViewerUI.IElement;
import com.stambia.md.MdNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

/**
 * this wizard to test the BAPI.
 */
public class BapiWizard extends Wizard {
	
	public static Image runImage =null;
	public static Image stopImage =null;
	private static final Logger logger = LogManager.getLogger(BapiWizard.class);
	static {
		// Both icons are created once for the class; if either URL fails, the error is only logged
		// and the image fields can stay null.
		try {
			runImage = ImageDescriptor.createFromURL(new URL("platform:/plugin/org.eclipse.debug.ui/icons/full/etool16/run_exc.png")).createImage();
			stopImage = ImageDescriptor.createFromURL(new URL("platform:/plugin/org.eclipse.debug.ui/icons/full/elcl16/terminate_co.png")).createImage();
		} catch(Exception ex) {
			logger.warn("unexpected",ex);
		}
	}
	MdNode bapiMdNode;
	BapiTestControl bapiControl ;
	BapiInvoker invoker;
	/**
	 * One controller is shared: the constructor gives it the node, and both the invoker and the
	 * test control read from it.
	 */
	BapiControler controler = new BapiControler();
	
	/**
	 * A single job instance is reused for every run. It reads the repository field, which is
	 * assigned in the constructor after this initializer runs, but the job only executes after
	 * schedule, so the field is set by then.
	 */
	Job executionJob = new Job(Messages.BapiWizard_2) {
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				invoker.prepare(bapiControl.getInputParameterData(),bapiControl.getInputStructureData(),bapiControl.getInputTableData());
				// Inputs are recorded before invoke, so they are remembered even if the invocation
				// then throws.
				repository.add(new PersistedInput(
									bapiControl.getInputParameterData(),
									bapiControl.getInputTableData(),
									bapiControl.getInputStructureData(),
									EcoreUtil.getURI(bapiMdNode)));
				invoker.invoke();
				// Output widgets belong to the display thread, so results are pushed with syncExec
				// and dropped when the run was cancelled.
				Display.getDefault().syncExec(new Runnable() {
					
					@Override
					public void run() {
						if (!monitor.isCanceled())
							bapiControl.setOutputDatas(controler,invoker.getOutputParameterDatas(),invoker.getOutputTablesDatas(),invoker.getOutputStructureDatas());
						
					}
				});
			} catch(Exception ex) {
				// Any failure in prepare, add or invoke ends the job with an ERROR status that
				// carries the exception.
				return new Status(IStatus.ERROR, "com.drarara.xdi.component.sapS4hana.designer", Messages.BapiWizard_3,ex);
			}
			return Status.OK_STATUS;
		}
	};
	PersistanceRespository repository;
	
	/**
	 * @param bapiMdNode
	 * @throws Exception
	 */
	public BapiWizard(MdNode bapiMdNode) throws Exception {
		super();
		this.bapiMdNode = bapiMdNode;
		
		controler.setMdNode(bapiMdNode);
		invoker = new BapiInvoker(bapiMdNode, controler);
		setWindowTitle(Messages.BapiWizard_4); 
		bapiControl = new BapiTestControl();
		// Marks the job as user-initiated, so the platform shows progress feedback for it.
		executionJob.setUser(true);
		this.repository = new PersistanceRespository();
	}

	@Override
	public void addPages() {
		WizardPage page = new WizardPage(Messages.BapiWizard_5) { 
			ToolItem cancelBt;

			@Override
			public void createControl(Composite parent) {
				Composite main = new Composite(parent, SWT.NONE);
				main.setLayoutData(new GridData(GridData.FILL_BOTH));
				main.setLayout(new GridLayout(3,false));
				ToolBar tb = new ToolBar(main,SWT.FLAT);
				tb.setLayoutData(new GridData(SWT.BEGINNING,SWT.BEGINNING,false,false));
				ToolItem run = new ToolItem(tb, SWT.PUSH);
				run.setToolTipText(Messages.BapiWizard_6); 
				run.setImage(runImage);
				run.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Cancellation is requested before scheduling; if a run is still active,
						// the job manager runs the job again once that run ends.
						executionJob.cancel();
						cancelBt.setEnabled(true);
						executionJob.schedule();
					}
				});
				ToolItem cancel = new ToolItem(tb, SWT.PUSH);
				cancel.setToolTipText(Messages.BapiWizard_7); 
				cancel.setImage(stopImage);
				new ToolItem(tb, SWT.SEPARATOR);
				this.cancelBt = cancel; 						
				// After every run, whatever its result, the stop button is disabled again. The
				// disposed check covers a dialog that closed while the job was still running.
				executionJob.addJobChangeListener(new JobChangeAdapter() {
					@Override
					public void done(IJobChangeEvent event) {
						Display.getDefault().syncExec(new Runnable() {
							
							@Override
							public void run() {
								if (!cancelBt.isDisposed())
									cancelBt.setEnabled(false);
								
							}
						});
					}
				});
				cancel.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// A failure while cancelling the invoker is only logged, and the finally
						// block still cancels the job.
						cancelBt.setEnabled(false);
						try {
							invoker.cancel();
						} catch(Exception ex) {
							logger.warn("unexpected",ex);
						} finally {
							executionJob.cancel();
						}
						
					}
				});
				cancel.setEnabled(false);
				
				Label bapiCode = new Label(main, SWT.NONE);
				bapiCode.setText(Messages.BapiWizard_8); 
				bapiCode.setLayoutData(new GridData());
				Text code = new Text(main, SWT.BORDER);
				code.setText(bapiMdNode.getAttributeValueByShortCode("abapName"));
				code.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false));
				code.setEditable(false);
				
				Composite c = bapiControl.createControl(main,controler);
				c.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,true,3,1));
				
				setControl(main);
				// The saved entry holds one element per structure, but setInputDatas takes lists.
				// Each non-null element is wrapped in a singleton list and null entries are
				// dropped. With no saved entry, the controller's defaults are used.
				PersistedInput input = repository.getPersisted(bapiMdNode);
				if (input != null ) {
					Map<String,List<IElement>> structuresData = new HashMap<String,List<IElement>>();
					for(String s : input.inputStructure.keySet()) {
						IElement e = input.inputStructure.get(s);
						if (e != null) {
							structuresData.put(s,Collections.singletonList(e));
						}
					}
					bapiControl.setInputDatas(input.inpuParemeter,input.inputTable,structuresData);
				} else {
					bapiControl.setInputDatas(controler.getInputParameterData(),controler.getInputTableData(),controler.getInputStructureData());
				}
				
			}
		};
		page.setTitle(Messages.BapiWizard_10); 
		page.setDescription(Messages.BapiWizard_11); 
		addPage(page);

	}

	@Override
	public boolean performFinish() {
		try {
			// A failed save is only logged; finish still returns true, so the dialog closes.
			repository.save();
		} catch (IOException e) {
			logger.warn("unexpected",e);
		}
		
		return true;
	}
	
	public void launch()  {
		// The dialog is parented on the active workbench window's shell, and its shell style makes
		// it resizable, minimizable and maximizable.
		WizardDialog  d = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), this) {
			{
				this.setShellStyle(SWT.RESIZE | SWT.MIN | SWT.MAX | SWT.CLOSE | SWT.TITLE);
			}
			
			/* (non-Javadoc)
			 * @see org.eclipse.jface.wizard.WizardDialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
			 */
			@Override
			protected void createButtonsForButtonBar(Composite parent) {
				super.createButtonsForButtonBar(parent);
				// Cancel is hidden, and Finish is moved below it in the button bar's child order.
				getButton(IDialogConstants.CANCEL_ID).setVisible(false);
				getButton(IDialogConstants.FINISH_ID).moveBelow(getButton(IDialogConstants.CANCEL_ID));
			}
			
			@Override
			public boolean close() {
				// Closing by any route stops a running job and persists the repository, not just
				// pressing Finish.
				executionJob.cancel();
				try {
					repository.save();
				} catch (IOException e) {
					logger.warn("unexpected",e);
				}

				return super.close();
			}

		};
		d.setPageSize(800, 600);
		d.open();
		
	}
	

	/**
	 * A serializable snapshot of one run's inputs. mdID is the node's URI fragment and serves as
	 * the repository key.
	 */
	static class PersistedInput implements Serializable {
		private static final long serialVersionUID = 1L;
		List<IElement> inpuParemeter ;
		Map<String,List<IElement>> inputTable ;
		Map<String,IElement> inputStructure ;
		String mdID;
		
		public PersistedInput() {
			
		}
		/**
		 * @param inputParameterData
		 * @param inputTableData
		 * @param inputStructureData
		 * @param uri
		 */
		public PersistedInput(List<IElement> inputParameterData,Map<String, List<IElement>> inputTableData,Map<String, IElement> inputStructureData, URI uri) {
			this.inpuParemeter = inputParameterData;
			this.inputTable =inputTableData ;
			this.inputStructure = inputStructureData;
			this.mdID = uri.fragment();
		}
		
	}

	

	/**
	 * An insertion-ordered map holds at most maxObject entries keyed by mdID, backed by one file
	 * in the plugin's state location.
	 */
	private static class PersistanceRespository {
		LinkedHashMap<String,PersistedInput> map = new LinkedHashMap<String,PersistedInput>();
		int maxObject = 20;
		File file;
		
		PersistanceRespository() {
			   IPath path = Activator.getDefault().getStateLocation();
				path = path.append("/bapiInvocationRepository.dat"); //$NON-NLS-1$
				file = path.toFile();
				try {
					// A missing or unreadable file only logs a warning and leaves the repository
					// empty.
					load();
				} catch(Exception e) {
					logger.warn("unexpected",e);
				}

		}
		
		/**save the repository
		 * @throws IOException 
		 */
		public synchronized void save() throws IOException {
			ObjectOutputStream oos = null;
			try {
				List<Object> l = new ArrayList<Object>();
				for(PersistedInput i: map.values()) {
					if (i != null) {
						l.add(i);
					}
				}
				oos = new ObjectOutputStream(new FileOutputStream(file));
				oos.writeObject(l.toArray(new Object[l.size()]));
			} finally {
				if (oos != null) {
					// Closing the object stream also closes the file stream it wraps.
					oos.close();
				}
			}
			
		}
		
		/**load the repository
		 * @throws IOException 
		 * @throws ClassNotFoundException 
		 */
		public void load() throws IOException, ClassNotFoundException {
			ObjectInputStream ois = null;
			FileInputStream in = null;
			try {
				// The file stream is held separately so it can still be closed if the
				// ObjectInputStream constructor fails while reading the stream header.
				ois = new ObjectInputStream(in = new FileInputStream(file));
				Object read = ois.readObject();
				// The map is cleared only after a successful read. Content that is not an array
				// leaves it empty.
				map.clear();
				if (read instanceof Object[]) {
					for(int i = 0; i<((Object[])read).length;i++) {
						// Entries are loaded through add, so the size cap applies to loaded data
						// as well.
						add((PersistedInput)((Object[])read)[i]);
					}
				}
			} finally {
				if (ois != null) {
					ois.close();
				} else if (in != null) {
					in.close();
				}
			}
		}

		/**not greater than max
		 * @param persistedInput
		 */
		public synchronized void add(PersistedInput persistedInput) {
			if (map.get(persistedInput.mdID) != null) {
				map.put(persistedInput.mdID, persistedInput);
			} else  if (map.size()>=maxObject) {
				String key = map.keySet().iterator().next();
				map.remove(key);
				map.put(persistedInput.mdID, persistedInput);
			} else {
				map.put(persistedInput.mdID, persistedInput);
			}
		}

		/**get the persisted from the md
		 * @param mdNode
		 * @return the persisted input, or null if none
		 */
		public PersistedInput getPersisted(MdNode mdNode) {
			// The lookup uses the same URI fragment that the PersistedInput constructor stores as
			// mdID.
			String key = EcoreUtil.getURI(mdNode).fragment();
			return map.get(key);
		}
	}



}
