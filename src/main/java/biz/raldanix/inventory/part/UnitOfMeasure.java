/*
 * Describes a unit of measure by an acronym, a default unit name, an i18n text that maps locale
 * names to unit words, and a quantity per unit. The static i18n method picks the word for a locale
 * out of that text and falls back to the default unit name. getUnit(Locale), getI18nUnit(Locale)
 * and toString(Locale) all go through i18n. getText builds a display label from acronym, quantity
 * and unit. Equality and hashing look only at acronym, unit and i18n text, whatever the
 * persistence state, and compareTo orders by acronym followed by unit under a French collator.
 */
package biz.raldanix.inventory.part;

import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.EntityType;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.Locale;

public class UnitOfMeasure extends AuditableBean implements Comparable {

	// Entity type identifier
	public static int ENTITY_ID = 33009;

	public static String UNIT_UNIT = "unité";
	public static String UNIT_ROLL = "rouleau";
	public static String UNIT_FOOT = "pied";
	public static String UNIT_KG = "kg";
	public static String UNIT_BOX = "boite";
	public static String UNIT_CARTE = "carte";
	public static String UNIT_REAM = "rame";
	public static String UNIT_DOZEN = "douzaine";
	public static String UNIT_GALLON = "gallon";

	/** UID. */
	private static final long serialVersionUID = -7684118719654787394L;

	private String acronym;
	private String unit;
	private String i18nUnit;
	private int quantityPerUnit;

	public UnitOfMeasure() {
		this.setKeyType(new EntityType(UnitOfMeasure.ENTITY_ID));
	}

	/**
	 * This constructor leaves acronym null and quantityPerUnit zero; getText and compareTo need a
	 * non-null acronym.
	 */
	public UnitOfMeasure(final Long id, final String unit,
			final String i18nUnit) {
		super(id);
		this.unit = unit;
		this.i18nUnit = i18nUnit;
	}

	public String getAcronym() {
		return this.acronym;
	}

	public void setAcronym(final String acronym) {
		this.acronym = acronym;
	}

	public String getUnit() {
		return this.unit;
	}

	public void setUnit(final String unit) {
		this.unit = unit;
	}

	public String getI18nUnit() {
		return this.i18nUnit;
	}

	public void setI18nUnit(final String text) {
		this.i18nUnit = text;
	}

	public String getUnit(final Locale locale) {
		return i18n(locale, i18nUnit, unit);
	}

	public String getI18nUnit(final Locale locale) {
		return this.getUnit(locale);
	}

	public int getQuantityPerUnit() {
		return this.quantityPerUnit;
	}

	public void setQuantityPerUnit(final int quantityPerUnit) {
		this.quantityPerUnit = quantityPerUnit;
	}

	/**
	 * Extracts the word for a locale from i18n formatted text.
	 * <p>
	 * The text has the form <code>lg1=word1, lg2=word2</code>; the value
	 * after the '=' following the locale, up to the next ',', is returned.
	 * 
	 * @param locale
	 *            internationalization locale
	 * @param i18nText
	 *            formatted string
	 * @param defaultValue
	 *            text to return if fails
	 * @return string containing translated value
	 */
	public static String i18n(final Locale locale, final String i18nText,
			final String defaultValue) {

		String anchor = null;
		int from = 0;

		String token = defaultValue;
		if (i18nText != null && locale != null) {
			// The anchor is the locale's toString, e.g. "fr" for Locale.FRENCH or "fr_CA" for
			// Locale.CANADA_FRENCH.
			anchor = locale.toString();

			// The contains test is a plain substring search, so the first place the anchor appears
			// anywhere in the text is used.
			if (i18nText.contains(anchor)) {
				// 61 is '=' and 44 is ','. For "fr=rouleau, en=roll" with locale en, "en" is at
				// 12, '=' at 14, so from is 15 and, with no later comma, the token is "roll". If
				// no '=' follows the anchor, from becomes 0 and the text up to the first comma is
				// returned.
				from = i18nText.indexOf(61, i18nText.indexOf(locale.toString())) + 1;
				if (i18nText.indexOf(44, from) != -1) {
					token = i18nText.substring(from, i18nText.indexOf(44, from));
				} else {
					token = i18nText.substring(from);
				}

				if (token != null) {
					token = token.trim();
				}
			}
		}

		return token;
	}

	public String getText() {
		// With more than one item per unit the label is e.g. "bte (12/boite)". MessageFormat
		// formats the count for the default locale, so large counts may gain grouping separators.
		if (this.quantityPerUnit > 1) {
			return MessageFormat.format("{0} ({1}/{2})", acronym,
					this.quantityPerUnit, unit);
		}

		// When acronym and unit match case-insensitively under French rules, only the unit is
		// shown; otherwise the label is "acronym (unit)". Both fields must be non-null.
		if (this.acronym.toUpperCase(Locale.FRANCE).equals(this.unit
				.toUpperCase(Locale.FRANCE))) {
			return this.unit;
		} else {
			return MessageFormat.format("{0} ({1})", this.acronym, this.unit);
		}
	}

	public String toString(final Locale locale) {
		return i18n(locale, i18nUnit, unit);
	}

	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof UnitOfMeasure)) {
			return false;
		}

		final UnitOfMeasure unit = (UnitOfMeasure) o;

		// Key and quantityPerUnit are ignored, so two units that differ only in quantity per unit
		// are equal.
		if (this.getAcronym() != null ? !this.getAcronym().equals(unit.getAcronym()) : unit.getAcronym() != null) {
			return false;
		}
		if (this.getI18nUnit() != null ? !this.getI18nUnit().equals(unit.getI18nUnit()) : unit.getI18nUnit() != null) {
			return false;
		}
		if (this.getUnit() != null ? !this.getUnit().equals(unit.getUnit()) : unit.getUnit() != null) {
			return false;
		}

		return true;
	}

	public int hashCode() {
		// Combines the same three fields as equals with multiplier 29, nulls counting as 0, so
		// equal units hash alike.
		int result = this.getAcronym() != null ? this.getAcronym().hashCode() : 0;
		result = 29 * result + (this.getUnit() != null ? this.getUnit().hashCode()
				: 0);
		result = 29 * result
				+ (this.getI18nUnit() != null ? this.getI18nUnit().hashCode() : 0);

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		return acronym;
	}

	public int compareTo(final Object o) {
		final Collator c = Collator.getInstance(Locale.FRENCH);

		final UnitOfMeasure unit = (UnitOfMeasure) o;

		// The sort key is acronym concatenated with unit, and both must be non-null on both sides;
		// o must be a UnitOfMeasure or the cast throws ClassCastException.
		return c.compare(this.acronym.concat(this.unit), unit.getAcronym()
				.concat(unit.getUnit()));
	}
}
