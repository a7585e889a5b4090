/*
 * Turns a vector of Model objects into one JavaScript project script: a header that creates the
 * project and calls beginProject, defineSchema calls for each model, a defineAux layout block for
 * each model, and a closing endProject() call. generate writes every non-main model under its own
 * name and the main model under 'main', each through writeBlock. writeBlock either writes a single
 * schema with writeChip or, when the model has sorted batch terms, a chain of wrapper schemas from
 * buildSuperSchema followed by the body schema. writeChip fills the components from the model's
 * element lists and passes layout data to writeAux and writeKind, which read the variables field
 * it has just filled. The header is built last because startTime, stopTime, dt, clockName and
 * batched are only set while the models are written; setModels and setModelsByName must be called
 * first, and generation changes the models by moving stocks to variables and hiding some flows.
 */
package nova.xml.script;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import nova.script.host.Clock;
import nova.script.host.Simulator;
import nova.visual.NVFrame;
import nova.visual.util.SimSettings;

/** Converts the models into a JavaScript project script. */

public class ScriptWriter {

    /**
     * Twelve element kinds; unscriptedKinds is computed from this set at class initialization, so
     * a kind added here drops out of that set.
     */
    static EnumSet scriptedKinds = EnumSet.of(ElementKind.codechip, ElementKind.chip,
                                              ElementKind.cellmatrix, ElementKind.nodenetwork,
                                              ElementKind.agentvector, ElementKind.simworld,
                                              ElementKind.networld, ElementKind.plugin,
                                              ElementKind.slider, ElementKind.spinner,
                                              ElementKind.table, ElementKind.graph);

    /**
     * Every ElementKind constant not in scriptedKinds, including any constant added to the enum
     * without also being added above.
     */
    static EnumSet unscriptedKinds = EnumSet.complementOf(scriptedKinds);

    /**
     * Amount added to the indent argument per nesting level in writeEntries, writeAux and the
     * plugin, table and graph entries of writeKind.
     */
    static final int INDENT_STEP = 4;

    /**
     * Set to true by writeBlock as soon as any model has batch terms and not reset anywhere in
     * this class, so one batched model adds the extra true argument to beginProject, and the flag
     * carries over to later generate calls on the same instance.
     */
    private boolean batched = false;

    // Name of project and of its main model
    String projectName, mainName;

    /**
     * generate writes the non-main models in this vector's order, and casts each element to Model.
     */
    Vector models; // contains Models
    /**
     * generate looks the main model up here by mainName and then by its lowercase form.
     */
    HashMap modelsByName;

    // Saved here for easier filling of aux array
    private Vector variables;

    /**
     * Header clock values: writeChip sets them from the main model, and writeBatchChip overwrites
     * them with the outermost batch clock; with no main model they keep their defaults of 0.0 and
     * null.
     */
    double startTime;
    double stopTime;
    double dt;
    /**
     * Lowercased when set by writeChip, but taken unchanged from the method constant's toString
     * when set by writeBatchChip.
     */
    String clockName;

    public ScriptWriter(String projectName, NVFrame frame) {
        // With no frame the main model's name is the raw, unsanitized project name; otherwise it
        // is the active document's display name. generate matches it to model names ignoring case.
        this.mainName = frame==null ? projectName : frame.getActiveDocument().getDisplayName();
        // Trimmed and with spaces turned to underscores, because it is written both as a
        // JavaScript variable name and as quoted text in every defineSchema and defineAux call.
        this.projectName = sanitizeName(projectName);
    }

    /**
     * Both setters must be called before generate, which reads models and modelsByName without
     * null checks.
     */
    public void setModels(Vector models) {
        this.models = models;
    }
    public void setModelsByName(HashMap modelsByName) {
        this.modelsByName = modelsByName;
    }

    /**
     * Delegates to DocumentWriter.indent for the leading whitespace of a given indent amount.
     */
    public static String indent(int indent) {
        return nova.xml.DocumentWriter.indent(indent);
    }

    /**
     * Writes all schemas into buf and collects the defineAux blocks separately in aux, then joins
     * them as schemas, footerStuff, an "// Aux" comment line, the aux blocks and endProject(); the
     * header goes in front last, once the main model's clock is known.
     */
    public String generate() {
        StringBuffer buf = new StringBuffer();
        StringBuffer aux = new StringBuffer();
        StringBuffer footerStuff = new StringBuffer();

        // First export the other models, in file order (a model after the models it uses), then
        // the main model, so that every schema a model names is defined before it.
        Model main = (Model)modelsByName.get(mainName);
        // Falls back to the lowercased main name as key; if neither key matches, main stays null,
        // no 'main' schema is written and the header uses dri 1 and the default clock fields.
        if (main == null) {
            main = (Model) modelsByName.get(mainName.toLowerCase());
        }

        for (Model m : (Vector<Model>)models) {
            // The main model is written below.
            if (m.getName().equalsIgnoreCase(mainName)) {
                continue;
            }

            // Each of these is written at indent 0 under its own name, which writeChip sanitizes
            // for the defineSchema call.
            writeBlock(m.getName(), m, buf, 0, aux, footerStuff);
        }
        if (main != null) {
            // The main model's schema and its aux block are named 'main', not after the model.
            writeBlock("main", main, buf, 0, aux, footerStuff);
        }

        buf.append(footerStuff);

        buf.append("\n// Aux\n\n");
        buf.append(aux);
        buf.append("endProject();");

        // The number of decimals printed for dt is the number its shortest decimal form needs. 2.0
        // gives "%1.0f" and prints 2. 1.5 gives "%1.1f", 0.05 and 0.25 give "%1.2f".
        double fractionaldt = dt - Math.floor(dt);
        String dtStr;
        if (fractionaldt == 0.0) {
            dtStr = "%1.0f";
        } else {
            // BigDecimal.valueOf goes through Double.toString, so the scale is that of the
            // shortest decimal form; stripTrailingZeros can give a negative scale, which Math.max
            // clamps to 0.
            int digits = Math.max(0, BigDecimal.valueOf(dt).stripTrailingZeros().scale());

            // The doubled percent sign yields a literal one, so 2 digits build the format "%1.2f".
            dtStr = String.format("%%1.%df", digits);
        }

        String header;
        // Without a main model the recording interval counts as 1, which leaves the argument out.
        int dri = main == null ? 1 : main.dri;
        // dri is the model's data recording interval; the argument is emitted only
        // above 1; when the batched flag is set, it goes in front of it.
        if (dri > 1 ) {
            if (batched) {
                // Locale.US keeps a decimal point in start, stop and dt whatever the default
                // locale; start and stop always get three decimals, so 0 and 100 print as 0.000
                // and 100.000.
                header = String.format(Locale.US, "var %s = new Project('%s');\nbeginProject(%s, %1.3f, %1.3f, " + dtStr + ", '%s', true, %d);\n\n",
                                       projectName, projectName, projectName,
                                       startTime, stopTime, dt, clockName, dri);
            } else {
                header = String.format(Locale.US, "var %s = new Project('%s');\nbeginProject(%s, %1.3f, %1.3f, " + dtStr + ", '%s', %d);\n\n",
                                       projectName, projectName, projectName,
                                       startTime, stopTime, dt, clockName, dri);
            }
        } else {
            if (batched) {
                header = String.format(Locale.US, "var %s = new Project('%s');\nbeginProject(%s, %1.3f, %1.3f, " + dtStr + ", '%s', true);\n\n",
                                       projectName, projectName, projectName,
                                       startTime, stopTime, dt, clockName);
            } else {
                // For project "My Model", start 0, stop 100, dt 0.25 and clock name c, this branch
                // gives var My_Model = new Project('My_Model'); and beginProject(My_Model, 0.000,
                // 100.000, 0.25, 'c');.
                header = String.format(Locale.US, "var %s = new Project('%s');\nbeginProject(%s, %1.3f, %1.3f, " + dtStr + ", '%s');\n\n",
                                       projectName, projectName, projectName,
                                       startTime, stopTime, dt, clockName);
            }
        }
        return header + buf.toString();
    }

