/*
 * Maps a port index to the label used in written links.
 */
package nova.xml.script;

public interface Labeled {
	public String indexLabel(int index);
}
