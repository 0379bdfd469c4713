/*
 * Draws tool tips over several lines. The tip text is split with a StringTokenizer, and paint and
 * getPreferredSize use the same splitting, line height and 2-pixel margin, so the computed size
 * fits the drawn lines.
 */
package biz.raldanix.swing;

import biz.raldanix.util.ConvertUtils;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

public class MultiLineToolTipUI extends BasicToolTipUI {

  /**
   * createUI hands this one instance to every tool tip, so it must keep no per-component state.
   */
  static MultiLineToolTipUI sharedInstance = new MultiLineToolTipUI();

  final static int MARGIN = 2;
  
  /**
   * The Java literal is a backslash followed by a newline; StringTokenizer treats each character
   * as a delimiter and drops empty tokens, so blank lines vanish.
   */
  final static String lineSeparator = "\\\n";

  protected MultiLineToolTipUI() {
    super();
  }

  public static ComponentUI createUI(JComponent c) {
    return sharedInstance;
  }

  public void paint(Graphics g, JComponent c) {
    JToolTip tip = (JToolTip) c;
    String tipText = tip.getTipText();
    FontMetrics metrics = c.getFontMetrics(c.getFont());
    int lineHeight = metrics.getHeight();
    int y = metrics.getAscent();
    int x = MARGIN;

    g.setColor(c.getBackground());
    Dimension size = c.getSize();
    g.fillRect(0, 0, size.width, size.height);
    g.setColor(c.getForeground());

    y += MARGIN;

    StringTokenizer tokenizer = new StringTokenizer(tipText, lineSeparator);
    for (int i = 0, nTokens = tokenizer.countTokens(); i < nTokens; i++) {
      String line = tokenizer.nextToken();
      g.drawString(line, x, y);
      y += lineHeight;
    }
  }

  public Dimension getPreferredSize(JComponent c) {
    String tipText = ((JToolTip) c).getTipText();
    if (ConvertUtils.isBlank(tipText)) {
      return null;
    }
    FontMetrics metrics = c.getFontMetrics(c.getFont());
    int lineHeight = metrics.getHeight();
    StringTokenizer tokenizer = new StringTokenizer(tipText, lineSeparator);
    // countTokens is read before any token is consumed, so it equals the line count; e.g. two
    // lines at height 15 give 30, plus 4 for margins, 34 tall.
    int height = tokenizer.countTokens() * lineHeight;
    int maxWidth = 0;
    for (int i = 0, nTokens = tokenizer.countTokens(); i < nTokens; i++) {
      String line = tokenizer.nextToken();
      maxWidth = Math.max(maxWidth, metrics.stringWidth(line));
    }
    return new Dimension(maxWidth + (MARGIN * 2), height + (MARGIN * 2));
  }
}