    private void writeBlock(String schemaName, Model model, StringBuffer buf,
                            int i, StringBuffer aux, StringBuffer footerStuff) {
        // A model with no sorted batch terms becomes one plain schema; any batch term turns it
        // into a chain of wrapper schemas around the body and marks the whole project as batched.
        if (model.sortedVars.size() == 0) {
            writeChip(schemaName, model, buf, i, aux, footerStuff);
        } else {
            batched = true;
            writeBatchChip(schemaName, model, buf, i, aux, footerStuff);
        }
    }

    /**
     * Writes one defineSchema call for the model: plain support code from extraText first, then
     * specifies, methods, properties and components, with the model's defineAux block added to
     * aux. curIndent is the indent of the defineSchema line; its keys sit 4 deeper and their
     * contents 8 deeper.
     */
    private void writeChip(String schemaName, Model model, StringBuffer buf, int curIndent, StringBuffer aux, StringBuffer footerStuff) {
        // This field is static, so it stays on this model after return until the next writeChip
        // call replaces it.
        ModelElement.currentModel = model;
        // Only the main model sets the header clock; in batch mode writeBatchChip overwrites these
        // values after this call returns.
        if (model.getName().equalsIgnoreCase(mainName)) {
            startTime = model.startTime;
            stopTime = model.stopTime;
            dt = model.stepTime;
            // The header's clock name is lowercased, while the batch path passes model.method
            // unchanged to Enum.valueOf.
            clockName = model.method.toLowerCase();
        }

        // A null extraText counts as empty; method and property lines are indented to curIndent+8
        // inside splitSections.
        SectionText sections = splitSections((model.extraText == null) ? "" : model.extraText.trim(), curIndent+8);

        String supportCode = sections.code;
        // Plain code goes outside the schema, before the defineSchema call; the indent is added
        // only before its first line, as splitSections gives plain lines no indent.
        if (!supportCode.isEmpty()) {
            buf.append(indent(curIndent)).append(supportCode + "\n\n");
        }

        // Only the schema name is sanitized here; the project name already was in the constructor.
        String firstLinePart = String.format(Locale.US, "%s.defineSchema('%s', {\n", projectName, sanitizeName(schemaName));
        buf.append(indent(curIndent)).append(firstLinePart);

        // Every schema written here uses the CAPSULE simulator type.
        Simulator.SimType simtype = Simulator.SimType.CAPSULE;
        firstLinePart = String.format(Locale.US, "specifies: \"%s\",\n", simtype);
        // Code chips are rendered into method text at the methods' inner indent; the result is
        // joined with any method section from extraText.
        String formulaStr = new FunctionWriter(this, model.codeChips).render(curIndent+8);

        buf.append(indent(curIndent+4)).append(firstLinePart);

        String methodsStr = formulaStr + "\n" + indent(curIndent+8) + sections.methods;
        // The methods block is left out only when both the rendered code chips and the method
        // section are empty. trim removes the leading indent and the blank line left when one part
        // is empty, and the format puts back one indent before the first line.
        if (!formulaStr.isEmpty() || !sections.methods.isEmpty()) {
            firstLinePart = String.format(Locale.US, "methods: {\n%s%s\n%s},\n",
                                          indent(curIndent+8), methodsStr.trim(), indent(curIndent+4));
            buf.append(indent(curIndent+4)).append(firstLinePart);
        }

        // The properties block appears when the model has constants or extraText has a property or
        // local section; the section text comes before the constants.
        if (model.constants.size() > 0 || !sections.properties.isEmpty()) {
            buf.append(indent(curIndent+4)).append("properties: {\n");

            if (!sections.properties.isEmpty()) {
                // splitSections indented every property line but trimmed the first, so the indent
                // appended here restores it.
                firstLinePart = String.format(Locale.US, "%s\n", sections.properties);
                buf.append(indent(curIndent+8)).append(firstLinePart);
            }

            for (LocalVar con : (Vector<LocalVar>)model.constants) {
                // Each constant becomes name: value, with the name as it stands and the value
                // formatted by quoteValue at the properties' indent.
                String val = ModelElement.quoteValue(con.expression, curIndent+8);
                buf.append(indent(curIndent+8)).append(String.format(Locale.US, "%s: %s,\n", con.getName(), val));
            }
            buf.append(indent(curIndent+4)).append("},\n");
        }

        // A fresh list per model; writeKind's variable case reads this field, so it holds only the
        // current model's moved stocks when writeAux runs below.
        variables = new Vector();
        // extractVariables removes the moved stocks from model.stocks, so from here on the stock
        // and variable lists never share an entry. writeAux below reads both lists in this state,
        // and a second pass over the same model moves nothing more.
        extractVariables(model, variables);

        // Hide flows into sequences that have no expression
        for (FlowSpec flow : (Vector<FlowSpec>)model.flows) {
            // Hidden flows are skipped by writeEntries and writeNameList, but writeKind's flow
            // case still lists them in the aux block.
            if (flow.output instanceof StockSpec && flow.expression.isEmpty()) {
                flow.hidden = true;
            }
        }

        // Component groups are written in this fixed order, and within each group hidden entries
        // are skipped.
        buf.append(indent(curIndent+4)).append("components: {\n");

        writeEntries(model.chips, buf, curIndent+8);
        writeEntries(model.simWorlds, buf, curIndent+8);
        writeEntries(model.netWorlds, buf, curIndent+8);
        writeEntries(model.cellMatrices, buf, curIndent+8);
        writeEntries(model.agentVectors, buf, curIndent+8);
        writeEntries(model.nodeNetworks, buf, curIndent+8);
        writeEntries(model.stocks, buf, curIndent+8);
        writeEntries(variables, buf, curIndent+8);
        writeEntries(model.sequences, buf, curIndent+8);
        writeEntries(model.commands, buf, curIndent+8);
        writeEntries(model.postCommands, buf, curIndent+8);
        writeEntries(model.flows, buf, curIndent+8);
        // Terms go through writeTerms, which regroups and sorts them instead of keeping list
        // order.
        writeTerms(model.terms, buf, curIndent+8);
        writeEntries(model.codeChips, buf, curIndent+8);
        writeEntries(model.sliders, buf, curIndent+8);
        writeEntries(model.spinners, buf, curIndent+8);
        writeEntries(model.graphs, buf, curIndent+8);
        writeEntries(model.tables, buf, curIndent+8);
        writeEntries(model.plugins, buf, curIndent+8);

        buf.append(indent(curIndent+4)).append("},\n");

        // The aux block for this schema goes to the separate aux buffer, which generate prints
        // after all schemas.
        writeAux(model, schemaName, aux, curIndent);

        // The defineSchema call is closed without a semicolon, followed by two blank lines.
        buf.append(indent(curIndent)).append("})\n\n\n");
    }

