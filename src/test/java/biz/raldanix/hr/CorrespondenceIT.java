/*
 * Takes a letter template through the web. An employee is hired, activated and named for signing
 * departments. A template is refused without content, saved with it, previewed with its
 * placeholder filled, listed, and applied to the employee. A second template shows that bracketed
 * text in a note does not stop the preview.
 */
package biz.raldanix.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** Job 11: a letter template, its preview, and a letter of it given to an employee. */
public class CorrespondenceIT {

	@Test
	public void templateIsPreviewedAndGivenToAnEmployee() throws Exception {
		HrWeb hr = new HrWeb();
		long dept = hr.department("Let" + HrWeb.RUN);
		long emp = hr.hire("Luc", "Let" + HrWeb.RUN, "regulier", dept);
		hr.activate(emp, HrWeb.today());
		// Employees are chosen by their label text: the name followed by the key in square
		// brackets.
		hr.signingDepartments("Luc [" + emp + "]");

		String title = "Attestation " + HrWeb.RUN;
		hr.get("/do/correspondence?method=createEmpty");
		hr.submit("createPartial", "property(type)", "Employee", "property(description)", title);
		assertTrue(hr.errors().length() > 0); // no content
		// Only the missing fields are sent again. The lookup by description that follows expects
		// the type and description of the first submit to still hold.
		hr.submit("createPartial", "property(content)", "Nous attestons que {nom} travaille chez nous.", "property(salutation)", "Madame,");
		long letter = HrWeb.key("SELECT id FROM correspondence WHERE description = ?", title);
		// The preview shows {nom} replaced by a name.
		assertTrue(hr.page.contains("Jean Jacques Dessalines travaille chez nous"));
		hr.get("/do/correspondence?method=read");
		assertTrue(hr.page.contains("key=" + letter + "\""));

		hr.get("/do/employee?method=select&key=" + emp);
		hr.submit(-1, "applyCorrespondence", "property(correspondence_selected)", String.valueOf(letter), "property(correspondence_memo)", "Banque");
		// The link row ties the employee to the template just saved.
		assertEquals(letter, HrWeb.key("SELECT correspondence_id FROM payee_correspondence WHERE payee_id = ?", emp));
		assertTrue(hr.page.contains(title));

		// a note with a bracketed text that names no parameter is previewed too
		hr.get("/do/correspondence?method=createEmpty");
		hr.submit("createPartial", "property(type)", "Employee", "property(description)", "Note " + HrWeb.RUN,
				"property(content)", "{nom} est en poste.", "property(note)", "Copie au dossier [archives]");
		assertTrue(hr.page.contains("Jean Jacques Dessalines est en poste"));
	}
}
