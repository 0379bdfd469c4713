package biz.raldanix;

import biz.raldanix.util.ConvertUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Log record for one activity. Instances sort by user and then by log time, both compared as text.
 */
public class ActivityTrail implements Serializable, Comparable<ActivityTrail> {

	private Long key;
	private Date datestamp;
	private String logTime;
	private String logEntry;
	private String logNDC;
	private String actionClassFQN;

	private String user;
	private String refClass;
	private Long refKey;
	private String activity;
	private String indicator;
	private String action;
	private String ip;

	/**
	 * The entry argument comes before timestring here, the reverse of the field order, so callers
	 * must pass them in this order.
	 */
	public ActivityTrail(Long log_id, Date timestamp, String entry, String timestring,
			String ndc, String actionfqn) {
		this.key = log_id;
		this.datestamp = timestamp;
		this.logTime = timestring;
		this.logEntry = entry;
		this.logNDC = ndc;
		this.actionClassFQN = actionfqn;
	}

	public ActivityTrail() {
		super();
	}

	public Long getKey() {
		return key;
	}

	public Date getDatestamp() {
		return datestamp;
	}

	public String getLogEntry() {
		return logEntry;
	}

	public String getLogTime() {
		return logTime;
	}

	public String getLogNDC() {
		return logNDC;
	}

	public String getActionClassFQN() {
		return actionClassFQN;
	}

	/**
	 * logTime must be non-null or replaceAll throws. Every comma becomes a period before parsing
	 * against a pattern with no fractional-second field.
	 */
	public Date getActivityDate() {
		return ConvertUtils.getDate(logTime.replaceAll(",", "."),
				"yyyy-MM-dd HH:mm:ss");
	}

	public void setKey(Long key) {
		this.key = key;
	}
	public void setDatestamp(Date datestamp) {
		this.datestamp = datestamp;
	}
	public void setLogTime(String logTime) {
		this.logTime = logTime;
	}
	public void setLogEntry(String logEntry) {
		this.logEntry = logEntry;
	}
	public void setLogNDC(String logNDC) {
		this.logNDC = logNDC;
	}
	public void setActionClassFQN(String classFQN) {
		this.actionClassFQN = classFQN;
	}
	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}
	/**
	 * @param user the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}
	/**
	 * @return the refClass
	 */
	public String getRefClass() {
		return refClass;
	}
	/**
	 * @param refClass the refClass to set
	 */
	public void setRefClass(String refClass) {
		this.refClass = refClass;
	}
	/**
	 * @return the refKey
	 */
	public Long getRefKey() {
		return refKey;
	}
	/**
	 * @param refKey the refKey to set
	 */
	public void setRefKey(Long refKey) {
		this.refKey = refKey;
	}
	/**
	 * @return the activity
	 */
	public String getActivity() {
		return activity;
	}
	/**
	 * @param activity the activity to set
	 */
	public void setActivity(String activity) {
		this.activity = activity;
	}
	/**
	 * @return the indicator
	 */
	public String getIndicator() {
		return indicator;
	}
	/**
	 * @param indicator the indicator to set
	 */
	public void setIndicator(String indicator) {
		this.indicator = indicator;
	}
	/**
	 * @return the action
	 */
	public String getAction() {
		return action;
	}
	/**
	 * @param action the action to set
	 */
	public void setAction(String action) {
		this.action = action;
	}
	/**
	 * @return the ip
	 */
	public String getIp() {
		return ip;
	}
	/**
	 * @param ip the ip to set
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}
	public int compareTo(ActivityTrail other) {
    // The sort key is user, a space, then logTime, compared as plain strings. A null user or
    // logTime appears as the text "null". A null argument throws NullPointerException.
    return (user + ' ' + logTime).compareTo(other.getUser() + ' ' + other.getLogTime());
  }

}