    // Moves stocks with a single plain prime term and no other terms over to the variables
    private void extractVariables(Model model, Vector vars) {
        for (Iterator iter = model.stocks.iterator(); iter.hasNext();) {
            // Every entry in model.stocks must be a VariableStockSpec, or the cast fails.
            VariableStockSpec spec = (VariableStockSpec) iter.next();
            // A stock is moved only with exactly one prime term and no other terms.
            if (spec.primeTerms.size() == 1 && spec.terms.size() == 0) {
                // A moved stock is listed with the variables and flagged isVariable before it
                // leaves model.stocks.
                vars.add(spec);
                spec.isVariable = true;
                // A prime flow without an expression is hidden, so writeEntries leaves it out of
                // the components.
                if (((FlowSpec)spec.primeTerms.elementAt(0)).expression.isEmpty()) {
                    ((FlowSpec)spec.primeTerms.elementAt(0)).hidden = true;
                }
                // Removal has to go through the iterator; removing from model.stocks directly
                // inside the loop throws ConcurrentModificationException.
                iter.remove();
            }
        }
    }

    /**
     * Partitions terms into Plain, InData and OutData groups, sorts each group and writes the
     * groups in that order; terms of any other kind are not written. allTerms itself is not
     * reordered, since sorting works on copies.
     */
    private void writeTerms(Vector allTerms, StringBuffer buff, int indent) {
        Vector defaultTerms = new Vector();
        Vector inTerms = new Vector();
        Vector outTerms = new Vector();
        for (Iterator iter = allTerms.iterator(); iter.hasNext();) {
            TermSpec term = (TermSpec)iter.next();
            if (term.termKind == TermKind.Plain)
                defaultTerms.add(term);
            else if (term.termKind == TermKind.InData)
                inTerms.add(term);
            else if (term.termKind == TermKind.OutData)
                outTerms.add(term);
        }

        if (defaultTerms.size() > 0) {
            // The group is copied into a typed array, sorted there, and copied back into the local
            // group vector.
            TermSpec[] termArr = (TermSpec[])defaultTerms.toArray(new TermSpec[0]);
            // Arrays.sort on objects uses compareTo, so TermSpec has to be Comparable; the sort is
            // stable, so equal terms keep their list order.
            Arrays.sort(termArr);
            defaultTerms.removeAllElements();
            defaultTerms.addAll(Arrays.asList(termArr));
            writeEntries(defaultTerms, buff, indent);
        }
        if (inTerms.size() > 0) {
            TermSpec[] inArr = (TermSpec[])inTerms.toArray(new TermSpec[0]);
            Arrays.sort(inArr);
            inTerms.removeAllElements();
            inTerms.addAll(Arrays.asList(inArr));
            writeEntries(inTerms, buff, indent);
        }
        if (outTerms.size() > 0) {
            TermSpec[] outArr = (TermSpec[])outTerms.toArray(new TermSpec[0]);
            Arrays.sort(outArr);
            outTerms.removeAllElements();
            outTerms.addAll(Arrays.asList(outArr));
            writeEntries(outTerms, buff, indent);
        }
    }

    /**
     * Writes each non-hidden element as name: { ... }, with the element's own spec text one
     * INDENT_STEP deeper; names are written as they stand, not sanitized. Every entry must be a
     * ModelElement.
     */
    private void writeEntries(Vector elements, StringBuffer buff, int indent) {
        for (Iterator iter = elements.iterator(); iter.hasNext(); ) {
            ModelElement el = (ModelElement) iter.next();
            if (el.hidden)
                continue;

            buff.append(indent(indent)).append(el.getName() + ": {\n");
            el.appendSpec(buff, indent+INDENT_STEP);
            buff.append(indent(indent)).append("},\n");
        }
    }

    /**
     * Builds a display target key from the source element and the column; ds.source must not be
     * null.
     */
    public static String formatTarget(TableDisplaySpec ds) {
        return ds.source.keyFor(Integer.valueOf(ds.column));
    }

