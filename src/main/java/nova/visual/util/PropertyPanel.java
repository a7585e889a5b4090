/*
 * Lays out a PropertyDialog's three lists in a column on the left and, beside them, the dialog's
 * shared expression editor under a title plus the comment editor, storing the panes it creates in
 * the dialog's fields and loading the item's value and comment into the shared areas. With no
 * south or east panel this panel itself holds that layout; otherwise the layout is nested in the
 * center with the extra panels around it. The dialog's lists must exist before construction, which
 * showWithPanels ensures. F1 on the property list opens help for the selected entry.
 */
package nova.visual.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import nova.common.Value;
import nova.help.HelpViewer;

/**
 * The PropertyPanel contains the lists, the expression editor and the
 * comment editor of a PropertyDialog.
 */
class PropertyPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	final PropertyDialog owner;
	
	/**
	 * Populates panel with item lists.  
	 */
	PropertyPanel (PropertyDialog d, JComponent south,
		JPanel north, JPanel east, String inputText)
	{
		super();
		owner = d;
		
		// Create the panels.
		JPanel box = new JPanel();
		box.setLayout (new BorderLayout());
		JPanel eastPanel = new JPanel();
		eastPanel.setLayout(new BorderLayout());
		
		// Panel Configuration
		d.symbolList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		d.propertyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		d.functionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// The property list's handler is built with true, the symbol and function lists' handlers
		// with false.
		ListMouseHandler handler = new ListMouseHandler(this, false);
		ListMouseHandler doubler = new ListMouseHandler(this, true);
		ListMouseHandler functionHandler = new ListMouseHandler(this, false);
		d.symbolList.addMouseMotionListener(handler);
		d.symbolList.addMouseListener(handler);
		d.propertyList.addMouseMotionListener(doubler);
		d.propertyList.addMouseListener(doubler);
		d.functionList.addMouseMotionListener(functionHandler);
		d.functionList.addMouseListener(functionHandler);
		
		Box vbox = Box.createVerticalBox();
		d.scrollSymbols = new JScrollPane(d.symbolList);
		d.scrollSymbols.setEnabled(d.enabled);
		d.scrollSymbols.setPreferredSize(new Dimension(d.LIST_WIDTH, d.LIST_HEIGHT));
		vbox.add(d.scrollSymbols);
		d.scrollProperties = new JScrollPane(d.propertyList);
		d.scrollProperties.setEnabled(d.enabled);
		d.scrollProperties.setPreferredSize(new Dimension(d.LIST_WIDTH, d.LIST_HEIGHT));
		vbox.add(d.scrollProperties);
		d.scrollFunctions = new JScrollPane(d.functionList);
		d.scrollFunctions.setEnabled(d.enabled);		
		d.scrollFunctions.setPreferredSize(new Dimension(d.LIST_WIDTH, d.LIST_HEIGHT));
		vbox.add(d.scrollFunctions);
		
		box.add(vbox);
				
		/* Adjust the text and label from defaults/text provided */		
		Value expr = d.item.getValue();		
		if (expr != null) {
			d.expressionArea.setForeground (expr.hasErrors() ? PropertyDialog.errorColor : PropertyDialog.textColor);
			d.expressionArea.setText(expr.toString());
		}		
		String comment = d.item.getComment();
		// A null comment becomes an empty string, so the previous item's comment does not stay in
		// the shared area.
		d.commentArea.setText((comment == null ? "" : comment));

		JPanel l = new JPanel(); 
		l.setLayout(new BorderLayout());
		d.titleLabel = new JLabel (inputText);
		d.titleLabel.setEnabled(d.enabled);
		l.add (d.titleLabel, "North");
		l.add (d.helpPanel, "Center");
		eastPanel.add(l, "Center");										
		
		// Without extra panels the lists and editors go directly into this panel.
		JPanel itemDialog =
			(south == null && east == null) ? this : new JPanel();
		itemDialog.setLayout (new BorderLayout());
		// Set after itemDialog's layout so that, when both are this panel, the gap set below goes
		// to the layout actually in use.
		this.setLayout (new BorderLayout());
		
		JPanel commentPanel = new JPanel();
		commentPanel.setLayout(new BorderLayout());
		JLabel labelPanel = new JLabel("Comment");
		commentPanel.add(labelPanel, "North");
		commentPanel.add(owner.commentScroll, "Center");
		eastPanel.add(commentPanel, "South");

		((BorderLayout) itemDialog.getLayout()).setHgap (5);
		itemDialog.add (box, "West");
		itemDialog.add (eastPanel, "Center");
						
		// The north panel is added in both layouts.
		if (north != null) this.add (north, "North");
		// Returning here means the F1 listener is attached only when a south or east panel was
		// supplied.
		if (south == null && east == null) return;
		
		this.add (itemDialog, "Center");
		if (south != null) this.add (south, "South");
		if (east != null) this.add (east, "East");
			
		d.propertyList.addKeyListener(new HelpKeyListener(this, d));
	}
	
	/**
	 * Only F1 is handled; the event source must be a JList, and with nothing selected the help
	 * topic is null.
	 */
	public void handleKey (KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_F1:
			JList list = (JList) e.getSource();
			showHelp ((String) list.getSelectedValue());
			break;
		default:
			break;
		}
	}
	
	public void showHelp (String topic) {		
		HelpViewer.showTopic(topic, owner.item.getParentComponent());
	}

}
