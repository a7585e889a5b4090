/*
 * Frame with a filter field, a topic list and an HTML pane. It copies HelpSetup's topic list once
 * and sorts it ignoring case. On every edit of the field, the list is rebuilt from the topics that
 * contain the filter text, ignoring case. Selecting an entry shows its HelpSetup text, and refill
 * selects the first match, which fills the pane. The Help Site button goes through the project
 * window passed to the constructor.
 */
package nova.help;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nova.visual.NVFrame;

/**
 * Window listing the primitive functions, properties and components with their help text. The
 * field at the top filters the list.
 */
public class PrimOpHelp extends JFrame implements ListSelectionListener, DocumentListener {

    /**
     * Sorted once; the list model is rebuilt from it on each filter change.
     */
    private final List<String> topics;
    private final DefaultListModel model = new DefaultListModel();
    private final JList list = new JList(model);
    private final JEditorPane text = new JEditorPane();
    private final JTextField filter = new JTextField(12);

    public PrimOpHelp(NVFrame frame) {
        super("Primitive Functions");
        topics = HelpSetup.getTopics();
        // Sorting in place is possible because getTopics returns a new list on each call.
        Collections.sort(topics, String.CASE_INSENSITIVE_ORDER);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(this);
        text.setContentType("text/html");
        text.setEditable(false);
        filter.getDocument().addDocumentListener(this);

        JPanel top = new JPanel(new BorderLayout(5, 0));
        top.add(new JLabel("Find:"), BorderLayout.WEST);
        top.add(filter, BorderLayout.CENTER);
        JScrollPane listScroll = new JScrollPane(list);
        listScroll.setPreferredSize(new Dimension(200, 400));
        JScrollPane textScroll = new JScrollPane(text);
        textScroll.setPreferredSize(new Dimension(400, 400));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listScroll, textScroll);
        JButton site = new JButton("Help Site");
        site.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                HelpSetup.openSite(frame);
            }
        });
        JPanel bottom = new JPanel();
        bottom.add(site);

        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Fills the list before pack, so the first topic is already selected and shown when the
        // window opens.
        refill();
        pack();
        setLocationRelativeTo(frame);
        setVisible(true);
    }

    private void refill() {
        // Trimmed and upper-cased, so matching ignores case and surrounding spaces; e.g. " ab"
        // matches a topic named "Tab".
        String f = filter.getText().trim().toUpperCase();
        model.clear();
        for (String t : topics)
            if (f.length() == 0 || t.toUpperCase().contains(f)) model.addElement(t);
        // With no match the pane is emptied, because no selection event will replace the old text.
        if (model.size() > 0) list.setSelectedIndex(0);
        else text.setText("");
    }

    public void valueChanged(ListSelectionEvent e) {
        Object topic = list.getSelectedValue();
        // Clearing the model in refill can fire selection changes with nothing selected; these are
        // ignored.
        if (topic == null) return;
        text.setText("<html><body>" + HelpSetup.describe((String) topic) + "</body></html>");
        text.setCaretPosition(0);
    }

    public void insertUpdate(DocumentEvent e) {
        refill();
    }

    public void removeUpdate(DocumentEvent e) {
        refill();
    }

    /**
     * Every kind of document change may alter the filter text, so each one refilters.
     */
    public void changedUpdate(DocumentEvent e) {
        refill();
    }
}
