package biz.raldanix.web;

import biz.raldanix.exceptions.IsManException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Sends print data (PCL checks, barcode labels) to a printer's FTP server, in binary mode and
 * passive data connection.
 */
public class Ftp {

	protected static Log logger = LogFactory.getLog(Ftp.class);

	public static final int PORT = 21;
	private static final int TIMEOUT = 60000;
	private static final String ENCODING = "ISO-8859-1";

	private Ftp() {
	}

	/**
	 * @param data the bytes to print, read to the end (the stream is left open)
	 * @param server { host, user, password }
	 * @param errors receives a "formError" message when the server refuses a command
	 * @throws IsManException when the server cannot be reached or the connection fails
	 */
	public static void send(InputStream data, String[] server, ActionMessages errors) throws IsManException {
		String host = server[0];
		String user = server[1];
		String password = server[2];
		Socket control = new Socket();
		try {
			control.connect(new InetSocketAddress(host, PORT), TIMEOUT);
			control.setSoTimeout(TIMEOUT);
			BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), ENCODING));
			Writer out = new OutputStreamWriter(control.getOutputStream(), ENCODING);

			String reply = readReply(in);
			if (!isPositive(reply, errors)) return;

			reply = command(out, in, "USER " + user);
			if (reply.startsWith("3")) {
				reply = command(out, in, "PASS " + password);
			}
			if (!isPositive(reply, errors)) return;

			reply = command(out, in, "TYPE I");
			if (!isPositive(reply, errors)) return;

			reply = command(out, in, "PASV");
			if (!isPositive(reply, errors)) return;
			InetSocketAddress dataAddress = parsePassive(reply);

			Socket dataSocket = new Socket();
			try {
				dataSocket.connect(dataAddress, TIMEOUT);
				dataSocket.setSoTimeout(TIMEOUT);
				reply = command(out, in, "STOR print" + System.currentTimeMillis() + ".prn");
				if (!reply.startsWith("1")) {
					isPositive(reply, errors);
					return;
				}
				OutputStream dataOut = dataSocket.getOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				long total = 0;
				while ((count = data.read(buffer)) != -1) {
					dataOut.write(buffer, 0, count);
					total += count;
				}
				dataOut.flush();
				logger.debug("send(): " + total + " bytes sent to " + host);
			} finally {
				dataSocket.close();
			}
			// transfer complete
			reply = readReply(in);
			if (!isPositive(reply, errors)) return;

			command(out, in, "QUIT");
		} catch (IOException e) {
			logger.error("send(): FTP to " + host + " failed", e);
			throw new IsManException("[inSys]FTP " + host + ": " + e.getMessage(), e);
		} finally {
			try {
				control.close();
			} catch (IOException e) {
				logger.debug(e);
			}
		}
	}

	private static String command(Writer out, BufferedReader in, String command) throws IOException {
		out.write(command);
		out.write("\r\n");
		out.flush();
		return readReply(in);
	}

	/**
	 * Reads one reply, multi-line ones ("123-..." up to "123 ...") included, and returns its last
	 * line.
	 */
	private static String readReply(BufferedReader in) throws IOException {
		String line = in.readLine();
		if (line == null) {
			throw new IOException("connection closed by the server");
		}
		if (line.length() > 3 && line.charAt(3) == '-') {
			String end = line.substring(0, 3) + " ";
			do {
				line = in.readLine();
				if (line == null) {
					throw new IOException("connection closed by the server");
				}
			} while (!line.startsWith(end));
		}
		logger.debug("< " + line);
		return line;
	}

	/**
	 * 1xx, 2xx and 3xx replies are positive; otherwise the reply is added to errors.
	 */
	private static boolean isPositive(String reply, ActionMessages errors) {
		char c = reply.charAt(0);
		if (c == '1' || c == '2' || c == '3') {
			return true;
		}
		logger.error("FTP refused: " + reply);
		errors.add("formError", new ActionMessage("error.errors.encountered.specify", reply));
		return false;
	}

	/**
	 * "227 Entering Passive Mode (h1,h2,h3,h4,p1,p2)"
	 */
	private static InetSocketAddress parsePassive(String reply) throws IOException {
		int start = reply.indexOf('(');
		int end = reply.indexOf(')', start + 1);
		if (start < 0 || end < 0) {
			throw new IOException("unexpected PASV reply: " + reply);
		}
		String[] parts = reply.substring(start + 1, end).split(",");
		if (parts.length != 6) {
			throw new IOException("unexpected PASV reply: " + reply);
		}
		String address = parts[0].trim() + "." + parts[1].trim() + "." + parts[2].trim() + "." + parts[3].trim();
		int port = Integer.parseInt(parts[4].trim()) * 256 + Integer.parseInt(parts[5].trim());
		return new InetSocketAddress(address, port);
	}
}
