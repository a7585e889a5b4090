package nova.io;

import java.awt.FileDialog;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;

import nova.exception.ProjectException;
import nova.util.NameFormatter;
import nova.util.NameValidator;
import nova.visual.Document;
import nova.visual.NVFrame;
import nova.visual.ProjectController;
import nova.visual.SaveMode;
import nova.visual.Model;
import nova.visual.util.FileNameUtil;
import nova.xml.DocumentReader;
import nova.xml.DocumentWriter;
import nova.xml.LegacyDocumentReader;

import org.xml.sax.SAXException;

/**
 * Finds, parses and writes project files, and prompts for file choices with AWT FileDialogs
 * parented to the frame.
 */
public class ProjectIO {

    /**
     * Both extensions carry the leading dot; filters get them through substring(1).
     */
    public static final String PROJECT_EXTENSION = ".nva";
    public static final String TEXT_EXTENSION = ".txt";
    private NVFrame frame;
    // pending project to reset to
    private Model pendingModel = null;
    /**
     * Set to true when parsing of a project file begins; reset only if parsing fails.
     */
    public boolean parsing;

    /**
     * Constructor
     *
     * @param frame the parent frame
     */
    public ProjectIO(NVFrame frame) {
        this.frame = frame;
    }

    /**
     * Gets the project that is currently showing.  If the current model is
     * the main one then it simply passes the controller's document.
     * Otherwise, if fetchEqs is set, the controller's model is held as
     * pending until a commitPending() comes in and the controller's
     * document is returned; failing that a new document is built from
     * the current model.
     *
     * @param fetchEqs whether to hold the controller's model as pending
     * @return the project that is currently being  edited
     */
    public Document getProject(boolean fetchEqs) {

        // Reference comparison, so only the very same model instance counts as the main one.
        if(getActiveModel() == getMainModel()) {
            return getController().getDocument();
        } else if(fetchEqs) {
            try {
                // The controller's model stays here until commitPending hands it back; if
                // takeModel throws, a new Document is built below.
                pendingModel = getController().takeModel();
                return getController().getDocument();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        // Combines the active model with the settings of the controller's document and the
        // controller's state.
        return new Document(getActiveModel(), getController().getDocument().getSettings(), getController().getState());
    }


    /**
     * Hands the pending model back to the controller, if there is one.
     */
    public void commitPending() {
        if(pendingModel != null) {
            try {
                getController().restoreModel(pendingModel);
                // Cleared only after a restore succeeds, so a failed restore leaves the model
                // pending.
                pendingModel = null;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Chooser for a project file
     *
     * @param f the parent frame
     */
    public static File chooseProjectFile(NVFrame f) {
        return chooseFile(PROJECT_EXTENSION, f);
    }

    public static File chooseFile(String extension, NVFrame frame) {
        return showFileDialog(extension, frame, "Open Project File", null);
    }

    /* File Choosing  */

    /**
     * Shows a FileDialog.  The extension is appended to the chosen file name if it is missing.
     */
    public static File showFileDialog(String extension, NVFrame frame, String title, String filename) {
        try {
            FileDialog fileDialog = new FileDialog(frame, title, FileDialog.LOAD);
            // ".nva" becomes "nva" for the filter.
            ExtensionFileFilter filter = new ExtensionFileFilter(extension.substring(1));
            if(filename != null) {
                fileDialog.setFile(filename);
            }
            fileDialog.setFilenameFilter(filter);
            fileDialog.setDirectory(frame.getBaseDir());
            fileDialog.setVisible(true);
            String fname = fileDialog.getFile();
            // A null file name means the dialog was cancelled.
            if(fname == null) {
                return null;
            }
            File file = new File(fileDialog.getDirectory() + File.separator + fname);
            final String filen = file.getName();
            // The extension may appear anywhere in the name: "a.nva.bak" is kept as it is, while
            // "model" becomes "model.nva".
            if(filen.indexOf(extension) == -1) {
                return new File(file.getParent(), filen + extension);
            }
            return file;
        } catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Loads a project from a file.
     */
    public Document loadFile(File file) {
        if(file == null) {
            return null;
        }
        BufferedReader fileReader = null;
        try {
            fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

        } catch(FileNotFoundException ex1) {
            // A missing file returns null without a dialog, unlike loadProject.
            return null;
        }
        // try parsing as an xml document

        Document document = parseProject(fileReader, false);

        if(document != null) {
            // The file is recorded only on a successful parse.
            document.setFile(file);
        }

        return document;

    }


    /**
     * Loads a named project
     *
     * @param file the name of the project file to load
     */
    public Document loadNamed(String file) {
        return loadProject(file, false, null);
    }


    /**
     * Loads a project file from the given directory.
     *
     * @param fname the name of the project file
     * @param dir   the directory to load from, or null
     * @return the loaded project
     */
    public Document loadFrom(String fname, String dir) {
        return loadProject(fname, false, dir);
    }

    /**
     * Loads the project file named fname from the directory dir using the legacy reader.
     */
    public Document loadLegacyFrom(String dir, String fname) {
        return loadProject(fname, true, dir);
    }

    public Document loadWithFlag(String fname, boolean legacy) {
        return loadProject(fname, legacy, null);
    }

    /* Project Loading */

    /**
     * Loads a project file, trying to find the file in several places: first in dir if it is set,
     * otherwise relative to the code base in applet mode, from the class loader when embedded, or in the
     * frame's base directory; next as a plain path; and finally as a class loader resource named after the
     * file with the project extension.
     *
     * @param filename  the project file to load
     * @param legacy    true to read the file with the legacy reader
     * @param dir       the directory to load from, or null
     * @return the loaded project, or null
     */
    public Document loadProject(String filename, boolean legacy, String dir) {
        if(filename == null) {
            return null;
        }

        BufferedReader fileReader = null;
        // the file actually read, recorded on the document
        File found = new File(dir, filename);
        try {
            InputStream input;
            // handle urls properly
            if(dir != null) {
                // dir names a directory, and filename is resolved inside it.
                input = new FileInputStream(new File(dir, filename));

            } else if(NVFrame.appletMode) {
                URL loadedURL = new URL(frame.getCodeBase(), filename);
                input = loadedURL.openStream();

            } else if(NVFrame.embedded) {
                // A name not on the class path is tried as a plain path below.
                URL resource = this.getClass().getClassLoader().getResource(filename);
                if(resource == null) throw new FileNotFoundException(filename);
                input = resource.openStream();

            } else {
                found = new File(frame.getBaseDir(), filename);
                input = new FileInputStream(found);
            }

            // create a reader...
            fileReader = new BufferedReader(new InputStreamReader(input));

        } catch(FileNotFoundException ex1) {
            // then try using relative filesystem location
            try {
                // Reached only on FileNotFoundException; the name is then tried relative to the
                // working directory.
                found = new File(filename);
                fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(found)));
            } catch(FileNotFoundException ex2) {
                try {
                    // normalize the filename
                    filename = FileNameUtil.stripExtension(filename);
                    filename = filename + PROJECT_EXTENSION;
                    found = new File(filename);
                    URL resource = this.getClass().getClassLoader().getResource(filename);
                    if(resource == null) {
                        JOptionPane.showMessageDialog(frame, "File Error: " + filename, "IO Error", JOptionPane.ERROR_MESSAGE);
                        return null;
                    }
                    fileReader = new BufferedReader(new InputStreamReader(resource.openStream()));
                } catch(IOException ex3) {
                    JOptionPane.showMessageDialog(frame, ex3.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
                    ex3.printStackTrace();
                }

            }
        } catch(IOException ex) {
            JOptionPane.showMessageDialog(frame, ex.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }

        // attempt to parse
        if(fileReader != null) {
            Document document = parseProject(fileReader, legacy);
            // set the file
            if(document != null) {
                // The file that was read; a class path resource is recorded by its name.
                document.setFile(found);
            }
            return document;
        }
        return null;
    }


    /* Project Storage  */

    /**
     * Parses a project file and returns a document model of the file  contents.
     *
     * @param fileReader the reader to parse from
     * @param legacy     true to use the legacy reader
     * @return the parsed document, or null on failure
     */
    private Document parseProject(BufferedReader fileReader, boolean legacy) {
        // Stays true after a successful parse; only the failure path below resets it.
        parsing = true;
        try {
            if(legacy) {
                LegacyDocumentReader legacyDocumentReader =
                        new LegacyDocumentReader(fileReader, new ProjectController(frame));

                // The legacy reader gets a fresh ProjectController rather than the frame's
                // document manager.
                return legacyDocumentReader.read();

            } else {
                DocumentReader documentReader = new DocumentReader(fileReader,
                        frame.getDocManager(), frame);
                return documentReader.read();
            }

        } catch(IOException ex) {
            JOptionPane.showMessageDialog(frame, ex.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        } catch(SAXException ex) {
            ex.printStackTrace();
            // A SAXException may wrap the underlying cause, which is printed as well.
            if(ex.getException() != null) {
                ex.getException().printStackTrace();
            }

            JOptionPane.showMessageDialog(frame, ex.getMessage(), "Error Loading XML", JOptionPane.ERROR_MESSAGE);

        } catch(ParserConfigurationException ex) {
            ex.printStackTrace();
        }
        // Reached only after a caught exception.
        parsing = false;
        return null;
    }


    /**
     * Prompts the user for a save file.  For web saves of a modified project the user is first asked to save,
     * and the project's existing file is reused when it has one.
     *
     * @param document the project to save
     * @param mode     the kind of save
     * @return the chosen file, or null if cancelled
     */
    public File chooseSaveFile(Document document, SaveMode mode) {
        switch(mode) {
            case WEB: {
                if(document.isModified()) {
                    // prompt to make sure...
                    int yes = JOptionPane.showConfirmDialog(frame, "You must first save your project.\nOK to Save?", //$NON-NLS-1$
                            "Confirm File Save", JOptionPane.OK_CANCEL_OPTION); //$NON-NLS-1$
                    if(yes == JOptionPane.OK_OPTION) {
                        // An existing file is reused without a dialog; the user is prompted only
                        // when the project has none.
                        return document.getFile() == null
                                ? promptSaveFile(frame, document.getName(), document.getFile(), mode, PROJECT_EXTENSION, "Save Project")
                                : document.getFile();
                    } else {
                        return null;
                    }
                } else {
                    return document.getFile() == null
                            ? promptSaveFile(frame, document.getName(), document.getFile(), mode, PROJECT_EXTENSION, "Save Project")
                            : document.getFile();
                }
            }
            case SAVEEQS: {
                if(document.getFile() == null) {
                    JOptionPane.showMessageDialog(frame, "You must first save your project before you can " + "print equations",
                            "Equation Save Error", JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                // The default is the project file name plus ".txt" in the project's folder, e.g.
                // "pop.nva" gives "pop.nva.txt".
                return promptSaveFile(frame, document.getName(), new File(document.getFile().getAbsoluteFile().getParentFile(), document.getFile().getName() + TEXT_EXTENSION), mode, TEXT_EXTENSION, "Save Equations");
            }
            default: {
                return promptSaveFile(frame, document.getName(), document.getFile(), mode, PROJECT_EXTENSION, "Save Project");
            }
        }
    }

    public static File showSaveAsDialog(String extension, NVFrame frame, String title, String name) {
        return promptSaveFile(frame, name, null, SaveMode.SAVEAS, extension, title);
    }

    /**
     * Prompts user for save...
     */
    public static File promptSaveFile(NVFrame frame, String name, File defaultFile, SaveMode mode, String extension, String title) {

        // Any other mode, with a named project that has a file, skips the dialog and returns defaultFile.
        if(name.equals(NVFrame.UNTITLED_NAME) || defaultFile == null || mode.equals(SaveMode.SAVEAS) || mode.equals(SaveMode.WEB)
                || mode.equals(SaveMode.EXPORT) || mode.equals(SaveMode.PRINT) || mode.equals(SaveMode.SAVEEQS)) {
            while(true) {
                while(!NameValidator.isValid(name)) {
                    name = JOptionPane.showInputDialog(frame, "Illegal Name: " + name + "\nEnter another name", "Name Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
                    if(name == null) return null;
                }
                // format the name...
                name = NameFormatter.format(name);
                FileDialog fileDialog = new FileDialog(frame);
                fileDialog.setFilenameFilter(new ExtensionFileFilter(extension.substring(1)));
                fileDialog.setDirectory(defaultFile == null ? frame.getBaseDir() : defaultFile.getParent());

                fileDialog.setFile(name + extension);
                fileDialog.setMode(FileDialog.SAVE);
                fileDialog.setVisible(true);

                String file = fileDialog.getFile();
                if(file == null) { // cancelled
                    return null;
                } else if(file.contains("-")) { //$NON-NLS-1$
                    JOptionPane.showMessageDialog(frame, "Illegal File Name: " + file, //$NON-NLS-1$
                            "Filename Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
                    continue;
                }
                name = FileNameUtil.stripExtension(file);
                // The chosen name always gets this method's extension appended after
                // stripExtension.
                defaultFile = new File(fileDialog.getDirectory() + File.separator + name + extension);
                // True when stripExtension left the name unchanged, i.e. the user typed no
                // extension.
                boolean extAdded = name.equals(file);
                // "Untitled" is refused and the loop reopens the dialog.
                if(name.equals(NVFrame.UNTITLED_NAME)) {
                    JOptionPane.showMessageDialog(frame, "File Error:  You must choose a different file name", "Error",
                            JOptionPane.ERROR_MESSAGE);
                } else if(!defaultFile.exists() || !extAdded ||
                        JOptionPane.showConfirmDialog(frame, "Overwrite existing file?", "Save File", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                    // Remembered so later dialogs open in the same directory.
                    frame.setBaseDir(defaultFile.getParent());
                    return defaultFile;
                }
            }
        }
        return defaultFile;
    }

    /**
     * Handles exports.
     *
     * @return the name of the exported project, or null if no file was chosen or it could not be written
     */
    public String exportProject(Document document) {
        File file = chooseSaveFile(document, SaveMode.EXPORT);
        if(file == null) {
            return null;
        }
        String name = writeProject(document, file);
        // The session is refreshed even when writeProject returned null.
        refreshSession();
        return name;
    }


    /**
     * Does a save as of specified filename
     */
    public String saveAs(File path) {
        return writeProject(frame.getActiveProject(), path);
    }

    public String writeProject(Document document, File target) {
        // force the project extension
        String name = FileNameUtil.getBaseName(target);
        // Always saves with the project extension, whatever extension target had.
        File file = new File(target.getParent(), name + PROJECT_EXTENSION);
        //check to make sure can write file
        if((!file.exists() && !file.getParentFile().canWrite()) || (file.exists() && !file.canWrite())) {
            JOptionPane.showMessageDialog(frame, "I/O Error:  " + file.getPath() + "\nCannot write to file\n" + "Check file and directory permissions", "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        // The name and file are set and the manager marked before writing, so they change even if
        // the write fails.
        document.setNameAndFile(name, file);
        frame.docManager.markModified();

        //write file
        DocumentWriter writer = new DocumentWriter();
        String xml = writer.write(document);

        PrintWriter output;
        try {
            // PrintWriter records write errors internally instead of throwing, so they are
            // read back with checkError once the file is closed.
            output = new PrintWriter
                    (new BufferedWriter(new FileWriter(file.getPath())));
            output.write(xml);
            output.close();
            if(output.checkError()) throw new IOException("Cannot write " + file.getPath());
            document.setModified(false);
        } catch(IOException ex) {
            JOptionPane.showMessageDialog(frame, "I/O Error:  " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            // Nothing was saved, so no name is returned.
            return null;

        }

        //refresh session unless you just update the active project
        if(!document.equals(frame.getActiveProject())) {
            refreshSession();
        }
        return name;
    }

    /**
     * Writes out a plain text file.
     */
    public void writeText(File file, String contents) {
        PrintWriter output;
        try {
            output = new PrintWriter(new BufferedWriter(new FileWriter(file.getPath())));
            output.write(contents);
            output.close();
            if(output.checkError()) throw new IOException("Cannot write " + file.getPath());
        } catch(IOException ex) {
            JOptionPane.showMessageDialog(frame, "I/O Error:  " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /* Project Operations */

    public void refreshSession() {
        getController().refresh();
    }

    public void storeProject(Document document) throws ProjectException {
        getController().store(document);

    }

    public Model getActiveModel() {
        return frame.getActiveDocument();
    }

    /**
     * Gets the frame's main model.
     *
     * @return the main model
     */
    public Model getMainModel() {
        return frame.getMainModel();
    }

    /**
     * The controller is the frame's document manager.
     */
    public ProjectController getController() {
        return frame.getDocManager();
    }

}
