/*
 * Runs the popup menu commands of the code-chip panel. Each action command is matched against
 * CodeChipPanel.menuLabels by position: 0 deletes, 1 imports and 2 exports.
 */
package nova.visual.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChipMenuActionListener implements ActionListener
{
  final CodeChipPanel owner;

  ChipMenuActionListener(CodeChipPanel codeChipPanel)
  {
    owner = codeChipPanel;
  }

  public void actionPerformed(ActionEvent ev)
  {
    // The simulation is stopped before any command runs, even one that matches no label.
    owner.frame.getConsole().stopSim();
    String command = ev.getActionCommand();
    if (command.equals(CodeChipPanel.menuLabels[0]))
    {
      owner.deleteChips();
    }
    else if (command.equals(CodeChipPanel.menuLabels[1]))
    {
      owner.importChips();
    }
    else if (command.equals(CodeChipPanel.menuLabels[2]))
    {
      owner.exportChips();
    }

  }
}
