/*
 * Exercises the record screens that act on the employee selected in the session. One test covers
 * contacts, family, references, education, languages, skills, work experience and photos; the
 * other covers time benefits, absences with their approval, insurance and sanction. Each step
 * posts a form and then reads counts or columns straight from the database, using count for rows
 * tied to the employee by parent_key. Some forms are refused first and then completed by a second
 * submit that sends only the missing or corrected field. The photo is built in memory as a PNG and
 * fetched back over a plain HTTP connection.
 */
package biz.raldanix.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;
import biz.raldanix.WebClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Jobs 3 and 4: the employee's record screens, insurance and sanction, on the session's employee. */
public class EmployeeRecordsIT {

	/**
	 * Counts the rows of table whose parent_key is the employee. The table name is joined into the
	 * SQL text, while the key is bound as a parameter.
	 */
	static long count(String table, long emp) throws Exception {
		return HrWeb.key("SELECT count(*) FROM " + table + " WHERE parent_key = ?", emp);
	}

	/** Opens the screen at path from the employee's page, then saves a new record on it. */
	static void save(HrWeb hr, String path, String... fields) throws Exception {
		// The list screen is opened before the form, and displaySelected is called without a key,
		// unlike the edits below that pass one.
		hr.get("/do/employee/" + path + "?method=display");
		hr.get("/do/employee/" + path + "?method=displaySelected");
		hr.submit("save", fields);
	}

