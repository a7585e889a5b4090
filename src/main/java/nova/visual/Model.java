package nova.visual;

import java.awt.Point;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.undo.UndoManager;

import nova.Nova;
import nova.common.component.RedoSupport;
import nova.common.component.UndoRedoSupport;
import nova.common.component.UndoSupport;
import nova.script.host.Clock;
import nova.visual.doc.Chip;
import nova.visual.doc.CodeChip;
import nova.visual.doc.DocEntry;
import nova.visual.doc.DocItem;
import nova.visual.doc.util.ModelItem;
import nova.visual.util.SimSettings;
import nova.visual.view.ArrowEdge;
import nova.visual.view.ViewNode;
import nova.exception.ProjectException;
import nova.util.NameValidator;
import nova.util.WireSet;
import nova.xml.DocumentWriter;

/**
 * Holds one model's documents, indexed by id and by lower-cased name, along with its timing
 * settings, undo and redo support and view state. Structural changes go through markModified so
 * the owning document is flagged as well.
 */
public class Model {

  private boolean          modified     = false;
  private boolean          active       = false;

  private Document         owner;
  private NVFrame          frame;
  private ModelContent     content      = new ModelContent( this );

  private String           script       = "";
  private String           info         = "";
  private String           baseName     = NVFrame.UNTITLED_NAME;
  private Integer          idCounter    = 0;
  private Integer          seqNo        = 0;
  private Vector           items        = new Vector();
  private Integer          actionPaneSplit;
  private SimSettings      timing = null;

  private boolean          captured;
  private boolean          capturable = true;

  private boolean          locked     = false;
  private boolean          visible    = true;
  private boolean          mainModel  = false;

  private UndoManager       undoManager  = new UndoManager();
  private UndoSupport       undoSupport  = new UndoSupport( undoManager );
  private RedoSupport       redoSupport  = new RedoSupport( undoManager );

  private NameValidator    documentIndex;

  /**
   * Constructor.
   */
  public Model(){

  }

  /**
   * Constructor.
   */
  public Model( Document owner, String baseName, Integer seqNo, int bot, int top, double delta, int speed, int actionPaneSplit, boolean captured, boolean mainModel, String method ) {

    // Same as the overload below with a step count of 1.
    this( owner, baseName, seqNo, bot, top, delta, speed, actionPaneSplit, captured, mainModel, method, 1 );

  }

  /**
   * Constructor.
   */
  public Model( Document owner, String baseName, Integer seqNo, int bot, int top, double delta, int speed, int actionPaneSplit, boolean captured, boolean mainModel, String method, int steps ) {

    this.owner = owner;
    this.frame = owner.getFrame();

    this.baseName = baseName;
    // The name index is built from the frame, so the frame must be read from the owner first.
    documentIndex = new NameValidator( frame );
    this.captured = captured;
    this.mainModel = mainModel;

    // The value the owner returns is stored, not necessarily the requested number.
    this.seqNo = owner.registerSeqNo( baseName, seqNo );

    initTiming( bot, top, delta, speed, method, actionPaneSplit, steps );

  }

  /**
   * Constructor: assigns the next free sequence number
   */
  public Model( Document owner, String baseName, Integer bot, Integer top, Double delta, Integer speed, int actionPaneSplit, String method ) {

    this( owner, baseName, bot, top, delta, speed, actionPaneSplit, method, 1 );

  }

  /**
   * Constructor: assigns the next free sequence number
   */
  public Model( Document owner, String baseName, Integer bot, Integer top, Double delta, Integer speed, int actionPaneSplit, String method, int steps ) {

    this( owner, baseName, null, bot, top, delta, speed, Integer.valueOf( actionPaneSplit ), method, steps );

  }

  /**
   * Constructor: given sequence number, or the next free one if null
   */
  public Model( Document owner, String baseName, Integer seqNo, Integer bot, Integer top, Double delta, Integer speed, String method ) {

    this( owner, baseName, seqNo, bot, top, delta, speed, method, 1 );

  }

  /**
   * Constructor: given sequence number, or the next free one if null
   */
  public Model( Document owner, String baseName, Integer seqNo, Integer bot, Integer top, Double delta, Integer speed, String method, int steps ) {

    this( owner, baseName, seqNo, bot, top, delta, speed, null, method, steps );

  }

