/*
 * Rebuilds a saved project from SAX events, turning each recognised XML element into documents,
 * models, view nodes, edges, wires and display settings. startElement maps the tag to an
 * ElementKind and parses that element's attributes. It then either creates an object, storing it
 * in a lookup table or in a "current" field, or changes the object that a "current" field points
 * at. endElement completes the grouped pieces: it pastes a model's views, arrows and wires into
 * the model, stores finished displays, applies plug-in properties, and loads every model into the
 * document when the project closes. Because lookups happen while elements are read, the file must
 * list things before whatever refers to them. Nodes must come before the flows, arrows,
 * connections and displays that name their ids. A model must close before a chip or world names
 * it, a code model before its code chip, a label before its font and colours, and a table or graph
 * before its displays.
 */
package nova.xml;

import java.awt.Color;
import java.awt.Font;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Vector;

import javax.swing.JOptionPane;

import nova.Nova;
import nova.exception.ProjectException;
import nova.util.ComponentRegistry;
import nova.util.Pair;
import nova.util.WireSet;
import nova.visual.Document;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.CodeModel;
import nova.visual.doc.ConnectableItem;
import nova.visual.doc.DocComponent;
import nova.visual.doc.DocFlowItem;
import nova.visual.doc.DocItem;
import nova.visual.doc.SliderItem;
import nova.visual.doc.display.DisplayInfo;
import nova.visual.doc.display.GraphInfo;
import nova.visual.doc.util.UtilItem;
import nova.visual.view.AgentVectorNode;
import nova.visual.view.ArrowEdge;
import nova.visual.view.CellMatrixNode;
import nova.visual.view.CellNetworkNode;
import nova.visual.view.ChipNode;
import nova.visual.view.CodeChipNode;
import nova.visual.view.CommandNode;
import nova.visual.view.DInputNode;
import nova.visual.view.DOutputNode;
import nova.visual.view.FlowView;
import nova.visual.view.GraphNode;
import nova.visual.view.LabelView;
import nova.visual.view.NetWorldNode;
import nova.visual.view.SimWorldNode;
import nova.visual.view.SliderNode;
import nova.visual.view.SpinnerNode;
import nova.visual.view.StockNode;
import nova.visual.view.TableNode;
import nova.visual.view.TableView;
import nova.visual.view.TermNode;
import nova.visual.view.ViewNode;
import nova.visual.view.display.GraphDisplay;
import nova.visual.view.display.IndexedDisplay;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX reports each element on its own, so the fields below carry context from a parent element to
 * its children and from one model's elements to that model's end tag.
 */
class ProjectXmlHandler extends DefaultHandler
{
	// helper variables
	ElementKind elementKind = null;
	/**
	 * Set by the latest FLOW element; SOURCECLOUD and TARGETCLOUD children move the clouds of this
	 * flow.
	 */
	FlowView flowView = null;
	/**
	 * Set by the latest TABLE or GRAPH node. DISPLAYINFO and GRAPHINFO take its display list, and
	 * the DISPLAYS end tag calls displaysLoaded on it.
	 */
	TableView tableView = null;
	/**
	 * Created at a DISPLAYINFO or GRAPHINFO start, filled by INDEXEDOBJ, TABLEDISPLAY and
	 * GRAPHDISPLAY children, and stored into the table's display list at that element's end.
	 */
	DisplayInfo currentDisplay = null;
	/**
	 * Target of the FONT, BGCOL and FGCOL children and of the LABEL end tag, which calls complete
	 * on it.
	 */
	LabelView labelView = null;
	/**
	 * The plug-in built by the latest PLUGIN or GRIDPLUGIN element; the PROPERTIES end tag hands
	 * it the collected entries.
	 */
	DocComponent currentDocComponent = null;
	/**
	 * Item of the most recently created node; PHANTOM and COMMENT children act on it. LABEL does
	 * not change it.
	 */
	DocItem currentItem = null;
	/**
	 * Flat list that alternates keys and values: entries (a,1) then (b,2) give [a, 1, b, 2].
	 * Cleared at each PROPERTIES start.
	 */
	Vector propertyValues = new Vector();
	/**
	 * Slot the next finished display goes into. Reset to 0 when DISPLAYS opens and incremented
	 * after each DISPLAYINFO or GRAPHINFO closes.
	 */
	int displayIndex = 0;

	/**
	 * Maps boxed item id to view node for the model being read. It is recreated at each MODEL
	 * start, so ids only need to be unique within one model. Flows, arrows, connections and
	 * displays resolve their ids here, and the model end pastes all of its values.
	 */
	Hashtable viewsById;
	/**
	 * Code models keyed by base name. Created at PROJECT start, filled by CODEMODEL, read by
	 * CODECHIP, and passed to loadModels when the project closes.
	 */
	Hashtable codeModels;
	/**
	 * Arrow edges for the current model. The linked set keeps them in file order and ignores an
	 * edge equal to one already added. It is replaced at each MODEL start.
	 */
	HashSet connections = new LinkedHashSet();

	// attribute settings store
	private SettingsStore settings = new SettingsStore();
	
	/**
	 * Receives the results (document, model, wires, models, modelsByName) and supplies owner,
	 * frame and the pin-reference parser used by ARROW.
	 */
	final DocumentReader loader;
	
	ProjectXmlHandler(DocumentReader l) {
		loader = l;
	}
	
    /**
     * The locator is discarded; nothing in this handler reports positions within the file.
     */
    @Override
	public void setDocumentLocator(Locator locator)
    {
    }

    // Event handlers.
    @Override
	public void startDocument()
    {
    	// Clears the model and wire set so that neither exists until the first MODEL element
    	// creates fresh ones.
    	loader.model = null;
    	loader.wires = null;
    }

