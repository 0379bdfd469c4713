/*
 * Installs LargerComboBoxUI on a combo box and MultiLineToolTipUI as the tool tip UI, all off
 * screen. It then checks the combo's popup type, the tip's height for three lines, and that
 * painting fills the tip's corner with its background.
 */
package biz.raldanix.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.swing.LargerComboBoxUI;
import biz.raldanix.swing.MultiLineToolTipUI;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JToolTip;
import javax.swing.UIManager;

import org.junit.Test;

/** The Swing controls on components, without a screen. */
public class SwingControlsTest {

	@Test
	public void comboGetsTheLargerPopupAndTooltipsSpanLines() {
		System.setProperty("java.awt.headless", "true");
		JComboBox combo = new JComboBox(new String[] { "Court", "Une entr\u00e9e bien plus longue que la liste" });
		combo.setUI(new LargerComboBoxUI());
		assertTrue(combo.getUI().getAccessibleChild(combo, 0) instanceof LargerComboBoxUI.LargerComboPopup);

		// UIManager maps ToolTipUI to a class name and then looks that name up for a Class, so
		// both entries are needed. Both must be set before the JToolTip is built, since its UI is
		// chosen in the constructor.
		UIManager.put("ToolTipUI", MultiLineToolTipUI.class.getName());
		UIManager.put(MultiLineToolTipUI.class.getName(), MultiLineToolTipUI.class);
		JToolTip tip = new JToolTip();
		assertTrue(tip.getUI() instanceof MultiLineToolTipUI);
		tip.setTipText("premi\u00e8re ligne\ndeuxi\u00e8me ligne\ntroisi\u00e8me");
		Dimension size = tip.getPreferredSize();
		int lineHeight = tip.getFontMetrics(tip.getFont()).getHeight();
		// Three lines come from the two newline characters, plus 4 pixels: with a 15-pixel line
		// that is 49.
		assertEquals(3 * lineHeight + 4, size.height);
		tip.setSize(size);
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		tip.getUI().paint(image.getGraphics(), tip);
		assertTrue(image.getRGB(0, 0) == tip.getBackground().getRGB());
	}
}