  /**
   * Constructor: given sequence number, or the next free one if null;
   * default divider location if actionPaneSplit is null
   */
  public Model( Document owner, String baseName, Integer seqNo, Integer bot, Integer top, Double delta, Integer speed, Integer actionPaneSplit, String method, int steps ) {

    this.owner = owner;
    this.frame = owner.getFrame();

    this.baseName = baseName;
    documentIndex = new NameValidator( frame );
    // A null sequence number takes the owner's next free one. A given one is registered with the
    // owner, and the owner's result is kept.
    this.seqNo = ( seqNo == null ) ? owner.nextSeqNo( baseName ) : owner.registerSeqNo( baseName, seqNo.intValue() ).intValue();

    // With no stored split, the divider position comes from the default table, chosen by the
    // current layout preference's ordinal.
    initTiming( bot, top, delta, speed, method, actionPaneSplit == null ? NVFrame.TOP_DIVIDER_LOCATIONS[ Nova.preferences.layout.ordinal() ] : actionPaneSplit.intValue(), steps );

  }

  /**
   * Initialize timing and link undo and redo support
   */
  private void initTiming( Integer bot, Integer top, Double delta, Integer speed, String method, int actionPaneSplit, int steps ) {

    // The method string must name a Clock.Method constant exactly. Otherwise Enum.valueOf throws
    // IllegalArgumentException, or NullPointerException if it is null.
    timing = new SimSettings( bot, top, delta, speed, Enum.valueOf( Clock.Method.class, method ), steps  );
    this.actionPaneSplit = actionPaneSplit;
    // Undo and redo support are linked to each other in both directions.
    undoSupport.setPeer( redoSupport );
    redoSupport.setPeer( undoSupport );

  }

  /**
   * Add Document to model.
   */
  public void addDocument( DocItem d ) throws ProjectException {

    // The id is assigned and indexed before any name check, so an unnamed document can still be
    // found by id.
    Integer id = nextId();
    d.setId( id );
    documentIndex.putId( id.intValue(), d );
    if ( content != null ) content.addDocument( d );

    // unnamed
    if ( d.getName() == null ) { markModified(); return; }

    // Names are compared lower-cased, so "Stock" and "stock" collide.
    if ( documentIndex.getByName( d.getName().toLowerCase() ) != null ) {

      // name already taken: assign a distinguishing number
      String prefix = d.getChipName();
      // For a CodeChip the chip name is used in place of the document's own name.
      String name = ( d instanceof CodeChip ) ? d.getChipName() : d.getName();
      int i = lookupIdWith( prefix, name, d.getBaseName() );

      d.setNameIndex( i );

    }

    // The name is read again after setNameIndex, so the index holds the name as it stands after
    // numbering.
    documentIndex.putName( d.getName().toLowerCase(), d );
    markModified();

  }

  // next free document id
  public int nextId() throws ProjectException {

    // This returns the current counter and then advances it. For example, a counter of 3 returns 3
    // and leaves 4. The counter advances even when the conflict is thrown, so the next call tries
    // the following id.
    Integer idOut = idCounter;
    idCounter++;
    if( documentIndex.getById( idOut ) != null ) throw new ProjectException( "Model id conflict" );
    return idOut;

  }

  /**
   * Register a document with this model under its existing id
   */
  public void registerDocument( DocItem d ) throws ProjectException {

    // The document keeps its own id, and idCounter is left unchanged. nextId throws if it later
    // reaches an id registered here.
    documentIndex.putId( d.getId().intValue(), d );
    if ( content != null ) content.addDocument( d );

    // unnamed
    if ( d.getName() == null ) { markModified(); return; }

    if ( documentIndex.getByName( d.getName().toLowerCase() ) != null ) {

      // name already taken: assign a distinguishing number
      String prefix = d.getChipName();
      String name = d.getName();
      int i = lookupIdWith( prefix, name, d.getBaseName() );
      d.setNameIndex( i );

    }

    documentIndex.putName( d.getName().toLowerCase(), d );
    markModified();

  }

  /**
   * Removes a document from the model content and its name index.
   */
  public void removeDocument( DocItem document ) throws ProjectException {

    // Content removal, the id index and the modified mark apply to every document. Only named
    // ones are also taken out of the name index.
    content.removeDocument( document );
    markModified();

    // A null result means the document is unnamed or its name was not indexed. A different
    // document means the name pointed elsewhere.
    DocItem d = documentIndex.remove( document );

    // unnamed or already removed
    if ( d == null ) return;
    // index name conflict
    if ( d != document ) throw new ProjectException();

  }

  /**
   * Re-index a document under a new name
   */
  public void replaceDocument( String oldName, String newName, DocItem document ) throws ProjectException {

    documentIndex.rename( oldName, newName, document );
    markModified();

  }

