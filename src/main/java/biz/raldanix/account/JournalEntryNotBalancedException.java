/*
 * Signals an unbalanced journal entry. Constructors use the I18N_KEY message key with I18N, with
 * or without substitution values, or take a plain message or a caller-chosen key.
 */
package biz.raldanix.account;

import biz.raldanix.exceptions.IsManException;

public class JournalEntryNotBalancedException extends IsManException {
    private static String I18N_KEY = "error.journalEntry.notBalanced";

    public JournalEntryNotBalancedException() {
        super(I18N_KEY, I18N);
    }
    
    public JournalEntryNotBalancedException(String message) {
        super(message);
    }

    /**
     * The values fill in the keyed message. JournalEntry.validate passes the missing amount's text
     * here.
     */
    public JournalEntryNotBalancedException(String[] values) {
        super(I18N_KEY, values, I18N);
    }

    public JournalEntryNotBalancedException(String s, String[] strings){
        super(s, strings, I18N);
    }

}
