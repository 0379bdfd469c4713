/*
 * Swaps the Metal combo box's popup for one that can grow wider than the combo itself. On opening,
 * show syncs the list selection with the combo, measures the list, pins the scroller to the
 * computed bounds and displays the popup just below the combo.
 */
package biz.raldanix.swing;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComboBox;
import javax.swing.JScrollBar;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;

public class LargerComboBoxUI extends MetalComboBoxUI {

  protected ComboPopup createPopup() {
    return new LargerComboPopup(comboBox);
  }

  public class LargerComboPopup extends BasicComboPopup {

    public LargerComboPopup(JComboBox aCombo) {
      super(aCombo);
    }

    public void show() {
      int selectedIndex = comboBox.getSelectedIndex();
      if (selectedIndex == -1) {
        list.clearSelection();
      } else {
        list.setSelectedIndex(selectedIndex);
        list.ensureIndexIsVisible(selectedIndex);
      }
      Insets insets = getInsets();
      Dimension listDimension = list.getPreferredSize();
      // A view height that differs from the list's preferred height is taken to mean the vertical
      // scroll bar is present, so room is made for it.
      boolean showing = scroller.getViewport().getViewSize().height != listDimension.height; 
      if (showing) {
        //  increase to large enough to include scroll bar
        JScrollBar scrollBar = scroller.getVerticalScrollBar();
        // The double from getWidth is truncated back to int by the compound assignment.
        listDimension.width += scrollBar.getPreferredSize().getWidth();
      }
      //  use the wider of the list and the combo's inner width
      int size = Math.max(listDimension.width, comboBox.getWidth()
          - (insets.right + insets.left));
      int popupHeight = getPopupHeightForRowCount(comboBox
          .getMaximumRowCount());
      Rectangle popupBounds = computePopupBounds(0,
          comboBox.getHeight(), size, popupHeight);
      // All three scroller sizes are set to the bounds so layout cannot resize it; e.g. a 120-wide
      // list plus a 17-wide bar gives 137, beating a 100-wide combo with 1-pixel insets (98).
      Dimension scrollerDimension = popupBounds.getSize();
      scroller.setMaximumSize(scrollerDimension);
      scroller.setPreferredSize(scrollerDimension);
      scroller.setMinimumSize(scrollerDimension);
      list.revalidate();
      show(comboBox, popupBounds.x, popupBounds.y);
    }
  }
}