  /**
   * BaseName setter
   */
  public void setBaseName( String baseName ) {

    this.baseName = baseName;
    // Changing the base name always takes a fresh sequence number from the owner.
    this.seqNo = owner.nextSeqNo( baseName );

  }

  /**
   * Model display name
   */
  public String getDisplayName() {

    // "Untitled" and sequence number 0 get no suffix. For example, "Pop" with 2 gives "Pop_2",
    // while "Untitled" with 3 shows as "Untitled" but its unique name is "Untitled_3".
    return ( baseName.equals( NVFrame.UNTITLED_NAME ) || seqNo == 0 ) ? baseName : baseName + "_" + Integer.toString( seqNo );

  }

  /**
   * Internal model name
   */
  public String getUniqueName() {

    return seqNo == 0 ? baseName : baseName + "_" + Integer.toString( seqNo );

  }

  /**
   * Add Arrow
   */
  public void attachArrow( ArrowEdge a ) {

    a.setModel( this );
    content.addArrow( a );

  }

  /**
   * Remove Arrow
   */
  public boolean detachArrow( ArrowEdge a ) {

    a.setModel( null );
    return content.removeArrow( a );

  }

  public DocItem getDocumentById( int id ) {
    return documentIndex.getById( id );
  }

  public DocItem getDocumentByName( String name ) {
    return documentIndex.getByName( name );
  }

  /**
   * Return the Collection of model Documents
   */
  public Collection getDocuments() {
    return documentIndex.getDocuments();
  }

  public int lookupId( String id, String name ) throws ProjectException {
    return documentIndex.lookupId( id, name );
  }

  public int lookupIdWith( String id, String prefix, String name ) throws ProjectException {
    return documentIndex.lookupIdWith( id, prefix, name );
  }

  public void putName( String id, String newName ) {
    documentIndex.mapName( id, newName );
  }

  public boolean hasItems() {

    return ( items.size() > 0 ) ;

  }

  public Integer addItem( ModelItem i ) {

    items.add( i );
    // indexOf gives the first equal element, so adding an item twice returns its earlier position.
    return items.indexOf( i );

  }

  public Integer removeItem( ModelItem i ) {

    // Only the first occurrence is removed. Every remaining item is then told its new position.
    // The return value is always -1.
    items.remove( i );

    Iterator it = items.iterator();
    while( it.hasNext() ) { 

      ModelItem m = ( ModelItem )it.next();
      m.setIndex( items.indexOf( m ) );

    }

    return -1;

  }

  public boolean isModified() {

    return modified;

  }

  /**
   * Set Modified State
   */
  public void markModified() {

    modified = true;
    // Modification propagates to the owner. clearModified resets only this model.
    if( owner != null ) owner.setModified( true );

  }

  public void clearModified() {

    modified = false;

  }

  /**
   * Active state getter
   */
  public boolean isActive() {

    return active;

  }

  /**
   * Active state setter
   */
  public void setActive( boolean active ) {

    this.active = active;

  }

  /**
   * Nothing depends on a model's focus, so it is not recorded
   */
  public void setFocused( boolean focused ) {

  }

  /**
   * Leave the canvas: no longer active
   */
  public void deactivate() {

    active = false;

  }

  /**
   * A locked model, or a model of a locked project, takes no interaction while it runs
   */
  public boolean blocksInteraction() {

    return locked || ( owner != null && owner.isLocked() );

  }

  public DocumentCanvas getCanvas() {

    return frame == null ? null : frame.getCanvas();

  }

  /**
   * Content getter  
   */
  public ModelContent getContent() {

    return content;
  
  }

  /**
   * BaseName getter  
   */
  public String getBaseName() {

    return baseName;
  
  }

  public void setSeqNo( int seqNo ) {

    this.seqNo = seqNo;
  
  }

  /**
   * SeqNo getter  
   */
  public Integer getSeqNo() {

    return seqNo;
  
  }

  /**
   * Owner setter  
   */
  public void setOwner( Document owner ) {

    this.owner = owner;
  
  }

  /**
   * Entries getter
   */
  public Collection getEntries() {
    return content.getEntries();
  }

  public Collection getLinks() {
    return content.getLinks();
  }

  public void addChip( ChipEntry c ) {

    content.addChip( c );

  }

  public void removeChip( ChipEntry c ) {

    content.removeChip( c );

  }

  public void insertChip( ChipEntry c ) {

    content.insertChip( c );

  }

  /**
   * Count getter  
   */
  public int getCount() {

    return content.getCount();
  
  }