    /**
     * Writes "targets: ..., indexes: ..." for a plugin's connections, indexed by source port: slot
     * p holds the order of the connected element and its target port, and ports with no connection
     * hold -1. Returns false without writing anything when there are no connections.
     */
    private boolean writeTargetIndexes(Vector connections, StringBuffer buff) {
        if (connections.size() == 0) {
            return false;
        }
        // Array length is the largest source port plus one; since this starts at 0, a negative
        // port throws ArrayIndexOutOfBoundsException in the loop below.
        int largestPort = 0;
        for (Connection conn : (Vector<Connection>)connections) {
            if (conn.sourcePort > largestPort) {
                largestPort = conn.sourcePort;
            }
        }

        Integer[] targets = new Integer[largestPort+1];
        Integer[] indexes = new Integer[largestPort+1];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = -1;
            indexes[i] = -1;
        }

        // A later connection on the same source port overwrites an earlier one. Ports 0 and 2
        // connected to elements of order 7 and 4 at target ports 0 and 1 give targets: [7, -1, 4],
        // indexes: [0, -1, 1].
        for (Connection conn : (Vector<Connection>)connections) {
            ModelElement target = conn.source;
            int index = conn.targetPort;
            int source = conn.sourcePort;
            targets[source] = target.order;
            indexes[source] = index;
        }

