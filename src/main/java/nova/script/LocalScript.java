package nova.script;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nova.script.util.NVSyntaxTextArea;

// The frame's local script pane: an editor for the active model's own script, which the model
// keeps and saves with the project.
public class LocalScript {

    private final NVSyntaxTextArea area = new NVSyntaxTextArea();

    private final JPanel main = new JPanel(new BorderLayout());

    public LocalScript() {
        JLabel title = new JLabel("Local Script");
        title.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        main.add(title, BorderLayout.NORTH);
        main.add(area.panel, BorderLayout.CENTER);
    }

    public JPanel getMain() {
        return main;
    }

    public String getScript() {
        return area.getText();
    }

    public void setScript(String script) {
        area.setText(script == null ? "" : script);
    }
}
