package biz.raldanix.hr;

import static org.junit.Assert.assertEquals;

import biz.raldanix.TestDatabase;
import biz.raldanix.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: the HR screens used as a browser would, by the admin user holding the approver
 * privileges of the hr preference set: each form of the last page is submitted with all its
 * fields, some of them changed, and the button of a dispatch method.
 */
public class HrWeb {
	/** Makes the names of a run unique, so the tests can run again on the same database. */
	public static final String RUN = Long.toString(System.nanoTime() % 1000000000L, 36).toUpperCase();
	/** The city of the departments made by the run. */
	static final String CITY = "Jacmel" + RUN;
	static final Pattern FORM = Pattern.compile("<form [^>]*action=\"([^\"]*)\"[^>]*>(.*?)</form>", Pattern.DOTALL);
	static final Pattern FIELD = Pattern.compile("<input type=\"(?:text|hidden|checkbox)\" name=\"([^\"]*)\"[^>]*?value=\"([^\"]*)\"([^>]*)>"
			+ "|<select name=\"([^\"]*)\">(.*?)</select>|<textarea name=\"([^\"]*)\"[^>]*>(.*?)</textarea>", Pattern.DOTALL);
	static final Pattern OPTION = Pattern.compile("<option value=\"([^\"]*)\"( selected)?");

	final WebClient web;
	String page;

	public HrWeb() throws Exception {
		TestDatabase.update("INSERT INTO user_privilege (user_id, privilege_id) SELECT u.id, p.id FROM app_user u, privilege p"
				+ " WHERE u.name = 'admin' AND p.description LIKE 'security.hr.%.approval'"
				+ " AND NOT EXISTS (SELECT 1 FROM user_privilege x WHERE x.user_id = u.id AND x.privilege_id = p.id)");
		web = WebClient.login("admin", "admin123");
	}

	String get(String path) throws Exception {
		return page = web.get(path.substring(1));
	}

	/** Submits the last form of the page (the quick search is the first one). */
	String submit(String method, String... changes) throws Exception {
		return submit(-1, method, changes);
	}

