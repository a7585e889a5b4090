/*
 * Lists the kinds of document element, pairing each with a display label, the class that
 * represents it, and a tag. Every constant uses the two-argument constructor, so each tag equals
 * its label. Because toString returns the label, the constants print under those names.
 */
package nova.visual;

import nova.visual.doc.AgentVector;
import nova.visual.doc.CellMatrix;
import nova.visual.doc.Chip;
import nova.visual.doc.CodeChip;
import nova.visual.doc.CodeModel;
import nova.visual.doc.Command;
import nova.visual.doc.DataInput;
import nova.visual.doc.DataOutput;
import nova.visual.doc.DocComponent;
import nova.visual.doc.DocFlowItem;
import nova.visual.doc.DocumentView;
import nova.visual.doc.Flow;
import nova.visual.doc.Graph;
import nova.visual.doc.Label;
import nova.visual.doc.NetWorld;
import nova.visual.doc.SimWorld;
import nova.visual.doc.Slider;
import nova.visual.doc.Stock;
import nova.visual.doc.Table;
import nova.visual.doc.Term;
import nova.visual.view.ArrowEdge;

public enum DocType {

  CODEMODEL  ( "CodeModel",   CodeModel.class),
  DINPUT     ( "DataInput",   DataInput.class  ),
  DOUTPUT    ( "DataOutput",  DataOutput.class  ),
  CHIP       ( "Chip",        Chip.class        ),
  STOCK      ( "Stock",       Stock.class      ),
  TERM       ( "Term",        Term.class),
  COMMAND    ( "Command",     Command.class    ),
  FLOW       ( "Flow",        Flow.class ),
  SLIDER     ( "Slider",      Slider.class       ),
  SPINNER    ( "Spinner",     DocFlowItem.class   ),
  CELLMATRIX ( "CellMatrix",  CellMatrix.class    ),
  NODENETWORK( "NodeNetwork", DocumentView.class),
  AGENTVECTOR( "AgentVector", AgentVector.class       ),
  SIMWORLD   ( "SimWorld",    SimWorld.class    ),
  NETWORLD   ( "NetWorld",    NetWorld.class   ),
  CODECHIP   ( "CodeChip",    CodeChip.class    ),
  PLUGIN     ( "Plugin",      DocComponent.class),
  TABLE      ( "Table",       Table.class),
  GRAPH      ( "Graph",       Graph.class),
  ARROW      ( "Arrow",       ArrowEdge.class),
  LABEL      ( "Label",       Label.class),
  /**
   * SEQUENCE reuses Stock.class, as STOCK does, so the class alone does not identify a single
   * constant.
   */
  SEQUENCE   ( "Sequence",    Stock.class     );

  private String label;
  private Class type;
  private String tag;

  /**
   * Uses the label as the tag too.
   */
  private DocType( String label, Class type ) {

    this( label, type, label );

  }

  /**
   * None of the declared constants call this constructor directly. It is the one that would let a
   * tag differ from its label.
   */
  private DocType( String label, Class type, String tag ) {

    this.label = label;
    this.type = type;
    this.tag = tag;

  }

  public String toString() {

    return label;

  }

  public String getLabel() {

    return label;

  }

  /**
   * Returns a raw Class, so callers must cast any instance they create from it.
   */
  public Class getType() {

    return type;

  }

  public String getTag() {

    return tag;

  }

}
