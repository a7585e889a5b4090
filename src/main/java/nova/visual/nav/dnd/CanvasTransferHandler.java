/*
 * Handles drops and pastes on the document canvas, accepting either a file list or plain text.
 * Files whose names end in the model extension are handed to the frame to open, and other files
 * are ignored. Text is split into lines, and each non-blank line goes to canvas.insertNamed at a
 * point stepped away from the drop point. Any exception while reading the transfer is printed and
 * reported as a failed import.
 */
package nova.visual.nav.dnd;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.TransferHandler;

import nova.visual.DocumentCanvas;
import nova.visual.NVFrame;

/**
 * Drops on the canvas: code chip names dragged from the Code Chips palette become code chips, and
 * model names dragged from the model navigator become chips of that model, at the drop point;
 * project files (.nva) dragged from the desktop are opened.
 */
public class CanvasTransferHandler extends TransferHandler {

    public boolean canImport(TransferSupport support) {
        // Only a DocumentCanvas is accepted, which keeps the cast in importData valid.
        if (!(support.getComponent() instanceof DocumentCanvas)) return false;
        return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
            || support.isDataFlavorSupported(DataFlavor.stringFlavor);
    }

    public boolean importData(TransferSupport support) {
        if (!canImport(support)) return false;
        DocumentCanvas canvas = (DocumentCanvas) support.getComponent();
        // A paste has no drop location, so the mouse position is used; it is null when the pointer
        // is outside the canvas, hence the fallback below.
        Point p = support.isDrop() ? support.getDropLocation().getDropPoint() : canvas.getMousePosition();
        if (p == null) p = new Point(40, 40);
        try {
            if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                List files = (List) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                List projects = new ArrayList();
                for (Iterator i = files.iterator(); i.hasNext();) {
                    File f = (File) i.next();
                    // The extension check ignores case, so "MODEL.NVA" counts the same as
                    // "model.nva".
                    if (f.getName().toLowerCase().endsWith(NVFrame.MODEL_EXTENSION)) projects.add(f);
                }
                // A drop holding no project files is refused as a whole.
                if (projects.isEmpty()) return false;
                canvas.getFrame().openFiles(projects);
                return true;
            }
            String text = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
            boolean any = false;
            String[] names = text.split("\n");
            for (int i = 0; i < names.length; i++) {
                if (names[i].trim().length() == 0) continue;
                // Each line is placed 30 pixels further right and down than the one before,
                // counted by line index, so blank lines still advance it; the third line (i = 2)
                // lands at p + (60, 60).
                if (canvas.insertNamed(names[i].trim(), new Point(p.x + 30 * i, p.y + 30 * i))) any = true;
            }
            // The import succeeds only when at least one name was actually inserted.
            return any;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

}
