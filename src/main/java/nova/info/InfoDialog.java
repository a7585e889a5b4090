/*
 * Shows a model's info HTML in a modal OK/Cancel dialog and lets a toggle switch the pane between
 * the rendered page and editable source. showInfo builds the pane and dialog, and on OK stores the
 * text back into the model. actionPerformed, registered as the toggle's listener, swaps the pane's
 * content type, unwrapping or re-wrapping the body with the shared template. The pane, toggle and
 * stylesheet URL are fields so both methods work on the same state.
 */
package nova.info;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;

import nova.visual.NVFrame;
import nova.visual.view.util.ContentEditorPane;
import nova.visual.Model;

public class InfoDialog implements ActionListener {

    // page wrapper that links the info stylesheet
    private final String htmlTemplate = "<html><head><link rel='stylesheet' type='text/css' href='%s'></head><body>%s</body></html>";

    JButton backButton, forwardButton;
    private JToggleButton editToggle = new JToggleButton("Edit");
    private ContentEditorPane editorPane;
    private NVFrame parent;
    private URL cssUrl;

    public InfoDialog(NVFrame frame) {
        this.parent = frame;
    }

    // let the user view and edit project information
    public void showInfo(Model model)
    {
        // setup the edit pane
        editorPane = new ContentEditorPane(5);
        editorPane.setContentType("text/html");
        editorPane.setEditable(false);

        // The relative name is resolved against this class's package, so the stylesheet is looked
        // up under nova/info/resources.
        cssUrl = getClass().getResource("resources/info.css");

        JScrollPane scroller = new JScrollPane(editorPane);
        scroller.setPreferredSize(new Dimension(800,600));
        scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // inject the stylesheet
        String html = String.format(htmlTemplate, cssUrl.toString(), model.getInfo().trim());
        editorPane.setText(html);
        // Moves the caret to the start so the pane opens scrolled to the top.
        editorPane.setCaretPosition(0);
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        // setup the edit button...
        editToggle.addActionListener(this);
        JPanel editPanel = new JPanel();
        editPanel.add(editToggle);

        panel.add(scroller, BorderLayout.CENTER);
        panel.add(editPanel, BorderLayout.NORTH);

        int option = JOptionPane.showConfirmDialog(parent, panel, "Information", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (option == JOptionPane.OK_OPTION) {
            String text = editorPane.getText().trim();
            model.markModified();
            // In edit mode the pane holds only the body source, so it is stored as is; in view
            // mode getText returns a whole HTML page, so only the body is kept.
            model.setInfo( editToggle.isSelected() ? text : extractBody(text));
        }

    }

    // switch between the rendered view and editing the html source
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource().equals(editToggle)) {
            // Read before setContentType, which installs a new document and drops the current
            // text.
            String text = editorPane.getText();

            if (editToggle.isSelected()) {
                editToggle.setText("View");
                editorPane.setContentType("text");
                editorPane.setEditable(true);
                editorPane.setText(extractBody(text));
            } else {
                editToggle.setText("Edit");
                editorPane.setContentType("text/html");
                editorPane.setEditable(false);
                // The edited source is wrapped in the template again so the stylesheet applies.
                editorPane.setText(String.format(htmlTemplate, cssUrl.toString(), text));
            }
        }
    }

    // extract the contents of the body element
    private String extractBody(String html)
    {
        // The offset 6 is the length of "<body>", so "<html><body> Hi </body></html>" gives "Hi".
        return html.substring(html.indexOf("<body>") + 6, html.lastIndexOf("</body>")).trim();
    }
    
}
