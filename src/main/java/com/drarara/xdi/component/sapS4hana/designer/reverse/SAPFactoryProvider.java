/*
 * Builds the SAP reverse factory through a module-specific class loader. The single shared
 * instance gets its IModuleClassLoaderProvider injected from the bundle's service context when the
 * class initializes, so the provider is set before any call to getReverseFactory. Each call asks
 * that provider for a loader that can see the implementation class, then creates the factory
 * reflectively through it.
 */
package com.drarara.xdi.component.sapS4hana.designer.reverse;

import com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI;
import com.drarara.xdi.component.sapS4hana.designer.Activator;
import com.drarara.xdi.designer.core.services.IModuleClassLoaderProvider;

import jakarta.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

public class SAPFactoryProvider {

    public static final SAPFactoryProvider INSTANCE = new SAPFactoryProvider();

    @Inject
    private IModuleClassLoaderProvider clProvider;

    /**
     * Private constructor
     */
    private SAPFactoryProvider() {
        IEclipseContext ctx = EclipseContextFactory.getServiceContext(Activator.getDefault().getBundle().getBundleContext());
        // Fills clProvider from the service context; without this step getReverseFactory would
        // dereference a null provider.
        ContextInjectionFactory.inject(this, ctx);
    }

    /**
     * Return instance of ISAPReverseFactory.
     */
    @SuppressWarnings("unchecked")
    public ISAPReverseAPI.ISAPReverseFactory getReverseFactory(String moduleName) throws Exception {
        // Module class loader
        ClassLoader cl = clProvider.getClassLoader(SAPFactoryProvider.class.getClassLoader(), moduleName, new IModuleClassLoaderProvider.ClassLoaderValidator() {
            // Handed to the provider to test a candidate loader: loadClass throws
            // ClassNotFoundException when the implementation class is not visible from it.
            @Override
            public void checkClassLoader(ClassLoader toValidate) throws Exception {
                // Check that the SAPReverseFactory class can be loaded from the class loader.
                toValidate.loadClass("com.drarara.xdi.component.sapS4hana.core.impl.SAPReverseFactory");
            }
        });
        // Loads the API interface through the module loader before the implementation class; the
        // returned Class is not kept.
        cl.loadClass("com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI");// NOSONAR
        Class<ISAPReverseAPI.ISAPReverseFactory> reverser = (Class<ISAPReverseAPI.ISAPReverseFactory>) cl.loadClass("com.drarara.xdi.component.sapS4hana.core.impl.SAPReverseFactory");// NOSONAR
        // newInstance calls the public no-argument constructor and passes on whatever that
        // constructor throws, which the broad throws clause covers.
        return reverser.newInstance();
    }
}