        // writeValues drops the brackets for a single slot, so one connection on port 0 prints
        // targets: 7, indexes: 0.
        buff.append("targets: ");
        writeValues(Arrays.asList(targets), buff);
        buff.append(", indexes: ");
        writeValues(Arrays.asList(indexes), buff);
        return true;
    }

    /**
     * Builds the defineAux call for one schema by visiting every ElementKind constant in
     * declaration order; kinds without a case in writeKind add nothing.
     */
    private void writeAux(Model model, String wholeName, StringBuffer buf, int curIndent) {
        // The opening line carries no indent of its own; the indent is added when the block is
        // appended to buf below.
        StringBuffer aux = new StringBuffer(String.format(Locale.US, "%s.defineAux('%s', {\n", projectName, sanitizeName(wholeName)));

        ElementKind[] allKinds = ElementKind.values();
        for (ElementKind ae : allKinds) {
            writeKind(ae, model, aux, curIndent+INDENT_STEP);
        }

        aux.append(indent(curIndent)).append("});\n\n");

        buf.append(indent(curIndent)).append(aux);
    }

    /**
     * Appends layout entries for every element of one kind. Simple entries read name: {type:
     * 'kind', id: order, seqno: numericId, x: posX, y: posY}, so id holds order and seqno holds
     * numericId; plugins, tables and graphs write longer nested entries.
     */
    private void writeKind(ElementKind ak, Model model, StringBuffer buf, int curIndent) {
        String entry;
        switch (ak) {
            case agentvector:
                for (AgentVectorSpec vec : (Vector<AgentVectorSpec>)model.agentVectors) {
                    // posX and posY go through %s, so they are printed in their toString form
                    // rather than as formatted numbers.
                    entry = String.format(Locale.US, "%s: {type: '%s', id: %d, seqno: %d, x: %s, y: %s},\n",
                                          sanitizeName(vec.getName()), ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    buf.append(indent(curIndent)).append(entry);
                }
                break;
            case chip:
                for (Chip vec : (Vector<Chip>)model.chips) {
                    entry = String.format(Locale.US, "%s: {type: '%s', id: %d, seqno: %d, x: %s, y: %s},\n",
                                          sanitizeName(vec.getName()), ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    buf.append(indent(curIndent)).append(entry);
                }
                break;
            case plugin:
                for (PluginNode vec : (Vector<PluginNode>)model.plugins) {
                    Hashtable properties = vec.properties;
                    // The plugin entry is left open so that targets, indexes and properties can
                    // follow inside it.
                    entry = String.format(Locale.US, "%s: {type: '%s', id: %d, seqno: %d, x: %s, y: %s, ",
                                          sanitizeName(vec.getName()), ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    buf.append(indent(curIndent)).append(entry);
                    boolean chainFollows = writeTargetIndexes(vec.connections, buf);
                    // With no properties the entry is closed right after the targets list, or
                    // right after the position when there are no connections.
                    if (properties.size() == 0) {
                        buf.append("},\n");
                        continue;
                    } else {
                        // A comma is needed only when targets and indexes were written before the
                        // properties.
                        if (chainFollows)
                            buf.append(",\n");
                        else
                            buf.append("\n");
                    }
                    // Properties come out in the Hashtable's internal order, not insertion order;
                    // each value is escaped by DocumentWriter.escape and written in single quotes,
                    // one indent step deeper.
                    for (String key : (Set<String>)properties.keySet()) {
                        entry = String.format(Locale.US, "%s: '%s',\n", key, nova.xml.DocumentWriter.escape((String)properties.get(key)));
                        buf.append(indent(curIndent+INDENT_STEP)).append(entry);
                    }
                    buf.append(indent(curIndent)).append("},\n");
                }
                break;
            case slider:
                for (SliderSpec vec : (Vector<SliderSpec>)model.sliders) {
                    entry = String.format(Locale.US, "%s: {type: '%s', id: %d, seqno: %d, x: %s, y: %s},\n",
                                          sanitizeName(vec.getName()), ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    buf.append(indent(curIndent)).append(entry);
                }
                break;
            case spinner:
                for (SpinnerSpec vec : (Vector<SpinnerSpec>)model.spinners) {
                    entry = String.format(Locale.US, "%s: {type: '%s', id: %d, seqno: %d, x: %s, y: %s},\n",
                                          sanitizeName(vec.getName()), ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    buf.append(indent(curIndent)).append(entry);
                }
                break;
            case command:
                // Command names and the names of non-plain terms are written without sanitizeName,
                // and postCommands share the 'command' type.
                for (CommandSpec vec : (Vector<CommandSpec>)model.commands) {
                    entry = String.format(Locale.US, "%s: {type: '%s', id: %d, seqno: %d, x: %s, y: %s},\n",
                                          vec.getName(), ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    buf.append(indent(curIndent)).append(entry);
                }
                for (CommandSpec vec : (Vector<CommandSpec>)model.postCommands) {
                    entry = String.format(Locale.US, "%s: {type: '%s', id: %d, seqno: %d, x: %s, y: %s},\n",
                                          vec.getName(), ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    buf.append(indent(curIndent)).append(entry);
                }
                break;
            // Plain terms get the short entry; InData and OutData terms also get their termKind
            // and a pin number taken from sortOrder.
            case term:
                for (TermSpec vec : (Vector<TermSpec>)model.terms) {
                    if (vec.termKind == TermKind.Plain) {
                        entry = String.format(Locale.US, "%s: {type: '%s', id: %d, seqno: %d, x: %s, y: %s},\n",
                                              sanitizeName(vec.getName()), ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    } else {
                        // This entry names the key type twice, first with the kind and then with
                        // termKind.
                        entry = String.format(Locale.US, "%s: {type: '%s', id: %d, seqno: %d, x: %s, y: %s, type: '%s', pinNo: %d},\n",
                                              vec.getName(), ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY,
                                              vec.termKind.toString(), vec.sortOrder);
                    }
                    buf.append(indent(curIndent)).append(entry);
                }
                break;
            // Reads the variables field filled by the writeChip call that invoked writeAux, so it
            // lists only the current model's moved stocks.
            case variable:
                for (VariableStockSpec vec : (Vector<VariableStockSpec>)variables) {
                    entry = String.format(Locale.US, "%s: {type: '%s', id: %d, seqno: %d, x: %s, y: %s},\n",
                                          sanitizeName(vec.getName()), ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    buf.append(indent(curIndent)).append(entry);
                }
                break;
            // Every flow is listed here, hidden ones included.
            case flow:
                for (FlowSpec vec : (Vector<FlowSpec>)model.flows) {
                    entry = String.format(Locale.US, "%s: {type: '%s', id: %d, seqno: %d, x: %s, y: %s},\n",
                                          sanitizeName(vec.getName()), ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    buf.append(indent(curIndent)).append(entry);
                }
                break;
            case sequence:
                for (StockSpec vec : (Vector<StockSpec>)model.sequences) {
                    entry = String.format(Locale.US, "%s: {type: '%s', id: %d, seqno: %d, x: %s, y: %s},\n",
                                          sanitizeName(vec.getName()), ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    buf.append(indent(curIndent)).append(entry);
                }
                break;
            case stock:
                // At this point model.stocks no longer holds the stocks moved to variables.
                for (VariableStockSpec vec : (Vector<VariableStockSpec>)model.stocks) {
                    entry = String.format(Locale.US, "%s: {type: '%s', id: %d, seqno: %d, x: %s, y: %s},\n",
                                          sanitizeName(vec.getName()), ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    buf.append(indent(curIndent)).append(entry);
                }
                break;
            // Code chips are named through their name field rather than getName().
            case codechip:
                for (CodeChipSpec vec : (Vector<CodeChipSpec>)model.codeChips) {
                    entry = String.format(Locale.US, "%s: {type: '%s', id: %d, seqno: %d, x: %s, y: %s},\n",
                                          sanitizeName(vec.name), ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    buf.append(indent(curIndent)).append(entry);
                }
                break;
            case cellmatrix:
                for (CellMatrixSpec vec : (Vector<CellMatrixSpec>)model.cellMatrices) {
                    entry = String.format(Locale.US, "%s: {type: '%s', id: %d, seqno: %d, x: %s, y: %s},\n",
                                          sanitizeName(vec.getName()), ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    buf.append(indent(curIndent)).append(entry);
                }
                break;
            case nodenetwork:
                for (NodeNetworkSpec vec : (Vector<NodeNetworkSpec>)model.nodeNetworks) {
                    entry = String.format(Locale.US, "%s: {type: '%s', id: %d, seqno: %d, x: %s, y: %s},\n",
                                          sanitizeName(vec.getName()), ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    buf.append(indent(curIndent)).append(entry);
                }
                break;
            case simworld:
                for (SimWorldSpec vec : (Vector<SimWorldSpec>)model.simWorlds) {
                    entry = String.format(Locale.US, "%s: {type: '%s', id: %d, seqno: %d, x: %s, y: %s},\n",
                                          sanitizeName(vec.getName()), ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    buf.append(indent(curIndent)).append(entry);
                }
                break;
            case networld:
                for (NetWorldSpec vec : (Vector<NetWorldSpec>)model.netWorlds) {
                    entry = String.format(Locale.US, "%s: {type: '%s', id: %d, seqno: %d, x: %s, y: %s},\n",
                                          sanitizeName(vec.getName()), ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    buf.append(indent(curIndent)).append(entry);
                }
                break;
            // A table entry nests an info array with one object per page, each holding a display
            // object with parallel target, alias and index lists. Relative to curIndent the entry
            // sits at +4, page objects at +12, the display line at +13, and the alias and index
            // lines at +23.
            case table:
                for (TableSpec vec : (Vector<TableSpec>)model.tables) {
                    buf.append(indent(curIndent)).append(String.format(Locale.US, "%s:\n", sanitizeName(vec.getName())));
                    int tableIndent = curIndent + INDENT_STEP;
                    entry = String.format(Locale.US, "{type: '%s', id: %d, seqno: %d, x: %s, y: %s,\n",
                                          ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    buf.append(indent(tableIndent)).append(entry);
                    buf.append(indent(tableIndent)).append(" info: [\n");
                    tableIndent += 2*INDENT_STEP;
                    for (TableInfoSpec pageSpec : (Vector<TableInfoSpec>)vec.pages) {
                        // Page titles are sanitized here, while graph page titles are written as
                        // they stand.
                        entry = String.format(Locale.US, "{title: '%s', comp: %s, collect: %s, rate: %s,\n",
                                              sanitizeName(pageSpec.getName()), pageSpec.compDisplay, pageSpec.collectDisplay, pageSpec.rate);
                        buf.append(indent(tableIndent)).append(entry);
                        tableIndent++;
                        buf.append(indent(tableIndent)).append("display: {target: [");
                        tableIndent+= 2*INDENT_STEP + 2;
                        for (TableDisplaySpec ds : ((Vector<TableDisplaySpec>)pageSpec.displays)) {
                            // A display with no source prints nothing but keeps its separator, so
                            // the target list still has one slot per display, such as [3, , 5].
                            if (ds.source != null) {
                                buf.append(String.format(Locale.US, "%d", ds.source.order));
                            }
                            // The separator test uses indexOf, which finds the first equal
                            // element, so it assumes each display appears once in the list.
                            if (pageSpec.displays.indexOf(ds) < pageSpec.displays.size()-1) {
                                buf.append(", ");
                            }
                        }
                        buf.append("],\n");
                        buf.append(indent(tableIndent)).append("alias: [");
                        for (TableDisplaySpec ds : (Vector<TableDisplaySpec>)pageSpec.displays) {
                            buf.append(String.format(Locale.US, "'%s'", ds.displayLabel));
                            if (pageSpec.displays.indexOf(ds) < pageSpec.displays.size()-1) {
                                buf.append(", ");
                            }
                        }
                        buf.append("],\n");
                        buf.append(indent(tableIndent)).append("index: [");
                        for (TableDisplaySpec ds : (Vector<TableDisplaySpec>)pageSpec.displays) {
                            buf.append(ds.column);
                            if (pageSpec.displays.indexOf(ds) < pageSpec.displays.size()-1) {
                                buf.append(", ");
                            }
                        }
                        buf.append("]}\n");

                        // Takes back the 10 added for the lists and the 1 added for the page body,
                        // returning to the page level at +12.
                        tableIndent-= 2*INDENT_STEP + 2 + 1;
                        if (vec.pages.indexOf(pageSpec) < vec.pages.size()-1) {
                            buf.append(indent(tableIndent)).append("},\n");
                        } else {
                            buf.append(indent(tableIndent)).append("}\n");
                        }
                    }
                    // After the pages, 1 less puts the closing bracket at +11, and 7 less brings
                    // the table's closing brace back to +4.
                    tableIndent-= 1;
                    buf.append(indent(tableIndent)).append("]\n");
                    tableIndent-= 2*INDENT_STEP - 1;
                    // The table closes with a comma when another table follows or the model has
                    // any graphs.
                    if (model.tables.indexOf(vec) < model.tables.size()-1 || model.graphs.size() > 0) {
                        buf.append(indent(tableIndent)).append("},\n");
                    } else {
                        buf.append(indent(tableIndent)).append("}\n");
                    }
                }
                break;
            // Graph entries use the table layout and the same indents, adding xlo, xhi, xRange,
            // connect and rate on each page and color, scale, lo and hi lists in the display.
            case graph:
                for (GraphSpec vec : (Vector<GraphSpec>)model.graphs) {
                    buf.append(indent(curIndent)).append(String.format(Locale.US, "%s:\n", sanitizeName(vec.getName())));
                    int graphIndent = curIndent + INDENT_STEP;
                    entry = String.format(Locale.US, "{type: '%s', id: %d, seqno: %d, x: %s, y: %s,\n",
                                          ak.toString(), vec.order, vec.numericId, vec.posX, vec.posY);
                    buf.append(indent(graphIndent)).append(entry);
                    buf.append(indent(graphIndent)).append(" info: [\n");
                    graphIndent+= 2*INDENT_STEP;
                    for (GraphInfo info : (Vector<GraphInfo>)vec.pages) {
                        entry = String.format(Locale.US, "{title: '%s', comp: %s, collect: %s, type: '%s',\n",
                                              info.getName(), info.compDisplay, info.collectDisplay, info.graphType);
                        buf.append(indent(graphIndent)).append(entry);
                        graphIndent++;
                        entry = String.format(Locale.US, "xlo: %s, xhi: %s, xRange: %s, connect: %s, rate: %s,\n",
                                              info.minRange, info.maxRange, info.xRange, info.connectDots, info.rate);
                        buf.append(indent(graphIndent)).append(entry);
                        buf.append(indent(graphIndent)).append("display: {target: [");
                        graphIndent+= 2*INDENT_STEP + 2;
                        // The target and alias loops treat the displays as TableDisplaySpec and
                        // the later loops as GraphDisplay, so every entry must be castable to
                        // both.
                        for (TableDisplaySpec ds : (Vector<TableDisplaySpec>)info.displays) {
                            if (ds.source != null) {
                                buf.append(String.format(Locale.US, "%d", ds.source.order));
                            }
                            if (info.displays.indexOf(ds) < info.displays.size()-1) {
                                buf.append(", ");
                            }
                        }
                        buf.append("],\n");
                        buf.append(indent(graphIndent)).append("alias: [");
                        for (TableDisplaySpec ds : (Vector<TableDisplaySpec>)info.displays) {
                            buf.append(String.format(Locale.US, "'%s'", ds.displayLabel));
                            if (info.displays.indexOf(ds) < info.displays.size()-1) {
                                buf.append(", ");
                            }
                        }
                        buf.append("],\n");
                        buf.append(indent(graphIndent)).append("color: [");
                        for (GraphDisplay gd : (Vector<GraphDisplay>)info.displays) {
                            buf.append(gd.color);
                            if (info.displays.indexOf(gd) < info.displays.size()-1) {
                                buf.append(", ");
                            }
                        }
                        buf.append("],\n");
                        buf.append(indent(graphIndent)).append("scale: [");
                        for (GraphDisplay gd : (Vector<GraphDisplay>)info.displays) {
                            buf.append(String.format(Locale.US, "'%s'", gd.scale));
                            if (info.displays.indexOf(gd) < info.displays.size()-1) {
                                buf.append(", ");
                            }
                        }
                        buf.append("],\n");
                        buf.append(indent(graphIndent)).append("lo: [");
                        for (GraphDisplay gd : (Vector<GraphDisplay>)info.displays) {
                            buf.append(gd.rangeMin);
                            if (info.displays.indexOf(gd) < info.displays.size()-1) {
                                buf.append(", ");
                            }
                        }
                        buf.append("],\n");
                        buf.append(indent(graphIndent)).append("hi: [");
                        for (GraphDisplay gd : (Vector<GraphDisplay>)info.displays) {
                            buf.append(gd.rangeMax);
                            if (info.displays.indexOf(gd) < info.displays.size()-1) {
                                buf.append(", ");
                            }
                        }
                        buf.append("],\n");
                        buf.append(indent(graphIndent)).append("index: [");
                        for (GraphDisplay gd : (Vector<GraphDisplay>)info.displays) {
                            buf.append(gd.column);
                            if (info.displays.indexOf(gd) < info.displays.size()-1) {
                                buf.append(", ");
                            }
                        }
                        buf.append("]}\n");

                        graphIndent-= 2*INDENT_STEP + 2 + 1;
                        if (vec.pages.indexOf(info) < vec.pages.size()-1) {
                            buf.append(indent(graphIndent)).append("},\n");
                        } else {
                            buf.append(indent(graphIndent)).append("}\n");
                        }
                    }
                    graphIndent-= 1;
                    buf.append(indent(graphIndent)).append("]\n");
                    graphIndent-= 2*INDENT_STEP - 1;
                    // Unlike tables, the last graph always closes without a comma.
                    if (model.graphs.indexOf(vec) < model.graphs.size()-1) {
                        buf.append(indent(graphIndent)).append("},\n");
                    } else {
                        buf.append(indent(graphIndent)).append("}\n");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses the bracket-dropping form, so a collection of fewer than two elements is written
     * without brackets.
     */
    public static void writeNameList(Collection c, StringBuffer buf) {
        writeNameList(c, buf, true);
    }

    /**
     * Writes the names of the non-hidden elements in single quotes, comma separated and not
     * sanitized. With brace true and fewer than two elements in c the brackets are left out, and
     * an empty c gives an empty string; the count includes hidden elements, so two elements of
     * which one is hidden still print ['a']. With brace false the list always gets brackets.
     */
    public static void writeNameList(Collection c, StringBuffer buf, boolean brace) {
        buf.append(brace && c.size()<2?"":"[");
        boolean firstTime = true;
        for (Iterator iter = c.iterator(); iter.hasNext();) {
            ModelElement el = (ModelElement) iter.next();
            if (el.hidden)
                continue;

            if (firstTime) {
                firstTime = false;
            } else {
                buf.append(", ");
            }
            buf.append("'" + el.getName() + "'");
        }
        buf.append(brace && c.size()<2?"":"]");
    }

    /**
     * Trims and then replaces each space with an underscore, so " my var " becomes my_var; tabs
     * and other characters stay as they are, and null gives null.
     */
    public static String sanitizeName(String s) {
        return s==null ? null : s.trim().replace(' ', '_');
    }

    /**
     * Writes plain unquoted values, bracketed only when there are two or more.
     */
    private void writeValues(Collection vec, StringBuffer buf) {
        writeList(vec, buf, false, false);
    }

    /**
     * Writes each element's toString, comma separated, in single quotes when forceQuotes is set.
     * Brackets appear when forceBrackets is set or there is more than one element: 1 and 2 give
     * [1, 2], a lone 1 gives 1, and an empty collection without forceBrackets gives nothing. A
     * null element throws NullPointerException on toString.
     */
    void writeList(Collection vec, StringBuffer buf, boolean forceBrackets, boolean forceQuotes) {
        buf.append((forceBrackets || vec.size()>1) ? "[" : "");
        int i=0;
        for (Iterator iter = vec.iterator(); iter.hasNext(); i++) {
            Object id = iter.next();
            String s = id.toString();

            if (forceQuotes) {
                s = String.format(Locale.US, "'%s'", s);
            }
            buf.append(s);
            // The separator test uses the index counter, so every element but the last gets a
            // trailing ", ".
            if (i<vec.size()-1) {
                buf.append(", ");
            }
        }
        buf.append((forceBrackets || vec.size()>1) ? "]" : "");
    }

    // Splits the extra text into method, property/local and plain code sections, marked by "-----" lines
    private SectionText splitSections(String text, int indent) {
        // buff collects plain code, funcBuff method text and localsBuff property and local text;
        // property and local sections share one buffer.
        StringBuffer buff = new StringBuffer();
        StringBuffer funcBuff = new StringBuffer();
        StringBuffer localsBuff = new StringBuffer();

        // Text before the first separator line counts as plain code.
        StringBuffer currentBuff = buff;
        int currentIndent = 0;
        text = text.trim();
        // Returning the newline delimiters as tokens keeps the original line breaks in whichever
        // section is current, including the newline right after a separator line.
        StringTokenizer stk = new StringTokenizer(text, "\n", true);
        while (stk.hasMoreTokens()) {
            String tok = stk.nextToken();
            if (tok.equals("\n")) {
                currentBuff.append(tok);
                continue;
            }
            // Ordinary lines get the current section's indent: 0 for plain code, the given indent
            // for method and property sections.
            if (!tok.startsWith("-----")) {
                currentBuff.append(indent(currentIndent)).append(tok);
                continue;
            }

            // Separator words are read after splitting on spaces, dashes and tabs, so "-----
            // methods -----" and "-----Methods" both give methods.
            StringTokenizer stk1 = new StringTokenizer(tok, " -\t");
            // A separator made only of dashes and blanks switches back to plain code at indent 0.
            if (!stk1.hasMoreTokens()) {
                currentBuff = buff;
                currentIndent = 0;
                continue;
            }

            // Only the first word counts, case-insensitively; a separator with an unknown first
            // word is dropped and the current section continues.
            String token = stk1.nextToken();
            if (token.equalsIgnoreCase("method") || token.equalsIgnoreCase("methods")) {
                currentBuff = funcBuff;
                currentIndent = indent;
            } else if (token.equalsIgnoreCase("property") || token.equalsIgnoreCase("properties")) {
                currentBuff = localsBuff;
                currentIndent = indent;
            } else if (token.equalsIgnoreCase("local") || token.equalsIgnoreCase("locals")) {
                currentBuff = localsBuff;
                currentIndent = indent;
            }
        }
        // Each section is trimmed, which removes the indent from its first line; writeChip adds it
        // back. "x = 1;\n----- methods\nf: function() {}," gives methods "f: function() {}," and
        // plain code "x = 1;".
        return new SectionText(funcBuff.toString().trim(), localsBuff.toString().trim(), buff.toString().trim());
    }

    /**
     * Wrapper schema with thirteen format slots: project, schema name, the name before _values,
     * initial and prime values, chip name, base schema, the clock's start, stop, step and method,
     * the chip's inputs and extra components. Values written through %f get six decimals.
     */
    static final private String SCHEMA_TEMPLATE = "%s.defineSchema('%s', {\n" +
            "    specifies: \"CAPSULE\",\n" +
            "    components: {\n" +
            "        %s_values: {\n" +
            "           specifies: 'Variable',\n" +
            "           initial:  %f,\n" +
            "           prime:  %f,\n" +
            "        },\n" +
            "        %s: {\n" +
            "           specifies: 'ClockedChip',\n" +
            "           base: '%s',\n" +
            "           clock:  [%f, %f, %f, '%s'],\n" +
            "           inputs: {\n" +
            "%s" +
            "           },\n" +
            "        },\n" +
            "%s" +
            "    },\n" +
            "})\n\n";
    /**
     * Input pin component written for each outer batch term, with exp 0.0.
     */
    static final private String INPIN_TEMPLATE = "        %s: {\n" +
            "           specifies: 'InPin',\n" +
            "           exp: 0.0\n" +
            "        },\n";

    /**
     * One line of the chip's inputs, mapping a name to "Super." followed by a target name.
     */
    static final private String SUPER_TEMPLATE = "                %s: \"Super.%s\",\n";
    /**
     * Builds one wrapper schema. The last name in bodyTerms is this level's own term, held as
     * <term>_values with start as initial and stop as prime, and the earlier names become InPin
     * components. The chip runs subName on ss's clock, converted from thousandths by dividing by
     * 1000, and its inputs map every earlier term to Super.<term> and this level's term to
     * Super.<term>_values.
     */
    private String buildSuperSchema(String myName, String subName, SimSettings ss,
                                    Vector bodyTerms, double start, double stop) {
        String mainTerm = (String) bodyTerms.lastElement();
        // Removes the first element equal to the last name from the caller's vector; with unique
        // names that is the last element, leaving only the earlier terms.
        bodyTerms.remove(mainTerm);

        // Build inpins for arg terms
        StringBuffer inPins = new StringBuffer("");
        if (bodyTerms.size() > 0) {
            for (String term : (Vector<String>)bodyTerms) {
                inPins.append(String.format(Locale.US, INPIN_TEMPLATE,
                                           term.toString(), term.toString()));
            }
        }

        StringBuffer argsb = new StringBuffer();
        for (String term : (Vector<String>)bodyTerms) {
            argsb.append(String.format(Locale.US, SUPER_TEMPLATE, term, term));
        }
        // bodyTerms [a, b] give InPin a plus inputs a: "Super.a" and b: "Super.b_values".
        argsb.append(String.format(Locale.US, SUPER_TEMPLATE, mainTerm, mainTerm + "_values"));

        // start and stop fill the initial and prime values; writeBatchChip passes the term's
        // minValue and stepSize.
        String val = String.format(Locale.US, SCHEMA_TEMPLATE, projectName, myName,
                                   mainTerm, start, stop, subName,
                                   subName, ss.start/1000.0, ss.end / 1000.0, ss.dt / 1000.0, ss.method.toString(),
                                   argsb, inPins.toString());
        
        return val;
    }

    /**
     * Writes a model with batch terms as nested schemas: one wrapper per term, each running the
     * next level as a clocked chip, with the model's own schema, written by writeChip under its
     * sanitized name, as the innermost level. Every entry of sortedVars must be a TermSpec, or
     * toArray throws ArrayStoreException.
     */
    private void writeBatchChip(String name, Model model, StringBuffer buf, int i, StringBuffer aux,
                                StringBuffer footerStuff) {
        // Build code names for terms
        TermSpec[] terms = (TermSpec[])model.sortedVars.toArray(new TermSpec[0]);
        String[] termNodes = new String[terms.length];
        for (int t=0; t<terms.length; t++) {
            termNodes[t] = sanitizeName(terms[t].getName());
        }

        // Create chip nodes.
        // First node is the model's schema, the following are batch nodes for the terms,
        // and the last node is the body
        String[] nodes = new String[terms.length+1];
        // The outermost node keeps the name given by writeBlock, which is 'main' for the main
        // model.
        nodes[0] = name;
        // Node nd is named after term nd, so term 0 gets no batch node, since its level is the
        // outermost schema; with one term this loop does not run.
        for (int nd=1; nd<nodes.length-1; nd++) {
            nodes[nd] = termNodes[nd]+"_batch";
        }
        // The innermost node is the model body, named after the model.
        nodes[nodes.length-1] = sanitizeName(model.getName());

        // Build node specs
        SimSettings[] specs = new SimSettings[nodes.length];
        // specs[sp] is the clock of the level that iterates term sp; the last slot, for the body,
        // is filled below.
        for (int sp=0; sp<specs.length-1; sp++) {
            double low = terms[sp].minValue;
            double range = terms[sp].maxValue - low;
            // A stepSize of 0 makes numSteps infinite, or NaN when the range is also 0, and the
            // int cast below turns these into Integer.MAX_VALUE and 0.
            double numSteps = 1 + range/terms[sp].stepSize;
            // Each term loop runs numSteps = 1 + (maxValue - minValue) / stepSize discrete steps
            // of 1, stored in thousandths. Range 0 to 10 with step 2 gives 6 steps: end 6000, dt
            // 1000. floor drops any partial step.
            specs[sp] = new SimSettings(0, (int)(Math.floor(numSteps*1000)), 1000.0, null, Clock.Method.DISCRETE);
        }
        // The body runs on the model's own times as integer thousandths, truncated, so 0.0015
        // becomes 1. The method is looked up by exact constant name from model.method, and
        // Enum.valueOf throws IllegalArgumentException if no constant matches.
        specs[specs.length-1] = new SimSettings((int)(model.startTime*1000),
                (int)(model.stopTime*1000), model.stepTime*1000,
                null,
                Enum.valueOf(Clock.Method.class, model.method));

        // Write the batch schemas
        for (int b=0; b<terms.length; b++) {
            // Schema b receives the names of terms 0 to b; the last of them, term b, becomes its
            // own value variable and the rest its InPins.
            Vector localNames = new Vector();
            for (int k=0; k<=b; k++) {
                localNames.add(termNodes[k]);
            }
            // Schema b holds term b as its value variable and runs node b+1 as a clocked chip on
            // specs[b+1]. For terms a and b, the model's schema ('main' for the main model) holds a
            // and runs b_batch over b's step count, and b_batch holds b and runs the model body on
            // the model's own clock.
            String schema = buildSuperSchema(nodes[b], nodes[b+1], specs[b+1], localNames,
                                             terms[b].minValue, terms[b].stepSize);

            // Wrapper schemas are appended from outermost to innermost, before the body schema.
            buf.append(schema);
        }

        // Taken here for the header; it is the clock that iterates term 0, the outermost loop.
        SimSettings ss = specs[0];
        // writeChip also writes the body's defineAux block under the body's name, and sets the
        // header clock from the model when it is the main model.
        writeChip(nodes[nodes.length-1], model, buf, i, aux, footerStuff);
        
        // These assignments must follow writeChip. If the body is the main model, writeChip stores
        // its own start, stop and step, and the header has to use the outermost batch clock from
        // specs[0] instead. Other models leave the header clock alone.
        if (model.getName().equalsIgnoreCase(mainName)) {
            startTime = ss.start/1000.0;
            stopTime = ss.end/1000.0;
            dt = ss.dt/1000.0;
            clockName = ss.method.toString();
        }
    }

}
