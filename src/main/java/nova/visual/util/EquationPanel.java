/*
 * Builds a scrollable form with one row per expression item of a model, each row a label and an
 * editable text area, and when the dialog opened by showEditor closes with OK, rebuilds each
 * item's Expression from its text and swaps its dependency set. The constructor fills four arrays
 * indexed by row in step with the items list: text areas, element proxies, symbol strings for the
 * parser, and dependencies found in the original text. applyEquations reads them back by the same
 * index, so the items list must keep its order and size between construction and apply. A static
 * export also writes every model's equations and code chip sources as plain text.
 */
package nova.visual.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;

import nova.common.Expression;
import nova.common.NamedObject;
import nova.common.Value;
import nova.common.component.TextAreaPanel;
import nova.visual.Document;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.doc.CodeModel;
import nova.visual.doc.DeclarationItem;
import nova.visual.doc.InitializedItem;
import nova.visual.doc.util.DependencySource;
import nova.visual.doc.util.ElementProxy;
import nova.visual.doc.util.ExpressionItem;
import nova.visual.doc.util.UtilItem;

/**
 *
 * EquationPanel is a UI that can be used to review and edit the equations
 * of the items in a capsule.
 */
public class EquationPanel extends JPanel
{
	/**
	 * Preferred size of each row in pixels; the whole panel asks for WIDTH + 20 by 400.
	 */
	public static final int WIDTH = 600;
	public static final int ROW_HEIGHT = 100;
	
	private Model capsule; 
	
	/**
	 * Filled from getCodeChips and cast to ExpressionItem; its order defines the row index used by
	 * every array below.
	 */
	private List items = null;
	private JTextArea[] valueAreas; 	

	/**
	 * Dependencies found in each item's text before editing; applyEquations removes exactly these
	 * from the item before installing the new set.
	 */
	private HashSet[] dependencySets = null;
	private Collection[] itemElements = null;
	/**
	 * Per row, the string form of each element proxy whose target is a UtilItem; passed to
	 * Expression as the known symbol names.
	 */
	private String[][] codeTokens = null;
	
	/**
	 * Creates and shows the equation editor dialog.  
	 */
	public static void showEditor(NVFrame frame, Model capsule) {		
		EquationPanel panel = new EquationPanel(capsule); 
		JOptionPane pane = new JOptionPane(panel, 			
			JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);		
		JDialog dialog = pane.createDialog(frame, "Edit Component Equations");
		dialog.setResizable(true);
		dialog.add(pane);
		dialog.setVisible (true);
		
		// getValue is null when the window is closed without a button; only OK applies the edits,
		// so Cancel leaves every item untouched.
		if (pane.getValue() != null && ((Integer) pane.getValue()).intValue() == JOptionPane.OK_OPTION) {
			panel.applyEquations();
		}
		
	}
	
	public EquationPanel (Model model) {
		this.capsule = model;
		
		// we want to open the panel, scan all controlling expressions, and 
		// edit accordingly
		setLayout(new BorderLayout());
		
		// Pick out all items that have controlling Expressions
		items = capsule.getCodeChips();
		
		// Each array has one slot per item, and slot i always belongs to items.get(i).
		dependencySets = new HashSet[items.size()];
		itemElements = new Collection[items.size()];
		codeTokens = new String[items.size()][];
		
		JPanel itemPanel = new JPanel();
		itemPanel.setLayout(new BoxLayout(itemPanel, BoxLayout.Y_AXIS));
		valueAreas = new JTextArea[items.size()];
		
		int row = 0;
		for (ExpressionItem item : (List<ExpressionItem>)items) {
			
			JPanel rowPanel = new JPanel();
			rowPanel.setPreferredSize(new Dimension(WIDTH, ROW_HEIGHT));
			rowPanel.setLayout ( new BorderLayout());
			
			// InitializedItem rows get an "Init " prefix, the same marker exportEquations writes.
			JLabel label =  new JLabel((item instanceof InitializedItem ? "Init " : "") + item.getName() + " = ");
			ImageIcon icon = item.getIcon();
			if (icon != null)
				label.setIcon(icon);
			label.setMinimumSize(new Dimension(150, 10));
			label.setMaximumSize(new Dimension(150, 10));
			label.setPreferredSize(new Dimension(150, 10));
			label.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createBevelBorder(BevelBorder.LOWERED), 
				BorderFactory.createEmptyBorder(10, 10, 10, 10)));
			rowPanel.add(label, "West");
			
			Value prop = item.getValue();
			
			// A TextAreaPanel is built only for its text area; the row wraps that area in its own
			// scroll pane below.
			valueAreas[row] = new TextAreaPanel(5, 40).textArea;		
			valueAreas[row].setLineWrap(true);
			valueAreas[row].setWrapStyleWord(true);
			valueAreas[row].setMargin(new Insets(0,3,0,3));
			// A null value leaves the area empty, so applying OK builds the item's expression from
			// empty text.
			if (prop != null) {
				valueAreas[row].setForeground(prop.hasErrors() ? PropertyDialog.errorColor : PropertyDialog.textColor);
				valueAreas[row].setText(prop.toString());
			}
			
			JScrollPane scrollProperties = new JScrollPane(valueAreas[row]);
			scrollProperties.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollProperties.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			
			rowPanel.add(scrollProperties, "Center");						
			
			itemPanel.add(rowPanel);
			