    /**
     * Reads every attribute the format knows, whatever the element; getValue returns null for
     * absent ones. It then finds the element kind and builds or changes objects for it. Required
     * attributes are parsed without checks, so a missing or malformed value throws an unchecked
     * exception out of the parse.
     */
    @Override
	public void startElement(String qNamespaceURI, String localName,
                             String qName, Attributes attr) throws SAXException
    {
        // Get attributes.
        String id_attstr = attr.getValue("", "id");
        String name_attstr = attr.getValue("", "name");
        String locked_attstr = attr.getValue("", "locked");
        String base_attstr = attr.getValue("", "base");
        String seqno_attstr = attr.getValue("", "seqNo");
        String script_attstr = attr.getValue("", "script");
        String x_attstr = attr.getValue("", "x");
        String y_attstr = attr.getValue("", "y");
        String altX_attstr = attr.getValue("", "altX");
        String altY_attstr = attr.getValue("", "altY");
        String width_attstr = attr.getValue("", "width");
        String height_attstr = attr.getValue("", "height");
        String sourceId_attstr = attr.getValue("", "sourceId");
        String targetId_attstr = attr.getValue("", "targetId");
        String sPin_attstr = attr.getValue("", "sPin");
        String tPin_attstr = attr.getValue("", "tPin");
        String history_attstr = attr.getValue("", "history");
        String noNeg_attstr = attr.getValue("", "noNeg");
        String lo_attstr = attr.getValue("", "lo");
        String hi_attstr = attr.getValue("", "hi");
        String value_attstr = attr.getValue("", "value");
        String initializer_attstr = attr.getValue("", "initializer");
        String cellInitializer_attstr = attr.getValue("", "cellInitializer");
        String agentInitializer_attstr = attr.getValue("", "agentInitializer");
        String nodeInitializer_attstr = attr.getValue("", "nodeInitializer");
        String dec_attstr = attr.getValue("", "dec");
        String elo_attstr = attr.getValue("", "elo");
        String ehi_attstr = attr.getValue("", "ehi");
        String evalue_attstr = attr.getValue("", "evalue");
        String edec_attstr = attr.getValue("", "edec");
        String exponent_attstr = attr.getValue("", "exponent");
        String pinNo_attstr = attr.getValue("", "pinNo");
        String exp_attstr = attr.getValue("", "exp");
        String biflow_attstr = attr.getValue("", "biflow");
        String pagesize_attstr = attr.getValue("", "pagesize");
        String title_attstr = attr.getValue("", "title");       
        String index_attstr = attr.getValue("", "index");
        String type_attstr = attr.getValue("", "type");
        String unique_attstr = attr.getValue("", "unique");
        String compDisplay_attstr = attr.getValue("", "compDisplay");
        String agent_attstr = attr.getValue("", "agents");
        String xRange_attstr = attr.getValue("", "xRange");
        String manualColors_attstr = attr.getValue("", "manualColors");
        String connect_attstr = attr.getValue("", "connect");
        String dotsize_attstr = attr.getValue("", "dotsize");
        String postProc_attstr = attr.getValue("", "postProc");
        String scale_attstr = attr.getValue("", "scale");
        String color_attstr = attr.getValue("", "color");
        String xlo_attstr = attr.getValue("", "xlo");
        String xhi_attstr = attr.getValue("", "xhi");
        String xunit_attstr = attr.getValue("", "xunit");
        String yunit_attstr = attr.getValue("", "yunit");
        String downKey_attstr = attr.getValue("", "downKey");
        String upKey_attstr = attr.getValue("", "upKey");
        String pinned_attstr = attr.getValue("", "pinned");
        String alias_attstr = attr.getValue("", "alias");
        String cacheable_attstr = attr.getValue("", "cacheable");
        String inputs_attstr = attr.getValue("", "inputs");
        String outputs_attstr = attr.getValue("", "outputs");
        String graphterm_attstr = attr.getValue("", "graphterm");
        String head0_attstr = attr.getValue("", "head0");
        String rate_attstr = attr.getValue("", "rate");
        String delta_attstr = attr.getValue("", "delta");
        String speed_attstr = attr.getValue("", "speed");
        String actionPaneSplit_attstr = attr.getValue("", "actionPaneSplit");
        String mainPaneSplit_attstr = attr.getValue("", "mainPaneSplit");
        String bot_attstr = attr.getValue("", "bot");
        String top_attstr = attr.getValue("", "top");
        String method_attstr = attr.getValue("", "method");
        String model_attstr = attr.getValue("", "model");
        String args_attstr = attr.getValue("", "args");
        String results_attstr = attr.getValue("", "results");
        String statics_attstr = attr.getValue("", "statics");
        String body_attstr = attr.getValue("", "body");
        String dri_attstr = attr.getValue("", "dri");
        String cellmodel_attstr = attr.getValue("", "cellmodel");
        String agentmodel_attstr = attr.getValue("", "agentmodel");
        String nodemodel_attstr = attr.getValue("", "nodemodel");
        String size_attstr = attr.getValue("", "size");
        String key_attstr = attr.getValue("", "key");
        String className_attstr = attr.getValue("", "className");
        String discrete_attstr = attr.getValue("", "discrete");
        String localvar_attstr = attr.getValue("", "localvar");
        String length_attstr = attr.getValue("", "length");
        String rows_attstr = attr.getValue("", "rows");
        String cols_attstr = attr.getValue("", "cols");
        String spotrow_attstr = attr.getValue("", "spotrow");
        String spotcol_attstr = attr.getValue("", "spotcol");
        String spotagent_attstr = attr.getValue("", "spotagent");
        String spotnode_attstr = attr.getValue("", "spotnode");
        String count_attstr = attr.getValue("", "count");
        String node_attstr = attr.getValue("", "nodes");
        String connector_attstr = attr.getValue("", "connector");
        String canvastype_attstr = attr.getValue("", "canvastype");
        String captured_attstr = attr.getValue("", "captured");
        String mainmodel_attstr = attr.getValue("", "mainmodel");
        String text_attstr = attr.getValue("", "text");
        String family_attstr = attr.getValue("", "family");
        String style_attstr = attr.getValue("", "style");
        String hex_attstr = attr.getValue("", "hex");
        String property_attstr = attr.getValue("", "property");
        String interactive_attstr = attr.getValue("", "interactive");
        String clocked_attstr = attr.getValue("", "clocked");
        String soft_attstr = attr.getValue("", "soft");
        String batched_attstr = attr.getValue("", "batched");
        String batchOrder_attstr = attr.getValue("", "batchOrder");
        String phantomId_attstr = attr.getValue("", "phantomId");
        String precision_attstr = attr.getValue("", "precision");
        String travel_attstr = attr.getValue("", "travel");
        String sourcePhantomId_attstr = attr.getValue("", "sourcePhantomId");
        String targetPhantomId_attstr = attr.getValue("", "targetPhantomId");
        String r_attstr = attr.getValue("", "r");
        String g_attstr = attr.getValue("", "g");
        String b_attstr = attr.getValue("", "b");
        String webSited_attstr = attr.getValue("", "webSited");
        String includeDoc_attstr = attr.getValue("", "includeDoc");
        String webLabel_attstr = attr.getValue("", "webLabel");
        String directory_attstr = attr.getValue("", "directory");
        
        // Tags are matched without regard to case. An unknown tag is skipped here, but SAX still
        // reports its children, and those are handled normally if they are known.
        ElementKind element = findElementKind(qName);
        
        if (element == null)
        	return;	// ignore unknown elements
        
        // A missing or empty base falls back to name. For example, name="Stock1" with no base
        // gives base "Stock1". If name is also absent, base keeps its original null or empty
        // value.
        if (base_attstr == null || base_attstr.isEmpty())
            base_attstr = (name_attstr != null) ? name_attstr : base_attstr;

        // Handle integer values
        int itemId = id_attstr == null ? 0 : Integer.parseInt(id_attstr);
        // These four integers and the id default to 0 when absent; text that is not a valid
        // integer throws NumberFormatException.
        int seqno = seqno_attstr == null ? 0 : Integer.parseInt(seqno_attstr);
        int x = x_attstr == null ? 0 : Integer.parseInt(x_attstr);
        int y = y_attstr == null ? 0 : Integer.parseInt(y_attstr);
        int width = width_attstr == null ? 0 : Integer.parseInt(width_attstr);
        int height = height_attstr == null ? 0 : Integer.parseInt(height_attstr);
        
        switch(element)
        {   	
        case PROJECT:
            // Without a stored split, the bottom divider default is taken from the array entry
            // chosen by the ordinal of the preferred display mode.
            int splitPos = (mainPaneSplit_attstr == null) ?
                    NVFrame.BOTTOM_DIVIDER_LOCATIONS[Nova.preferences.displayMode.ordinal()]
                    : Integer.parseInt(mainPaneSplit_attstr);
            loader.document =
                    new Document(name_attstr, loader.owner, splitPos, false);
            // Boolean.parseBoolean is true only for "true" in any case; any other text, or null,
            // leaves the document unlocked.
            if (locked_attstr != null &&
                    Boolean.parseBoolean(locked_attstr)) {
                loader.document.setLocked(true);
            }
            // The web-sited flag, and the include-doc flag under it, end up false when webSited is
            // absent, even if includeDoc says true.
            loader.document.setWebSited(webSited_attstr != null &&
                    Boolean.parseBoolean(webSited_attstr));
            // the documentation flag is only read when the web-sited attribute is present
            loader.document.setIncludeDoc(webSited_attstr != null &&
                    Boolean.parseBoolean(includeDoc_attstr));
            // Fresh tables for this project. The models vector collects finished models in file
            // order, and modelsByName lets chips and worlds find a model by display name.
            codeModels = new Hashtable();
            loader.models = new Vector();
            loader.modelsByName = new Hashtable();
            break;
            
        case SCRIPT:
            // Needs a PROJECT element to have opened first, since loader.document is null until
            // then.
            loader.document.setScript(value_attstr);
            break;
            
        case MODEL:
            // set up helper hashtables
            viewsById = new Hashtable();
            // Ids and arrows from an earlier model must not leak into this one, so both tables
            // start empty here.
            connections = new LinkedHashSet();
            
            // restore all dialog settings from file
            int bot          = Integer.parseInt(bot_attstr);
            // bot, top, delta and speed are required. Integer.parseInt(null) throws
            // NumberFormatException and Double.parseDouble(null) throws NullPointerException.
            int top          = Integer.parseInt(top_attstr);
            double delta        = Double.parseDouble(delta_attstr);
            int speed        = Integer.parseInt(speed_attstr);
            // DRI defaults to 1 when absent. captured and mainmodel default to false.
            int DRI          = (dri_attstr == null) ? 1 : Integer.parseInt(dri_attstr);
            boolean captured = (captured_attstr == null) ? false : Boolean.parseBoolean(captured_attstr);
            boolean mainmodel = (mainmodel_attstr == null) ? false : Boolean.parseBoolean(mainmodel_attstr);
            int splitPos1 = (actionPaneSplit_attstr == null) ?
                    NVFrame.TOP_DIVIDER_LOCATIONS[Nova.preferences.displayMode.ordinal()]
                    : Integer.parseInt(actionPaneSplit_attstr);
            // Becomes the current model. The WireSet made next collects this model's CONNECTION
            // pins until the model end tag passes it to pasteDocuments.
            loader.model = new Model(loader.document, base_attstr, seqno, bot,
                    top, delta, speed, splitPos1, captured, mainmodel, method_attstr, DRI);
            // create new connection set
            loader.wires = new WireSet();
            // The model script is optional and stays unset when absent.
            if (script_attstr != null) {
                loader.model.setScript(script_attstr);
            }
            break;
        
        case STOCK:
        	
        	// Store attributes for stock nodes in the current settings
        	
            Boolean noNeg = Boolean.parseBoolean(noNeg_attstr);            
            // noNeg needs no null check because parseBoolean(null) is false. history has no
            // default, so a stock without it fails the parse.
            Boolean travel = travel_attstr == null ? false :
                Boolean.parseBoolean(travel_attstr);            
            Boolean discrete = discrete_attstr == null ? false :
                Boolean.parseBoolean(discrete_attstr);            
            Boolean localvar = localvar_attstr == null ? false :
                Boolean.parseBoolean(localvar_attstr);
            Integer historyLength = Integer.parseInt(history_attstr);
            
            // Keys and values pair by position, so both arrays must list the same number of
            // entries in the same order.
            recordAttributes(new String[]{"noNeg", "history", "exp",
            	"discrete", "travel", "localvar"},
            	new Object[]{noNeg, historyLength, exp_attstr,
            		discrete, travel, localvar});            
            
            // Create and store a new node.
            
            StockNode stockNode =
            	new StockNode(itemId, base_attstr, seqno, x, y,
            			width, height, settings, loader.frame);
            // Remembered so that PHANTOM and COMMENT children of this stock reach its item.
            currentItem = stockNode.getStockItem();
            // Registered under its id so that FLOW elements later in the model can attach to it.
            viewsById.put(itemId, stockNode);            
            break;
           
        case TERM:
        	// graphterm, property, interactive and batched default to false. precision, bot, top,
        	// delta and batchOrder default to zero when absent.
        	Boolean graphTerm = Boolean.parseBoolean(graphterm_attstr);
            Boolean property = property_attstr == null ? false :
                Boolean.parseBoolean(property_attstr);
            Boolean interactive = interactive_attstr == null ? false :
                Boolean.parseBoolean(interactive_attstr);
            Integer term_precision = precision_attstr == null ? 0 : Integer.parseInt(precision_attstr);
            boolean batched = (batched_attstr == null) ? 
                    false : Boolean.parseBoolean(batched_attstr);
            int termbot = bot_attstr == null ? 0 : Integer.parseInt(bot_attstr);
            int termtop = top_attstr == null ? 0 : Integer.parseInt(top_attstr);
            double deltaVal = delta_attstr == null ? 0.0 : Double.parseDouble(delta_attstr);
            int batchOrder = batchOrder_attstr == null ? 0 : Integer.parseInt(batchOrder_attstr);
              
            // The ten keys and ten values line up one to one; "top" carries termtop even though
            // bot is parsed first.
            recordAttributes(new String[]{"graphTerm", "property", "interactive",
            	"exp", "precision", "batched", "top", "bot", "delta", "batchOrder"},
                new Object[]{graphTerm, property, interactive,
                	exp_attstr, term_precision, batched, termtop, termbot, deltaVal, batchOrder});
            
            // Create and store a new node. 
            
            TermNode termNode =
            	new TermNode(itemId, base_attstr, seqno, x, y,
            			width, height, settings, loader.frame);
            currentItem = termNode.getTermItem();
            viewsById.put(itemId, termNode);            
            break;
              
        case COMMAND:
            // postProc defaults to false. exp is recorded as given, so an absent expression is
            // stored as null.
            Boolean postProc =
                    postProc_attstr == null ? false : Boolean.parseBoolean(postProc_attstr);

            recordAttributes(new String[]{"exp", "postProc"},
            		new Object[]{exp_attstr, postProc});

            CommandNode commandNode =
            	new CommandNode(itemId, base_attstr,seqno,
            			x, y, width, height, settings, loader.frame);
            currentItem = commandNode.getCommandItem();
            viewsById.put(itemId, commandNode);
            break;
            
        case TABLE:
            Integer altX = altX_attstr == null ? 0 : Integer.parseInt(altX_attstr);
            Integer altY = altY_attstr == null ? 0 : Integer.parseInt(altY_attstr);
            // pagesize is required for tables; altX, altY and pinned have defaults.
            Integer pagesize = Integer.parseInt(pagesize_attstr);
            Boolean pinned = pinned_attstr == null ? false : Boolean.parseBoolean(pinned_attstr);
            
            recordAttributes(new String[]{"pagesize", "altX", "altY", "pinned", "head0"},
            	new Object[]{pagesize, altX, altY, pinned, head0_attstr});
            
            // Also assigned to tableView so that the DISPLAYS, DISPLAYINFO and GRAPHINFO elements
            // that follow attach to this table.
            tableView = new TableNode(itemId, base_attstr, seqno, x,
            		y, width, height, settings, loader.frame);
            currentItem = tableView.getDocItem();
            viewsById.put(itemId, tableView);
            break;

        case GRAPH:
            // Reuses the variables declared under TABLE, because all cases share one switch scope.
            // Graphs record the same keys as tables except head0.
            altX = altX_attstr == null ? 0 : Integer.parseInt(altX_attstr);
            altY = altY_attstr == null ? 0 : Integer.parseInt(altY_attstr);
            pagesize = Integer.parseInt(pagesize_attstr);
            pinned = pinned_attstr == null ? false : Boolean.parseBoolean(pinned_attstr);
            
            recordAttributes(new String[]{"pagesize", "altX", "altY", "pinned"},
                new Object[]{pagesize, altX, altY, pinned});
            
            tableView = new GraphNode(itemId, base_attstr, seqno, x,
            		y, width, height, settings, loader.frame);
            currentItem = tableView.getDocItem();
            viewsById.put(itemId, tableView);
            break;
              
        case SLIDER:
            // lo, hi, value and dec are required. The two key codes stay null rather than 0 when
            // absent, so the binding test below can tell them apart.
            Double lo = Double.parseDouble(lo_attstr);
            Double hi = Double.parseDouble(hi_attstr);
            Double value = Double.parseDouble(value_attstr);
            Integer dec = Integer.parseInt(dec_attstr);
            Integer downKey = (downKey_attstr == null) ? null : Integer.parseInt(downKey_attstr);
            Integer upKey = (upKey_attstr == null) ? null : Integer.parseInt(upKey_attstr);
            altX = altX_attstr == null ? 0 : Integer.parseInt(altX_attstr);
            altY = altY_attstr == null ? 0 : Integer.parseInt(altY_attstr);
            pinned = pinned_attstr == null ? false : Boolean.parseBoolean(pinned_attstr);

            recordAttributes(new String[]{"lo", "hi", "value", "dec", "altX",
            	"altY", "pinned", "downKey", "upKey", "webLabel"},
            	new Object[]{lo, hi, value, dec, altX, altY, pinned, downKey,
            		upKey, webLabel_attstr});
            
            // Create and store a new node.
            
            SliderNode sliderNode =
            	new SliderNode(itemId, base_attstr,seqno,  x,y,
            			width,height,settings,loader.frame);
            viewsById.put(itemId, sliderNode);
            currentItem = sliderNode.getSliderItem();
            
            // Binding needs both keys. A file with only one key still records it in the settings
            // but binds nothing.
            if (downKey != null && upKey != null)
           	 loader.document.getKeyBindings().bindSlider((SliderItem)currentItem,
           			 downKey, upKey);
            break;
            
        case SPINNER:
        	
        	// Get attributes.
        	
            lo = Double.parseDouble(lo_attstr);
            // Spinners need the plain range (lo, hi, value, dec) and the exponent range (elo, ehi,
            // evalue, edec, exponent); a missing one stops the parse.
            hi = Double.parseDouble(hi_attstr);
            value = Double.parseDouble(value_attstr);
            dec = Integer.parseInt(dec_attstr);
            double elo = Double.parseDouble(elo_attstr);
            double ehi = Double.parseDouble(ehi_attstr);
            double evalue = Double.parseDouble(evalue_attstr);
            int edec = Integer.parseInt(edec_attstr);
            double exponent = Double.parseDouble(exponent_attstr);
            downKey = downKey_attstr==null ? null : Integer.parseInt(downKey_attstr);
            upKey = upKey_attstr==null ? null : Integer.parseInt(upKey_attstr);
            altX = altX_attstr == null ? 0 : Integer.parseInt(altX_attstr);
            altY = altY_attstr == null ? 0 : Integer.parseInt(altY_attstr);
            pinned = pinned_attstr == null ? false : Boolean.parseBoolean(pinned_attstr);

            recordAttributes(new String[]{"lo", "hi", "value", "dec", "elo",
            	"ehi", "edec", "evalue", "exponent", "altX", "altY", "pinned",
            	"downKey", "upKey", "webLabel"},
                new Object[]{lo, hi, value, dec, elo, ehi, edec, evalue,
                	exponent, altX, altY, pinned, downKey, upKey, webLabel_attstr});
            
            // Create and store a new node.
            
            SpinnerNode spinnerNode =
            	new SpinnerNode(itemId, base_attstr, seqno, x, y,
            			width, height, settings, loader.frame);
            viewsById.put(itemId, spinnerNode);
            currentItem = spinnerNode.getSpinnerItem();
            
            // Same rule as sliders: both key codes are needed before the spinner gets a key
            // binding.
            if (downKey != null && upKey != null)
           	 loader.document.getKeyBindings().bindSpinner((DocFlowItem)currentItem,
           			 downKey, upKey);
            break;

        case DINPUT:

            // Get attributes.
            
            Integer pinNo = Integer.parseInt(pinNo_attstr);
            // pinNo is required. The other input flags and numbers fall back to false or zero, the
            // same defaults used for terms.
            Integer dinput_precision = precision_attstr == null ? 0 : Integer.parseInt(precision_attstr);
            property = property_attstr == null ? false :
                Boolean.parseBoolean(property_attstr);
            interactive = interactive_attstr == null ? false :
                Boolean.parseBoolean(interactive_attstr);
            batched = (batched_attstr == null) ? 
            		false : Boolean.parseBoolean(batched_attstr);
            int dinputbot =
            	bot_attstr == null ? 0 : Integer.parseInt(bot_attstr);
            int dinputtop =
            	top_attstr == null ? 0 : Integer.parseInt(top_attstr);
            double dinputdelta =
            	delta_attstr == null ? 0.0 : Double.parseDouble(delta_attstr);
            batchOrder = batchOrder_attstr == null ? 0 : Integer.parseInt(batchOrder_attstr);

            recordAttributes(new String[]{"pinNo", "property", "interactive", "exp",
           		"precision", "batched", "bot", "top", "delta", "batchOrder"},
                new Object[]{pinNo, property, interactive, exp_attstr, dinput_precision, batched,
                	dinputbot, dinputtop, dinputdelta, batchOrder});
            
            // Create and store a new node.
            
            DInputNode dInputNode =
            	new DInputNode(itemId, base_attstr, seqno, x, y,
            			settings, loader.frame);
            // Input and output nodes are built without width and height, so any size attributes on
            // these elements are ignored.
            viewsById.put(itemId, dInputNode);
            currentItem = dInputNode.getInputItem();
            break;
            
        case DOUTPUT:
            
            // Get attributes.
            
             pinNo =
            	Integer.parseInt(pinNo_attstr);
             // Only pinNo, property and exp are recorded for outputs.
             property = property_attstr == null ? false :
                Boolean.parseBoolean(property_attstr);

            recordAttributes(new String[]{"pinNo", "property", "exp"},
            	new Object[]{pinNo, property, exp_attstr});
            
            // Create and store a new node.
            
            DOutputNode dOutputNode =
            	new DOutputNode(itemId, base_attstr, seqno, x, y,
            			settings, loader.frame);
            viewsById.put(itemId, dOutputNode);
            currentItem = dOutputNode.getOutputItem();
            break;
            
        case CHIP:
        	
        	// Get attributes.
        	
            boolean clocked = clocked_attstr == null ? false :
                Boolean.parseBoolean(clocked_attstr);
            boolean soft = soft_attstr == null ? false :
                Boolean.parseBoolean(soft_attstr);
            // Absent bot, top and delta become zero, and clocked and soft become false; method is
            // recorded as given, null included.
            int chipbot = bot_attstr == null ? 0 : Integer.parseInt(bot_attstr);
            int chiptop = top_attstr == null ? 0 : Integer.parseInt(top_attstr);
            double chipdelta = delta_attstr == null ? 0.0 :
                Double.parseDouble(delta_attstr);

            recordAttributes(new String[]{"clocked", "soft", "bot", "top", "delta", "method"},
            	new Object[]{clocked, soft, chipbot, chiptop, chipdelta, method_attstr});
            
            // Create and store a new node.
            
            ChipNode chipNode =
            	new ChipNode(itemId, base_attstr, seqno, x, y,
            			width, height, settings, loader.frame);
            // modelsByName is filled only when a MODEL element closes. The chip's model must
            // therefore close earlier in the file, or the lookup yields null.
            chipNode.setModel((Model) loader.modelsByName.get(model_attstr));
            currentItem = chipNode.getDocItem();
            viewsById.put(itemId, chipNode);
            break;
            
        case CODEMODEL:
            // Unlike the other flags, cacheable defaults to true when absent.
            Boolean cacheable = cacheable_attstr == null ? true : Boolean.parseBoolean(cacheable_attstr);
            postProc = postProc_attstr == null ? false : Boolean.parseBoolean(postProc_attstr);
          
            recordAttributes(new String[]{
            	"args", "results", "statics", "body",
            	"cacheable", "postProc"},
                new Object[]{args_attstr, results_attstr,
            		statics_attstr, body_attstr,
            		cacheable, postProc});
           
            // A ProjectException from creating the code model is wrapped in a SAXException, which
            // ends the whole parse.
            try {
            	CodeModel codeModel = CodeModel.create(base_attstr, loader.document);
                codeModel.applySettings(settings);
                // Keyed by base name, so a later code model with the same name replaces the
                // earlier entry.
                codeModels.put(base_attstr, codeModel);
            } catch (ProjectException nce) {
                throw new SAXException(nce);
            }
            break;
            
        case CODECHIP:
            // Found by the chip's own base name, so the CODEMODEL with that name must come first.
            // The object found, or null, is handed to the chip through the settings.
            CodeModel codeModel = (CodeModel) codeModels.get(base_attstr);
            recordAttributes(new String[]{"codeModel"}, new Object[]{codeModel});
            CodeChipNode codeChipNode =
            	new CodeChipNode(itemId, base_attstr, seqno,
            			x, y, width, height, settings, loader.frame);
            ComponentRegistry registry = loader.document.getComponentRegistry();
            // Unlike a code model failure, a registration failure only shows a dialog; the chip is
            // still added and loading goes on.
            try {
            	registry.register(codeModel);
            } catch (ProjectException e) {
                JOptionPane.showMessageDialog(loader.frame, e.getMessage(), "Load Error", JOptionPane.ERROR_MESSAGE);
            }
            currentItem = codeChipNode.getDocItem();
            viewsById.put(itemId, codeChipNode);
            break;
            
        case CELLMATRIX:

            // Get attributes.
            
            int rows = Integer.parseInt(rows_attstr);
            // rows and cols are required. The spot position defaults to 0,0, hex to false and
            // clocked to true.
            int cols = Integer.parseInt(cols_attstr);
            int spotrow = (spotrow_attstr == null) ? 0 : Integer.parseInt(spotrow_attstr);
            int spotcol = (spotcol_attstr == null) ? 0 : Integer.parseInt(spotcol_attstr);
            Boolean hex = (hex_attstr == null) ? false : Boolean.parseBoolean(hex_attstr);
            clocked = clocked_attstr == null ? true :
                Boolean.parseBoolean(clocked_attstr);
            // An absent model attribute gives null without a lookup; an unknown name also gives
            // null through the lookup.
            Model cellModel =
            	model_attstr == null ? null :
        		(Model)loader.modelsByName.get(model_attstr);

            recordAttributes(new String[]{"rows", "cols", "spotrow", "spotcol",
            	"clocked", "model", "hex", "initializer"},
                new Object[]{rows,cols,spotrow, spotcol,
                	clocked, cellModel, hex, initializer_attstr});
            
            // Create and store a new node.
            
            CellMatrixNode cellMatrixNode =
            	new CellMatrixNode(itemId, base_attstr, seqno, x, y,
            			width, height, settings, loader.frame);
            viewsById.put(itemId, cellMatrixNode);
            currentItem = cellMatrixNode.getMatrixItem();
            break;
            
        case CELLNETWORK:
        // Both network kinds share this code and build the same node type.
        case NODENETWORK:

             // Get attributes.
        	
            int count = Integer.parseInt(count_attstr );
            int spotnode = (spotnode_attstr == null) ? 0 : Integer.parseInt(spotnode_attstr);
            // An absent connector becomes the four-letter string "null", not a null reference.
            String connector = (connector_attstr == null) ? "null" : connector_attstr;
            clocked = clocked_attstr == null ? true : Boolean.parseBoolean(clocked_attstr);
            Model nodeModel =
            	model_attstr == null ? null :
        		(Model)loader.modelsByName.get(model_attstr);
            
            recordAttributes(new String[]{"count", "spotnode", "connector",
                "clocked", "model", "initializer"},
            	new Object[]{count, spotnode, connector,
            		clocked, nodeModel, initializer_attstr});
            
            // Create and store a new node.
            
            CellNetworkNode cellNetworkNode =
            	new CellNetworkNode(itemId, base_attstr, seqno, x, y,
            			width, height, settings, loader.frame);
            viewsById.put(itemId, cellNetworkNode);
            currentItem = cellNetworkNode.getNetworkItem();
            break;
            
        case AGENTVECTOR:

             // Get attributes.
        	
            rows = Integer.parseInt(rows_attstr);
            cols = Integer.parseInt(cols_attstr);
            // length is recorded as its raw string, while rows and cols are parsed and required.
            // clocked defaults to true and discrete to false.
            int spotagent = (spotagent_attstr == null) ? 0 :
            	Integer.parseInt(spotagent_attstr);
            clocked = clocked_attstr == null ? true :
                Boolean.parseBoolean(clocked_attstr);
            discrete = discrete_attstr == null ? false :
                    Boolean.parseBoolean(discrete_attstr);
            Model agentModel =
            	model_attstr == null ? null :
        		(Model)loader.modelsByName.get(model_attstr);

            recordAttributes(new String[]{"length", "rows", "cols", "spotagent",
            	"clocked", "model", "initializer", "discrete"},
                new Object[]{length_attstr, rows,cols, spotagent,
                	clocked, agentModel, initializer_attstr, discrete});

            // Create and store a new node.
            
            AgentVectorNode agentVectorNode =
            	new AgentVectorNode(itemId, base_attstr, seqno, x, y,
            			width, height, settings, loader.frame);
            viewsById.put(itemId, agentVectorNode);
            currentItem = agentVectorNode.getAgentItem();
            break;
            
        case SIMWORLD:

            // Get attributes.
        	
            rows = Integer.parseInt(rows_attstr);
            cols = Integer.parseInt(cols_attstr);
            spotrow = (spotrow_attstr == null) ? 0 : Integer.parseInt(spotrow_attstr);
            spotcol = (spotcol_attstr == null) ? 0 : Integer.parseInt(spotcol_attstr);
            spotagent = (spotagent_attstr == null) ? 0 :
            	Integer.parseInt(spotagent_attstr);
            clocked = clocked_attstr == null ? true :
                Boolean.parseBoolean(clocked_attstr);
            hex = (hex_attstr == null) ? false : Boolean.parseBoolean(hex_attstr);
            discrete = discrete_attstr == null ? false :
                    Boolean.parseBoolean(discrete_attstr);
            // A world needs two models, one for cells and one for agents, each looked up
            // separately by name and each optional.
            cellModel =
            	cellmodel_attstr == null ? null :
        		(Model)loader.modelsByName.get(cellmodel_attstr);
            agentModel =
            	agentmodel_attstr == null ? null :
        		(Model)loader.modelsByName.get(agentmodel_attstr);

            recordAttributes(new String[]{"length", "rows", "cols", "spotrow", "spotcol",
            	"spotagent", "clocked", "agentmodel", "cellmodel", "cellInitializer", "agentInitializer",
            	"hex", "discrete"},
                new Object[]{length_attstr, rows, cols, spotrow, spotcol,
                	spotagent, clocked, agentModel, cellModel, cellInitializer_attstr, agentInitializer_attstr,
                	hex, discrete});

            // Create and store a new node.
            
            SimWorldNode simWorldNode =
            	new SimWorldNode(itemId, base_attstr, seqno, x,y,
            			width,height,settings,loader.frame);
            currentItem = simWorldNode.getDocItem();
            viewsById.put(itemId, simWorldNode);
            break;
            
        case NETWORLD:

             // Get attributes.
        	
        	int nodes = Integer.parseInt(node_attstr);
        	spotnode = spotnode_attstr == null ? 0 :
            	Integer.parseInt(spotnode_attstr);
            spotagent = spotagent_attstr == null ? 0 :
            	Integer.parseInt(spotagent_attstr);
            clocked = clocked_attstr == null ? true :
                Boolean.parseBoolean(clocked_attstr);
            nodeModel =
            	nodemodel_attstr == null ? null :
        		(Model)loader.modelsByName.get(nodemodel_attstr);
            agentModel =
            	agentmodel_attstr == null ? null :
        		(Model)loader.modelsByName.get(agentmodel_attstr);
            connector = connector_attstr == null ? "null" :
            	connector_attstr;
            
            recordAttributes(new String[]{
            	"length", "nodes", "spotnode", "spotagent","clocked",
            	"agentmodel", "nodemodel", "nodeInitializer", "agentInitializer", "agents", "connector"},
                new Object[]{
            		length_attstr, nodes, spotnode, spotagent, 
            		clocked, agentModel, nodeModel, nodeInitializer_attstr, agentInitializer_attstr, agent_attstr, connector});
                       
            // Create and store a new node.
            
            NetWorldNode netWorldNode =
            	new NetWorldNode(itemId, base_attstr, seqno, x,y,
            			width,height,settings,loader.frame);
            currentItem = netWorldNode.getDocItem();
            viewsById.put(itemId, netWorldNode);
            break;
                
        case FLOW:
            // biflow is false when absent.
            boolean biflow = Boolean.parseBoolean(biflow_attstr);
            recordAttributes(new String[]{"biflow", "exp"},
                new Object[]{biflow, exp_attstr});
           
            // Create the flow view.
            
            flowView =
            	new FlowView(itemId, base_attstr, 
            			seqno, x, y, width,
            			height, settings, loader.frame);
            
            // Get the source and target nodes of the flow, if any, and
            // attach the flow to them.
            
            Integer tmpSourceId = sourceId_attstr == null ? -1
            		: Integer.parseInt(sourceId_attstr);
            // An absent id becomes -1 and skips the lookup, leaving that end of the flow
            // unattached. Ids are looked up as the flow is read, so the stocks must appear before
            // it.
            Integer tmpTargetId = targetId_attstr == null ? -1
            		: Integer.parseInt(targetId_attstr);
            ViewNode sourceNode = tmpSourceId >= 0 ? 
            		(ViewNode) viewsById.get(tmpSourceId) : null;
            ViewNode targetNode = tmpTargetId >= 0 ?
            		(ViewNode) viewsById.get(tmpTargetId) : null;
            		
            // The cast needs the referenced view to be a StockNode; any other view kind throws
            // ClassCastException.
            if (sourceNode != null)
            	flowView.setSource((StockNode)sourceNode);
            if (targetNode != null)
            	flowView.setTarget((StockNode)targetNode);
            currentItem = flowView.getFlowItem();
            
            // Hash the node against its ID.
            
            viewsById.put(itemId, flowView);        
            break;
            
        case ARROW:

            // Determine source and target views...
        	
        	Integer nsId, npId, ntId, mpId;

            // Two encodings exist. Without a phantom attribute, parsePinRef splits the source id
            // into a node id (first) and a phantom id (second). With one, the id is a plain node
            // id and the phantom id comes separately.
            if (sourcePhantomId_attstr == null) {	// pin encoded in the id
                Pair p = loader.parsePinRef(sourceId_attstr);
                nsId = (Integer) p.first;
                npId = (Integer) p.second;
            } else {								// pin given separately
            	nsId = Integer.parseInt(sourceId_attstr);
            	npId = sourcePhantomId_attstr == null ? null :
            		Integer.parseInt(sourcePhantomId_attstr);
            }
            ViewNode nSource = (ViewNode) viewsById.get(nsId);
            // A source id naming nothing in this model drops the arrow without any message.
            if (nSource == null)	// source not loaded; skip the arrow
                break;

            // The target end is decoded the same way as the source.
            if (targetPhantomId_attstr == null) {	// pin encoded in the id
                Pair p = loader.parsePinRef(targetId_attstr);
                ntId = (Integer) p.first;
                mpId = (Integer) p.second;
            } else {								// pin given separately
            	ntId = Integer.parseInt(targetId_attstr);
            	mpId = targetPhantomId_attstr == null ? null :
            		Integer.parseInt(targetPhantomId_attstr);
            }
            ViewNode nTarget = (ViewNode) viewsById.get(ntId);
            if (nTarget == null)	// same for the target
            	break;			
            
            // A null phantom id means the arrow attaches to the node itself. Otherwise the node's
            // item must be a ConnectableItem, and the phantom is fetched from it by id.
            ViewNode vSource = (npId == null) ? nSource :
            	((ConnectableItem)nSource.getDocItem()).getPhantom(npId);
            ViewNode vTarget = (mpId == null) ? nTarget :
            	((ConnectableItem)nTarget.getDocItem()).getPhantom(mpId);
            		            
            // Create and hash the new node.
            
            if (vSource == null) vSource = nSource;
            // If no phantom matches the stored id, either end falls back to its node, so the arrow
            // is kept rather than dropped.
            if (vTarget == null) vTarget = nTarget;
            // x and y are passed to the edge. The edge only joins the model when pasteDocuments
            // receives the connection set at the model end.
            ArrowEdge e = new ArrowEdge(vSource, vTarget, x, y);
            connections.add(e);
            break;
            
        case CONNECTION:

            // Determine source and target views ...
        	
        	Integer sId = Integer.parseInt(sourceId_attstr);
        	Integer tId = Integer.parseInt(targetId_attstr);
        	int sp = Integer.parseInt(sPin_attstr);
        	int tp = Integer.parseInt(tPin_attstr);
            ViewNode srcNode = (ViewNode) viewsById.get(sId);
            ViewNode tgtNode = (ViewNode) viewsById.get(tId);
            // A connection naming a view missing from this model is skipped without any message.
            if (srcNode == null || tgtNode == null)
            	break;
            
            // Connect the pins of the two items.
            
            loader.wires.connect(srcNode.getDocItem(), sp, tgtNode.getDocItem(), tp);
            break;
            
        case LABEL:
        	recordAttributes(new String[]{"text", "canvastype"},
                    new Object[]{text_attstr, canvastype_attstr});
            // Labels are registered by id for pasting but do not change currentItem, so a
            // following COMMENT or PHANTOM would act on the previous node.
            labelView = new LabelView(itemId, x, y, width,
            		height, settings, loader.frame);
            viewsById.put(itemId, labelView);
            break;
            
        case FONT:
            int fontsize = Integer.parseInt(size_attstr);
            // style is the java.awt.Font style bit mask: 0 is plain, 1 bold, 2 italic and 3 bold
            // italic.
            int fontstyle = Integer.parseInt(style_attstr);
            Font font = new Font(family_attstr, fontstyle, fontsize);
            labelView.setLabelFont(font);
            break;
            
        case BGCOL:
            // Each channel must lie in 0 to 255, or the Color constructor throws
            // IllegalArgumentException.
            int r = Integer.parseInt(r_attstr);
            int g = Integer.parseInt(g_attstr);
            int b = Integer.parseInt(b_attstr);
            Color bgcol = new Color(r, g, b);
            labelView.setBackgroundColor(bgcol);
            break;
            
        case FGCOL:
             // Same channel rules as the background colour; applies to the label opened most
             // recently.
             r = Integer.parseInt(r_attstr);
             g = Integer.parseInt(g_attstr);
             b = Integer.parseInt(b_attstr);
             Color fgcol = new Color(r, g, b);
            labelView.setForegroundColor(fgcol);
            break;
            
        case PHANTOM:
            // The phantom id is optional. The current item must be a ConnectableItem, and the
            // phantom is placed at this element's x and y.
            Integer pid = (phantomId_attstr == null) ? null : Integer.parseInt(phantomId_attstr);
            ((ConnectableItem) currentItem).addPhantom(x, y, pid);
            break;

        case COMMENT:
            // Sets the comment of the node opened most recently; value may be null.
            currentItem.setComment(value_attstr);
            break;

        case SOURCECLOUD:
        	// Moves the source cloud of the flow opened most recently to x and y, which default to
        	// 0.
        	flowView.setSourceCloud(x, y);
            break;
            
        case TARGETCLOUD:
        	flowView.setTargetCloud(x, y);
            break;

        case DISPLAYS:
            // Numbering restarts for each table, so its first display lands in slot 0.
            displayIndex = 0;
            break;

        case DISPLAYINFO:
        	// rate defaults to 1 here. The new display is given the current table's display list,
        	// so a table or graph must come before it.
        	int rate = (rate_attstr == null) ? 1 : Integer.parseInt(rate_attstr);
            boolean compDisplays = (compDisplay_attstr == null) ? false : Boolean.parseBoolean(compDisplay_attstr);
            currentDisplay = new DisplayInfo(title_attstr,
            		rate, tableView.getDisplays(), compDisplays);
            if (webLabel_attstr != null)
            	currentDisplay.setWebLabel(webLabel_attstr);
            break;

        case GRAPHINFO:
            compDisplays = (compDisplay_attstr == null) ? false : Boolean.parseBoolean(compDisplay_attstr);
            // Unlike DISPLAYINFO, rate is required here. xlo and xhi must also be present; only
            // dotsize, compDisplay and webLabel have defaults.
            int dsize = (dotsize_attstr == null) ? 1 : Integer.parseInt(dotsize_attstr);
            
            currentDisplay = new GraphInfo(title_attstr,
                    type_attstr, Double.parseDouble(xlo_attstr),
                    Double.parseDouble(xhi_attstr), xRange_attstr, xunit_attstr, yunit_attstr,
                    manualColors_attstr, connect_attstr, 
                    tableView.getDisplays(),
                    Integer.parseInt(rate_attstr), dsize, compDisplays);
            if (webLabel_attstr != null)
            	currentDisplay.setWebLabel(webLabel_attstr);
            break;

        case INDEXEDOBJ:
        	// index is required and precision defaults to 2. The id must name a view loaded in
        	// this model whose item is a UtilItem.
        	Integer ivIndex = Integer.parseInt(index_attstr);
            Integer ivPrecision = (precision_attstr == null) ? 2 :
            	Integer.parseInt(precision_attstr);
            IndexedDisplay indexedDisplay = new IndexedDisplay
            		((UtilItem)((ViewNode)viewsById.get(itemId)).getDocItem(),
                    ivIndex, "", ivPrecision);
            currentDisplay.addIndexedDisplay(indexedDisplay);
            break;

        case TABLEDISPLAY:
            Integer tvIndex = Integer.parseInt(index_attstr);
            Integer precision = (precision_attstr == null) ? 2 :
            	Integer.parseInt(precision_attstr);
            alias_attstr = (alias_attstr == null) ? "" : alias_attstr;
            // Here the view is checked first: a missing view, or one whose item is not a UtilItem,
            // adds nothing. An absent alias becomes the empty string.
            Object tvObject = viewsById.get(itemId);
            UtilItem origUItem;
            if (tvObject != null && tvObject instanceof ViewNode &&
            		((ViewNode)tvObject).getDocItem() != null &&
            		((ViewNode)tvObject).getDocItem() instanceof UtilItem) {
           	 origUItem = (UtilItem)((ViewNode)tvObject).getDocItem();
           	 IndexedDisplay tableDisplay = new IndexedDisplay 
           			 (origUItem, tvIndex,
           					 alias_attstr, precision);
           	currentDisplay.addIndexedDisplay(tableDisplay);
            }
            break; 
            
        case GRAPHDISPLAY:
            // The same guard as table displays applies. index, lo and hi are parsed only when the
            // item qualifies, so a skipped entry needs none of them.
            tvObject = viewsById.get(itemId);
            UtilItem ogUItem;
            if(tvObject != null && tvObject instanceof ViewNode &&
            		((ViewNode) tvObject).getDocItem() != null &&
                    ((ViewNode) tvObject).getDocItem() instanceof UtilItem) {
           	 ogUItem = (UtilItem) (((ViewNode) tvObject).getDocItem());
           	 ivIndex = Integer.parseInt(index_attstr);
           	 precision = (precision_attstr == null) ? 2 :
           		 Integer.parseInt(precision_attstr);
           	 alias_attstr = (alias_attstr == null) ? "" : alias_attstr;
           	 scale_attstr = (scale_attstr == null) ? "Self" : scale_attstr;
           	 Color c;
           	 // The colour is one packed RGB integer; for example 16711680 (0xFF0000) gives pure
           	 // red. An absent colour is passed on as null.
           	 if (color_attstr == null)
           		 c = null;
           	 else
           		 c = new Color(Integer.parseInt(color_attstr));
           	 GraphDisplay graphDisplay =
           			 new GraphDisplay
            		 (ogUItem, ivIndex,
            				 scale_attstr, Double.parseDouble(lo_attstr),
            				 Double.parseDouble(hi_attstr), alias_attstr, c, precision);
            currentDisplay.addGraphDisplay(graphDisplay);
            }
            break;
            
        case PLUGIN:
        case GRIDPLUGIN:

             // Extract attributes.
            
             x = Integer.parseInt(x_attstr);
             y = Integer.parseInt(y_attstr);
             altX = (altX_attstr == null) ? 0 : Integer.parseInt(altX_attstr);
             altY = (altY_attstr == null) ? 0 : Integer.parseInt(altY_attstr);
             width = Integer.parseInt(width_attstr);
             height = Integer.parseInt(height_attstr);
             boolean unique = unique_attstr == null ? false : Boolean.parseBoolean(unique_attstr);
            int ins =
            	inputs_attstr == null ? 0 : Integer.parseInt(inputs_attstr);
            int outs =
            	outputs_attstr == null ? 0 : Integer.parseInt(outputs_attstr);
            pinned = pinned_attstr == null ? false : Boolean.parseBoolean(pinned_attstr);

            recordAttributes(new String[]{"x", "y", "width", "height",
            	"altX", "altY", "inputs", "outputs", "pinned", "unique"},
                new Object[]{x, y, width, height, altX, altY, ins, outs, pinned, unique});
            
            // Any exception while building the plug-in, such as an unknown class name, is wrapped
            // in a SAXException that ends the parse.
            try {

                // Create a new plug-in component of the specified class.
                
                currentDocComponent = DocComponent.create(className_attstr, itemId, base_attstr, seqno, settings, loader.frame);

                // Save the plug-in view node against its id.
                
                viewsById.put(itemId, currentDocComponent.getViewNode());
                currentItem = currentDocComponent;

            } catch(Exception ex) {
            	throw new SAXException(ex);
            }
            break;
            
        case PROPERTIES:
        	// Entries from an earlier plug-in are discarded, so each PROPERTIES block starts
        	// empty.
        	propertyValues.clear();
            break;
            
        case ENTRY:
        	// Key first, then value, keeping the alternating layout that setProperties receives;
        	// either may be null if its attribute is absent.
        	propertyValues.add(key_attstr);
        	propertyValues.add(value_attstr);
            break;
            
        case INFO:
            // Applies to the model currently open; before any MODEL, loader.model is still null.
            loader.model.setInfo(value_attstr);
            break;
            
        case WEBROOT:
            // Web root and web name are set only when their attribute is present, so an absent one
            // leaves the document's value unchanged.
            if (directory_attstr != null) {
                loader.document.setWebRoot(directory_attstr);
            }
            break;
            
        case WEBNAME:
            if (text_attstr != null) {
                loader.document.setWebName(text_attstr);
            }
            break;
        }
    }

