/*
 * Records one language an employee knows, with separate reading, speaking, writing and
 * comprehension levels taken from the nested Level enum. equals and hashCode cover the language
 * name and all four levels. toString shows only the language, and getText appends the language to
 * the parent's text.
 */
package biz.raldanix.hr;

import biz.raldanix.base.EntityType;

public class SpokenLanguage extends EmployeeRecordImpl {
    public static int ENTITY_ID = 589608;

    private static final long serialVersionUID = -2862898518970121263L;
    private String language;
    private Level readingSkill;
    private Level speakingSkill;
    private Level writingSkill;
    private Level comprehension;

    public SpokenLanguage() {
        // Marks the record with this class's entity id.
        this.keyType = new EntityType(ENTITY_ID);
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Level getReadingSkill() {
        return readingSkill;
    }

    public void setReadingSkill(Level readingSkill) {
        this.readingSkill = readingSkill;
    }

    public Level getSpeakingSkill() {
        return speakingSkill;
    }

    public void setSpeakingSkill(Level speakingSkill) {
        this.speakingSkill = speakingSkill;
    }

    public Level getWritingSkill() {
        return writingSkill;
    }

    public void setWritingSkill(Level writingSkill) {
        this.writingSkill = writingSkill;
    }

    public Level getComprehension() {
        return comprehension;
    }

    public void setComprehension(Level comprehension) {
        this.comprehension = comprehension;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SpokenLanguage that = (SpokenLanguage) o;

        if (getComprehension() != that.getComprehension()) {
            return false;
        }
        if (getLanguage() != null ? !getLanguage().equals(that.getLanguage()) : that.getLanguage() != null) {
            return false;
        }
        if (getReadingSkill() != that.getReadingSkill()) {
            return false;
        }
        if (getSpeakingSkill() != that.getSpeakingSkill()) {
            return false;
        }
        if (getWritingSkill() != that.getWritingSkill()) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = getLanguage() != null ? getLanguage().hashCode() : 0;
        result = 29 * result + (getReadingSkill() != null ? getReadingSkill().hashCode() : 0);
        result = 29 * result + (getSpeakingSkill() != null ? getSpeakingSkill().hashCode() : 0);
        result = 29 * result + (getWritingSkill() != null ? getWritingSkill().hashCode() : 0);
        result = 29 * result + (getComprehension() != null ? getComprehension().hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        // Returns null when no language has been set.
        return language;
    }

    @Override
    public String getText() {
        // Joined with no separator; a null language appends the text null.
        return super.getText() + language;
    }

    /**
     * Six levels, whose declaration order fixes their ordinal and compareTo order.
     */
    public static enum Level {
        NON, PASSABLE, BIEN, ASSEZ_BIEN, TRES_BIEN, EXCELLENT
    }

}
