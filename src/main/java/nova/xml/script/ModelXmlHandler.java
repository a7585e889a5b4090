/*
 * Builds a script project from SAX events. startElement maps each tag to an ElementType, builds
 * the matching spec object, and registers it in the current Model's lists and in an id map.
 * endElement closes models into the parser's list and name lookup, and at project end sorts each
 * model and hands them to the root writer. The fields currentContainer, currentDisplayInfo,
 * currentPlugin, properties and lastNode link nested elements to their enclosing element, so
 * children must sit inside their parents. Elements that are referenced must come before the
 * elements that reference them: by id within a model, and by name for models.
 */
package nova.xml.script;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import nova.util.Pair;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// SAX handler that reads a script project file into its models
class ModelXmlHandler extends DefaultHandler {
	/* package */ElementType elementKind=null;

	/* package */FlowSpec currentFlow=null;
	/* package */ModelElement currentContainer=null;
	/* package */ModelElement currentDisplayInfo=null;
	/* package */PluginNode currentPlugin=null;
	/* package */ModelElement lastNode=null;
	/* package */Hashtable properties;
	/**
	 * Per-model map from integer id to element. It is replaced at each MODEL start, so ids only
	 * resolve against elements already read in the same model.
	 */
	Hashtable elementsById;
	/**
	 * Project-wide map from code-model name to CodeModel. CODEMODEL puts and CODECHIP gets by
	 * base, so a later code model with the same base replaces an earlier one.
	 */
	Hashtable codeModelsByName;
	boolean inCodeModelPallet=false;

	/**
	 * Parser whose root, list, lookup and current fields this handler fills as its output.
	 */
	final ScriptParser project;

	ModelXmlHandler(final ScriptParser parser) {
		project=parser;
	}

	@Override
	public void setDocumentLocator(final Locator aLocator) {
	}

	@Override
	public void startDocument() {
		// With current cleared, a MODEL element must open before any element that adds to
		// project.current, or those cases dereference null.
		project.current=null;
	}

