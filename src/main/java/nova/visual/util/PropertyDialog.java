/*
 * Runs a modal OK/Cancel dialog that edits one UtilItem's expression and comment, using static
 * text areas shared by every instance. showWithPanels builds the symbol, property and function
 * lists, hands them with any extra panels to PropertyPanel, records the dependencies of the
 * current text, and on OK parses the edited text against the sorted symbols, replaces the item's
 * dependencies and saves the comment. apply rebuilds the item's value from its stored expression
 * text using the symbols left by the last showWithPanels call, which are null before one. Dialogs
 * from the two-argument constructor are read-only, which only suppresses the error popup.
 */
package nova.visual.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Arrays;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import nova.common.Expression;
import nova.common.NamedObject;
import nova.common.Value;
import nova.common.component.BasicTextArea;
import nova.common.component.TextAreaPanel;
import nova.script.Primops;
import nova.util.Pair;
import nova.visual.doc.DocItem;
import nova.visual.doc.util.DependencySource;
import nova.visual.doc.util.ElementProxy;
import nova.visual.doc.util.UtilItem;

/**
* PropertyDialog displays a property form used to edit the Expression
* property of an item.  It also supports editing the comment of the item.
*/
public class PropertyDialog
{
	/**
	 * Also used by EquationPanel and PropertyPanel to color text whose value has errors.
	 */
	public static final Color errorColor = Color.red.brighter().brighter(); 
	public static final Color textColor = Color.black;
	
	public static final int LIST_WIDTH = 150;
	public static final int LIST_HEIGHT = 80;
	
	// Built-in function and property names.
	private static final String[] functionNames = Primops.getNames();
	/**
	 * functionList displays these names, while propertyList shows functionNames through
	 * createLists.
	 */
	private static final String[] propertyNames = Primops.getPropNames();	
	
	// The item we belong to.
	UtilItem item;
	
	private ElementProxy[] elements;

	// Easy access for all of these objects.
	private final static TextAreaPanel editorHelper = new TextAreaPanel();
	/**
	 * Static, so every PropertyDialog edits the same areas; PropertyPanel reloads them from its
	 * item each time a dialog is built.
	 */
	final static JTextArea expressionArea = editorHelper.textArea;
	final static JTextArea commentArea = new BasicTextArea();
	final static JScrollPane commentScroll;
	final static JPanel helpPanel = editorHelper.panel;
	/**
	 * Stored by apply when the item has no expression text.
	 */
	public static final Value defaultValue = new DefaultValue();

	// Dialog creates listboxes and lists on demand.
	JList symbolList, propertyList, functionList;
	
	static {		
		helpPanel.setPreferredSize(new Dimension(600,250));
		commentArea.setLineWrap(true);
		commentArea.setWrapStyleWord(true);
		commentScroll = new JScrollPane(commentArea);
		commentScroll.setPreferredSize(new Dimension(600,60));
		// Lets setAllEnabled(false) show the expression in light gray rather than hiding it.
		expressionArea.setDisabledTextColor(Color.lightGray);
	}

	// List of declared symbols.
	private String symbols[];
	
	private Component owner;
	/**
	 * Set only by the two-argument constructor; its one effect here is skipping the error popup
	 * after OK.
	 */
	private boolean readOnly = false;
	/**
	 * Remembered so lists, scroll panes and the title created later start in the same enabled
	 * state.
	 */
	boolean enabled = true;

	JScrollPane scrollSymbols;
	JScrollPane scrollProperties;
	JScrollPane scrollFunctions;
	JLabel titleLabel;

	public PropertyDialog(UtilItem proxy)
	{
		item = proxy;
		// A fresh array taken once; elements added to the item afterwards are not seen by this
		// dialog.
		elements = (ElementProxy[]) proxy.getElements().toArray(new ElementProxy[0]);
		// The dialog is centered on the model's frame.
		owner = proxy.getModel().getFrame();
	}
	 
	// Expression errors are not reported by dialogs created this way.
	public PropertyDialog (UtilItem proxy, Component owner)
	{
		item = proxy;
		elements = (ElementProxy[]) proxy.getElements().toArray(new ElementProxy[0]);
		this.owner = owner;
		readOnly = true;
	}
	
	public void apply() 
	{
		if (item.getExpressionText() == null) { item.setValue(defaultValue); } 
		else {
			// symbols is null unless showWithPanels has already run.
			Expression expr = new Expression(item.getExpressionText(), item.getName(), symbols); 
			item.setValue(expr);
		}		
	}

	/**
	 * Null checks are needed because the lists and scroll panes exist only after showWithPanels
	 * has run.
	 */
	public void setAllEnabled (boolean state) {
		enabled = state;
		expressionArea.setEnabled(state);
		if (symbolList != null) symbolList.setEnabled(state);		
		if (propertyList != null) propertyList.setEnabled(state);		
		if (functionList != null) functionList.setEnabled(state);
		helpPanel.setEnabled(state);		
		if (scrollSymbols != null) scrollSymbols.setEnabled(state);
		if (scrollProperties != null) scrollProperties.setEnabled(state); 
		if (titleLabel != null) titleLabel.setEnabled(state); 		
	}
	
