package biz.raldanix.util;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.junit.Test;

/** Struts messages carried as a map, e.g. between the rule checks and a screen. */
public class UtilsTest {

	@Test
	public void propertyWithTwoMessagesKeepsBoth() {
		ActionMessages messages = new ActionMessages();
		messages.add("name", new ActionMessage("errors.required"));
		messages.add("name", new ActionMessage("errors.maxlength"));
		Map<String, String> map = Utils.convertToMap(messages);
		assertEquals(2, map.size());
		assertEquals(2, Utils.convertToActionMessages(map).size("name"));
	}
}
