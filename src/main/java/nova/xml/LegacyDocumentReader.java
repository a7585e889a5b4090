package nova.xml;

import java.io.BufferedReader;

import nova.visual.ProjectController;

/**
 * Reads a library project file for previewing with a controller of its own, so the reading
 * touches neither the frame's project nor its navigator.
 */
public class LegacyDocumentReader extends DocumentReader {

    public LegacyDocumentReader(BufferedReader reader, ProjectController owner) {
        super(reader, owner, owner.getFrame());
    }
}
