/*
 * Builds a row of labelled simulation controls, namely start, end, step, integration method, a
 * read-only current-time field, a hidden time slider and a speed slider, and converts their values
 * for callers. Start, end and dt are shown as plain numbers but read and written as 1000 times
 * that number, so a start field of "2.5" reads back as 2500. Speed changes go through
 * SpeedChangeListener, method changes through MethodChangeListener, and the console receives a
 * RunManager built on the time slider and a progress bar. SimSettings captures and restores these
 * values.
 */
package nova.visual.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import nova.Nova;
import nova.script.NSConsole;
import nova.script.host.Clock;
import nova.visual.NVFrame;

public class SimControlPanel extends JPanel {
	
	public static final boolean SHOW_CONTROLS = true;
	
	/**
	 * Derived from the panel's default font at field initialization, before the constructor body
	 * runs.
	 */
	public final Font smallFont = getFont().deriveFont(11f);

	// Simulation controls.
	public JTextField startField = new JTextField(6);
	public JTextField endField = new JTextField(6);
	public JTextField dtField = new JTextField(6);
	public JComboBox methodBox = new JComboBox(
		new Clock.Method[] { Clock.Method.EULER, Clock.Method.RK4,
			Clock.Method.RK2, Clock.Method.DISCRETE });
	private JTextField currentField = new JTextField(6);
	/**
	 * Range 0 to 1000, starting at 1000, which setDelayFromSpeed maps to zero delay.
	 */
	public JSlider speedSlider = new JSlider(0, 1000, 1000);
	public JSlider timeSlider = new JSlider(0, 120, 0);	
	/**
	 * Parallel to controls; the empty label at index 5 marks the time slider, whose header slot
	 * gets the time panel instead of a label.
	 */
	public String[] labels = { "Start", "End", "Dt", "Method", "Current", "", "Speed" };
	public JComponent[] controls =
	{
		startField, endField, dtField, methodBox, currentField,
		timeSlider, speedSlider
	};
	public JPanel controlRow = new JPanel();
	
	public NSConsole console;
	
	public SimControlPanel (NSConsole console, NVFrame frame) {
		this.console = console;
		setFocusable(false);
		addMouseListener(new ControlPanelMouseListener(this, frame));
		layoutControls();		
	}
	
	private void layoutControls() {
		
		// Create timer progress panel
		int timeFieldWidth = timeSlider.getPreferredSize().width - 18;
		Dimension timeSize =  new Dimension(timeFieldWidth, 12);
		final  JPanel timePanel = new JPanel();
		
		timePanel.setPreferredSize(timeSize);
		timePanel.setMaximumSize(timeSize);
		timePanel.setMinimumSize(timeSize);
		timePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		timePanel.setLayout(new BoxLayout(timePanel, BoxLayout.X_AXIS));
		final JProgressBar progressBar = new JProgressBar(timeSlider.getMinimum(), 
			timeSlider.getMaximum());
		progressBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		timePanel.add(Box.createHorizontalStrut(14));
		timePanel.add(progressBar);
		timePanel.add(Box.createHorizontalStrut(14));
		// Both start hidden; they are handed to the RunManager at the end of this method.
		progressBar.setVisible(false);
		timeSlider.setVisible(false);
		
		controlRow.setPreferredSize(new Dimension(800, 50));
		controlRow.setLayout(new BoxLayout(controlRow, BoxLayout.X_AXIS));
		
		timeSlider.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
		timeSlider.setPreferredSize(new Dimension(timeFieldWidth + 20, 30));
		
		int labelIndex = 0;		
		for (JComponent control : controls) {		
			// Only the text fields get the beveled border; the combo box and sliders keep their
			// own.
			if (control != methodBox && control != speedSlider && control != timeSlider) {
				control.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createLoweredBevelBorder(), 
					BorderFactory.createEmptyBorder(0, 2, 0, 2)));
			}
			control.setFont(smallFont);

			JPanel controlPanel = new JPanel();
			controlPanel.setLayout(new BorderLayout());
			
