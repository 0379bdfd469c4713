package biz.raldanix.admin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper for the admin screens: the page's transaction token, and multipart posts in the WebClient's session. */
public class Pages {
	static final String BASE = System.getProperty("app.url", "http://localhost:8080/");
	static final String TOKEN = "org.apache.struts.taglib.html.TOKEN";

	static String token(String page) {
		Matcher m = Pattern.compile("name=\"" + Pattern.quote(TOKEN) + "\" value=\"([^\"]+)\"").matcher(page);
		if (!m.find())
			throw new IllegalStateException("no token in " + page);
		return m.group(1);
	}

	static String unique(String prefix) {
		return prefix + (System.currentTimeMillis() % 100000000L);
	}

	/** Posts the fields and one file as multipart/form-data, with the cookies of the last WebClient used; returns the body as bytes. */
	static byte[] postFile(String path, String fileField, String fileName, byte[] data, String... namesAndValues) throws Exception {
		String boundary = "----admin" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < namesAndValues.length; i += 2)
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + namesAndValues[i] + "\"\r\n\r\n"
					+ namesAndValues[i + 1] + "\r\n").getBytes("UTF-8"));
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(data);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = c.getOutputStream();
		body.writeTo(out);
		out.close();
		return read(c);
	}

	/** GETs a path with the cookies of the last WebClient used; returns the body as bytes. */
	static byte[] getBytes(String path) throws Exception {
		return read((HttpURLConnection) new URL(BASE + path).openConnection());
	}

	private static byte[] read(HttpURLConnection c) throws Exception {
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			bytes.write(buf, 0, n);
		in.close();
		if (c.getResponseCode() >= 400)
			throw new IllegalStateException(c.getResponseCode() + " on " + c.getURL() + ": " + bytes.toString("UTF-8"));
		return bytes.toByteArray();
	}
}
