/*
 * Builds a modal dialog with a vertical column of labels (title, version, a one-line description,
 * the running Java version and vendor, the script engine) and a single OK button under it that
 * closes the dialog. The version comes from the package's implementation version when there is
 * one, otherwise from a fixed fallback text.
 */
package nova.visual;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal box naming the program, its version and the runtime it runs on.
 */
public class AboutDialog extends JDialog implements ActionListener {

    public AboutDialog(NVFrame frame) {
        super(frame, "About Nova", true);
        JPanel text = new JPanel();
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        text.setBorder(BorderFactory.createEmptyBorder(20, 30, 10, 30));
        JLabel title = new JLabel("Nova");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 24f));
        text.add(title);
        text.add(Box.createVerticalStrut(8));
        // getPackage can return null when the class loader defined no package, and
        // getImplementationVersion returns null when the manifest has no such entry; both cases
        // fall through to the fixed text below.
        String version = NVFrame.class.getPackage() == null ? null : NVFrame.class.getPackage().getImplementationVersion();
        text.add(new JLabel("Version " + (version == null ? "1.0" : version)));
        text.add(new JLabel("Modelling and simulation with NovaScript"));
        text.add(Box.createVerticalStrut(8));
        text.add(new JLabel("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"));
        text.add(new JLabel("Script engine: Mozilla Rhino"));
        JButton ok = new JButton("OK");
        ok.addActionListener(this);
        JPanel buttons = new JPanel();
        buttons.add(ok);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(text, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Making OK the default button lets Enter close the dialog as well as a click.
        getRootPane().setDefaultButton(ok);
        setResizable(false);
        // pack sizes the dialog to fit its labels, and since resizing is off that size stays.
        pack();
    }

    /**
     * The only registered source is the OK button, so a click or Enter disposes the dialog and
     * ends the modal wait of the caller that showed it.
     */
    public void actionPerformed(ActionEvent e) {
        dispose();
    }
}
