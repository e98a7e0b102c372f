package com.jalbenix.messages;

import java.io.IOException;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Messages writes to the Panther console of the Console view.
 * The console is found by its name, or added the first time.
 */
public class Messages {
	private static final String CONSOLE_NAME = "Panther";

	/**
	 * Prints one line to the console and shows the Console view.
	 */
	public static void MsgConsole(String message) throws IOException {
		MessageConsole console = findConsole();
		try (MessageConsoleStream out = console.newMessageStream()) {
			out.println(message);
		}
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
	}

	/**
	 * Prints what a finished process wrote on its standard output and
	 * standard error to the console and shows the Console view.
	 */
	public static void MsgConsole(Process p) throws IOException {
		MessageConsole console = findConsole();
		try (MessageConsoleStream out = console.newMessageStream()) {
			out.write(p.getInputStream().readAllBytes());
			out.write(p.getErrorStream().readAllBytes());
		}
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
	}

	private static MessageConsole findConsole() {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		for (IConsole console : manager.getConsoles()) {
			if (CONSOLE_NAME.equals(console.getName())) {
				return (MessageConsole) console;
			}
		}
		MessageConsole console = new MessageConsole(CONSOLE_NAME, null);
		manager.addConsoles(new IConsole[] { console });
		return console;
	}
}
