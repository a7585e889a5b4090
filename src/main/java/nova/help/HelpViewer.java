/*
 * Shows text from HelpSetup.describe in one shared modeless dialog. The dialog is reused while
 * requests come from the same window and rebuilt when the window changes. An unknown topic gets a
 * fallback text containing its escaped name.
 */
package nova.help;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A small window showing the help text of one topic, with a button to the help site.
 */
public class HelpViewer {

    /**
     * Shared by every call; its owner is the window of the component that last asked for help.
     */
    private static JDialog dialog;
    private static JEditorPane pane;

    /** Shows the topic's help near the component; a null topic only beeps */
    public static void showTopic(String topic, Component parent) {
        if (topic == null || topic.length() == 0) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        String text = HelpSetup.describe(topic);
        if (text == null) text = "<b>" + escape(topic) + "</b><br>There is no help text for this topic here; the help site may have more.";
        final Component owner = parent;
        Window window = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        // When the owner window differs, the old dialog is disposed and a new one built. After
        // this branch the dialog belongs to the requesting window; a null parent gives an
        // ownerless dialog.
        if (dialog == null || dialog.getOwner() != window) {
            if (dialog != null) dialog.dispose();
            dialog = new JDialog(window, "Help", java.awt.Dialog.ModalityType.MODELESS);
            pane = new JEditorPane();
            pane.setContentType("text/html");
            pane.setEditable(false);
            JScrollPane scroll = new JScrollPane(pane);
            scroll.setPreferredSize(new Dimension(420, 160));
            JButton site = new JButton("Help Site");
            site.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Starts from the dialog; openSite follows window owners up to the project
                    // window.
                    HelpSetup.openSite(dialog);
                }
            });
            JButton close = new JButton("Close");
            close.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                }
            });
            JPanel buttons = new JPanel();
            buttons.add(site);
            buttons.add(close);
            dialog.getContentPane().add(scroll, BorderLayout.CENTER);
            dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
            dialog.pack();
            // Placed only when built, so later topics reuse the position the user left it at.
            dialog.setLocationRelativeTo(window != null ? window : owner);
        }
        dialog.setTitle("Help: " + topic);
        pane.setText("<html><body>" + text + "</body></html>");
        // Scrolls back to the top for the new text.
        pane.setCaretPosition(0);
        dialog.setVisible(true);
        dialog.toFront();
    }

    /**
     * The & is replaced first so the entities added for < and > are not escaped again; e.g. "a<b"
     * becomes "a&lt;b".
     */
    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
