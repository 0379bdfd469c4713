/*
 * Holds a bean together with a string-keyed view map of its properties and a set of keys changed
 * since the map was last filled. populateMap replaces the view map with BeanUtils.describe of the
 * bean and clears the change set. setMember writes only non-null values that differ from the
 * stored one and records each such key through firePropertyChange. The typed accessors for key,
 * parentKey, userstamp, creation data and note all route through setMember and getMember and
 * ignore null inputs. Subclasses supply instantiate, which createNew calls, and populateBean.
 */
package biz.raldanix.web.forms;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BeanWrapper implements Serializable {

	protected static Log logger = LogFactory.getLog(BeanWrapper.class);

	private Object bean;

	private Map<String, Object> viewMap = new HashMap<String, Object>();

	private boolean show = false;

	private boolean _remove = false;

	/**
	 * Collects keys written through setMember with a new value; populateMap empties it after a
	 * successful describe.
	 */
	private Set<Object> modifiedKeys = new HashSet<Object>();

	public void setViewMap(Map<String, Object> map) {
		this.viewMap = map;
	}

	public Map<String, Object> getViewMap() {
		return viewMap;
	}

	public abstract void instantiate();

	public void setBean(Object bean) {
		this.bean = bean;
	}

	public Object getBean() {
		return bean;
	}

	/**
	 * The argument is ignored and show is flipped, so two calls in one request restore the
	 * previous value.
	 */
	public void setToggleShow(String temp) {
		show = !show;
	}

	public void setShow(boolean temp) {
		show = temp;
	}

	public boolean isShow() {
		return show;
	}

	public boolean getShow() {
		return show;
	}

	public void setRemovedFromList(boolean temp) {
		this._remove = temp;
	}

	public boolean isRemovedFromList() {
		return this._remove;
	}

	public boolean getRemovedFromList() {
		return this._remove;
	}

	/**
	 * Null values are ignored, so a member cannot be cleared here. Writing "A" over a stored "A"
	 * changes nothing and records nothing, while "B" over "A", or any value for an absent key, is
	 * stored and the key is added to modifiedKeys.
	 */
	public void setMember(String key, Object newValue) {
		if (newValue != null) {
			Object oldValue = getMember(key);
			if (oldValue != null) {
				if (!oldValue.equals(newValue)) {
					viewMap.put(key, newValue);
					firePropertyChange(key);
				}
			} else {
				viewMap.put(key, newValue);
				firePropertyChange(key);
			}
		}
	}

	public Object getMember(String key) {
		Object value = null;
		try {
			value = viewMap.get(key);
		} catch (Exception e) {
			logger.info("viewMap member : " + key + " : doesn't exist");
		}
		return value;
	}

	public void setModifiedKeys(Set<Object> modifiedKeys) {
		this.modifiedKeys = modifiedKeys;
	}

	public Set<Object> getModifiedKeys() {
		return modifiedKeys;
	}

	public void setKey(String key) {
		if (key != null) {
			setMember("key", key);
		}
	}

	/**
	 * A stored value that is not a String makes the cast throw; the exception is logged and null
	 * is returned.
	 */
	public String getKey() {
		String key = null;
		try {
			key = (String)getMember("key");
		} catch(Exception e) {
			logger.info(e.toString());
		}
		return key;
	}

	public void setParentKey(String key) {
		if (key != null) {
			setMember("parentKey", key);
		}
	}

	/**
	 * Unlike getKey and getNote, any stored type is accepted and turned into text with toString.
	 */
	public String getParentKey() {
		Object parentKey = getMember("parentKey");
		return parentKey == null ? null : parentKey.toString();
	}

	public void setUserstamp(String userstamp) {
		if (userstamp != null) {
			setMember("userstamp", userstamp);
		}
	}

	public String getUserstamp() {
		Object userstamp = getMember("userstamp");
		return userstamp == null ? null : userstamp.toString();
	}

	public void setCreatedDate(String createdDate) {
		if (createdDate != null) {
			setMember("createdDate", createdDate);
		}
	}

	public String getCreatedDate() {
		Object createdDate = getMember("createdDate");
		return createdDate == null ? null : createdDate.toString();
	}

	public void setCreatedBy(String createdBy) {
		if (createdBy != null) {
			setMember("createdBy", createdBy);
		}
	}

	public String getCreatedBy() {
		Object createdBy = getMember("createdBy");
		return createdBy == null ? null : createdBy.toString();
	}

	public void setNote(String note) {
		if (note != null) {
			setMember("note", note);
		}
	}

	public String getNote() {
		String note = null;
		try {
			note = (String)getMember("note");
		} catch(Exception e) {
			logger.info(e.toString());
		}
		return note;
	}

	public void createNew() {
		instantiate();
	}

	public void firePropertyChange(Object arg1) {
		modifiedKeys.add(arg1);
	}

	/**
	 * A null argument keeps the current bean. If describe throws, the method returns before
	 * clearing modifiedKeys, so the old map and change set stay. With no bean at all, the map is
	 * left as it is and only the change set is cleared.
	 */
	public void populateMap(Object newBean) {
		if (newBean != null)
			bean = newBean;
		// populate viewMap
		if (bean != null) {
			try {
				viewMap = BeanUtils.describe(bean);
				logger.debug("-- populateMap: BeanUtils.describe --");
			} catch (Exception e) {
				logger.error("-- populateMap: BeanUtils.describe failed --", e);
				return;
			}
		}
		modifiedKeys.clear();
	}

	public abstract void populateBean();

}
