/*
 * Base script-visible generator class with a static factory that turns a schema into simulation
 * objects. newObjectInstance resolves a schema name through the project's schemas or the
 * __classreg__ registry. It then reuses the generator cached for that schema or builds a SimGen,
 * and asks it for an instance. The cache is static and shared until clear is called.
 */
package nova.script;

import java.util.HashMap;
import java.util.Map;

import nova.script.host.Project;
import nova.script.rhino.Global;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptableObject;

public class Generator extends ScriptableObject
{
    /**
     * Maps each resolved schema object to the generator that was built for it.
     */
    private static HashMap generatorCache = new HashMap();

    public static void clear()
    {
        generatorCache.clear();
    }

    public void jsConstructor()
    {
    }

    public String getClassName()
    {
        return "Generator";
    }

    /**
     * The base versions return null; subclasses override them.
     */
    public Object newInstance()
    {
        return null;
    }

    public Object newInstance(String name)
    {
        return null;
    }

    public Object newInstance(String name, NativeFunction mainfunc)
    {
        return null;
    }

    public static Object newObjectInstance(String name, Object obj)
    {
        return newObjectInstance(name, obj, null);
    }

    public static Object newObjectInstance(String name, Object obj, Project proj)
    {
        String simType = null;
        // The name "main" forces the simulation type "main"; otherwise the type comes from the
        // schema's "specifies" key, and a string argument overrides both below.
        if (name.equals("main")) simType = name;
        else simType = (obj instanceof Map) ? (String) ((Map) obj).get("specifies") : null;

        if (obj instanceof String)
        {
            simType = (String) obj;
            if (proj == null)
            {
                obj = ((Map) ((NativeJavaObject) Engine.evalGlobal("__classreg__")).unwrap()).get(obj);
            }
            else
            {
                Global global = proj.getConsole().getGlobal();
                // Project schemas take precedence over the registry, which is read through the
                // project's own global scope.
                Object projobj = proj.schemas.get(obj);
                if (projobj == null)
                {
                    obj = ((Map) ((NativeJavaObject) Engine.eval("__classreg__", global)).unwrap()).get(obj);
                }
                else obj = projobj;
            }
            if (obj == null)
            {
                throw Context.reportRuntimeError("Generator: schema not found: " + simType);
            }
        }

        Generator g = (Generator) generatorCache.get(obj);
        if (g != null)
        {
            return g.newInstance(name);
        }

        Map schema = (Map) obj;
        Object o = null;

        try
        {
            g = new SimGen(schema, simType, proj);
        }
        catch (IllegalArgumentException e)
        {
        }

        // If SimGen rejects the schema with IllegalArgumentException, g stays null, nothing is
        // cached and null is returned.
        if (g != null)
        {
            o = g.newInstance(name);
            generatorCache.put(obj, g);
        }
        return o;
    }

    // Static JavaScript functions

    public static void jsStaticFunction_clear()
    {
        clear();
    }

    public static Object jsStaticFunction_newInstance(Object name, Object obj)
    {
        String n = (String) Context.jsToJava(name, String.class);
        try
        {
            // Any exception is printed, and the script receives null instead of an error.
            return newObjectInstance(n, obj);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
