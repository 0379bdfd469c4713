/*
 * Acts as a browser session against the running program. One CookieManager keeps the session
 * cookie across calls, and login first loads a page and then posts the container's form login. get
 * and post both go through send, which follows redirects itself and records the last URL reached.
 * send also turns any status of 400 or above into an exception that carries the response body.
 */
package biz.raldanix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Test helper: a browser session against the program that the build started (app.url). */
public class WebClient {
	/**
	 * The app.url system property overrides this default, and every path is appended to it as it
	 * stands.
	 */
	static final String BASE = System.getProperty("app.url", "http://localhost:8080/");
	private final CookieManager cookies = new CookieManager();
	private String lastUrl;

	public static WebClient login(String user, String password) throws Exception {
		WebClient web = new WebClient();
		// A page is loaded first so that a session cookie exists before the credentials are posted
		// to j_security_check.
		web.get("do/home");
		web.post("j_security_check", "j_username", user, "j_password", password);
		return web;
	}

	public String lastUrl() {
		return lastUrl;
	}

	public String get(String path) throws Exception {
		return send(new URL(BASE + path), null);
	}

	/** Posts the name/value pairs as a form. */
	public String post(String path, String... namesAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		return send(new URL(BASE + path), body.toString());
	}

	private String send(URL url, String body) throws Exception {
		// HttpURLConnection takes its cookies from the JVM-wide default handler, so it is set
		// again on each send; with several clients alive, each request uses the cookies of the
		// client that sends it.
		CookieHandler.setDefault(cookies);
		for (int hops = 0; hops < 10; hops++) {
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			// Redirects are followed by hand so that lastUrl tracks each hop and the form body is
			// sent only on the first request.
			c.setInstanceFollowRedirects(false);
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = c.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = c.getResponseCode();
			lastUrl = url.toString();
			// For any 3xx, the Location header is resolved against the current URL and the body is
			// dropped, so the next hop is a GET; after ten hops the loop gives up.
			if (status / 100 == 3) {
				url = new URL(url, c.getHeaderField("Location"));
				body = null;
				continue;
			}
			// Error responses are read from the error stream, which may be null, hence the null
			// check before reading.
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;)
					bytes.write(buf, 0, n);
				in.close();
			}
			// The exception message carries the status, the URL and the page body, so a failing
			// test shows what the server answered.
			if (status >= 400)
				throw new IllegalStateException(status + " on " + url + ": " + bytes.toString("UTF-8"));
			return bytes.toString("UTF-8");
		}
		throw new IllegalStateException("too many redirects: " + url);
	}
}
