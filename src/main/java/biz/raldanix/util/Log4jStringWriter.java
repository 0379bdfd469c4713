/*
 * A StringWriter that sends its accumulated text to a log4j Logger at a fixed priority each time
 * it is flushed, then empties itself.
 */
package biz.raldanix.util;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class Log4jStringWriter extends StringWriter {
  private Logger lgr;
  private Priority pri;
  
  public Log4jStringWriter(Logger lgr, Priority pri) {
    super();
    this.lgr = lgr;
    this.pri = pri;
  }
  
  public Log4jStringWriter(Logger lgr, Priority pri, int size) {
    super(size);
    this.lgr = lgr;
    this.pri = pri;
  }
  
  public void flush() {
    super.flush();
    lgr.log(pri, super.toString());
    // Clearing the buffer stops the next flush from logging the same text again.
    super.getBuffer().setLength(0);
  }

}