			// labelIndex advances in both branches, so it stays in step with the controls array.
			if (labels[labelIndex].length() > 0 ) {
				JLabel label =  new JLabel(labels[labelIndex++]);
				label.setFont(smallFont);
				label.setPreferredSize(new Dimension(label.getPreferredSize().width, 12));
				label.setHorizontalAlignment(SwingConstants.CENTER);
				controlPanel.add(label, "North"); 
			} else {
				labelIndex++;
				controlPanel.add(timePanel, "North");
			}
			
			JPanel panel = new JPanel();			
			panel.setPreferredSize(new Dimension(control.getPreferredSize().width, 60));
			panel.add(control);			
			controlPanel.add(panel, "Center");
			controlRow.add(controlPanel);
		}
		currentField.setEditable(false);		
		add(controlRow, "North");
		
		speedSlider.addChangeListener(new SpeedChangeListener(this));
				
		methodBox.addActionListener(new MethodChangeListener(this));
			
		console.setRunManager(new RunManager(timeSlider, progressBar, console));
	}
	
	/**
	 * Delay is -log10(speed / 1000) clamped to 0 to 2.23: speed 1000 gives 0, 100 gives 1, 10
	 * gives 2, and 1 or 0 give 2.23, since log10(0) is negative infinity. A null speed throws on
	 * unboxing.
	 */
	public void setDelayFromSpeed (Integer speed) {
		double delay = Math.max (0.0, 
			Math.min (2.23, -Math.log10 (speed / 1000.0)));
		
		console.setDelay(delay);
	}
	
	public void setValues(Double start, Double end, Double dt,
			Clock.Method m) {
		startField.setText (Nova.numberFormat.format(start));
		endField.setText (Nova.numberFormat.format(end));
		dtField.setText (Nova.numberFormat.format(dt));		
		methodBox.setSelectedItem (m);		
	}

	/**
	 * Parses the field and truncates 1000 times the number to an int, so "1.2345" gives 1234; any
	 * parse failure returns null.
	 */
	public Integer getStart() {
		try {
			return (int) (1000.0 * 
				Nova.numberFormat.parse(startField.getText()).doubleValue());
		}
		catch (Exception e) { return null; }
	}
	
	public Integer getEnd() {
		try {
			return (int) (1000.0 * 
				Nova.numberFormat.parse(endField.getText()).doubleValue());
		}
		catch (Exception e) { return null; }
	}
	
	/**
	 * Unlike start and end, dt stays a Double, so "0.0005" gives 0.5.
	 */
	public Double getDt() {
		try {
			return (1000.0 *
				Nova.numberFormat.parse (dtField.getText()).doubleValue());
		}
		catch (Exception e) { return null; }
	}
	
	public Clock.Method getMethod() {
		return (Clock.Method) methodBox.getSelectedItem();
	}
	
	/**
	 * Divides by 1000 so the field shows the number getStart would scale back up.
	 */
	public void setStart (int start) {
		startField.setText(Nova.numberFormat.format(start / 1000.0));
	}

	public void setEnd (int end) {
		endField.setText(Nova.numberFormat.format (end / 1000.0));
	}
	
	public void setDt (double dt) {
		dtField.setText(Nova.numberFormat.format (dt / 1000.00));
	}	
	
	public void setMethod (Clock.Method m) {
		methodBox.setSelectedItem(m);
	}

	public void clearMessage() {
		currentField.setText("");
	}

	/**
	 * Clears the current-time field before a new run; the RunManager resets the time slider and
	 * progress bar when the run starts.
	 */
	public void reset() {
		clearMessage();
	}

	public Integer getSpeed() {
		return speedSlider.getValue(); 
	}
	
	/**
	 * Moves the slider and sets the console delay directly from the given speed.
	 */
	public void setSpeed (Integer speed) {
		speedSlider.setValue(speed);
		setDelayFromSpeed(speed);
	}
	
	public SimSettings getSettings() {
		return new SimSettings(this);	
	}
	
	/**
	 * A null settings object is ignored.
	 */
	public void applySettings (SimSettings s) {
		if (s != null) s.applyTo(this);
	}

	public void setMessage(String msg) {
		currentField.setText(msg);
	}

}
