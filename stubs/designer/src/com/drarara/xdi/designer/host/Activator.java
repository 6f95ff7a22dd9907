// Stand-in for the xDI Designer: registers the module class loader service. Each module is a jar named after it
// in the folder of the xdi.modules setting, loaded in a class loader of its own whose parent the caller passes.
package com.drarara.xdi.designer.host;

import com.drarara.xdi.designer.core.services.IModuleClassLoaderProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator, IModuleClassLoaderProvider {

	private final Map<String, ClassLoader> loaders = new HashMap<>();

	@Override
	public void start(BundleContext context) {
		context.registerService(IModuleClassLoaderProvider.class, this, null);
	}

	@Override
	public void stop(BundleContext context) {
	}

	@Override
	public synchronized ClassLoader getClassLoader(ClassLoader parent, String moduleName, ClassLoaderValidator validator)
			throws Exception {
		ClassLoader loader = loaders.get(moduleName);
		if (loader == null) {
			File jar = new File(System.getProperty("xdi.modules", "modules"), moduleName + ".jar");
			if (!jar.isFile()) {
				throw new FileNotFoundException("No module " + moduleName + ": " + jar);
			}
			loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, parent);
			validator.checkClassLoader(loader);
			loaders.put(moduleName, loader);
		}
		return loader;
	}
}
