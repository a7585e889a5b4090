/*
 * Opens the editor that matches a canvas element and writes the accepted values back to its
 * document item. edit tests the view's type first and the item's type second, so the order of its
 * tests decides which editor a node gets. The editors here apply changes only when OK is chosen.
 * Every name change goes through applyName, which trims, validates and checks the model for a
 * clash before renaming. Label edits post an undoable edit, while the other editors change the
 * item directly and then mark the model modified, repaint or refresh.
 */
package nova.visual.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.undo.AbstractUndoableEdit;

import nova.exception.ProjectException;
import nova.util.NameValidator;
import nova.visual.DocumentCanvas;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.doc.ChipDoc;
import nova.visual.doc.DocItem;
import nova.visual.doc.ValueControl;
import nova.visual.doc.display.DisplayInfo;
import nova.visual.doc.display.Displays;
import nova.visual.doc.display.GraphInfo;
import nova.visual.doc.util.UtilItem;
import nova.visual.util.DialogSetup;
import nova.visual.util.ProgramCodeDialog;
import nova.visual.util.PropertyDialog;
import nova.visual.view.display.GraphDisplay;
import nova.visual.view.display.IndexedDisplay;

/**
 * The dialogs a double-click on a canvas element opens: the property dialog (expression, comment
 * and name) for expression items, the program code dialog for code chips, the sub-model for chips,
 * and small settings dialogs for labels, sliders, spinners, tables and graphs.
 */
public class ElementDialogs {

    // Opens the editor that fits the view.
    public static void edit(DocumentCanvas canvas, ViewNode v) {
        DocItem d = v.getDocItem();
        // Order matters: a ChipNode opens its sub-model before the ChipDoc test is reached, and
        // any view not matched that still has an item falls through to a plain rename; a null item
        // with no matching view does nothing.
        if (v instanceof LabelView) editLabel(canvas, (LabelView) v);
        else if (v instanceof ChipNode) {
            // A failure to open the chip is shown in an error box and not passed up to the caller.
            try {
                canvas.getFrame().getDocManager().openChip(((ChipNode) v).getChipItem());
            } catch (ProjectException ex) {
                JOptionPane.showMessageDialog(canvas, ex.getMessage(), "Open Chip", JOptionPane.ERROR_MESSAGE);
            }
        } else if (d instanceof ChipDoc) {
            // The dialog is titled with the item's name, and update is called on the node once
            // showDialog returns.
            new ProgramCodeDialog((ChipDoc) d, canvas).showDialog(d.getName());
            v.update();
        } else if (v instanceof SliderNode) editSlider(canvas, (SliderNode) v);
        else if (v instanceof SpinnerNode) editSpinner(canvas, (SpinnerNode) v);
        else if (v instanceof TableView) editDisplays(canvas, (TableView) v);
        else if (d instanceof UtilItem) editProperties(canvas, (UtilItem) d);
        else if (d != null) rename(canvas, d);
    }

