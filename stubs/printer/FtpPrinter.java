/*
 * Stand-in for a network printer's FTP server (the check printer, the barcode label printer): the
 * program sends its print data there with web.Ftp.send, whose address is a setting pointed at this
 * machine. This receiver answers USER, PASS, TYPE, PASV, STOR and QUIT, and stores each upload as a
 * file in a folder, so what was "printed" can be read back.
 *
 * Run: java -cp target/classes printer.FtpPrinter <folder> [port, 21 by default]
 */
package printer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FtpPrinter implements Runnable, Closeable {

	private final ServerSocket server;
	private final File folder;

	public FtpPrinter(int port, File folder) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = new ServerSocket(port);
	}

	public static void main(String[] args) throws IOException {
		new FtpPrinter(args.length > 1 ? Integer.parseInt(args[1]) : 21, new File(args[0])).run();
	}

	/** Serves one connection after the other until closed. */
	public void run() {
		while (!server.isClosed()) {
			try (Socket control = server.accept()) {
				session(control);
			} catch (IOException e) {
				if (!server.isClosed())
					System.err.println("FtpPrinter: " + e);
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}

	private void session(Socket control) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), "ISO-8859-1"));
		Writer out = new OutputStreamWriter(control.getOutputStream(), "ISO-8859-1");
		ServerSocket passive = null;
		reply(out, "220 printer ready");
		try {
			for (String line; (line = in.readLine()) != null;) {
				int space = line.indexOf(' ');
				String command = (space < 0 ? line : line.substring(0, space)).toUpperCase();
				String argument = space < 0 ? "" : line.substring(space + 1).trim();
				if (command.equals("USER")) {
					reply(out, "331 password required");
				} else if (command.equals("PASS")) {
					reply(out, "230 logged in");
				} else if (command.equals("TYPE")) {
					reply(out, "200 type set");
				} else if (command.equals("PASV")) {
					passive = new ServerSocket(0, 1, control.getLocalAddress());
					int port = passive.getLocalPort();
					reply(out, "227 Entering Passive Mode (" + control.getLocalAddress().getHostAddress().replace('.', ',') + ","
							+ port / 256 + "," + port % 256 + ")");
				} else if (command.equals("STOR") && passive != null) {
					reply(out, "150 receiving");
					try (Socket data = passive.accept(); InputStream bytes = data.getInputStream()) {
						Files.copy(bytes, new File(folder, new File(argument).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					passive.close();
					passive = null;
					reply(out, "226 stored");
				} else if (command.equals("QUIT")) {
					reply(out, "221 bye");
					return;
				} else {
					reply(out, "502 not implemented");
				}
			}
		} finally {
			if (passive != null)
				passive.close();
		}
	}

	private static void reply(Writer out, String text) throws IOException {
		out.write(text + "\r\n");
		out.flush();
	}
}
