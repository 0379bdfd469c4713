/*
 * Keeps a titled set of named preferences as string pairs, stored as a databean of entity type
 * 4000. Values are read by key through getRawValue; the typed getters pass that raw string to
 * TypeUtils.convert with a type name, and getValue passes it to TypeUtils.stripType. toString
 * prints each entry's stripped value with the type TypeUtils.getType reports.
 */
package biz.raldanix.base;

import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.TypeUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class PreferenceSet extends DatabeanImpl {

	private static final long serialVersionUID = -5651744764938628829L;

	/**
	 *	Fields (String) and Values (String). Example:
	 *
	 *	status:actives or status:all
	 */

	/* Entity ID */
	public static int ENTITY_ID = 4000;

	/* Title */
	public static final String GLOBAL_PREFERENCE_TITLE = "global";


	/* Title */
	private String title;

	/* Preferences (Map) */
	private Map<String, String> preferences;

	public PreferenceSet() {
		super();

		setKeyType(new EntityType(ENTITY_ID));
	}

	/**
	 * @param title
	 */
	public PreferenceSet(String title) {
		this();

		this.title = title;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the preferences
	 */
	public Map<String, String> getPreferences() {
		return preferences;
	}

	/**
	 * @param preferences the preferences to set
	 */
	public void setPreferences(Map<String, String> preferences) {
		this.preferences = preferences;
	}

	public void insertPreference(String key, String value) {
		// The map is created on first insert even when key or value is null, which are then
		// skipped; a TreeMap keeps entries in key order.
		if (preferences == null) {
			preferences = new TreeMap<String, String>();
		}
		if (key != null && value != null) {
			preferences.put(key, value);
		}
	}

	public boolean hasPreference(String key) {
		// Tries the key as given, then all lower case, then all upper case, so "Status" finds a
		// stored "status" but a stored "sTatus" is not found.
		return preferences != null && (preferences.containsKey(key) ||
				preferences.containsKey(key.toLowerCase()) ||
				preferences.containsKey(key.toUpperCase()));
	}

	/**
	 * This method return a Replica Copy of Object.
	 *
	 * @return
	 */
	public PreferenceSet replica() {

		// The new map is filled through insertPreference, so edits to the replica's map leave this
		// one alone and null values are dropped; base fields beyond key, note, active and deleted
		// keep their new-instance values.
		PreferenceSet replica = new PreferenceSet();

		replica.setTitle(this.title);
		replica.setKey(this.getKey());

		/* super (Databean Base) */
		replica.setNote(this.getNote());
		replica.setActive(this.isActive());
		replica.setDeleted(this.isDeleted());

		/* Preferences */
		if (this.preferences != null) {
			Iterator iter = this.preferences.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry p = (Map.Entry)iter.next();
				replica.insertPreference((String)p.getKey(), (String)p.getValue());
			}
		}
		return replica;
	}

	public int getPreferencesSize() {
		if (preferences == null)
			return 0;

		return preferences.size();
	}

	public String getRawValue(String key) {
		// Same lookup order as hasPreference; a null key, a null map or a miss on all three
		// spellings returns null.
		if (key != null && preferences != null) {
			if (preferences.containsKey(key))
				return preferences.get(key);
			else if (preferences.containsKey(key.toLowerCase()))
				return preferences.get(key.toLowerCase());
			else if (preferences.containsKey(key.toUpperCase()))
				return preferences.get(key.toUpperCase());

			return null;
		}
		return null;
	}

	public String getValue(String key) {
		// Gives the raw value after TypeUtils.stripType, the same form toString prints before the
		// bracketed type.
		return TypeUtils.stripType(getRawValue(key));
	}

	public Boolean getBooleanValue(String key) throws IsManTypeConversionException {
		// Each typed getter hands the raw value, null when the key is missing, to
		// TypeUtils.convert with a type name and casts the result to the matching class.
		return (Boolean)TypeUtils.convert(getRawValue(key), "boolean");
	}

	public Integer getInteger(String key) throws IsManTypeConversionException {
		return (Integer)TypeUtils.convert(getRawValue(key), "integer");
	}

	public Long getLong(String key) throws IsManTypeConversionException {
		return (Long)TypeUtils.convert(getRawValue(key), "long");
	}

	public Byte getByte(String key) throws IsManTypeConversionException {
		return  (Byte)TypeUtils.convert(getRawValue(key), "byte");
	}

	public Date getDateValue(String key) throws IsManTypeConversionException {
		return (Date)TypeUtils.convert(getRawValue(key), "date");
	}

	public Float getFloatValue(String key) throws IsManTypeConversionException {
		return (Float)TypeUtils.convert(getRawValue(key), "float");
	}

	public Double getDoubleValue(String key) throws IsManTypeConversionException {
		return (Double)TypeUtils.convert(getRawValue(key), "double");
	}

	public Object getObjectValue(String key) {
		// Always throws, as does getClassValue.
		throw new UnsupportedOperationException();
	}

	public Class getClassValue(String key) throws IsManTypeConversionException {
		throw new UnsupportedOperationException();
	}

	public Frequency getFrequencyValue(String key) throws IsManTypeConversionException {
		return (Frequency)TypeUtils.convert(getRawValue(key), "frequency");
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(512);

		// Output is the title, then one line per entry as key=value[type]; a failed type lookup
		// prints its stack trace to the error stream and the loop continues.
		buf.append(title);

		if (preferences != null) {
			for (Map.Entry p : preferences.entrySet()) {
				buf.append('\n');
				buf.append((String)p.getKey());
				buf.append('=');
				buf.append(TypeUtils.stripType(p.getValue()));

				try {
					buf.append('[');
					buf.append(TypeUtils.getType((String)p.getValue()));
					buf.append(']');
				} catch (IsManTypeConversionException e) {
					e.printStackTrace();
				}
			}
		}
		return buf.toString();
	}

}
