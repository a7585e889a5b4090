/*
 * Reacts to a pick in the panel's chip list by storing the chosen chip, showing the chip cursor
 * and putting the frame into insert mode.
 */
package nova.visual.util;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nova.visual.EditMode;
import nova.visual.doc.CodeModel;

class ChipSelectionListener implements ListSelectionListener
{
  final CodeChipPanel owner;

  ChipSelectionListener(CodeChipPanel codeChipPanel)
  {
    owner = codeChipPanel;
  }

  public void valueChanged(ListSelectionEvent evt)
  {
    CodeModel selected =
      (CodeModel) owner.chipList.getSelectedValue();
    // A cleared selection, such as the one reset produces, gives null and is ignored.
    if (selected == null)
      return;
    owner.selectedChip = selected;
    owner.setCursor(owner.chipCursor);
    owner.frame.setMode(EditMode.INSERT);
  }
}
