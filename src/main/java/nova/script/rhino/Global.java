package nova.script.rhino;

import org.mozilla.javascript.Context;

// Top-level scope of one console's interpreter: the standard objects plus the shell functions
// (print, load, defineClass ...), printing to the console.
public class Global extends org.mozilla.javascript.tools.shell.Global {

    // The shell this scope belongs to.
    public RhinoShell shell;

    public Global(Context cx) {
        super(cx);
    }
}
