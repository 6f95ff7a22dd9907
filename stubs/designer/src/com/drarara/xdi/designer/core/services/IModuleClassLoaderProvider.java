// Stand-in for the xDI Designer's service that loads a component's module in a class loader of its own.
package com.drarara.xdi.designer.core.services;

public interface IModuleClassLoaderProvider {

	ClassLoader getClassLoader(ClassLoader parent, String moduleName, ClassLoaderValidator validator) throws Exception;

	interface ClassLoaderValidator {
		void checkClassLoader(ClassLoader toValidate) throws Exception;
	}
}
