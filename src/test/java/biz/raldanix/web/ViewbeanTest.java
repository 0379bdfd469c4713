package biz.raldanix.web;

import static org.junit.Assert.assertEquals;

import biz.raldanix.account.TrxCategory;
import biz.raldanix.base.Department;
import biz.raldanix.web.forms.TrxCategoryVB;
import biz.raldanix.web.forms.Viewbean;

import org.junit.Test;

/** The form's shared proxy serves the form's own bean class when no class is asked for. */
public class ViewbeanTest {

	@Test
	public void plainGetDAOServesTheFormsClassAfterAnotherClassWasAskedFor() {
		Viewbean form = new TrxCategoryVB();
		assertEquals(Department.class, form.getDAO(Department.class).getJbClass());
		assertEquals(TrxCategory.class, form.getDAO().getJbClass());
	}
}
