package nova.pref;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import nova.visual.NVFrame;

/**
 * Lets the user change the settings. A new layout is applied to the window at once; the user
 * level takes effect on the console's buttons at their next change of state.
 */
public class PreferencesDialog {

    private final NVFrame frame;

    public PreferencesDialog(NVFrame frame) {
        this.frame = frame;
    }

    /** Shows the settings; on OK stores the choices in them and returns true */
    public boolean edit(Settings settings) {
        JComboBox layoutBox = new JComboBox(Settings.Layout.values());
        layoutBox.setSelectedItem(settings.layoutStyle);
        JComboBox levelBox = new JComboBox(UserLevel.values());
        levelBox.setSelectedItem(settings.userLevel);

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0; c.gridy = 0;
        panel.add(new JLabel("Window layout:"), c);
        c.gridx = 1;
        panel.add(layoutBox, c);
        c.gridx = 0; c.gridy = 1;
        panel.add(new JLabel("User level:"), c);
        c.gridx = 1;
        panel.add(levelBox, c);

        int answer = JOptionPane.showConfirmDialog(frame, panel, "Preferences",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (answer != JOptionPane.OK_OPTION) return false;
        Settings.Layout old = settings.layoutStyle;
        settings.setLayout((Settings.Layout) layoutBox.getSelectedItem());
        if (frame != null && settings.layoutStyle != old) {
            frame.setRightDividerLocation(NVFrame.BOTTOM_DIVIDER_LOCATIONS[settings.layoutStyle.ordinal()]);
            frame.setLeftDividerLocation(NVFrame.TOP_DIVIDER_LOCATIONS[settings.layoutStyle.ordinal()]);
        }
        settings.userLevel = (UserLevel) levelBox.getSelectedItem();
        return true;
    }
}