			// Must run with the same row index used for valueAreas so the parallel arrays line up.
			initItem(item, row);
			row++;
		}
			
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());
		p.add(itemPanel, "North");		
		add(new JScrollPane(p), "Center");
		setPreferredSize(new Dimension(WIDTH + 20, 400));
	}
	
	/**
	 * Writes each model's code chips under a "Capsule:" heading, then, only if the code registry
	 * holds any components, a second section with each CodeModel's source.
	 */
	public static String exportEquations (Document d) {
		StringBuffer s = new StringBuffer();
		s.append("::::::: Project ").append(d.getProjectName()).append(" Equations and Code Chips :::::::\n\n::::Equations::::\n\n");
		for (Iterator it = d.modelIterator(); it.hasNext();) {
			Model model = (Model) it.next();
			s.append("Capsule: ").append(model.getDisplayName()).append("\n");
			// Underlines the heading exactly: "Capsule: " is 9 characters, so a model named "Pop"
			// gets 9 + 3 = 12 equals signs under "Capsule: Pop".
			for (int i = 0; i < 9 + model.getDisplayName().length(); i++) s.append("=");
			s.append("\n");
			for (ExpressionItem item : (List<ExpressionItem>) model.getCodeChips()) {
				// DeclarationItem entries are written as "name: value", every other item as "name
				// = value".
				s.append((item instanceof InitializedItem ? "Init " : "")).append(item.getName()).append((item instanceof DeclarationItem ? ": " : " = "));
				Value v = item.getValue();
				if (v != null) {
					// A null value writes just a line break, so the entry still ends its line.
					s.append(indent(v.toString().trim()));
				} else {
					s.append("\n");
				}
			}
			s.append("\n");
		}
		Collection coll = d.getCodeRegistry().getComponents();
		// With no code chips the "Code Chips" header is left out entirely.
		if (coll.size() == 0) {
			return s.toString();
		}
		
		s.append("\n::::Code Chips::::\n\n");
		for (CodeModel code : (Collection<CodeModel>) coll) {
			s.append(code.getSource()).append("\n");
		}		
		return s.toString();
	}
	
	/**
	 * Keeps a one-line text on the name's line; a multi-line text starts on a new line with every
	 * line indented five spaces, e.g. "a\nb" becomes "\n     a\n     b\n", while "x" becomes
	 * "x\n".
	 */
	private static String indent (String s) {
		StringBuffer b = new StringBuffer();
		BufferedReader r = new BufferedReader(new StringReader(s));
		int numLines = 1;
		try {			
			b.append(r.readLine()).append("\n");
			String st = null;
			while ((st = r.readLine()) != null) {
				b.append("     ").append(st).append("\n");
				numLines++;
			}			
		} catch (IOException ioe) { ioe.printStackTrace(); }
		if (numLines == 1) return b.toString();
		return ("\n     " + b.toString());
	}
	
	/**
	 * Records, for one row, the item's element proxies, the symbol strings built from the UtilItem
	 * proxies, and the dependencies of the item's current text.
	 */
	private void initItem (ExpressionItem c, int row) {
		// Set up the dependencies		
		Vector v = new Vector();
		itemElements[row] = c.getElements();			
		for (Iterator it = itemElements[row].iterator(); it.hasNext(); ) {
			ElementProxy myProxy = (ElementProxy)it.next();
			if (myProxy.getTarget() instanceof UtilItem) {
				v.add(myProxy.toString());
			}
		}	
		codeTokens[row] = (String[]) v.toArray(new String[0]);		
		// The expression here is built without the symbol list; it is only tokenized to find the
		// names the text already uses.
		dependencySets[row] = findDependencies (new Expression (c.getPropertyText(), c.getName()), itemElements[row]);
	}
	
	/**
	 * Marks the model modified before the loop, whether or not any text changed.
	 */
	private void applyEquations () {
		capsule.markModified();
		
		int index = 0;
		for (ExpressionItem item : (List<ExpressionItem>)items) {
						
			String expText = valueAreas[index].getText();            
			Expression expr = new Expression(expText, item.getName(), codeTokens[index]);
			HashSet deps = findDependencies (expr, itemElements[index]);			
			// Old dependencies must be removed before setExpression installs the new set,
			// otherwise links the edit dropped would remain.
			item.removeDependencies(dependencySets[index]);
			item.setExpression(expr, deps);
			
			index++;
		}
	}
	
	/**
	 * Splits the expression's text on spaces, tabs, newlines and * + - / ( ), and for each token
	 * takes the first element whose target name equals it exactly, keeping it only if it is a
	 * DependencySource. For "a*(b+2)" the tokens are a, b and 2; "2" matches no name and is
	 * ignored, and repeats collapse in the HashSet.
	 */
	private HashSet findDependencies (Expression expr, Collection els) {
		HashSet deps = new HashSet();
		StringTokenizer str = new StringTokenizer(expr.toString(), " \t\n*+-/()");
		while (str.hasMoreElements()) {
			String token = str.nextToken();
			for (Iterator it = els.iterator(); it.hasNext(); ) {
				ElementProxy elt = (ElementProxy) it.next();
				NamedObject r = elt.getTarget();
				if (r.getName().equals(token)) {
					if (r instanceof DependencySource) {
						deps.add(r);
					}
					break;
				}
			}
		}
		return deps;
	}
	
}
