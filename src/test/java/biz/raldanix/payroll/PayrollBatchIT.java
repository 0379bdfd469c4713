package biz.raldanix.payroll;

import static biz.raldanix.TestDatabase.insertBean;
import static biz.raldanix.TestDatabase.update;
import static biz.raldanix.TestDatabase.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.WebClient;
import biz.raldanix.util.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.design.JRJavacCompiler;
import net.sf.jasperreports.engine.util.JRProperties;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Payroll batches from the home page, by a user holding the payroll privileges: create and fill a
 * batch (and one copied from a template), browse, seal, reopen, approve, generate its payments and
 * their journal, delete.
 * The batch pays two employees (30,000 and 60,000 gourdes a month) whose deductions come from the
 * calculator: IRI, ONA, CFGDCT and CAS.
 */
public class PayrollBatchIT {

	static final String BATCH = "do/payroll/batch";
	static long period;

	@BeforeClass
	public static void data() throws Exception {
		PayrollFixture.user("paie", "paie123");
		PayrollFixture.accounts();
		period = PayrollFixture.period();
	}

	/** Posts a form of the last page, with its transaction token. */
	static String submit(WebClient web, String page, String path, String... fields) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList(fields));
		Matcher token = Pattern.compile("name=\"org.apache.struts.taglib.html.TOKEN\" value=\"(\\w+)\"").matcher(page);
		if (token.find()) {
			all.add("org.apache.struts.taglib.html.TOKEN");
			all.add(token.group(1));
		}
		return web.post(path, all.toArray(new String[0]));
	}

	static long key(String sql, Object... values) throws Exception {
		return ((Number) value(sql, values)).longValue();
	}

	/** A new full-time batch of the current period holding the given employees; returns its key. */
	static long newBatch(WebClient web, String label, long... employees) throws Exception {
		return newBatch(web, "fulltime", label, employees);
	}

	/** The entry page of a new batch of the given type, reached from the home page. */
	static String entry(WebClient web, String type) throws Exception {
		assertTrue(web.get("do/home").contains("batchType=" + type));
		String page = web.get(BATCH + "?method=createEmpty&batchType=" + type);
		return submit(web, page, BATCH, "method", "showBatchEntry", "bean.region", "Port-au-Prince", "bean.currency", "HTG");
	}

	/** A new batch of the given type of the current period holding the given employees or time sheets. */
	static long newBatch(WebClient web, String type, String label, long... employees) throws Exception {
		String page = entry(web, type);
		String[] form = {"property(label)", label, "property(journalPage)", "12-26", "timePeriodKey", "" + period,
				"auxAccountKey", "" + key("SELECT id FROM account WHERE accno = ?", PayrollFixture.PAY_ACCOUNT),
				"property(debitAccount)", PayrollFixture.SALARY_ACCOUNT};
		submit(web, page, BATCH, concat(form, "method", "create"));
		long batch = key("SELECT id FROM payroll WHERE label = ?", label);
		page = web.get(BATCH + "?method=edit&key=" + batch);
		String[] contents = new String[employees.length * 2];
		for (int i = 0; i < employees.length; i++) {
			assertTrue(page.contains("name=\"assignedContents\" value=\"" + employees[i] + "\""));
			contents[2 * i] = "assignedContents";
			contents[2 * i + 1] = "" + employees[i];
		}
		submit(web, page, BATCH, concat(concat(form, "method", "update"), contents));
		return batch;
	}

	static String[] concat(String[] a, String... b) {
		String[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	static String seal(WebClient web, long batch, String label, String... fields) throws Exception {
		return seal(web, web.get(BATCH + "?method=edit&key=" + batch), batch, label, fields);
	}

	/** Posts "Sceller" from the given page of the batch. */
	static String seal(WebClient web, String page, long batch, String label, String... fields) throws Exception {
		return submit(web, page, BATCH, concat(fields, "method", "close", "property(label)", label, "property(journalPage)",
				"12-26", "timePeriodKey", "" + period, "auxAccountKey",
				"" + key("SELECT credit_account_id FROM payroll WHERE id = ?", batch),
				"property(debitAccount)", PayrollFixture.SALARY_ACCOUNT));
	}

	@Test
	public void createBatchOfTwoEmployeesAndCopyItFromTemplate() throws Exception {
		WebClient web = WebClient.login("paie", "paie123");
		String label = "Paie " + System.nanoTime();
		long batch = newBatch(web, label, PayrollFixture.employee("Jean", "Baptiste", 30000),
				PayrollFixture.employee("Marie", "Joseph", 60000));
		assertEquals(2L, value("SELECT count(*) FROM payroll_payee WHERE payroll_id = ?", batch));
		// a journal page of the wrong form is refused
		String page = web.get(BATCH + "?method=edit&key=" + batch);
		page = submit(web, page, BATCH, "method", "update", "property(label)", label, "property(journalPage)", "12",
				"timePeriodKey", "" + period);
		assertTrue(page, page.contains("name=\"property(journalPage)\" size=\"8\" value=\"12\""));
		assertEquals("12-26", value("SELECT journal_page FROM payroll WHERE id = ?", batch));
		// sealed as a template, it is copied into a new batch with the same employees
		seal(web, batch, label, "property(template)", "true", "property(templateDescription)", "Modele " + label);
		// after the batch list and its reports, the copy's page holds one batch form: the one that posts its credit account
		journalReport();
		assertTrue(web.get(BATCH + "?method=read").contains("runReport"));
		page = web.get(BATCH + "?method=createEmpty&batchType=fromTemplate");
		assertTrue(page.contains("Modele " + label));
		page = submit(web, page, BATCH, "method", "copyTemplate", "templateKey", "" + batch);
		assertTrue(page, page.contains("DUP - " + label));
		assertEquals(page, 2, page.split("action=\"/do/payroll/batch\"").length);
		submit(web, page, BATCH, "method", "create", "property(label)", "DUP - " + label, "property(journalPage)", "12-26",
				"timePeriodKey", "" + period, "auxAccountKey", "" + key("SELECT credit_account_id FROM payroll WHERE id = ?", batch),
				"property(debitAccount)", PayrollFixture.SALARY_ACCOUNT);
		long copy = key("SELECT id FROM payroll WHERE label = ?", "DUP - " + label);
		assertEquals(2L, value("SELECT count(*) FROM payroll_payee WHERE payroll_id = ?", copy));
	}

	@Test
	public void browseSearchUnapprovedAndLatestBatches() throws Exception {
		WebClient web = WebClient.login("paie", "paie123");
		// a batch of no known type is refused
		assertTrue(web.get(BATCH + "?method=createEmpty&batchType=aucun").contains("Type de lot manquant."));
		// so is one of no period
		String page = submit(web, entry(web, "fulltime"), BATCH, "method", "create", "property(label)", "Sans periode",
				"timePeriodKey", "");
		assertTrue(page, page.contains("Champ obligatoire."));
		String label = "Paie " + System.nanoTime();
		long batch = newBatch(web, label, PayrollFixture.employee("Paul", "Pierre", 30000));
		assertTrue(web.get(BATCH + "?method=read").contains(label));
		assertTrue(web.get(BATCH + "?method=readLatest").contains(label));
		assertTrue(!web.get(BATCH + "?method=readUnapproved").contains(label));
		// sealed, then the same post with the page's bracket row sent again (a reload) is answered as already posted
		String[] row = {"adjustmentBracketBeans[0].amount", "", "adjustmentBracketBeans[0].multiplier", ""};
		page = web.get(BATCH + "?method=edit&key=" + batch);
		seal(web, page, batch, label, row);
		page = seal(web, page, batch, label, row);
		assertTrue(page, page.contains("Cette page a d\u00e9j\u00e0 \u00e9t\u00e9 soumise."));
		assertTrue(web.get(BATCH + "?method=readUnapproved").contains(label));
		page = web.get(BATCH + "?method=displaySearch");
		page = submit(web, page, BATCH, "method", "search", "search.element1.field", "BEAN.label[string-uppercase]",
				"search.element1.operator", "=", "search.element1.value", label);
		assertTrue(page, page.contains(label));
	}

	@Test
	public void sealReopenApproveAndGeneratePayments() throws Exception {
		WebClient web = WebClient.login("paie", "paie123");
		String label = "Paie " + System.nanoTime();
		long jean = PayrollFixture.employee("Jean", "Baptiste", 30000);
		long marie = PayrollFixture.employee("Marie", "Joseph", 60000);
		long batch = newBatch(web, label, jean, marie);
		// sealed: the nets after IRI, ONA, CFGDCT and CAS are 24,600 and 45,700
		String page = seal(web, batch, label);
		assertTrue(page, page.contains("HTG 70,300.00"));
		assertEquals(70300d, value("SELECT total_amount FROM payroll WHERE id = ? AND closed", batch));
		// reopened, then sealed again
		page = submit(web, page, BATCH, "method", "reopen");
		assertEquals(false, value("SELECT closed FROM payroll WHERE id = ?", batch));
		seal(web, batch, label);
		// approved by a holder of the approval role
		page = web.get(BATCH + "?method=edit&key=" + batch);
		page = submit(web, page, BATCH, "method", "update", "approvalFlags[0]", "true", "approvalEnableFlags[0]", "true");
		assertEquals("accepted", value("SELECT approval_status FROM payroll WHERE id = ?", batch));
		// the approved batch reopened needs a new approval
		page = web.get(BATCH + "?method=edit&key=" + batch);
		submit(web, page, BATCH, "method", "reopenApprovedBatch");
		assertEquals(false, value("SELECT closed FROM payroll WHERE id = ?", batch));
		assertEquals(1L, value("SELECT count(*) FROM approval WHERE payroll_id = ? AND NOT approved", batch));
		seal(web, batch, label);
		assertTrue(web.get(BATCH + "?method=readUnapproved").contains(label));
		page = web.get(BATCH + "?method=edit&key=" + batch);
		page = submit(web, page, BATCH, "method", "update", "approvalFlags[0]", "true", "approvalEnableFlags[0]", "true",
				"approvalFlags[1]", "true", "approvalEnableFlags[1]", "true");
		assertEquals("accepted", value("SELECT approval_status FROM payroll WHERE id = ?", batch));
		assertEquals(0L, value("SELECT count(*) FROM approval WHERE payroll_id = ? AND NOT approved", batch));
		// the payments: one per employee, with the calculator's deductions
		page = web.get(BATCH + "?method=edit&key=" + batch);
		page = submit(web, page, BATCH, "method", "generatePayments");
		assertEquals(24600d, value("SELECT p.net_amount FROM payment p JOIN payroll_payment pp ON pp.payment_id = p.id"
				+ " WHERE pp.payroll_id = ? AND p.payee_id = ?", batch, jean));
		assertEquals(45700d, value("SELECT p.net_amount FROM payment p JOIN payroll_payment pp ON pp.payment_id = p.id"
				+ " WHERE pp.payroll_id = ? AND p.payee_id = ?", batch, marie));
		assertEquals(9500d, value("SELECT d.iri FROM deduction d JOIN payment p ON p.deduction_id = d.id"
				+ " WHERE p.payee_id = ?", marie));
		// the accounting journal of its payments, run from the listing
		long report = journalReport();
		page = web.get(BATCH + "?method=displaySearch");
		page = submit(web, page, BATCH, "method", "search", "search.element1.field", "BEAN.label[string-uppercase]",
				"search.element1.operator", "=", "search.element1.value", label);
		assertTrue(page, page.contains("name=\"reportKey\""));
		assertTrue(submit(web, page, BATCH, "method", "runReport", "reportKey", "" + report, "rptJournalPage", "12")
				.startsWith("%PDF"));
		// an approved batch cannot be deleted
		page = web.get(BATCH + "?method=edit&key=" + batch);
		page = submit(web, page, BATCH, "method", "delete");
		assertTrue(page, page.contains("Le lot est en partie approuv\u00e9."));
		assertEquals(false, value("SELECT deleted FROM payroll WHERE id = ?", batch));
	}

	@Test
	public void batchWithNoEmployeeIsNotSealed() throws Exception {
		WebClient web = WebClient.login("paie", "paie123");
		String label = "Paie " + System.nanoTime();
		long batch = newBatch(web, label);
		String page = seal(web, batch, label);
		assertTrue(page, page.contains("Le lot est incomplet."));
		assertEquals(false, value("SELECT closed FROM payroll WHERE id = ?", batch));
	}

	@Test
	public void contractBatchIsSealedWithItsIncomeTax() throws Exception {
		WebClient web = WebClient.login("paie", "paie123");
		String label = "Paie " + System.nanoTime();
		long luc = PayrollFixture.employee("Luc", "Contrat", 30000);
		update("UPDATE employee SET type = 'contractuel' WHERE id = ?", luc);
		long batch = newBatch(web, "contract", label, luc);
		// the contract preference lists IRI, ONA, CFGDCT and CAS: the net is that of a full-time pay
		String page = seal(web, batch, label);
		assertEquals(page, 24600d, value("SELECT total_amount FROM payroll WHERE id = ? AND closed", batch));
	}

	/** The journal report of payroll batches, registered as the report screens store it (compiled, compressed). */
	static long journalReport() throws Exception {
		Object key = value("SELECT id FROM report WHERE name = 'Journal de paie'");
		if (key != null)
			return ((Number) key).longValue();
		byte[] source = Files.readAllBytes(Paths.get("src/test/resources/payroll/journal.jrxml"));
		JRProperties.setProperty("net.sf.jasperreports.compiler.classpath", System.getProperty("java.class.path"));
		ByteArrayOutputStream compiled = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(compiled);
		out.writeObject(new JRJavacCompiler().compileReport(JRXmlLoader.load(new ByteArrayInputStream(source))));
		out.close();
		return insertBean("report", 400, "name", "Journal de paie", "title", "Journal de paie", "layout_filename", "journal.jasper",
				"layout_data", ZipUtil.compress(compiled.toByteArray()), "layout_source", ZipUtil.compress(source),
				"layout_source_filename", "journal.jrxml", "datasource_object_class", "biz.raldanix.payroll.Payroll",
				"display_from", "All", "is_public", true, "for_system_use_only", false);
	}

	@Test
	public void deleteAndIncinerateBatches() throws Exception {
		WebClient web = WebClient.login("paie", "paie123");
		String label = "Paie " + System.nanoTime();
		long batch = newBatch(web, label, PayrollFixture.employee("Luc", "Paul", 30000));
		String page = web.get(BATCH + "?method=edit&key=" + batch);
		submit(web, page, BATCH, "method", "delete");
		assertEquals(true, value("SELECT deleted FROM payroll WHERE id = ?", batch));
		batch = newBatch(web, label + "-2", PayrollFixture.employee("Luc", "Paul", 30000));
		page = web.get(BATCH + "?method=edit&key=" + batch);
		submit(web, page, BATCH, "method", "incinerate");
		assertEquals(null, value("SELECT id FROM payroll WHERE id = ?", batch));
	}
}
