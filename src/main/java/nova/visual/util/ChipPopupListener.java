/*
 * Handles mouse clicks on the code-chip panel. Every click first clears the chip selection and
 * returns the frame to normal edit mode. Only a popup-trigger click then builds a menu from
 * CodeChipPanel.menuLabels, and all its items share one ChipMenuActionListener.
 */
package nova.visual.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import nova.visual.EditMode;

class ChipPopupListener extends MouseAdapter
{
  final CodeChipPanel owner;

  ChipPopupListener(CodeChipPanel codeChipPanel)
  {
    owner = codeChipPanel;
  }

  public void mouseClicked(MouseEvent ev)
  {
    owner.reset();
    owner.frame.setMode(EditMode.NORMAL);
    if (!FileNameUtil.isPopupClick(ev))
      return;
    JPopupMenu menu = new JPopupMenu();
    ChipMenuActionListener listener =
      new ChipMenuActionListener(owner);
    for (int i = 0; i < CodeChipPanel.menuLabels.length; ++i)
    {
      JMenuItem item = new JMenuItem(CodeChipPanel.menuLabels[i]);
      // The action command is the label itself, which is what ChipMenuActionListener compares
      // against.
      item.setActionCommand(CodeChipPanel.menuLabels[i]);
      item.addActionListener(listener);
      menu.add(item);
    }
    menu.show(owner, ev.getX(), ev.getY());
  }
}