	@Test
	public void recordsAreSavedListedAndRemoved() throws Exception {
		HrWeb hr = new HrWeb();
		long emp = hr.hire("Rec", "Ord" + HrWeb.RUN, "regulier", hr.department("Rec" + HrWeb.RUN));
		hr.activate(emp, HrWeb.today());
		// Selecting the employee sets which employee all the following record screens work on.
		hr.get("/do/employee?method=select&key=" + emp);
		// The first contact is marked primary and the second carries only a phone number; both are
		// saved.
		save(hr, "contact", "property(contact.name)", "Lise", "property(contact.relation)", "Soeur", "property(contact.primary)", "true");
		save(hr, "contact", "property(contact.name)", "Marc", "property(contact.phones)", "3400-0000");
		save(hr, "family", "property(fam.name)", "Paul", "property(fam.gender)", "M", "property(fam.birthDate)", "2012-01-01");
		// A day-first date is refused. Resubmitting with an empty date saves the record and brings
		// family to two rows.
		save(hr, "family", "property(fam.name)", "Anne", "property(fam.birthDate)", "31/12/2015");
		assertTrue(hr.errors().length() > 0); // not a date of the form yyyy-mm-dd
		hr.submit("save", "property(fam.birthDate)", ""); // no date is allowed
		save(hr, "reference", "property(ref.name)", "Ami", "property(ref.duration)", "4");
		save(hr, "education", "property(edu.institution)", "UEH", "property(edu.type)", "Universitaires", "property(edu.level)", "Licence",
				"property(edu.fromDate)", "2001-10-01");
		assertTrue(hr.errors().length() > 0); // the area of study is required
		hr.submit("save", "property(edu.areaOfStudy)", "Gestion");
		save(hr, "language", "property(lang.language)", "Anglais", "property(lang.readingSkill)", "BIEN", "property(lang.speakingSkill)", "BIEN",
				"property(lang.writingSkill)", "PASSABLE", "property(lang.comprehension)", "TRES_BIEN");
		save(hr, "skill", "property(skill.description)", "Paie");
		// The page is kept so the same form can be posted twice. The repeat adds no row, which
		// leaves two skills, Paie and Caisse.
		hr.get("/do/employee/skill?method=displaySelected");
		String skill = hr.page;
		hr.submit("save", "property(skill.description)", "Caisse");
		hr.page = skill;
		hr.submit("save", "property(skill.description)", "Caisse"); // the same page posted again
		assertEquals(2L, count("employee_skill", emp));
		// The experience is saved with its hours, and the page returned shows its employer.
		save(hr, "experience", "property(hist.employer)", "BNC", "property(hist.position)", "Caissier", "property(hist.fromDate)", "2003-01-01",
				"property(hist.toDate)", "2008-01-01", "property(hist.reasonForLeaving)", "Promotion", "property(hist.hoursPerWeek)", "40");
		// Contacts and family were saved twice each, the other records once.
		assertEquals(2L, count("employee_contact", emp));
		assertEquals(2L, count("employee_family", emp));
		for (String table : new String[] { "employee_reference", "employee_education", "spoken_language", "employee_work_experience" })
			assertEquals(table, 1L, count(table, emp));
		assertTrue(hr.page.contains("BNC"));
		// a record saved without hours per week shows 0, which saving it again accepts
		long hist = HrWeb.key("SELECT id FROM employee_work_experience WHERE parent_key = ?", emp);
		hr.get("/do/employee/experience?method=displaySelected&key=" + hist);
		// Blanking the hours saves the record. Reopening it and saving a new reason checks that
		// the form accepts the value it then shows.
		hr.submit("save", "property(hist.hoursPerWeek)", "");
		hr.get("/do/employee/experience?method=displaySelected&key=" + hist);
		hr.submit("save", "property(hist.reasonForLeaving)", "Mutation");
		assertEquals(hr.errors(), "Mutation", TestDatabase.value("SELECT reason_for_leaving FROM employee_work_experience WHERE id = ?", hist));

		long marc = HrWeb.key("SELECT id FROM employee_contact WHERE parent_key = ? AND name = 'Marc'", emp);
		hr.get("/do/employee/contact?method=displaySelected&key=" + marc);
		// Removing one contact leaves one, and one trail message is written for the employee.
		hr.submit("remove");
		assertEquals(1L, count("employee_contact", emp));
		assertEquals(1L, HrWeb.key("SELECT count(*) FROM payee_trail WHERE payee_id = ? AND message = 'audittrail.employee.contact.removed'", emp));

		// A 40 by 50 RGB image, black because nothing is drawn on it, encoded as PNG in memory for
		// the upload.
		BufferedImage image = new BufferedImage(40, 50, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		hr.get("/do/employee/photo?method=display");
		hr.get("/do/employee/photo?method=displaySelected");
		// upload sends the bytes under the field imageFile, together with the angle.
		hr.upload("save", "imageFile", png.toByteArray(), "property(photo.angle)", "Face");
		assertEquals(hr.messages(), 1L, count("employee_photo", emp));
		long photo = HrWeb.key("SELECT id FROM employee_photo WHERE parent_key = ?", emp);
		hr.get("/do/employee/photo?method=displaySelected&key=" + photo);
		// The record's page links to showPhoto with the photo's key.
		assertTrue(hr.page.contains("showPhoto&key=" + photo));
		hr.web.get("do/home");
		// The image is read over a separate connection built from the app.url system property. It
		// must answer with an image content type and decode to a width above zero.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("app.url") + "do/employee/photo?method=showPhoto&key=" + photo).openConnection();
		assertTrue(c.getContentType(), c.getContentType().startsWith("image/"));
		assertTrue(ImageIO.read(c.getInputStream()).getWidth() > 0);
	}

	@Test
	public void timeBenefitsAbsencesInsuranceAndSanction() throws Exception {
		HrWeb hr = new HrWeb();
		long emp = hr.hire("Ben", "Conge" + HrWeb.RUN, "regulier", hr.department("Ben" + HrWeb.RUN));
		hr.activate(emp, HrWeb.today());
		hr.get("/do/employee?method=select&key=" + emp);
		// The vacation benefit already exists after hire and activate, before any days are
		// granted.
		long vacation = HrWeb.key("SELECT id FROM time_benefit WHERE parent_key = ? AND type = 'Vacation'", emp);
		save(hr, "absence", "property(absence.type)", "Vacation", "property(absence.fromDate)", "2030-03-04", "property(absence.toDate)", "2030-03-06");
		assertTrue(hr.errors().length() > 0); // no vacation days yet
		hr.get("/do/employee/timeBenefit?method=displaySelected&key=" + vacation);
		// An adjustment of 15 days for the year gives the vacation benefit its days.
		hr.submit("adjust", "property(timeBenefit.year)", "2030", "property(timeBenefit.days)", "15", "property(timeBenefit.adjustNote)", "solde");
		hr.get("/do/employee/timeBenefit?method=displaySelected");
		hr.submit("initiate", "property(timeBenefit.type)", "OtherPaid", "property(timeBenefit.year1)", "2030", "property(timeBenefit.days1)", "3");
		// Initiating OtherPaid brings the employee's benefits to four rows.
		assertEquals(4L, count("time_benefit", emp));
		save(hr, "absence", "property(absence.type)", "Vacation", "property(absence.fromDate)", "2030-03-04", "property(absence.toDate)", "2030-03-06");
		assertEquals(hr.messages(), 1L, count("absence", emp));
		// Both ends of the range count, so the three-day range gives 3.
		assertEquals(3.0, ((Number) TestDatabase.value("SELECT days_total FROM absence WHERE parent_key = ?", emp)).doubleValue(), 0);
		save(hr, "absence", "property(absence.type)", "Vacation", "property(absence.fromDate)", "2030-03-01", "property(absence.toDate)", "2030-03-08");
		assertEquals(1L, count("absence", emp)); // it encloses the first one

		// the absence's approval: accepting it consumes the vacation days, withdrawing it gives them back
		long absence = HrWeb.key("SELECT id FROM absence WHERE parent_key = ?", emp);
		// One acceptance flag name serves both the vacation absence and the wedding below.
		String accept = "property(absence.approvalAcceptFlags.security.employee.absence.approve)";
		hr.get("/do/employee/absence?method=displaySelected&key=" + absence);
		hr.submit("save", accept, "true", "property(absence.approvalRejectFlags.security.employee.absence.approve)", "true");
		assertTrue(hr.errors().length() > 0); // accepted and rejected at once
		hr.get("/do/employee/absence?method=displaySelected&key=" + absence);
		hr.submit("save", accept, "true");
		// The year's consumption on a benefit, read after each change of approval.
		String consumed = "SELECT consumption FROM time_benefit_accumulation WHERE time_benefit_id = ? AND year = 2030";
		// Accepting spends the absence's 3 days. Sending null for the flag withdraws the
		// acceptance, and consumption returns to 0.
		assertEquals(hr.messages(), 3.0, ((Number) TestDatabase.value(consumed, vacation)).doubleValue(), 0);
		hr.get("/do/employee/absence?method=displaySelected&key=" + absence);
		hr.submit("save", accept, null);
		assertEquals(hr.messages(), 0.0, ((Number) TestDatabase.value(consumed, vacation)).doubleValue(), 0);
		// a wedding only tracks its days: withdrawing the acceptance takes back only what it took
		long otherPaid = HrWeb.key("SELECT id FROM time_benefit WHERE parent_key = ? AND type = 'OtherPaid'", emp);
		// Two days, both ends counted, go to OtherPaid's consumption when accepted and back to 0
		// when withdrawn.
		save(hr, "absence", "property(absence.type)", "Wedding", "property(absence.fromDate)", "2030-04-01", "property(absence.toDate)", "2030-04-02");
		long wedding = HrWeb.key("SELECT id FROM absence WHERE parent_key = ? AND type = 'Wedding'", emp);
		hr.get("/do/employee/absence?method=displaySelected&key=" + wedding);
		hr.submit("save", accept, "true");
		assertEquals(hr.messages(), 2.0, ((Number) TestDatabase.value(consumed, otherPaid)).doubleValue(), 0);
		hr.get("/do/employee/absence?method=displaySelected&key=" + wedding);
		hr.submit("save", accept, null);
		assertEquals(hr.messages(), 0.0, ((Number) TestDatabase.value(consumed, otherPaid)).doubleValue(), 0);
		// a negative adjustment takes days back
		hr.get("/do/employee/timeBenefit?method=displaySelected&key=" + vacation);
		hr.submit("adjust", "property(timeBenefit.year)", "2030", "property(timeBenefit.days)", "-2", "property(timeBenefit.adjustNote)", "retenue");
		// From 0 after the withdrawal, the adjustment of -2 shows as a consumption of 2.
		assertEquals(hr.messages(), 2.0, ((Number) TestDatabase.value(consumed, vacation)).doubleValue(), 0);

		hr.get("/do/employee/insurance?method=display");
		// A date with slashes still lets the plan be saved, as the check that follows reads it
		// back.
		hr.submit("save", "property(insurancePlan)", "Non assur\u00e9", "property(insuranceEffectiveDate)", "2030/01/01");
		assertEquals("Non assur\u00e9", TestDatabase.value("SELECT insurance_plan FROM employee WHERE id = ?", emp));
		hr.get("/do/employee/insurance?method=display");
		hr.submit("save", "property(insurancePlan)", "Plan A", "property(insuranceEffectiveDate)", "2030-01-01", "property(insuranceFamilyIncluded)", "true");
		hr.get("/do/employee/sanction?method=display");
		// Hours and an expiry date without a reason are refused. The second submit sends only the
		// reason, and the hours of 4 are expected to hold.
		hr.submit("save", "property(sanctionHours)", "4", "property(sanctionExpirationDate)", "2030-06-30");
		assertTrue(hr.errors().length() > 0); // the reason is required
		hr.submit("save", "property(reasonForSanction)", "Retards");
		// The insurance and sanction values are read together at the end, after both screens have
		// saved.
		assertEquals("Plan A", TestDatabase.value("SELECT insurance_plan FROM employee WHERE id = ?", emp));
		assertEquals(true, TestDatabase.value("SELECT insurance_family_included FROM employee WHERE id = ?", emp));
		assertEquals(4.0, ((Number) TestDatabase.value("SELECT sanction_hours FROM employee WHERE id = ?", emp)).doubleValue(), 0);
	}
}