  /**
   * Size getter  
   */
  public int getSize() {

    return content.getSize();
  
  }

  /**
   * Return the List of chips.
   */
  public List getChipList() {

    return content.getChipList();

  }

  /**
   * CodeChips getter  
   */
  public List getCodeChips() {

    return content.getCodeChips();
  
  }

  public Point[] getPoints() {

    return content.getPoints();
  
  }

  public void reset() {

    content.reset();
 
  }

  /**
   * Table getter
   */
  public String[][] getTable() {

    return content.getTable();

  }

  /**
   * Table values getter
   */
  public String[][] getTableValues() {

    return content.getTableValues();

  }

  /**
   * Update
   */
  public void update() {

    content.update();
  
  }

  /**
   * UndoSupport getter  
   */
  public UndoRedoSupport getUndoSupport() {

    return undoSupport;
  
  }

  /**
   * RedoSupport getter  
   */
  public UndoRedoSupport getRedoSupport() {

    return redoSupport;
  
  }

  /**
   * UndoSupport setter  
   */
  public void setUndoSupport( UndoSupport undoSupport ) {

    this.undoSupport = undoSupport;
  
  }

  /**
   * RedoSupport setter  
   */
  public void setRedoSupport( RedoSupport redoSupport ) {

    this.redoSupport = redoSupport;
  
  }

  /**
   * UndoManager getter  
   */
  public UndoManager getUndoManager() {

    return undoManager;
  
  }

  /**
   * UndoManager setter  
   */
  public void setUndoManager( UndoManager undoManager ) {

    this.undoManager = undoManager;
  
  }

  /**
   * Returns the Collection of visual table objects.
   */
  public Collection getTables() {
    return content.getTables();
  }

  /**
   * Returns the Collection of visual graph objects.
   */
  public Collection getGraphs() {
    return content.getGraphs();
  }

  /**
   * Arrows getter.
   */
  public Collection getArrows() {

    return content.getArrows();

  }

  /**
   * Number of Documents indexed in this Model
   */
  public int getDocumentCount() {

    return content.getDocumentCount();

  }

  /**
   * Empties the model content.
   */
  public void clear() {

    content.clear();

  }

  public SimSettings getTiming() {

    return timing;

  }

  /**
   * Action pane divider location getter
   */
  public int getActionPaneSplit() {

    // Unboxed here, so this needs a split to have been set, which the no-argument constructor does
    // not do.
    return actionPaneSplit;
  
  }

  /**
   * Captured setter  
   */
  public void setCaptured( boolean captured ) {

    this.captured = captured;
  
  }

  /**
   * Info setter  
   */
  public void setInfo( String info ) {

    this.info = info;
  
  }

  /**
   * Info getter  
   */
  public String getInfo() {

    return info;
  
  }

  /**
   * Script setter  
   */
  public void setScript( String script ) {

    this.script = script;
  
  }

  /**
   * Script getter  
   */
  public String getScript() {

    return script;
  
  }

  /**
   * Initialize values
   */
  public void init() {

    setScript( frame.getLocalScript() );
    resetTiming();

  }

  /**
   * Reset timing to the tool settings unless the console's top clock is batching
   */
  public void resetTiming() {

    Clock global = frame.getConsole().getTopClock();
    // The step count survives the reset and defaults to 1 when there is no timing yet.
    int steps = ( timing == null ) ? 1 : timing.steps;
    // Timing is replaced unless a top clock exists and is batching. While batching, the current
    // settings stay.
    if(
      global == null
      || ( global != null && !global.isBatching() )
    ) {

      this.timing = getFrame().getToolSettings();
      // The saved step count is reapplied over the tool settings.
      timing.steps = steps;

    }

  }

  /**
   * Remove all entries
   */
  public void clearEntries() {

    content.clearEntries();

  }

  public Integer getId() {

    // Null while the model has no owner.
    return ( owner == null ) ? null : owner.getModelId( this );
  
  }

  /**
   * Create text representation of the model
   * @return String
   */
  public String toString() {

    return getDisplayName();

  }

