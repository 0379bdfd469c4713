/*
 * Signals that CreditNote.activate was called on a note that is already activated, so it is not
 * activated twice.
 */
package biz.raldanix.ar;

import biz.raldanix.exceptions.IsManException;

public class CreditNoteActivatedException extends IsManException {

  private static final long serialVersionUID = -8528781116731449032L;

  /**
   * CreditNote.activate uses this form, whose message is a fixed key.
   */
  public CreditNoteActivatedException() {
    super("error.ar.creditNote.activated", I18N);
  }

  public CreditNoteActivatedException(String message) {
    super(message);
  }
}
