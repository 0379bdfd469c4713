/*
 * Builds two approvals, one with a username, and checks the HTML that Approval.asHtml makes of
 * them.
 */
package biz.raldanix.base;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The approvals an approved record lists. */
public class ApprovalTest {

	@Test
	public void listsEachApprovalOnItsOwnLine() {
		Approval manager = Approval.getInstance("manager");
		manager.setUsername("ana");
		Approval director = Approval.getInstance("director");
		// Each approval is preceded by <br/> and written as name-[username], with " ### " where no
		// username is set.
		assertEquals("<br/>manager-[ana]<br/>director-[ ### ]", Approval.asHtml(Arrays.asList(manager, director)));
	}
}