	@Override
	public void startElement(final String namespaceURI,
			final String localName, final String qualifiedName,
			final Attributes attrs) {
		// SAX getValue by empty namespace and local name returns null for an absent attribute;
		// each case below either defaults that null or requires the attribute.
		final String id=attrs.getValue("", "id");
		final String name=attrs.getValue("", "name");
		final String size=attrs.getValue("", "size");
		final String locked=attrs.getValue("", "locked");
		String base=attrs.getValue("", "base");
		final String seqNo=attrs.getValue("", "seqNo");
		final String script=attrs.getValue("", "script");
		final String x=attrs.getValue("", "x");
		final String y=attrs.getValue("", "y");
		final String width=attrs.getValue("", "width");
		final String height=attrs.getValue("", "height");
		final String sourceId=attrs.getValue("", "sourceId");
		final String targetId=attrs.getValue("", "targetId");
		final String sPin=attrs.getValue("", "sPin");
		final String tPin=attrs.getValue("", "tPin");
		final String history=attrs.getValue("", "history");
		final String noNeg=attrs.getValue("", "noNeg");

		final String lo=attrs.getValue("", "lo");
		final String hi=attrs.getValue("", "hi");
		final String entryValue=attrs.getValue("", "value");
		final String dec=attrs.getValue("", "dec");
		final String elo=attrs.getValue("", "elo");
		final String ehi=attrs.getValue("", "ehi");
		final String evalue=attrs.getValue("", "evalue");
		final String edec=attrs.getValue("", "edec");
		final String exponent=attrs.getValue("", "exponent");
		final String pinNo=attrs.getValue("", "pinNo");
		final String exp=attrs.getValue("", "exp");
		final String biflow=attrs.getValue("", "biflow");
		final String pagesize=attrs.getValue("", "pagesize");
		final String title=attrs.getValue("", "title");
		final String index=attrs.getValue("", "index");
		final String type=attrs.getValue("", "type");
		final String unique=attrs.getValue("", "unique");
		final String compDisplay=attrs.getValue("", "compDisplay");
		final String collectDisplay=attrs.getValue("", "collectDisplay");
		final String cacheable=attrs.getValue("", "cacheable");
		final String postProc=attrs.getValue("", "postProc");
		final String xRange=attrs.getValue("", "xRange");
		final String connect=attrs.getValue("", "connect");
		final String scale=attrs.getValue("", "scale");
		final String color=attrs.getValue("", "color");
		final String mainmodel=attrs.getValue("", "mainmodel");
		final String xlo=attrs.getValue("", "xlo");
		final String xhi=attrs.getValue("", "xhi");
		final String ylo=attrs.getValue("", "ylo");
		final String yhi=attrs.getValue("", "yhi");
		final String macro=attrs.getValue("", "macro");
		final String inputs=attrs.getValue("", "inputs");
		final String outputs=attrs.getValue("", "outputs");
		final String alias=attrs.getValue("", "alias");
		final String abscissa=attrs.getValue("", "abscissa");
		final String ordinate=attrs.getValue("", "ordinate");
		final String isDp=attrs.getValue("", "isDp");
		final String stepfunc=attrs.getValue("", "stepfunc");
		final String datapts=attrs.getValue("", "datapts");
		final String graphterm=attrs.getValue("", "graphterm");
		final String rate=attrs.getValue("", "rate");
		final String delta=attrs.getValue("", "delta");
		final String speed=attrs.getValue("", "speed");
		final String special=attrs.getValue("", "special");
		final String bot=attrs.getValue("", "bot");
		final String top=attrs.getValue("", "top");
		final String hex=attrs.getValue("", "hex");
		final String method=attrs.getValue("", "method");
		final String model=attrs.getValue("", "model");
		final String agentmodel=attrs.getValue("", "agentmodel");
		final String cellmodel=attrs.getValue("", "cellmodel");
		final String nodemodel=attrs.getValue("", "nodemodel");
		final String initializer=attrs.getValue("", "initializer");
		final String cellInitializer=attrs.getValue("", "cellInitializer");
		final String agentInitializer=attrs.getValue("", "agentInitializer");
		final String nodeInitializer=attrs.getValue("", "nodeInitializer");
		final String codeModelName=attrs.getValue("", "codeModel");
		final String args=attrs.getValue("", "args");
		final String results=attrs.getValue("", "results");
		final String statics=attrs.getValue("", "statics");
		final String body=attrs.getValue("", "body");
		final String dri=attrs.getValue("", "dri");
		final String runs=attrs.getValue("", "runs");
		final String doc=attrs.getValue("", "doc");

		final String mean=attrs.getValue("", "mean");
		final String std=attrs.getValue("", "std");
		final String seed=attrs.getValue("", "seed");
		final String key=attrs.getValue("", "key");
		final String className=attrs.getValue("", "className");
		final String useMacro=attrs.getValue("", "FlowControl");
		final String repeaterNormal=attrs.getValue("", "repeaterNormal");
		final String discrete=attrs.getValue("", "discrete");
		final String localvar=attrs.getValue("", "localvar");
		final String rows=attrs.getValue("", "rows");
		final String cols=attrs.getValue("", "cols");
		final String count=attrs.getValue("", "count");
		final String nodes=attrs.getValue("", "nodes");
		final String agents=attrs.getValue("", "agents");
		final String connector=attrs.getValue("", "connector");
		final String length=attrs.getValue("", "length");
		final String dual=attrs.getValue("", "dual");
		final String text=attrs.getValue("", "text");
		final String family=attrs.getValue("", "family");
		final String style=attrs.getValue("", "style");
		final String property=attrs.getValue("", "property");
		final String batched=attrs.getValue("", "batched");
		final String batchOrder=attrs.getValue("", "batchOrder");
		final String r=attrs.getValue("", "r");
		final String g=attrs.getValue("", "g");
		final String b=attrs.getValue("", "b");
		final String clocked=attrs.getValue("", "clocked");
		final String soft=attrs.getValue("", "soft");
		final String arrowview=attrs.getValue("", "arrowview");

		// find a matching element type, if none, return
		final ElementType elementType=lookupElementType(qualifiedName);
		if (elementType==null)
			return; // skip if unknown

		// fall back to the name when no base is given
		if (base==null||base.isEmpty())
			base=(name!=null?name:base);

		// parse the common numeric attributes
		final int intId=(id==null?0:Integer.parseInt(id));
		// Only absence gets the 0 default; a present but non-numeric value throws
		// NumberFormatException out of the handler and ends the parse.
		final long long_seqNo=(seqNo==null?0L:Long.parseLong(seqNo));
		final int intX=(x==null?0:Integer.parseInt(x));
		final int intY=(y==null?0:Integer.parseInt(y));
		final int intWidth=(width==null?0:Integer.parseInt(width));
		final int intHeight=(height==null?0:Integer.parseInt(height));

		// Every case except PROJECT, CODEMODELPALLET, CODEMODEL, PROPERTIES and ENTRY writes to
		// project.current or elementsById, which MODEL sets up.
		switch (elementType) {
		case PROJECT:
			// create and populate ScriptWriter
			project.root=new ScriptWriter(name, project.frame);
			project.list=new Vector();
			codeModelsByName=new Hashtable();
			project.lookup=new HashMap();
			break;

		case MODEL:
			// The same map object becomes current.variables, so the model ends up holding every
			// element registered below under its id.
			elementsById=new Hashtable();
			boolean mainModel=(mainmodel==null?false:Boolean.parseBoolean(mainmodel));
			project.current=new Model(project.root.projectName, base, seqNo, bot, top, delta, speed, method,
					(dri==null?"1":dri), mainModel);
			project.current.variables=elementsById;
			if (script!=null)
				project.current.extraText=script;
			break;

		case CODEMODELPALLET:
			inCodeModelPallet=true;
			break;
			
		case STOCK:
			// Boolean.parseBoolean returns false for null, so a missing noNeg gives false without
			// a null check.
			final boolean no_neg=(Boolean.parseBoolean(noNeg));
			final boolean disc=(discrete==null?false:Boolean.parseBoolean(discrete));
			final Boolean local=(localvar==null?false:Boolean.parseBoolean(localvar));
			final boolean seqNormal=(repeaterNormal==null?true:Boolean.parseBoolean(repeaterNormal));
			// discrete is tested before localvar, so an element marked both discrete and localvar
			// becomes a StockSpec, not a LocalVar.
			if (disc) {
				final StockSpec sequence=new StockSpec(intId, base, seqNo, x, y, width, height, no_neg, history,
						repeaterNormal, exp);
				project.current.sequences.add(sequence);
				// The int key is boxed to Integer, and later get calls with ints box the same way,
				// so lookups by id match.
				elementsById.put(intId, sequence);
			} else if (local) {
				final LocalVar constant=new LocalVar(intId, base, seqNo, x, y, width, height, exp);
				project.current.constants.add(constant);
				elementsById.put(intId, constant);
			} else {
				final VariableStockSpec stock=new VariableStockSpec(intId, base, seqNo, x, y, width, height,
						no_neg, history, repeaterNormal, exp);
				project.current.stocks.add(stock);
				elementsById.put(intId, stock);
			}
			break;
			
		case TERM:
			final boolean show=(Boolean.parseBoolean(graphterm));
			final boolean prop=(property==null?false:Boolean.parseBoolean(property));
			final boolean batch=(batched==null?false:Boolean.parseBoolean(batched));
			final int intTop=(top==null?0:Integer.parseInt(top));
			final int intBot=(bot==null?0:Integer.parseInt(bot));
			final double doubleStep=(delta==null?0:Double.parseDouble(delta));
			// A missing batchOrder means depth 0.
			final int intBatch=(batchOrder==null?0:Integer.parseInt(batchOrder));
			final TermSpec term=new TermSpec(intId, base, seqNo, x, y, width, height, exp, show, macro);
			term.property=prop;
			project.current.terms.add(term);
			if (batch) {
				term.batched=true;
				// bot, top and delta are stored in thousandths: bot="2500", top="5000",
				// delta="100" give minValue 2.5, maxValue 5.0, stepSize 0.1. bot and top go
				// through parseInt, so a value such as "2.5" throws.
				term.minValue=intBot/1000.0;
				term.maxValue=intTop/1000.0;
				term.stepSize=doubleStep/1000.0;
				term.depth=intBatch;
				// Only batched terms are added to sortedVars; every term is still added to terms.
				project.current.sortedVars.add(term);
			}
			elementsById.put(intId, term);
			break;
			
		case DINPUT:
			// pinNo is required here: Integer.parseInt(null) throws NumberFormatException.
			final int pin=Integer.parseInt(pinNo);
			final boolean prop1=(property==null?false:Boolean.parseBoolean(property));
			final boolean batch1=(batched==null?false:Boolean.parseBoolean(batched));
			final int intTop1=(top==null?0:Integer.parseInt(top));
			final int intBot1=(bot==null?0:Integer.parseInt(bot));
			final double doubleStep1=(delta==null?0:Double.parseDouble(delta));
			final int intBatch1=(batchOrder==null?0:Integer.parseInt(batchOrder));
			// Data inputs get width and height "0", no graph flag and no macro, whatever the
			// element's own attributes say.
			final TermSpec input=new TermSpec(intId, base, seqNo, x, y, "0", "0", exp, false, null);
			input.termKind=TermKind.InData;
			input.sortOrder=pin;
			input.property=prop1;
			// The input is registered both by pin number in inputVars and in the general terms
			// list.
			project.current.inputVars.put(pin, input);
			project.current.terms.add(input);
			// Uses the same thousandths scaling and sortedVars registration as TERM.
			if (batch1) {
				input.batched=true;
				input.minValue=intBot1/1000.0;
				input.maxValue=intTop1/1000.0;
				input.stepSize=doubleStep1/1000.0;
				input.depth=intBatch1;
				project.current.sortedVars.add(input);
			}
			elementsById.put(intId, input);
			break;
			
		case DOUTPUT:
			final int pinOut=Integer.parseInt(pinNo);
			final boolean prop2=(property==null?false:Boolean.parseBoolean(property));
			// Data outputs are never batched and never added to sortedVars.
			final TermSpec output=new TermSpec(intId, base, seqNo, x, y, "0", "0", exp, false, null);
			output.termKind=TermKind.OutData;
			output.sortOrder=pinOut;
			output.property=prop2;
			project.current.outputVars.put(pinOut, output);
			project.current.terms.add(output);
			elementsById.put(intId, output);
			break;
			
		case COMMAND:
			final boolean postprocess=(postProc==null?false:Boolean.parseBoolean(postProc));
			final CommandSpec command=new CommandSpec(intId, base, seqNo, x, y, width, height, exp, postprocess);
			// A post-processing command goes only to postCommands; any other command goes only to
			// commands.
			if (postprocess)
				project.current.postCommands.add(command);
			else project.current.commands.add(command);
			elementsById.put(intId, command);
			break;

		case TABLE:
			// currentContainer is read later by DISPLAYINFO, which casts it to TableSpec, so table
			// pages must follow a TABLE element.
			currentContainer=new TableSpec(intId, base, seqNo, x, y, width, height, pagesize);
			project.current.tables.add(currentContainer);
			elementsById.put(intId, currentContainer);
			break;

		case GRAPH:
			// GRAPHINFO casts currentContainer to GraphSpec, so graph pages must follow a GRAPH
			// element.
			currentContainer=new GraphSpec(intId, base, seqNo, x, y, width, height, pagesize);
			project.current.graphs.add(currentContainer);
			elementsById.put(intId, currentContainer);
			break;
			
		case FLOW:
			final boolean twoWay=(Boolean.parseBoolean(biflow));
			currentFlow=new FlowSpec(intId, base, seqNo, x, y, width, height, twoWay, exp);
			project.current.flows.add(currentFlow);
			// A missing sourceId or targetId becomes -1, which skips the lookup and leaves that
			// end of the flow unset.
			final int inputId=sourceId==null?-1:Integer.parseInt(sourceId);
			final int outputId=targetId==null?-1:Integer.parseInt(targetId);
			final int inputPin=sPin==null?0:Integer.parseInt(sPin);
			final int outputPin=tPin==null?0:Integer.parseInt(tPin);
			// An id not yet registered in this model also yields null, so a flow's stocks must
			// appear before the flow.
			final ModelElement inputElement=inputId<0?null:(ModelElement)elementsById.get(inputId);
			final ModelElement outputElement=outputId<0?null:(ModelElement)elementsById.get(outputId);
			// A flow leaving a VariableStockSpec joins its terms list; one entering it joins
			// primeTerms. For a StockSpec, the source records the flow in predecessors and the
			// target in successors. Any other element only becomes the flow's input or output.
			if (inputElement!=null) {
				currentFlow.input=inputElement;
				if (inputElement instanceof VariableStockSpec) {
					((VariableStockSpec)inputElement).terms.add(currentFlow);
				} else if (inputElement instanceof StockSpec) {
					((StockSpec)inputElement).predecessors.add(currentFlow);
				}
			}
			if (outputElement!=null) {
				currentFlow.output=outputElement;
				if (outputElement instanceof VariableStockSpec) {
					((VariableStockSpec)outputElement).primeTerms.add(currentFlow);
				} else if (outputElement instanceof StockSpec) {
					((StockSpec)outputElement).successors.add(currentFlow);
				}
			}
			elementsById.put(intId, currentFlow);
			break;

		case CHIP:
			final boolean clocks=(clocked==null?false:Boolean.parseBoolean(clocked));
			final boolean softArrows=(soft==null?false:Boolean.parseBoolean(soft));
			// model is required, since toLowerCase on null throws. lookup only holds models that
			// have already ended, so the chip's model must appear earlier in the file, and an
			// unknown name gives null. A model named "Pump" with numericId 3 is stored as
			// "pump_3", so the attribute must include that suffix.
			final Chip chip=new Chip(intId, base, seqNo, x, y, width, height, (Model)project.lookup.get(model
					.toLowerCase()), clocks, softArrows, bot, top, delta, method);
			project.current.chips.add(chip);
			elementsById.put(intId, chip);
			break;

		case CODEMODEL:
			// cacheable defaults to true when absent, unlike the other boolean flags here, which
			// default to false.
			final boolean cached=(cacheable==null?true:Boolean.parseBoolean(cacheable));
			final boolean post=(postProc==null?false:Boolean.parseBoolean(postProc));
			final CodeModel codeModel=new CodeModel(base, args, results, statics, body, cached,
					post);
			// Code models go only into the project-wide name map, not into the current model or
			// elementsById.
			codeModelsByName.put(base, codeModel);
			break;

		case CODECHIP:
			// A CODECHIP whose base names no earlier CODEMODEL gets a null code model.
			final CodeModel codeModel2=(CodeModel)codeModelsByName.get(base);
			final boolean standalone=(special==null?false:Boolean.parseBoolean(special));
			final CodeChipSpec codeChip=new CodeChipSpec(intId, base, seqNo, x, y, codeModel2, standalone);
			project.current.codeChips.add(codeChip);
			elementsById.put(intId, codeChip);
			break;

		case CONNECTION:
			// All four attributes are required here; parseInt throws on a missing one. An unknown
			// id silently skips the connection.
			final int fromId=Integer.parseInt(sourceId);
			final int toId=Integer.parseInt(targetId);
			final int outId=Integer.parseInt(sPin);
			final int inId=Integer.parseInt(tPin);
			final ModelElement fromNode=(ModelElement)elementsById.get(fromId);
			final ModelElement toNode=(ModelElement)elementsById.get(toId);
			if (fromNode!=null&&toNode!=null) {
				// Connection takes target, input pin, source and output pin in that order. A
				// PluginNode target also gets a second Connection whose pin arguments are swapped
				// relative to arrow.
				final Connection arrow=new Connection(toNode, inId, fromNode, outId);
				toNode.incoming.add(arrow);
				fromNode.outgoing.add(arrow);
				if (toNode instanceof PluginNode)
					((PluginNode)toNode).connections.add(new Connection(toNode, outId, fromNode, inId));
			}
			break;

		case ARROW:
			// skip arrows whose source element is unknown
			Pair fromResult=project.parsePinRef(sourceId);
			// The casts expect parsePinRef to return a Long in a and an Integer in b; anything
			// else throws ClassCastException.
			final int fromId1=((Long)fromResult.a).intValue();
			final Integer outputPin1=(Integer)fromResult.b;
			if (elementsById.get(fromId1)==null) {
				break;
			}
			Pair toResult=project.parsePinRef(targetId);
			final int toId1=((Long)toResult.a).intValue();
			final Integer inputPin1=(Integer)toResult.b;
			// Pins come from sPin and tPin, defaulting to 0, not from the pins parsePinRef
			// returns.
			final int outId1=(sPin==null?0:Integer.parseInt(sPin));
			final int inId1=(tPin==null?0:Integer.parseInt(tPin));
			final ModelElement fromNode1=(ModelElement)elementsById.get(fromId1);
			final ModelElement toNode1=(ModelElement)elementsById.get(toId1);
			if (fromNode1!=null&&toNode1!=null) {
				final Connection arrow=new Connection(toNode1, inId1, fromNode1, outId1);
				toNode1.incoming.add(arrow);
				fromNode1.outgoing.add(arrow);
			}
			break;

		case SPINNER:
			// Every spinner attribute is required: Double.parseDouble(null) throws
			// NullPointerException and Integer.parseInt(null) throws NumberFormatException.
			final Double spinnerLo=Double.parseDouble(lo);
			final Double spinnerHi=Double.parseDouble(hi);
			final Double spinnerEntry=Double.parseDouble(entryValue);
			final Integer spinnerDigits=Integer.parseInt(dec);
			final double eloValue=Double.parseDouble(elo);
			final double ehiValue=Double.parseDouble(ehi);
			final double evalueValue=Double.parseDouble(evalue);
			final int edecValue=Integer.parseInt(edec);
			final double ebase=Double.parseDouble(exponent);
			final SpinnerSpec spin1=new SpinnerSpec(intId, base, seqNo, x, y, width, height, spinnerLo,
					spinnerHi, spinnerEntry, spinnerDigits, eloValue, ehiValue, evalueValue, edecValue,
					ebase);
			project.current.spinners.add(spin1);
			elementsById.put(intId, spin1);
			break;

		case SLIDER:
			// A slider needs lo, hi, value and dec present, for the same reason.
			Double loValue=Double.parseDouble(lo);
			Double hiValue=Double.parseDouble(hi);
			Double entryValue2=Double.parseDouble(entryValue);
			Integer digits=Integer.parseInt(dec);
			SliderSpec slide1=new SliderSpec(intId, base, seqNo, x, y, width, height, loValue, hiValue,
					entryValue2, digits);
			project.current.sliders.add(slide1);
			elementsById.put(intId, slide1);
			break;

		case PLUGIN:
		case GRIDPLUGIN:
			final int intX1=(x==null?0:Integer.parseInt(x));
			final int intY1=(y==null?0:Integer.parseInt(y));
			// Only presence counts: macro="false" still sets the flag to true.
			final boolean macro2=(macro!=null);
			final boolean unique2=(unique==null?false:Boolean.parseBoolean(unique));
			final int inputs1=(inputs==null?0:Integer.parseInt(inputs));
			final int outputs1=(outputs==null?0:Integer.parseInt(outputs));
			// PLUGIN and GRIDPLUGIN build the same PluginNode. currentPlugin is kept for the
			// PROPERTIES element that follows.
			currentPlugin=new PluginNode(intId, base, seqNo, x, y, width, height, inputs1, outputs1, className,
					macro2, unique2);
			elementsById.put(intId, currentPlugin);
			project.current.plugins.add(currentPlugin);
			break;

		case DISPLAYINFO:
			// A missing rate means 1. Missing compDisplay and collectDisplay parse as false.
			final int intRate2=(rate==null?1:Integer.parseInt(rate));
			final boolean seqNormal2=(repeaterNormal==null?true:Boolean.parseBoolean(repeaterNormal));
			currentDisplayInfo=new TableInfoSpec(title, Boolean.parseBoolean(compDisplay), Boolean
					.parseBoolean(collectDisplay), seqNormal2, intRate2);
			((TableSpec)currentContainer).pages.add(currentDisplayInfo);
			break;

		case GRAPHINFO:
			final boolean seqNormal1=(repeaterNormal==null?true:Boolean.parseBoolean(repeaterNormal));
			// xlo and xhi are required; a missing one throws NullPointerException from
			// parseDouble.
			final Double xlo1=Double.parseDouble(xlo);
			final Double xhi1=Double.parseDouble(xhi);
			final Boolean connect1=(connect==null?false:Boolean.parseBoolean(connect));
			final int intRate1=(rate==null?1:Integer.parseInt(rate));
			currentDisplayInfo=new GraphInfo(title, Boolean.parseBoolean(compDisplay), Boolean
					.parseBoolean(collectDisplay), seqNormal1, type, xlo1, xhi1, Boolean
					.parseBoolean(xRange), connect1, intRate1);
			((GraphSpec)currentContainer).pages.add(currentDisplayInfo);
			break;

		case TABLEDISPLAY:
			// The id here refers to an element already registered, not to a new one; an
			// unregistered id gives a display with a null element.
			final int intIndex=Integer.parseInt(index);
			String alias1=alias;
			if (alias1==null) {
				alias1="";
			}
			TableDisplaySpec ted=new TableDisplaySpec((ModelElement)elementsById.get(intId), intIndex,
					alias1);
			((TableInfoSpec)currentDisplayInfo).displays.add(ted);
			break;

		case GRAPHDISPLAY:
			final int intIndex2=Integer.parseInt(index);
			final Double graphLo=Double.parseDouble(lo);
			final Double graphHi=Double.parseDouble(hi);
			String alias2=alias;
			if (alias2==null) {
				alias2="";
			}
			String scale2=scale;
			if (scale2==null) {
				// A missing scale becomes "Self", and a missing color stays null rather than a
				// number.
				scale2="Self";
			}
			Integer color2=(color==null?null:Integer.parseInt(color));
			GraphDisplay gd=new GraphDisplay((ModelElement)elementsById.get(intId), intIndex2, scale2,
					graphLo, graphHi, alias2, color2);
			((GraphInfo)currentDisplayInfo).displays.add(gd);
			break;

		case PROPERTIES:
			// Points properties at the current plugin's table, so the ENTRY children that follow
			// write into that plugin.
			properties=currentPlugin.properties;
			break;
		case ENTRY:
			// Hashtable.put throws NullPointerException on a null key or value, so each ENTRY
			// needs both key and value.
			properties.put(key, entryValue);
			break;

		case CELLMATRIX:
			// rows and cols are required. model and initializer are optional, and an unknown model
			// name leaves grid.model null.
			int intRows=Integer.parseInt(rows);
			int intCols=Integer.parseInt(cols);
			final boolean useHex=(hex==null?false:Boolean.parseBoolean(hex));
			final CellMatrixSpec grid=new CellMatrixSpec(intId, base, seqNo, x, y, width, height, intRows, intCols,
					useHex);
			if (model!=null)
				grid.model=(Model)project.lookup.get(model.toLowerCase());
			if (initializer!=null&&initializer.length()>0)
				grid.setAgentName(initializer);
			elementsById.put(intId, grid);
			project.current.cellMatrices.add(grid);
			// lastNode remembers the agent holder so that a following INITIALIZER element can set
			// its agent name.
			lastNode=grid;
			break;
		case NODENETWORK:
			final int nodeCount=Integer.parseInt(count);
			String connector1=connector;
			if (connector1==null)
				connector1="null";
			final NodeNetworkSpec net=new NodeNetworkSpec(intId, base, seqNo, x, y, width, height, nodeCount,
					connector1);
			if (model!=null)
				net.model=(Model)project.lookup.get(model.toLowerCase());
			if (initializer!=null&&initializer.length()>0)
				net.setAgentName(initializer);
			elementsById.put(intId, net);
			project.current.nodeNetworks.add(net);
			lastNode=net;
			break;

		case AGENTVECTOR:
			// These assign the intRows and intCols declared in the CELLMATRIX case, which share
			// the switch block's scope. They must be assigned here because that case's
			// initializers did not run.
			intRows=Integer.parseInt(rows);
			intCols=Integer.parseInt(cols);
			final int len=Integer.parseInt(length);
			final boolean disc2=(discrete==null?false:Boolean.parseBoolean(discrete));
			final AgentVectorSpec vector=new AgentVectorSpec(intId, base, seqNo, x, y, width, height, intRows,
					intCols, len, disc2);
			if (model!=null)
				vector.model=(Model)project.lookup.get(model.toLowerCase());
			if (initializer!=null&&initializer.length()>0)
				vector.setAgentName(initializer);
			elementsById.put(intId, vector);
			project.current.agentVectors.add(vector);
			lastNode=vector;
			break;

		case SIMWORLD:
			intRows=Integer.parseInt(rows);
			intCols=Integer.parseInt(cols);
			// For a sim world the length attribute gives the agent count.
			final int agentCount=Integer.parseInt(length);
			final boolean hexLayout=(hex==null?false:Boolean.parseBoolean(hex));
			final boolean discreteMotion=(discrete==null?false:Boolean.parseBoolean(discrete));
			final SimWorldSpec world=new SimWorldSpec(intId, base, seqNo, x, y, width, height, intRows,
					intCols, agentCount, hexLayout, discreteMotion);
			if (agentmodel!=null)
				world.agentModel=(Model)project.lookup.get(agentmodel.toLowerCase());
			if (cellmodel!=null)
				world.cellModel=(Model)project.lookup.get(cellmodel.toLowerCase());
			if (cellInitializer!=null&&cellInitializer.length()>0)
				world.setAgentName(cellInitializer);
			// The cell initializer goes through setAgentName and the agent initializer through
			// setAgent.
			if (agentInitializer!=null&&agentInitializer.length()>0)
				world.setAgent(agentInitializer);
			elementsById.put(intId, world);
			project.current.simWorlds.add(world);
			lastNode=world;
			break;
		case NETWORLD:
			final int nodes3=Integer.parseInt(nodes);
			final int agents1=Integer.parseInt(agents);
			final NetWorldSpec sim1=new NetWorldSpec(intId, base, seqNo, x, y, width, height, nodes3, agents1,
					connector);
			if (agentmodel!=null)
				sim1.rightModel=(Model)project.lookup.get(agentmodel.toLowerCase());
			if (nodemodel!=null)
				sim1.leftModel=(Model)project.lookup.get(nodemodel.toLowerCase());
			if (nodeInitializer!=null&&nodeInitializer.length()>0)
				sim1.setAgentName(nodeInitializer);
			if (agentInitializer!=null&&agentInitializer.length()>0)
				sim1.setAgent(agentInitializer);
			elementsById.put(intId, sim1);
			project.current.netWorlds.add(sim1);
			lastNode=sim1;
			break;
		case INITIALIZER:
			((AgentHolder)lastNode).setAgentName(entryValue);
			break;
		}
	}