    // Asks for a line or block of text; null on Cancel.
    public static String askText(Component parent, String prompt, String text) {
        // A null text starts the area empty, and the area is four rows by thirty columns, so
        // multi-line labels can be typed.
        JTextArea area = new JTextArea(text == null ? "" : text, 4, 30);
        JPanel p = new JPanel(new BorderLayout(4, 4));
        p.add(new JLabel(prompt), BorderLayout.NORTH);
        p.add(new JScrollPane(area), BorderLayout.CENTER);
        int ans = JOptionPane.showConfirmDialog(parent, p, "Label", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Any answer other than OK, closing the window included, yields null, which callers treat
        // as Cancel.
        return ans == JOptionPane.OK_OPTION ? area.getText() : null;
    }

    private static void editLabel(final DocumentCanvas canvas, final LabelView v) {
        final String old = v.getText();
        final String text = askText(canvas, "Label text:", old);
        // Cancel or unchanged text leaves both the label and the undo history untouched.
        if (text == null || text.equals(old)) return;
        v.setText(text);
        markModified(v);
        // The change is made before the edit is posted; undo and redo switch between the captured
        // old and new text and mark the model modified each time, because they change the document
        // as well.
        canvas.postEdit(new AbstractUndoableEdit() {
            public String getPresentationName() {
                return "Label Text";
            }

            public void undo() {
                // super.undo and super.redo keep AbstractUndoableEdit's state checks, which throw
                // when a step is called out of order.
                super.undo();
                v.setText(old);
                markModified(v);
                canvas.repaint();
            }

            public void redo() {
                super.redo();
                v.setText(text);
                markModified(v);
                canvas.repaint();
            }
        });
    }

    private static void markModified(ViewNode v) {
        // A view without an item, or an item without a model, marks nothing.
        Model m = v.getDocItem() == null ? null : v.getDocItem().getModel();
        if (m != null) m.markModified();
    }

    // A name field for the top of a dialog.
    private static JPanel namePanel(JTextField field) {
        JPanel p = new JPanel(new BorderLayout(6, 0));
        p.add(new JLabel("Name:"), BorderLayout.WEST);
        p.add(field, BorderLayout.CENTER);
        return p;
    }

    // Renames the item when the name changed and is valid; reports a refused name.
    private static void applyName(Component parent, DocItem d, String name) {
        if (name == null) return;
        // Trimming comes first, so " rate " and "rate" compare equal; an empty or unchanged name
        // returns without a message.
        name = name.trim();
        if (name.length() == 0 || name.equals(d.getName())) return;
        if (!NameValidator.isValid(name)) {
            JOptionPane.showMessageDialog(parent, "\"" + name + "\" is not a valid name", "Rename", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Model m = d.getModel();
        // Names are looked up lower-cased, so "Rate" clashes with "rate"; a name that the model
        // resolves to this same item is not treated as in use.
        if (m != null && m.hasName(name.toLowerCase()) && m.getDocumentByName(name.toLowerCase()) != d) {
            JOptionPane.showMessageDialog(parent, "The name \"" + name + "\" is already in use", "Rename", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // An error from the item's rename is shown in a message box and not thrown.
        try {
            d.rename(name);
        } catch (ProjectException ex) {
            JOptionPane.showMessageDialog(parent, ex.getMessage(), "Rename", JOptionPane.ERROR_MESSAGE);
        }
    }

    // The property dialog of an expression item, with its name on top (and an aggregate's settings below).
    public static void editProperties(DocumentCanvas canvas, UtilItem u) {
        // The name field sits in the top panel; south is shown only when aggregateSettings
        // returned an applier, meaning the item is one of the aggregate kinds.
        JTextField name = new JTextField(u.getName(), 20);
        // The one-element array lets the anonymous DialogSetup hand back the option pane, whose
        // value is read after the dialog closes to learn whether OK was chosen.
        final JOptionPane[] pane = new JOptionPane[1];
        JPanel south = new JPanel(new GridLayout(0, 2, 6, 4));
        Runnable apply = aggregateSettings(canvas, u, south);
        new PropertyDialog(u).show(apply == null ? null : south, u.getTag() + " " + u.getName(), namePanel(name), new DialogSetup() {
            public void configure(JOptionPane p, JDialog dialog) {
                pane[0] = p;
            }
        });
        // getValue is an Integer only when a button was pressed, so closing the window counts as
        // Cancel; aggregate settings are applied before the rename.
        if (pane[0] != null && pane[0].getValue() instanceof Integer && ((Integer) pane[0].getValue()).intValue() == JOptionPane.OK_OPTION) {
            if (apply != null) apply.run();
            applyName(canvas, u, name.getText());
        }
        canvas.repaint();
    }

    private static int whole(JTextField f, int def) {
        // Parses a whole number with fractions cut and negatives raised to 0: "3.7" gives 3, "-2"
        // gives 0, and unparsable text gives def.
        return (int) Math.max(0, num(f, def));
    }

    // A choice of the project's other models ("" = none).
    private static JComboBox modelChoice(DocumentCanvas canvas, Model own, Model current) {
        // The empty string comes first and stands for no model; own is left out of the list.
        JComboBox box = new JComboBox();
        box.addItem("");
        nova.visual.Document project = canvas.getFrame().getActiveProject();
        if (project != null) for (Iterator i = project.modelIterator(); i.hasNext();) {
            Model m = (Model) i.next();
            if (m != own) box.addItem(m);
        }
        box.setSelectedItem(current == null ? "" : current);
        return box;
    }

    private static Model chosen(JComboBox box) {
        Object o = box.getSelectedItem();
        // Any selection that is not a Model, the empty entry included, maps to null.
        return o instanceof Model ? (Model) o : null;
    }

    // The schema name that goes with a newly chosen model: the model's name.
    private static String initializer(String old, Model oldModel, Model now) {
        // A schema name the user set is kept; only an empty name, or one still equal to the old
        // model's display name, follows the new model. Example: "Cell" with old model "Cell" and
        // new model "Tree" gives "Tree", while "MyInit" stays; choosing no model keeps the old
        // name.
        if (now == null) return old;
        if (old == null || old.length() == 0 || (oldModel != null && old.equals(oldModel.getDisplayName()))) return now.getDisplayName();
        return old;
    }

    private static void row(JPanel p, String label, Component c) {
        p.add(new JLabel(label));
        p.add(c);
    }

    // Fills the panel with the size and model settings of an aggregate item; returns what applies
    // them on OK, or null for items that are no aggregates.
    private static Runnable aggregateSettings(DocumentCanvas canvas, UtilItem u, JPanel p) {
        // Each branch adds label and field pairs to the two-column grid p and returns a Runnable
        // that reads the fields only when it runs, so the item stays unchanged until OK.
        final Model own = u.getModel();
        if (u instanceof nova.visual.doc.CellMatrix) {
            final nova.visual.doc.CellMatrix c = (nova.visual.doc.CellMatrix) u;
            final JTextField rows = new JTextField(Integer.toString(c.getRows())), cols = new JTextField(Integer.toString(c.getCols()));
            final javax.swing.JCheckBox hex = new javax.swing.JCheckBox("hexagonal", c.isHex());
            final JComboBox model = modelChoice(canvas, own, c.getSubModel());
            row(p, "Rows", rows);
            row(p, "Columns", cols);
            row(p, "Cell model", model);
            row(p, "", hex);
            return new Runnable() {
                public void run() {
                    // Sizes are at least 1: unparsable text keeps the current size, and 0 or a
                    // negative number becomes 1.
                    c.setSize(Math.max(1, whole(rows, c.getRows())), Math.max(1, whole(cols, c.getCols())));
                    c.setHex(hex.isSelected());
                    // The initializer is worked out before setSubModel, so getSubModel still
                    // returns the old model for the comparison in initializer.
                    c.setInitializer(initializer(c.getInitializer(), c.getSubModel(), chosen(model)));
                    c.setSubModel(chosen(model));
                }
            };
        }
        if (u instanceof nova.visual.doc.AgentVector) {
            final nova.visual.doc.AgentVector a = (nova.visual.doc.AgentVector) u;
            final JTextField rows = new JTextField(Integer.toString(a.getRows())), cols = new JTextField(Integer.toString(a.getCols()));
            final JTextField length = new JTextField(a.getLength() == null ? "" : a.getLength());
            final javax.swing.JCheckBox discrete = new javax.swing.JCheckBox("discrete motion", a.isDiscrete());
            final JComboBox model = modelChoice(canvas, own, a.getSubModel());
            row(p, "Rows", rows);
            row(p, "Columns", cols);
            row(p, "Agents", length);
            row(p, "Agent model", model);
            row(p, "", discrete);
            return new Runnable() {
                public void run() {
                    a.setSize(Math.max(1, whole(rows, a.getRows())), Math.max(1, whole(cols, a.getCols())));
                    // The agent count is stored as trimmed text, without parsing.
                    a.setLength(length.getText().trim());
                    a.setDiscrete(discrete.isSelected());
                    a.setInitializer(initializer(a.getInitializer(), a.getSubModel(), chosen(model)));
                    a.setSubModel(chosen(model));
                }
            };
        }
        if (u instanceof nova.visual.doc.SimWorld) {
            final nova.visual.doc.SimWorld w = (nova.visual.doc.SimWorld) u;
            final JTextField rows = new JTextField(Integer.toString(w.getRows())), cols = new JTextField(Integer.toString(w.getCols()));
            final JTextField length = new JTextField(w.getLength() == null ? "" : w.getLength());
            final javax.swing.JCheckBox hex = new javax.swing.JCheckBox("hexagonal", w.isHex());
            final javax.swing.JCheckBox discrete = new javax.swing.JCheckBox("discrete motion", w.isDiscrete());
            final JComboBox cell = modelChoice(canvas, own, w.getCellModel()), agent = modelChoice(canvas, own, w.getAgentModel());
            row(p, "Rows", rows);
            row(p, "Columns", cols);
            row(p, "Agents", length);
            row(p, "Cell model", cell);
            row(p, "Agent model", agent);
            row(p, "", hex);
            row(p, "", discrete);
            return new Runnable() {
                public void run() {
                    w.setSize(Math.max(1, whole(rows, w.getRows())), Math.max(1, whole(cols, w.getCols())));
                    w.setLength(length.getText().trim());
                    w.setHex(hex.isSelected());
                    w.setDiscrete(discrete.isSelected());
                    // Both initializers are worked out before either model is replaced, so each
                    // one is compared against its old model.
                    w.setCellInitializer(initializer(w.getCellInitializer(), w.getCellModel(), chosen(cell)));
                    w.setAgentInitializer(initializer(w.getAgentInitializer(), w.getAgentModel(), chosen(agent)));
                    w.setCellModel(chosen(cell));
                    w.setAgentModel(chosen(agent));
                }
            };
        }
        if (u instanceof nova.visual.doc.NetWorld) {
            final nova.visual.doc.NetWorld w = (nova.visual.doc.NetWorld) u;
            final JTextField nodes = new JTextField(Integer.toString(w.getNodes()));
            final JTextField agents = new JTextField(w.getAgents() == null ? "" : w.getAgents());
            final JComboBox node = modelChoice(canvas, own, w.getNodeModel()), agent = modelChoice(canvas, own, w.getAgentModel());
            row(p, "Nodes", nodes);
            row(p, "Agents", agents);
            row(p, "Node model", node);
            row(p, "Agent model", agent);
            return new Runnable() {
                public void run() {
                    // The node count is at least 1, with the same parsing rules as the sizes
                    // above.
                    w.setNodes(Math.max(1, whole(nodes, w.getNodes())));
                    w.setAgents(agents.getText().trim());
                    w.setNodeInitializer(initializer(w.getNodeInitializer(), w.getNodeModel(), chosen(node)));
                    w.setAgentInitializer(initializer(w.getAgentInitializer(), w.getAgentModel(), chosen(agent)));
                    w.setNodeModel(chosen(node));
                    w.setAgentModel(chosen(agent));
                }
            };
        }
        if (u instanceof nova.visual.doc.DocumentView) {
            final nova.visual.doc.DocumentView n = (nova.visual.doc.DocumentView) u;
            final JTextField count = new JTextField(Integer.toString(n.getCount()));
            // A stored connector of the literal text "null" shows as an empty field.
            final JTextField connector = new JTextField(n.getConnector() == null || n.getConnector().equals("null") ? "" : n.getConnector());
            final JComboBox model = modelChoice(canvas, own, n.getSubModel());
            row(p, "Nodes", count);
            row(p, "Connector", connector);
            row(p, "Node model", model);
            return new Runnable() {
                public void run() {
                    n.setCount(Math.max(1, whole(count, n.getCount())));
                    String t = connector.getText().trim();
                    // An empty field is written back as "null", so the value round-trips with the
                    // display rule above.
                    n.setConnector(t.length() == 0 ? "null" : t);
                    n.setInitializer(initializer(n.getInitializer(), n.getSubModel(), chosen(model)));
                    n.setSubModel(chosen(model));
                }
            };
        }
        // Other items get no extra settings; editProperties then shows no south panel and applies
        // only the name.
        return null;
    }

    public static void rename(DocumentCanvas canvas, DocItem d) {
        // Cancel returns null and skips the rename; the canvas is repainted either way.
        String n = JOptionPane.showInputDialog(canvas, "Name:", d.getName());
        if (n != null) applyName(canvas, d, n);
        canvas.repaint();
    }

    private static double num(JTextField f, double def) {
        try {
            // Text that does not parse as a double, empty text included, falls back to def.
            return Double.parseDouble(f.getText().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static JPanel form(String[] labels, java.awt.Component[] fields) {
        // Labels and fields are paired by index, so fields needs at least as many entries as
        // labels.
        JPanel p = new JPanel(new GridLayout(labels.length, 2, 6, 4));
        for (int i = 0; i < labels.length; i++) {
            p.add(new JLabel(labels[i]));
            p.add(fields[i]);
        }
        return p;
    }

    private static void editSlider(DocumentCanvas canvas, SliderNode v) {
        editValue(canvas, v, v.getSliderItem(), "Slider");
    }

    private static void editSpinner(DocumentCanvas canvas, SpinnerNode v) {
        editValue(canvas, v, v.getSpinnerItem(), "Spinner");
    }

    // The name, range, value and decimals of a slider or spinner.
    private static void editValue(DocumentCanvas canvas, ViewNode v, ValueControl s, String title) {
        Number val = s.getValue();
        JTextField[] f = { new JTextField(s.getName()), new JTextField(Double.toString(s.getLo())),
            new JTextField(Double.toString(s.getHi())), new JTextField(val == null ? "" : val.toString()),
            new JTextField(Integer.toString(s.getDec())) };
        int ans = JOptionPane.showConfirmDialog(canvas, form(new String[] { "Name", "Low", "High", "Value", "Decimals" }, f),
                title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (ans != JOptionPane.OK_OPTION) return;
        // Bounds that do not parse keep their old values; reversed bounds are swapped, so Low 10
        // with High 2 becomes 2 to 10.
        double lo = num(f[1], s.getLo()), hi = num(f[2], s.getHi());
        if (hi < lo) { double t = lo; lo = hi; hi = t; }
        s.setLo(lo);
        s.setHi(hi);
        // Decimals are clamped to 0..10 and truncated: "12" gives 10, "-1" gives 0, "2.9" gives 2.
        s.setDec((int) Math.max(0, Math.min(10, num(f[4], s.getDec()))));
        // The value is clamped into the new range, and text that does not parse falls back to the
        // old value, or to lo when there was none. Example: range 2..10 with value 15 stores 10.
        s.setValue(Math.max(lo, Math.min(hi, num(f[3], val == null ? lo : val.doubleValue()))));
        // The name is applied last, so a refused name still leaves the new numbers in place.
        applyName(canvas, s, f[0].getText());
        markModified(v);
        canvas.repaint();
    }

    // The shown page of a table or graph: its title and which items it shows (for a graph also the
    // time range and whether it is a scatter plot). A display without pages gets its first page.
    private static void editDisplays(DocumentCanvas canvas, TableView v) {
        DocItem d = v.getDocItem();
        Model m = d.getModel();
        // Without a model there are no items to offer, so no dialog opens.
        if (m == null) return;
        boolean graph = v instanceof GraphNode;
        List candidates = new ArrayList();
        for (Iterator i = m.getDocuments().iterator(); i.hasNext();) {
            Object o = i.next();
            // Only named UtilItems are offered, which the name comparator below relies on.
            if (o instanceof UtilItem && ((UtilItem) o).getName() != null) candidates.add(o);
        }
        // Sorting by name, ignoring case, fixes the list indices before the page's current items
        // are mapped onto them.
        java.util.Collections.sort(candidates, new java.util.Comparator() {
            public int compare(Object a, Object b) {
                return ((DocItem) a).getName().compareToIgnoreCase(((DocItem) b).getName());
            }
        });
        Displays displays = v.getDisplays();
        DisplayInfo info = v.getCurrentDisplay();
        JList list = new JList(candidates.toArray());
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        List shown = new ArrayList();
        if (info != null) for (Iterator i = info.getDisplays().iterator(); i.hasNext();) {
            IndexedDisplay c = (IndexedDisplay) i.next();
            int k = candidates.indexOf(c.getItem());
            // Items on the page that are no longer candidates get index -1 and stay unselected, so
            // they are left off the rebuilt page on OK.
            if (k >= 0) shown.add(Integer.valueOf(k));
        }
        int[] sel = new int[shown.size()];
        for (int i = 0; i < sel.length; i++) sel[i] = ((Integer) shown.get(i)).intValue();
        list.setSelectedIndices(sel);
        JTextField name = new JTextField(d.getName());
        JTextField title = new JTextField(info == null || info.getTitle() == null ? "" : info.getTitle());
        GraphInfo gi = info instanceof GraphInfo ? (GraphInfo) info : null;
        // Without a graph page both time fields start at 0; GraphNode uses a stored range only
        // when its high end is above its low end.
        JTextField xlo = new JTextField(gi == null ? "0" : Double.toString(gi.getXLo()));
        JTextField xhi = new JTextField(gi == null ? "0" : Double.toString(gi.getXHi()));
        JComboBox type = new JComboBox(new String[] { "TIMESERIES", "SCATTER" });
        if (gi != null && gi.isScatter()) type.setSelectedIndex(1);
        // A table asks only for its name and page title; a graph also asks for the time range and
        // the kind of plot.
        JPanel top = graph
            ? form(new String[] { "Name", "Page title", "Time from (0 = auto)", "Time to (0 = auto)", "Kind" },
                new java.awt.Component[] { name, title, xlo, xhi, type })
            : form(new String[] { "Name", "Page title" }, new java.awt.Component[] { name, title });
        JPanel p = new JPanel(new BorderLayout(6, 6));
        p.add(top, BorderLayout.NORTH);
        JScrollPane sp = new JScrollPane(list);
        sp.setPreferredSize(new java.awt.Dimension(260, 180));
        p.add(new JLabel(graph ? "Plot these (for a scatter plot the first is x):" : "Show these columns:"), BorderLayout.CENTER);
        p.add(sp, BorderLayout.SOUTH);
        int ans = JOptionPane.showConfirmDialog(canvas, p, graph ? "Graph" : "Table", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (ans != JOptionPane.OK_OPTION) return;
        String t = title.getText().trim();
        DisplayInfo page;
        if (graph) {
            // A new page object is built on each OK; the title, kind and time range are the values
            // taken from the form.
            page = new GraphInfo(t, (String) type.getSelectedItem(), num(xlo, 0), num(xhi, 0), null, null, null, null, "true",
                    displays, 1, 1, false);
        } else {
            page = new DisplayInfo(t, 1, displays, false);
        }
        // columns kept in their old order, new ones after them in list order
        List chosen = new ArrayList(java.util.Arrays.asList(list.getSelectedValues()));
        // Example: old page [B, A] with A, B and C selected gives [B, A, C].
        List ordered = new ArrayList();
        if (info != null) for (Iterator j = info.getDisplays().iterator(); j.hasNext();) {
            Object item = ((IndexedDisplay) j.next()).getItem();
            if (chosen.contains(item) && !ordered.contains(item)) ordered.add(item);
        }
        for (Iterator j = chosen.iterator(); j.hasNext();) {
            Object item = j.next();
            if (!ordered.contains(item)) ordered.add(item);
        }
        // colour advances for every graph column, reused or new, so a new column's default colour
        // follows its position: the third column gets PALETTE[2].
        int colour = 0;
        for (int i = 0; i < ordered.size(); i++) {
            UtilItem u = (UtilItem) ordered.get(i);
            IndexedDisplay old = null;
            // An item's existing display settings are reused; if the page held the item twice, the
            // last entry wins.
            if (info != null) for (Iterator j = info.getDisplays().iterator(); j.hasNext();) {
                IndexedDisplay c = (IndexedDisplay) j.next();
                if (c.getItem() == u) old = c;
            }
            if (graph) {
                // On a graph, an old display that is not a GraphDisplay is replaced by a new one
                // with default settings.
                GraphDisplay g = old instanceof GraphDisplay ? (GraphDisplay) old
                    : new GraphDisplay(u, Integer.valueOf(0), "Self", 0.0, 0.0, "", GraphNode.PALETTE[colour % GraphNode.PALETTE.length], Integer.valueOf(2));
                colour++;
                page.addGraphDisplay(g);
            } else {
                page.addIndexedDisplay(old != null ? old : new IndexedDisplay(u, Integer.valueOf(0), "", Integer.valueOf(2)));
            }
        }
        // A display that had no current page writes page 0; otherwise the new page replaces the
        // one being shown.
        displays.setDisplay(info == null ? 0 : v.getPage(), page);
        // The rename runs after the page is stored, so a refused name leaves the page change in
        // place.
        applyName(canvas, d, name.getText());
        markModified(v);
        v.refresh();
    }

}
