/*
 * Describes a plug-in node for script output, whose ports are named by a label array. The labels
 * come from the plug-in class's static LABELS method at construction, or later from the "Labels"
 * property through loadLabels. Any index without a label falls back to its decimal number. Link
 * lines name this node's port on the left and the upstream source on the right. That source is
 * found through Labeled, the upstream plug-in's own formatting, or the bare full name.
 */
package nova.xml.script;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import nova.util.ClassFinder;

public class PluginNode extends ModelElement {
	/**
	 * Stays null if the plug-in class gives none. The array may then be shorter than the port
	 * count.
	 */
	public String[] labels = null;
	public Integer inCount,outCount;
	public String className;
	public boolean bare = false, unique = false;
	// links into this plug-in: source is upstream, sourcePort this plug-in's input, targetPort upstream's output
	public Vector connections = new Vector();
	/**
	 * Read by loadLabels only for the "Labels" key, whose value must be a String.
	 */
	public Hashtable properties = new Hashtable();
	
	public PluginNode(int id, String name, String key, String x, String y, String width, String height, int in, int out, String className, boolean bare, boolean unique) {
		super(name, key, id, x, y, width, height);
		this.className = className;
		inCount = in;
		outCount = out;
		this.bare = bare;
		this.unique = unique;
		// the plugin class may supply its port labels through a static LABELS(in, out) method
		try {
			Class clazz = Class.forName(className, true, ClassFinder.LOADER);
			labels = (String[])clazz.getMethod("LABELS",Integer.class,Integer.class).invoke(null,in,out);
		} catch(Exception ex1) {
			// Do nothing
		}
	}
	
	public void loadLabels() {
		// Replaces any labels taken from the class. When the key is absent, the current labels
		// stay as they are.
		String spec = (String)properties.get("Labels");
		if (spec != null) {
			// StringTokenizer skips empty fields, so "a,,b" yields two labels, and " x , y"
			// becomes ["x","y"] after trimming.
			StringTokenizer tokens = new StringTokenizer(spec,",");
			Vector vector = new Vector();
			while(tokens.hasMoreElements())
				vector.add(tokens.nextToken().trim());
			labels = (String[])vector.toArray(new String[0]);
		}
	}
	
	@Override
	public String typeName() {
		// With no dot, lastIndexOf gives -1, so the whole class name is returned.
		int index = className.lastIndexOf('.');
		return className.substring(index+1);
	}

	@Override
    public String indexText(int index) {
    	return indexLabel(index);
    }
	
	@Override
	public String keyFor(Integer index) {
		String label = indexText(index);
		// A bare node's key is only the port label, with no node-name prefix.
		if (bare)
			return label;
		return getFullName()+"."+label;
	}
	
	@Override
	public String indexLabel(int index) {
		// For example, with labels ["in","out"], index 1 gives "out" and index 3 gives "3".
		if ((labels != null) && (labels.length > index))
			return labels[index];
		else
			return Integer.toString(index);
	}
	
	/**
	 * Upstream nodes call this to name one of this node's outputs when writing their own links.
	 */
	public String formatLabel(int offset) {
		if (bare)
    		return String.format("%s",indexLabel(offset));
		else
    		return String.format("%s.%s",getFullName(),indexLabel(offset));
	}
	
	@Override
	public void appendLink(ModelElement upstream, int sourcePort,int targetPort,StringBuffer buffer,int indent) 
	{
		// Each call writes one line of the form target: 'source', ending with a comma and newline.
		buffer.append(ScriptWriter.indent(indent));
		if (!bare) {
			if (upstream instanceof Labeled) {
				String sourceName = ((Labeled)upstream).indexLabel(sourcePort);
				buffer.append(String.format("%s: '%s.%s',\n",indexLabel(targetPort),upstream.getFullName(),sourceName));	
			} else if (upstream instanceof PluginNode) {
				String sourceName = ((PluginNode)upstream).formatLabel(sourcePort);
				buffer.append(String.format("%s: '%s',\n",indexLabel(targetPort),sourceName));
			} else
				buffer.append(String.format("%s: '%s',\n",indexLabel(targetPort),upstream.getFullName()));	
		} else
			if (upstream instanceof Labeled) {
				String sourceName = ((Labeled)upstream).indexLabel(sourcePort);
				buffer.append(String.format("%s: '%s.%s',\n",indexLabel(targetPort),upstream.getFullName(),sourceName));	
			} else if (upstream instanceof PluginNode) {
				String sourceName = ((PluginNode)upstream).formatLabel(sourcePort);
				buffer.append(String.format("%s: '%s',\n",indexLabel(targetPort),sourceName));
			} else
				buffer.append(String.format("%s: '%s',\n",indexLabel(targetPort),upstream.getFullName()));	
	}
	
	/**
	 * Returns the upstream reference for the first connection whose input label on this node
	 * equals port, or null if none matches.
	 */
	public String findTarget(String port) {
		Iterator scan = connections.iterator();
		while (scan.hasNext()) {
			Connection connection = (Connection)scan.next();
			ModelElement upstream = connection.source;
			int targetPort = connection.targetPort;
			if (indexLabel(connection.sourcePort).equals(port)) {
				if (upstream instanceof Labeled) {
					String sourceName = ((Labeled)upstream).indexLabel(targetPort);
					return String.format("%s.%s",upstream.getFullName(),sourceName);
				} else if (upstream instanceof PluginNode) {
					return ((PluginNode)upstream).formatLabel(targetPort);
				} else
					return String.format("%s",upstream.getFullName());
			}
		}
		return null;
	}
	
	@Override
	public void appendSpec(StringBuffer buffer,int indent) {
		buffer.append(indent(indent)).append("specifies: \"Plugin\",\n");
		buffer.append(indent(indent)).append("base: " + quoteValue(className,indent) + ",\n");
		buffer.append(indent(indent)).append("inCount: " + inCount + ",\n");
		buffer.append(indent(indent)).append("outCount: " + outCount + ",\n");
		buffer.append(indent(indent)).append("labels: [");
		// A null or empty array still writes "labels: [],".
		if (labels != null && labels.length != 0) {
			boolean first = true;
			for (String label : labels) {
				if (first)
					first = false;
				else
					buffer.append(", ");
				// Labels are written without escaping, so ["a","b"] becomes labels: ['a', 'b'],.
				buffer.append("'"+label+"'");
			}
		}
		buffer.append("],\n");
		appendInputs(buffer,indent);
	}
}
