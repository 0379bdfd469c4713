package biz.raldanix.web;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This log4j filter is intended to log only important InSys messages. It
 * assumes that call points are marked(start of message) with a tilde
 * character(~). Not having this marker will cause the message to be discarted.
 * 
 */
public class Log4JInSysTrackerFilter extends Filter {
	protected static Log logger = LogFactory
			.getLog(Log4JInSysTrackerFilter.class);

	/**
	 * Only messages whose rendered text starts with '~' pass. Null or empty messages are denied.
	 * NEUTRAL is never returned, so filters later in the chain are never consulted.
	 */
	public int decide(LoggingEvent event) {
		int ret = Filter.DENY;

		String renderedMssg = event.getRenderedMessage();

		if (renderedMssg != null && renderedMssg.length() > 0) {
			char c = renderedMssg.charAt(0);

			if (c == Tracer.TAG) {
				ret = Filter.ACCEPT;
			} else {
				ret = Filter.DENY;
			}
		} else {
			ret = Filter.DENY;
		}

		return ret;
	}
}
