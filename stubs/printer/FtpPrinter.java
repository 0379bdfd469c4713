/*
 * Stand-in for the check printer's FTP server (a network printer that prints what is uploaded to
 * it by FTP, as web.Ftp sends it). It takes any user and password, and keeps each uploaded file
 * in memory instead of printing it. Run it on the address the print dialog names (port 21, as
 * web.Ftp uses): java printer.FtpPrinter [directory to save the uploads in].
 */
package printer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FtpPrinter implements Runnable {

	private final ServerSocket server;
	private final File directory;
	private final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());

	public FtpPrinter(int port, File directory) throws IOException {
		this.server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		this.directory = directory;
	}

	/** starts a receiver on 127.0.0.1:port in a daemon thread */
	public static FtpPrinter start(int port, File directory) throws IOException {
		FtpPrinter printer = new FtpPrinter(port, directory);
		Thread t = new Thread(printer, "ftp-printer");
		t.setDaemon(true);
		t.start();
		return printer;
	}

	/** the files received so far, oldest first */
	public List<byte[]> getReceived() {
		return received;
	}

	public void stop() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				Socket control = server.accept();
				try {
					session(control);
				} finally {
					control.close();
				}
			} catch (IOException e) {
				// connection ended or server stopped
			}
		}
	}

	private void session(Socket control) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), "ISO-8859-1"));
		Writer out = new OutputStreamWriter(control.getOutputStream(), "ISO-8859-1");
		ServerSocket passive = null;
		reply(out, "220 check printer ready");
		for (String line; (line = in.readLine()) != null;) {
			String command = line.length() < 4 ? line.toUpperCase() : line.substring(0, 4).toUpperCase();
			if (command.startsWith("USER")) {
				reply(out, "331 password please");
			} else if (command.startsWith("PASS")) {
				reply(out, "230 logged in");
			} else if (command.startsWith("TYPE")) {
				reply(out, "200 type set");
			} else if (command.startsWith("PASV")) {
				passive = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				int p = passive.getLocalPort();
				reply(out, "227 Entering Passive Mode (127,0,0,1," + (p / 256) + "," + (p % 256) + ")");
			} else if (command.startsWith("STOR") && passive != null) {
				reply(out, "150 sending");
				Socket data = passive.accept();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream dataIn = data.getInputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = dataIn.read(buf)) != -1;) {
					bytes.write(buf, 0, n);
				}
				data.close();
				passive.close();
				passive = null;
				received.add(bytes.toByteArray());
				if (directory != null) {
					OutputStream file = new FileOutputStream(new File(directory, line.substring(4).trim()));
					bytes.writeTo(file);
					file.close();
				}
				reply(out, "226 received " + bytes.size() + " bytes");
			} else if (command.startsWith("QUIT")) {
				reply(out, "221 bye");
				return;
			} else {
				reply(out, "502 not implemented");
			}
		}
	}

	private static void reply(Writer out, String text) throws IOException {
		out.write(text);
		out.write("\r\n");
		out.flush();
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : ".");
		new FtpPrinter(21, dir).run();
	}
}
