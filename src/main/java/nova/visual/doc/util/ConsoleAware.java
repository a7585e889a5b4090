package nova.visual.doc.util;

import nova.script.NSConsole;

/**
 * A GUI proxy that is told the console of the run it shows, and when the run lets it go.
 */
public interface ConsoleAware {
    void setConsole(NSConsole console);
    void detach();
}
