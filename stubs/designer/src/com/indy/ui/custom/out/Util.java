// Stand-in for the xDI Designer's output utilities: the named console, found or added to the console manager.
package com.indy.ui.custom.out;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;

public class Util {

	public static synchronized MessageConsole findConsole(String name) {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		for (IConsole c : manager.getConsoles()) {
			if (c instanceof MessageConsole && name.equals(c.getName())) {
				return (MessageConsole) c;
			}
		}
		MessageConsole console = new MessageConsole(name, null);
		manager.addConsoles(new IConsole[] { console });
		return console;
	}
}
