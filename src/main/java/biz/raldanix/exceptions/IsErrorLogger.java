/*
 * Holds one shared PrintWriter for error lines; println writes and flushes only after setLogWriter
 * has set a writer, and otherwise does nothing.
 */
package biz.raldanix.exceptions;

import java.io.PrintWriter;

public class IsErrorLogger {

	private static PrintWriter logWriter = null;

	public IsErrorLogger() {
		super();
	}

	public static PrintWriter getLogWriter() {
		return logWriter;
	}

	public synchronized static void setLogWriter(PrintWriter pw) {
		logWriter = pw;
	}

	public synchronized static void println(String msg) {
		if (logWriter != null) {
			logWriter.println(msg);
			logWriter.flush();
		}
	}

}
