/*
 * Holds the designer's translatable UI texts as static string fields that Eclipse NLS fills once,
 * when the class is loaded, from a properties bundle. Callers read a field such as
 * Messages.BapiWizard_2 directly, with no lookup call or initialization step of their own.
 */
package com.drarara.xdi.component.sapS4hana.designer;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	
	/**
	 * Base name of the properties bundle, so the bundle file is named messages.properties in this
	 * package, plus any locale variants; it must match the file's actual location or no text
	 * loads.
	 */
	private static final String BUNDLE_NAME = "com.drarara.xdi.component.sapS4hana.designer.messages"; //$NON-NLS-1$
	
	/**
	 * NLS matches each public static String field to a bundle key of the same name, so renaming a
	 * field also requires renaming its key.
	 */
	public static String SapConnectionComposite_1;
	public static String SapConnectionComposite_2;
	public static String SapConnectionComposite_23;
	public static String SapConnectionComposite_24;
	public static String SapConnectionComposite_25;
	public static String SapConnectionComposite_26;
	public static String SapConnectionComposite_27;
	public static String SapConnectionComposite_28;
	public static String SapConnectionComposite_29;
	public static String SapReverseComposite_0;
	public static String SapReverseComposite_1;
	public static String SapReverseComposite_15;
	public static String SapReverseComposite_17;
	public static String SapReverseComposite_18;



	public static String SapReverseComposite_2;
	public static String SapReverseComposite_3;
	public static String SapReverseComposite_4;
	public static String BapiTestControl_1;
	public static String BapiTestControl_2;
	public static String BapiTestControl_3;
	public static String BapiTestControl_6;
	public static String BapiTestControl_7;
	public static String BapiTestControl_8;
	public static String BapiWizard_10;
	public static String BapiWizard_11;
	public static String BapiWizard_2;
	public static String BapiWizard_3;
	public static String BapiWizard_4;
	public static String BapiWizard_5;
	public static String BapiWizard_6;
	public static String BapiWizard_7;
	public static String BapiWizard_8;
	public static String EditableViewerUI_1;
	public static String EditableViewerUI_2;
	public static String EditableViewerUI_3;
	public static String EditableViewerUI_4;
	public static String EditableViewerUI_5;
	public static String SapWizard_0;
	public static String SapWizard_1;
	public static String SapWizard_2;
	public static String SapWizard_3;
	public static String SapWizard_4;
	public static String SapWizard_5;
	public static String SapWizard_6;
    
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is never instantiated; every member is static.
	 */
	private Messages() {
	}



	

}
