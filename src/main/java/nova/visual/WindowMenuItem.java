package nova.visual;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Items of the Window menu: cycle through the open project windows, bring them all to the front,
 * or bring one chosen window to the front.
 */
public class WindowMenuItem extends JMenuItem implements ActionListener {

    private static final int CYCLE = 0, ALL = 1, ONE = 2;

    private final NVFrame owner;
    private final NVFrame target;
    private final int kind;

    /** Cycles to the next open window */
    public WindowMenuItem(NVFrame owner, String label, KeyStroke key) {
        super(label);
        this.owner = owner;
        this.target = null;
        this.kind = CYCLE;
        setAccelerator(key);
        addActionListener(this);
    }

    /** Brings all open windows to the front */
    public WindowMenuItem(NVFrame owner, String label) {
        super(label);
        this.owner = owner;
        this.target = null;
        this.kind = ALL;
        addActionListener(this);
    }

    /** Brings the target window to the front */
    public WindowMenuItem(NVFrame owner, NVFrame target) {
        super(target.getTitle() == null || target.getTitle().length() == 0 ? "Nova" : target.getTitle());
        this.owner = owner;
        this.target = target;
        this.kind = ONE;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent e) {
        switch (kind) {
        case CYCLE:
            int n = NVFrame.openFrames.size();
            if (n == 0) return;
            int i = NVFrame.openFrames.indexOf(owner);
            show((NVFrame) NVFrame.openFrames.get((i + 1) % n));
            break;
        case ALL:
            for (Object o : NVFrame.openFrames)
                if (o != owner) show((NVFrame) o);
            show(owner);
            break;
        default:
            show(target);
        }
    }

    private static void show(NVFrame frame) {
        if ((frame.getExtendedState() & Frame.ICONIFIED) != 0)
            frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
        frame.setVisible(true);
        frame.toFront();
        frame.requestFocus();
    }
}