    /**
     * Completes elements whose children have now all been read. Kinds with nothing to complete
     * fall through the switch untouched.
     */
    @Override
	public void endElement(String qNamespaceURI, String localName,
                           String qName) throws SAXException
    {
    	// Uses the same case-insensitive lookup as startElement, so the start and end of an
    	// element resolve to the same kind.
    	elementKind = findElementKind(qName);
    	
    	if (elementKind == null)
    		return;		// ignore unknown elements

        switch(elementKind)
        {
        case PROJECT:
            try {
                // Runs once the whole project has been read, handing over every finished model
                // with all code models. A failure shows a dialog, and the parse still ends
                // normally.
                loader.document.loadModels(
                    loader.models, codeModels);
            } catch(ProjectException nce) {
                JOptionPane.showMessageDialog(loader.frame, nce.getMessage(), "Load Error", JOptionPane.ERROR_MESSAGE);
            }
            break;
            
        case MODEL:
            try {
                // All views of the model, in table order, its arrows and its wires are pasted
                // together; any failure is wrapped and ends the parse.
                loader.model.pasteDocuments(viewsById.values(), connections, loader.wires);
                loader.models.add(loader.model);
                // Registering the model under its display name here is what lets later CHIP,
                // matrix, network, vector and world elements find it.
                loader.modelsByName.put(loader.model.getDisplayName(), loader.model);
            } catch(Exception e) {
            	throw new SAXException(e);
            }
            break;
            
        case LABEL:
            // Font and colour children have been applied by now, so the label can finish its
            // setup.
            labelView.complete();
            break;
            
        case DISPLAYS:
            // Signals the current table that all of its displays are in place.
            tableView.displaysLoaded();
            break;

        case DISPLAYINFO:
        case GRAPHINFO:
            // Stores the display, then increments the index. Three displays in one DISPLAYS block
            // go to slots 0, 1 and 2.
            tableView.getDisplays().setDisplay(displayIndex++, currentDisplay);
            break;
            
        case PROPERTIES:
            // The flat list becomes a String array, for example [a, 1, b, 2], and the plug-in then
            // applies it.
            currentDocComponent.setProperties((String[])propertyValues.toArray(new String[0]));
            currentDocComponent.applyProperties();
            break;
        }
    }
    
    /**
     * Text content is ignored; everything this format stores is carried in attributes.
     */
    @Override
	public void characters(char[] ch, int start, int length)
    {
    }

    /**
     * Tries each kind in declaration order and each of its XML names, comparing without case. The
     * first match wins, and null means the tag is unknown.
     */
    private ElementKind findElementKind(String xml) {
    	
    	for (ElementKind k : ElementKind.values()) {
    		for (String s : k.xmlNames)
    			if (xml.equalsIgnoreCase(s))
    				return k;
    	}
    	
    	return null;
    }

    /**
     * Replaces the whole shared store with the given pairs. Values go in as given, so an absent
     * optional string arrives as null. keys and values must have equal length, or the loop reads
     * past the end of values.
     */
    private void recordAttributes(String[] keys, Object[] values) {

        settings.clear();
        for (int i = 0; i < keys.length; i++) {
            settings.put(keys[i], values[i]);
        }
    }
}
