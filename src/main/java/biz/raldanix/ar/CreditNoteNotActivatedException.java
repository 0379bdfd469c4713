/*
 * Signals that CreditNote.deactivate was called on a note that is not activated.
 */
package biz.raldanix.ar;

import biz.raldanix.exceptions.IsManException;

public class CreditNoteNotActivatedException extends IsManException {

  private static final long serialVersionUID = -5872122702758356738L;

  /**
   * CreditNote.deactivate uses this form, whose message is a fixed key.
   */
  public CreditNoteNotActivatedException() {
    super("error.ar.creditNote.notActivated", I18N);
  }

  public CreditNoteNotActivatedException(String message) {
    super(message);
  }
}