	/** Submits the form at index (counted from 0 after the quick search, from the end when negative). */
	String submit(int index, String method, String... changes) throws Exception {
		List<String[]> forms = new ArrayList<String[]>();
		for (Matcher f = FORM.matcher(page); f.find();)
			if (!f.group(1).contains("quickSearch"))
				forms.add(new String[] { f.group(1), f.group(2) });
		String[] form = forms.get(index < 0 ? forms.size() + index : index);
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (Matcher m = FIELD.matcher(form[1]); m.find();) {
			if (m.group(1) != null && (!form[1].contains("type=\"checkbox\" name=\"" + m.group(1)) || m.group(3).contains("checked")))
				fields.put(m.group(1), decode(m.group(2)));
			else if (m.group(4) != null) {
				String value = null;
				for (Matcher o = OPTION.matcher(m.group(5)); o.find();)
					if (value == null || o.group(2) != null)
						value = decode(o.group(1));
				fields.put(m.group(4), value == null ? "" : value);
			} else if (m.group(6) != null)
				fields.put(m.group(6), decode(m.group(7)));
		}
		for (int i = 0; i < changes.length; i += 2)
			fields.put(changes[i], changes[i + 1]);
		fields.put("method", method);
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, String> e : fields.entrySet())
			if (e.getValue() != null) {
				pairs.add(e.getKey());
				pairs.add(e.getValue());
			}
		return page = web.post(form[0].substring(1), pairs.toArray(new String[0]));
	}

	/** Posts the last form as multipart/form-data with a file (the photo screen). */
	String upload(String method, String fileField, byte[] file, String... fields) throws Exception {
		Matcher f = FORM.matcher(page.substring(page.lastIndexOf("<form ")));
		f.find();
		Matcher token = Pattern.compile("TOKEN\" value=\"([^\"]*)\"").matcher(f.group(2));
		token.find();
		String b = "----hr" + RUN;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[] all = new String[fields.length + 4];
		System.arraycopy(fields, 0, all, 0, fields.length);
		all[fields.length] = "method";
		all[fields.length + 1] = method;
		all[fields.length + 2] = "org.apache.struts.taglib.html.TOKEN";
		all[fields.length + 3] = token.group(1);
		for (int i = 0; i < all.length; i += 2)
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + all[i] + "\"\r\n\r\n" + all[i + 1] + "\r\n").getBytes("UTF-8"));
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"photo.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
		body.write(file);
		body.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		web.get("do/home"); // makes this session's cookies the default handler's
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("app.url", "http://localhost:8080/") + f.group(1).substring(1)).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		OutputStream out = c.getOutputStream();
		out.write(body.toByteArray());
		out.close();
		assertEquals(200, c.getResponseCode());
		return page = new String(read(c.getInputStream()), "UTF-8");
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			bytes.write(buf, 0, n);
		in.close();
		return bytes.toByteArray();
	}

	/** The status and error messages the layout shows. */
	String messages() {
		int start = page.indexOf("<div class=\"messages\">");
		return page.substring(start, page.indexOf("<h1>", start)).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}

	/** The errors the layout shows (the status messages left out). */
	String errors() {
		int start = page.indexOf("<div class=\"messages\">");
		return page.substring(start, page.indexOf("<h1>", start)).replaceAll("<div class=\"message\">[^<]*</div>", "")
				.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}

	static String decode(String html) {
		return html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	static long key(String sql, Object... values) throws Exception {
		return ((Number) TestDatabase.value(sql, values)).longValue();
	}

	/** A department made on its screen; its key. */
	/** The three departments whose heads sign letters (CorrespondenceVB), headed by the given employee ("name [key]"). */
	public void signingDepartments(String head) throws Exception {
		for (String signing : new String[] { "Direction G\u00e9n\u00e9rale", "Direction Administrative", "Personnel" })
			if (TestDatabase.value("SELECT id FROM department WHERE name = ? AND head_id IS NOT NULL", signing) == null) {
				get("/do/department?method=createEmpty");
				submit("createPartial", "property(name)", signing, "property(acronym)", "SIG", "property(city)", "Jacmel",
						"property(region)", "Sud-Est", "property(hoursPerWeek)", "40", "property(head)", head);
			}
	}

	public long department(String name) throws Exception {
		get("/do/department?method=createEmpty");
		submit("createPartial", "property(name)", name, "property(acronym)", name.substring(0, 3), "property(city)", CITY,
				"property(region)", "Sud-Est", "property(hoursPerWeek)", "40");
		return key("SELECT id FROM department WHERE name = ?", name);
	}

	/** An employee hired on the employee screen (saved inactive); its key. */
	public long hire(String first, String last, String type, long department) throws Exception {
		get("/do/employee?method=createEmpty");
		submit("createPartial", "property(firstName)", first, "property(lastName)", last, "property(gender)", "F",
				"property(birthDate)", "1985-03-04", "property(title)", "Agent", "property(type)", type,
				"property(department)", String.valueOf(department), "property(salary_amount)", "30000",
				"property(salary_currencyCode)", "HTG", "property(salary_frequency)", "monthly");
		return key("SELECT id FROM employee WHERE first_name = ? AND last_name = ?", first, last);
	}

	/** Approves the employee's activation made at hiring and concludes it on the given day. */
	public void activate(long employee, String effectiveDate) throws Exception {
		get("/do/hr/activation?method=createEmpty&empkey=" + employee);
		submit("updatePartial", "property(effectiveDate)", effectiveDate,
				"property(approvalAcceptFlags.security.hr.employmentActivation.approval)", "true");
		submit("conclude");
	}

	public static String today() {
		return new java.sql.Date(System.currentTimeMillis()).toString();
	}

	static String tomorrow() {
		return new java.sql.Date(System.currentTimeMillis() + 24L * 3600 * 1000).toString();
	}
}
