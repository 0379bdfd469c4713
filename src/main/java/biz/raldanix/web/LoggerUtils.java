/*
 * Wraps log4j's per-thread diagnostic contexts so log layouts can show who made a request and what
 * it was doing. setupMDC records the caller's user, address and host as MDC values, put and
 * putAction set the formatted Message value, and push replaces the NDC entry with a context label.
 * At the end of a request, destroy clears the named MDC keys, the tracker info and the remaining
 * MDC map, then drops the thread's NDC stack. debugMessages writes each Struts message key to a
 * given log.
 */
package biz.raldanix.web;

import biz.raldanix.util.ConvertUtils;

import java.text.MessageFormat;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.log4j.MDC;
import org.apache.log4j.NDC;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * log4j wrapper
 * 
 */
public class LoggerUtils {
    /**
     * MDC keys that log4j layouts can print, for example with %X{User}.
     */
    public static final String USER = "User";
    public static final String HOST = "Host";
    public static final String IP = "IP";
    public static final String ACTION = "Action";
    public static final String MESSAGE = "Message";

    public static void setupMDC(HttpServletRequest request) {
        if (request != null) {
            MDC.put(USER, request.getRemoteUser());
            MDC.put(IP, request.getRemoteAddr());
            MDC.put(HOST, request.getRemoteHost());
        }
    }

    /**
     * Sets the request's values, then the Action. A null method leaves any earlier Action value in place.
     */
    public static void setupMDC(HttpServletRequest request, String method) {
        setupMDC(request);
        if (method != null) {
            // The literal matches the ACTION key, which clear removes.
            MDC.put("Action", method);
        }
    }

    public static void destroy() {
        // Clears the MDC first, then removes the NDC stack.
        clear();
        remove();
    }

    public static void clear() {
        MDC.remove(USER);
        MDC.remove(IP);
        MDC.remove(HOST);
        MDC.remove(ACTION);
        MDC.remove(MESSAGE);
        Tracer.clearTrackerInfo(); // clears tracker info.
        // Also drops any keys added through put(key, value), which the explicit removals above do
        // not name.
        if (MDC.getContext() != null) MDC.getContext().clear();
    }

    public static void put(String key, String value) {
        MDC.put(key, value);
    }

    public static void put(Object... rendObj) {
        // Every argument is rendered into a single Message value, replacing any earlier one.
        MDC.put(MESSAGE, ConvertUtils.format(rendObj));
    }

    public static void putAction(String message) {
        MDC.put(MESSAGE, ConvertUtils.format(message));
    }

    public static void remove(String key) {
        MDC.remove(key);
    }

    public static void push(HttpServletRequest request, String context) {
        if (request != null) {
            // Popping first makes repeated calls replace the entry instead of stacking it. NDC.pop
            // on an empty stack returns an empty string rather than failing.
            NDC.pop();
            String user = request.getRemoteUser();
            String host = request.getRemoteHost();
            // A context of "save", user "u1" and host "pc1" gives "save u1@pc1", and a null user
            // prints as "null".
            NDC.push(MessageFormat.format("{0} {1}@{2}", context, user, host));
        }
    }

    public static void pop() {
        NDC.pop();
    }

    public static void remove() {
        NDC.remove();
    }

    public static void debugMessages(ActionMessages amsgs, Log log) {
        ActionMessage amsg = null;
        String msgStr = null;
        String prop = null;
        Iterator messages = null;
        // Walks each property, then each message under it, and logs "--| prop :: key |--" at info
        // level.
        Iterator<String> i = amsgs.properties();

        for (; i.hasNext();) {
            prop = i.next();

            messages = amsgs.get(prop);

            for (; messages.hasNext();) {
                amsg = (ActionMessage) messages.next();

                msgStr = MessageFormat.format("--| {0} :: {1} |--", prop, amsg
                        .getKey());

                log.info(msgStr);
            }
        }
    }

    public static void debugMessages(ActionErrors aerrs, Log log) {
        // ActionErrors extends ActionMessages; the variable's type picks the ActionMessages overload.
        ActionMessages amesgs = aerrs;
        debugMessages(amesgs, log);
    }
}
