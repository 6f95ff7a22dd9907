// Stand-in for the xDI Designer program: opens a real workbench, loads the model holding the SAP server node
// (EMF XMI in a transactional editing domain) and does the Designer's part for the job named by xdi.job:
// connect and reverse open the node's properties, wizard a wizard with the reverse page, bapi runs the test action.
package com.drarara.xdi.designer.host;

import com.indy.md.ui.editor.ui.MdPropertyPage;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IExecute;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.framework.Bundle;

public class HostApplication implements IApplication {

	static final String PLUGIN = "com.drarara.xdi.component.sapS4hana.designer";

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId() {
					return "com.drarara.xdi.designer.host.perspective";
				}

				@Override
				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					return new WorkbenchWindowAdvisor(configurer) {
						@Override
						public void preWindowOpen() {
							configurer.setInitialSize(new Point(1000, 700));
							configurer.setTitle("xDI Designer (stand-in)");
						}

						@Override
						public void postWindowOpen() {
							System.setProperty("xdi.host.ready", "true");
							display.asyncExec(HostApplication.this::runJob);
						}
					};
				}
			});
			return IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	@Override
	public void stop() {
	}

	/** Loads the model: its resource set has a transactional editing domain. */
	public static Resource loadModel(String path) {
		ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		resourceSet.getPackageRegistry().put(com.stambia.md.MdPackage.eINSTANCE.getNsURI(), com.stambia.md.MdPackage.eINSTANCE);
		TransactionalEditingDomain.Factory.INSTANCE.createEditingDomain(resourceSet);
		return resourceSet.getResource(URI.createFileURI(path), true);
	}

	private void runJob() {
		String job = System.getProperty("xdi.job", "connect");
		if (job.equals("test")) {
			return;
		}
		try {
			Resource model = loadModel(System.getProperty("xdi.model"));
			MdNode server = (MdNode) model.getContents().get(0);
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			Bundle plugin = Platform.getBundle(PLUGIN);
			boolean save;
			if (job.equals("bapi")) {
				MdNode bapi = find(server, System.getProperty("xdi.bapi"));
				if (bapi == null) {
					throw new IllegalArgumentException("No BAPI named " + System.getProperty("xdi.bapi") + " under " + server.getName());
				}
				IExecute action = (IExecute) plugin.loadClass(PLUGIN + ".ui.BapiInvokeAction").getConstructor().newInstance();
				action.run(bapi, null, new HashMap<>());
				save = false;
			} else if (job.equals("wizard")) {
				Wizard wizard = new Wizard() {
					@Override
					public boolean performFinish() {
						return true;
					}
				};
				wizard.setWindowTitle("New metadata");
				wizard.addPage((IWizardPage) plugin.loadClass(PLUGIN + ".wizard.SapReverseWizardPage")
						.getConstructor(String.class, MdNode.class).newInstance("sapReverse", server));
				WizardDialog dialog = new WizardDialog(shell, wizard);
				dialog.setPageSize(700, 450);
				save = dialog.open() == Window.OK;
			} else {
				PreferenceManager pages = new PreferenceManager();
				pages.addToRoot(new PreferenceNode("connection", page(plugin, "SapConnectionPage", "Connection", server)));
				pages.addToRoot(new PreferenceNode("reverse", page(plugin, "SapReversePage", "Reverse", server)));
				PreferenceDialog dialog = new PreferenceDialog(shell, pages);
				dialog.setSelectedNode(job);
				save = dialog.open() == Window.OK;
			}
			if (save) {
				model.save(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static MdPropertyPage page(Bundle plugin, String name, String title, MdNode node) throws Exception {
		MdPropertyPage page = (MdPropertyPage) plugin.loadClass(PLUGIN + ".properties." + name).getConstructor().newInstance();
		page.setTitle(title);
		page.setMdNode(node);
		return page;
	}

	private static MdNode find(MdNode server, String name) {
		for (Iterator<EObject> it = server.eAllContents(); it.hasNext();) {
			EObject o = it.next();
			if (o instanceof MdNode && ((MdNode) o).getDefType().equals("com.stambia.appl.sapS4hana.bapi")
					&& (name.equals(((MdNode) o).getName()) || name.equals(((MdNode) o).getAttributeValueByShortCode("abapName")))) {
				return (MdNode) o;
			}
		}
		return null;
	}
}
