/*
 * Runs each JUnit test method inside the running workbench instead of in JUnit's own class loader.
 * JUnit's call is skipped and the host is started once per JVM. The interceptor then loads a
 * second copy of itself through the plug-in bundle and calls runInside on it with plain strings.
 * That copy loads the test class from the bundle and runs the method on the display thread. The
 * server, find and text helpers are for the test bodies: they fetch the model's root node and
 * search widget trees.
 */
package com.drarara.xdi.component.sapS4hana.designer;

import com.drarara.xdi.designer.host.HostApplication;
import com.drarara.xdi.designer.launcher.Main;
import com.stambia.md.MdNode;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;
import org.osgi.framework.Bundle;

/**
 * Runs each test inside the framework, where the plug-in's classes are: the host is started once on a fresh
 * workspace, the test class is loaded from the plug-in bundle (the tests are its fragment) and the test method
 * runs on the workbench's UI thread.
 */
public class InFramework implements InvocationInterceptor {

	@Override
	public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
			ExtensionContext extensionContext) throws Throwable {
		// The method is skipped here because the test class JUnit loaded cannot see the plug-in's
		// classes. It runs again through runInside below.
		invocation.skip();
		start();
		// The class and method are passed as names, because Class and Method objects from JUnit's
		// loader are not the bundle's.
		for (Bundle b : EclipseStarter.getSystemBundleContext().getBundles()) {
			if ("com.drarara.xdi.component.sapS4hana.designer".equals(b.getSymbolicName())) {
				try {
					b.loadClass(InFramework.class.getName()).getMethod("runInside", String.class, String.class)
							.invoke(null, context.getExecutable().getDeclaringClass().getName(), context.getExecutable().getName());
				} catch (InvocationTargetException e) {
					// Unwraps the reflective call so that JUnit reports the test's own assertion
					// or exception.
					throw e.getCause();
				}
			}
		}
	}

	/**
	 * Synchronized so that parallel callers cannot start two hosts. The xdi.tests property, set
	 * below before the host thread starts, is what makes every later call return at once.
	 */
	private static synchronized void start() throws Exception {
		if (System.getProperty("xdi.tests") != null) {
			return;
		}
		Path workspace = Paths.get("target/test-workspace");
		if (Files.exists(workspace)) {
			try (Stream<Path> s = Files.walk(workspace)) {
				// Reverse order lists children before their folders, so each folder is empty by
				// the time File.delete reaches it.
				s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		System.setProperty("xdi.workspace", workspace.toString());
		System.setProperty("xdi.tests", Paths.get("target/test-classes").toAbsolutePath().toString());
		Thread host = new Thread(() -> {
			try {
				Main.main(new String[] { "test" });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "host");
		// Daemon, so the JVM can exit when the tests finish even though the workbench's event loop
		// keeps running.
		host.setDaemon(true);
		host.start();
		// Polls every 100 ms, up to 1200 times (120 s). It stops early once the host sets
		// xdi.host.ready in postWindowOpen, or once the host thread dies.
		for (int i = 0; i < 1200 && host.isAlive() && !"true".equals(System.getProperty("xdi.host.ready")); i++) {
			Thread.sleep(100);
		}
		if (!"true".equals(System.getProperty("xdi.host.ready"))) {
			throw new IllegalStateException("The host did not start");
		}
	}

	public static void runInside(String className, String methodName) throws Throwable {
		// In the bundle's copy of this class, this loader sees the fragment's test classes.
		Class<?> test = InFramework.class.getClassLoader().loadClass(className);
		// Only methods with no parameters are found. setAccessible is needed because JUnit test
		// classes and methods are usually package-private.
		Method method = test.getDeclaredMethod(methodName);
		Constructor<?> constructor = test.getDeclaredConstructor();
		method.setAccessible(true);
		constructor.setAccessible(true);
		Throwable[] failure = new Throwable[1];
		// syncExec blocks until the test has run on the display thread. The failure is carried out
		// in the array because the Runnable cannot throw checked exceptions.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				method.invoke(constructor.newInstance());
			} catch (InvocationTargetException e) {
				failure[0] = e.getCause();
			} catch (ReflectiveOperationException e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/** The SAP server node of the model, loaded afresh. */
	public static MdNode server() {
		// Each call creates a new resource set and editing domain (see loadModel), so nodes from
		// two calls are separate objects.
		return (MdNode) HostApplication.loadModel(System.getProperty("xdi.model")).getContents().get(0);
	}

	/** The first control of the type under the parent whose text (for those that have one) starts with text. */
	public static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		// Depth-first: a matching control is returned before its own children are searched. A null
		// text matches any control of the type.
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && (text == null || text(c).startsWith(text))) {
				return type.cast(c);
			}
			if (c instanceof Composite) {
				T found = find((Composite) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String text(Control c) {
		try {
			return (String) c.getClass().getMethod("getText").invoke(c);
		} catch (ReflectiveOperationException e) {
			// Controls without a public getText give "", so they match only when text is null or
			// "".
			return "";
		}
	}
}