  /**
   * Pass a paste operation of viewNodes to the model,
   * maintaining selection and wires.
   */
  public void pasteDocuments( Collection viewNodes, HashSet selection, WireSet wires ) {

    // The name index is replaced by a fresh one that holds only the pasted documents.
    documentIndex = new NameValidator( getFrame() );

    Vector doclist = new Vector();

    // register
    Iterator it = viewNodes.iterator();
    while( it.hasNext() ) {

      DocItem d = ( ( ViewNode )it.next() ).getDocument();
      doclist.add( d );
      // This keeps the counter above every pasted id so nextId cannot collide. For example, pasted
      // ids 4 and 9 with a counter of 5 leave 10.
      idCounter = Math.max( idCounter, ( d.getId() + 1 ) );
      documentIndex.register( d );

    }

    // reindex 
    getContent().reindex( doclist, selection, wires, false, true );

    // initialize pasted items
    it = doclist.iterator();
    while( it.hasNext() ) {

      DocItem d = ( DocItem )it.next();
      // A failing document is printed and skipped, and the rest are still initialized.
      try {

        d.initialize();

      } catch( Exception e ) {

        e.printStackTrace();

      }

    }

  }

  public void flushEntries() {

    content.flushEntries();

  }

  /**
   * Write to xml
   * @param indent int
   */
  public void writeXml( StringBuffer buffer, int indent ) {

    // getId is unboxed here, so writing requires an owner.
    DocumentWriter.openTag(
      buffer,
      indent,
      "model",
      "id", Integer.toString( getId() ),
      "base", baseName,
      "seqNo", Integer.toString( seqNo ),
      "bot", Integer.toString( timing.start ),
      "top", Integer.toString( timing.end ),
      "delta", Double.toString( timing.dt ),
      "speed", Integer.toString( timing.speed ),
      "method", timing.method.toString(),
      "actionPaneSplit", Integer.toString( actionPaneSplit ),
      "captured", Boolean.toString( captured ),
      "mainmodel", Boolean.toString( mainModel ),
      "script", getScript()
    );

    // The step count is written as "dri" only when it differs from 1.
    if ( timing.steps != 1 ) DocumentWriter.addAttributes( buffer, new String[]{ "dri", Integer.toString( timing.steps )} );
    DocumentWriter.closeOpenTag( buffer );
    // Content is nested three columns deeper than the model tag.
    getContent().writeXml( buffer, indent + 3 );

    // write info
    if ( info != null && info.length() > 0 ) DocumentWriter.writeEmptyTag( buffer, indent + 3, "info", new String[]{ "value", info });
    DocumentWriter.closeTag( buffer, indent, "model" );

  }

  /*
   * Getter for document owner.
   */
  public Document getDocumentOwner() {

    return owner;

  }

  public DocEntry getEntry( int i ) {
    return content.getEntry( i );
  }

  /**
   * Add wires.
   */
  public void addWires( WireSet wires ) {

    content.addWires( wires );

  }

  /**
   * captured status getter
   */
  public boolean isCaptured() {

    return captured;
  
  }

  /**
   * Refresh the capturable state from the content and pass it to the console
   */
  public boolean updateCapturable() {

    capturable = content.isCapturable();
    // The console is given the recomputed value on every call.
    frame.getConsole().setCapturable( capturable );
    return capturable;
  
  }

  /**
   * View visibility getter
   */
  public boolean isVisible() {

    return visible;
  
  }

  /**
   * Visible setter
   */
  public void setVisible( boolean visible ) {

    this.visible = visible;
  
  }

  /**
   * Main model getter
   */
  public boolean isMainModel() {

    return mainModel;
  
  }

  /**
   * Mark this as the main model.
   */
  public void setMainModel( boolean mainModel ) {

    this.mainModel = mainModel;
  
  }

  /**
   * Capturable getter
   */
  public boolean isCapturable() {

    return capturable;
  
  }

  /**
   * Locked getter
   */
  public boolean isLocked() {

    return locked;
  
  }

  /**
   * Locked setter
   */
  public void setLocked( boolean locked ) {

    this.locked = locked;
  
  }

  public int getDri() {

    return timing.steps;
  
  }

  public void setDri( int dri ) {

    timing.steps = dri;
  
  }

  /**
   * ActionPaneSplit setter
   */
  public void setActionPaneSplit( int actionPaneSplit ) {

    this.actionPaneSplit = actionPaneSplit;
  
  }

  /**
   * Frame getter
   */
  public NVFrame getFrame() {

    return frame;
  
  }

  /**
   * Name availability query.
   */
  public boolean hasName( String s ) {

    return documentIndex.hasName( s );

  }

  /**
   * Chip name query.
   */
  public boolean hasChipNamed( String n ) {

    Iterator it = getChipList().iterator();
    while( it.hasNext() ) {

      Chip c = ( Chip )it.next();
      // This is an exact, case-sensitive comparison, unlike the lower-cased name index. A null
      // argument throws.
      if ( n.equals( c.getChipName() )) return true;

    }

    return false;

  }

}