	@Override
	public void endElement(String namespaceURI,String localName,String qualifiedName)
			throws SAXException {
		// The resolved type is kept in the elementKind field rather than a local variable.
		elementKind=lookupElementType(qualifiedName);
		if (elementKind==null)
			return; // skip if unknown

		switch (elementKind) {
		case PROJECT:
			// sort each model's variables and stocks
			for (Model m:(Vector<Model>)project.list) {
				m.sortVariables();
				m.sortByDependency(m.stocks);
				m.sortByDependency(m.chips);
			}
			// The root receives the same list and map objects that were filled during the parse.
			project.root.setModels(project.list);
			project.root.setModelsByName(project.lookup);
			break;
		case MODEL:
			try {
				// Each closed model is added to the list and stored under its lowercased name,
				// plus "_" and numericId when that id is nonzero. A main model is also stored
				// under "**main**", and a later main model replaces an earlier one in that
				// HashMap.
				project.list.add(project.current);
				project.lookup.put(project.current.name.toLowerCase()+
						(project.current.numericId==0?"":"_"+project.current.numericId), project.current);
				if (project.current.mainModel)
					project.lookup.put("**main**", project.current);
			} catch (Exception ex) {
				// Any failure while registering, such as current being null, is rethrown as
				// SAXException so the parser reports it.
				throw new SAXException(ex);
			}
			break;
		case CODEMODELPALLET:
			inCodeModelPallet=false;
			break;
		case PROPERTIES:
			// Runs after all ENTRY children have filled the plugin's properties, so loadLabels
			// sees the complete table.
			currentPlugin.loadLabels();
			break;
		}
	}

	/**
	 * Text content between tags is ignored, so all data must be carried in attributes.
	 */
	@Override
	public void characters(final char[] ch,final int start,final int length) {
	}

	/**
	 * Scans the types in declaration order and returns the first whose alias matches the tag in
	 * any letter case. It returns null for an unknown tag, which both handlers skip.
	 */
	private ElementType lookupElementType(String name) {
		for (final ElementType type:ElementType.values())
			for (String alias:type.aliases)
				if (name.equalsIgnoreCase(alias))
					return type;
		return null;
	}
}
