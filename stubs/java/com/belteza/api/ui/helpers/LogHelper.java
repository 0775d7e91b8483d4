// Stand-in for the Belteza viewer's log: errors go to stderr, messages to stdout.
package com.belteza.api.ui.helpers;

public class LogHelper {

	public static void logError(Class<?> source, StackTraceElement[] trace) {
		StringBuilder text = new StringBuilder("Error in " + source.getName());
		for (StackTraceElement element : trace) {
			text.append("\n\tat ").append(element);
		}
		System.err.println(text);
	}

	public static void logMessage(String message) {
		System.out.println(message);
	}
}
