/*
 * Stand-in for a mail server (the SMTP host that web.SendMail is given as a setting): a tiny SMTP
 * receiver on this machine that accepts every message and stores it, as received, in a file
 * <directory>/<n>.eml. Run by hand with: java container.SmtpReceiver [port [directory]]
 * (port 25 and directory target/mail when not given).
 */
package container;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;

public class SmtpReceiver extends Thread {
	private final ServerSocket server;
	private final File directory;
	private int count;

	public SmtpReceiver(int port, File directory) throws Exception {
		this.server = new ServerSocket(port);
		this.directory = directory;
		directory.mkdirs();
		setDaemon(true);
	}

	public static void main(String[] args) throws Exception {
		SmtpReceiver receiver = new SmtpReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 25,
				new File(args.length > 1 ? args[1] : "target/mail"));
		receiver.run();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				try {
					converse(socket);
				} finally {
					socket.close();
				}
			} catch (Exception e) {
				if (!server.isClosed())
					e.printStackTrace();
			}
		}
	}

	private void converse(Socket socket) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		reply(out, "220 localhost stand-in SMTP");
		StringBuilder message = null;
		for (String line; (line = in.readLine()) != null;) {
			if (message != null) {
				if (!line.equals(".")) {
					message.append(line.startsWith("..") ? line.substring(1) : line).append("\r\n");
					continue;
				}
				store(message.toString());
				message = null;
				reply(out, "250 stored");
			} else if (line.toUpperCase().startsWith("DATA")) {
				message = new StringBuilder();
				reply(out, "354 end with <CRLF>.<CRLF>");
			} else if (line.toUpperCase().startsWith("QUIT")) {
				reply(out, "221 bye");
				return;
			} else {
				reply(out, "250 ok");
			}
		}
	}

	private static void reply(Writer out, String line) throws Exception {
		out.write(line + "\r\n");
		out.flush();
	}

	private synchronized void store(String message) throws Exception {
		FileOutputStream file = new FileOutputStream(new File(directory, (++count) + ".eml"));
		try {
			file.write(message.getBytes("UTF-8"));
		} finally {
			file.close();
		}
	}

	public void close() throws Exception {
		server.close();
	}
}
