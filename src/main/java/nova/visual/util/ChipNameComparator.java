/*
 * Orders code chips by chip name, ignoring case; setChips uses it to sort the chip array before
 * loading the list.
 */
package nova.visual.util;

import java.util.Comparator;

import nova.visual.doc.CodeModel;

class ChipNameComparator implements Comparator
{


  final CodeChipPanel owner;

  ChipNameComparator(CodeChipPanel codeChipPanel)
  {
    owner = codeChipPanel;
  }

  public int compareByName(CodeModel chip1, CodeModel chip2)
  {
    String name1 = chip1.getChipName();
    String name2 = chip2.getChipName();
    return name1.compareToIgnoreCase(name2);
  }

  public int compare(Object obj1, Object obj2)
  {
    // Both arguments are cast, so a non-CodeModel element throws ClassCastException.
    return compareByName((CodeModel) obj1, (CodeModel) obj2);
  }
}