	/**
	 * All show overloads delegate to showWithPanels, filling absent panels and setup with null.
	 */
	public boolean show (String title) {		
		return showWithPanels(null, title, null, null, null);
	}

	public boolean show (JComponent south, String title, JPanel north) {
		return showWithPanels (south, title, north, null, null);
	}

	public boolean show (JComponent south, String title, JPanel north, DialogSetup setup)
	{
		return showWithPanels (south, title, north, null, setup);
	}
	
	public boolean show (JComponent south, String title, JPanel north, JPanel east)
	{
		return showWithPanels (south, title, north, east, null);
	}

	public boolean showWithPanels (
		JComponent south, String title, JPanel north, 
		JPanel east, DialogSetup setup)
	{
		// Lists
		Pair lists = createLists();
		symbols = (String[]) lists.first;
		String[] properties = (String[]) lists.second;
		// Sorted in place: the same array feeds the symbol list and the parser on OK.
		Arrays.sort(symbols);
		Arrays.sort(properties);
		symbolList = new JList(symbols);
		propertyList = new JList(properties);
		functionList = new JList(propertyNames);
		symbolList.setEnabled(enabled);
		propertyList.setEnabled(enabled);		
		functionList.setEnabled(enabled);
		
		// Main Panel
		PropertyPanel mainPanel = new PropertyPanel(this, south, north, east, title);
		// Taken from the item's text before the dialog opens, so these are the dependencies to
		// remove if the edit is applied.
		HashSet prevdeps = findDependencies (new Expression (item.getPropertyText(), item.getName()));	
		
		// Select all of the current property text 
		expressionArea.selectAll();
		
		JOptionPane pane = new JOptionPane (mainPanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = pane.createDialog (owner, "Set Properties");
		dialog.setResizable(true);
		// The optional setup hook sees the pane and dialog before they are shown.
		if (setup != null) setup.configure (pane, dialog);
		dialog.addWindowFocusListener(new DialogFocusListener(this));
		// The dialog from createDialog is modal, so this blocks until the user closes it.
		dialog.setVisible (true);
		// Repaints whether the user chose OK or not.
		item.getModel().getCanvas().repaint();
		if (pane.getValue() != null && ((Integer) pane.getValue()).intValue() == JOptionPane.OK_OPTION) {
			Expression expr = new Expression (expressionArea.getText(), item.getName(), symbols);
			HashSet deps = findDependencies (expr);
			// Old links are removed before the new set is installed, the same order EquationPanel
			// uses.
			item.removeDependencies(prevdeps);
			item.setExpression(expr, deps);
			
			// An expression with errors is still stored; the popup only reports it.
			if (expr.hasErrors() && !readOnly) {
				StringBuffer s = new StringBuffer();
				s.append ("Expression Error(s):\n");
				s.append (expr.getErrorMessages());
				Toolkit.getDefaultToolkit().beep();
				JOptionPane.showMessageDialog(item.getParentComponent(), s.toString(), "Expression Error", JOptionPane.ERROR_MESSAGE); 				
				item.getModel().getCanvas().repaint();
			}
			item.setComment(commentArea.getText().trim());
			item.getView().update();
			// True only for OK with an error-free expression; Cancel returns false without
			// touching the item or its comment.
			return !expr.hasErrors();
		}
		return false;
	}
	
	
	/**
	 * Same tokenizing rule as EquationPanel.findDependencies, checked against this dialog's
	 * element array.
	 */
	private HashSet findDependencies (Expression expr) {
		HashSet deps = new HashSet();
		StringTokenizer str = new StringTokenizer(expr.toString(), " \t\n*+-/()");
		while (str.hasMoreElements()) {
			String token = str.nextToken();
			for (ElementProxy elt : elements) {
				NamedObject r = elt.getTarget();
				if (r.getName().equals(token)) {
					if (r instanceof DependencySource)
						deps.add(r);
					break;
				}
			}
		}
		return deps;
	}


	
	public String getText() {
		return expressionArea.getText();
	}

	/**
	 * The first array holds the string form of proxies whose target is a UtilItem; the second is a
	 * copy of the built-in function names.
	 */
	public Pair createLists() {
		Vector v = new Vector();
		Vector w = new Vector();
		w.addAll(Arrays.asList(functionNames));
		for(int i = 0; i < elements.length; i++) {
			if (elements[i].getTarget() instanceof UtilItem) 
				v.add(elements[i].toString());
		}
		String[] a = (String[]) v.toArray(new String[0]);
		String[] b = (String[]) w.toArray(new String[0]);
		return new Pair(a, b);
	}
	
}
