/*
 * A Rhino scope that keeps two binding objects, an active set and a standby set, and swaps them
 * whenever the attached clock's marker moves on. Lookups try the active bindings (held in
 * extension) first, then a local scope, then the global scope, which is the reverse of Rhino's
 * usual parent-chain order. get, putBoth and putLater call push first, so a clock change is picked
 * up before any read or write. putBoth writes to both sets so the value survives swaps, while
 * putLater writes only to standby so the value shows after the next swap. Until extension is set,
 * each override falls back to plain ScriptableObject behaviour.
 */
package nova.script;

import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import nova.script.host.Clock;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** a scope that is responsive to state changes and handles this
 * by maintaining two binding objects */
public class NSScope extends ScriptableObject {

    // handle to the "activeBindings" object
    public ScriptableObject activeBindings;

    // handle to "standbyBindings" object
    public ScriptableObject standbyBindings;

    // handle to main model clock
    public Clock clock;

    // marker of last state change on clock
    public Double marker = 0.0;

    // top level global scope
    public Scriptable globalScope = null;

    /**
     * Object whose parent is globalScope. get consults it between the extension and the global
     * scope; has and getIds skip it, and clearLocal replaces it.
     */
    public Scriptable localScope = null;

    // extension scope holding the currently active bindings
    public Scriptable extension = null;

    // reference to the javascript newNSScope() function used to create scopes
    private static NativeFunction newScopeFunction = 
	(NativeFunction) Engine.evalGlobal("newNSScope");

    /* --------------------------------------------------------- */

    /** creates a scope through the javascript newNSScope() function */
    public static NSScope newNSScope(Object extension) {
	// The script function receives the extension and the local scope as its two arguments. Passing
	// null here leaves the choice of local scope to the function, and the cast requires it to
	// return an NSScope.
	return (NSScope) newScopeFunction.call(Context.getCurrentContext(), 
					       Engine.topScope, Engine.topScope,
					       new Object[] {extension, null});
    }

    /**
     * Same as the one-argument form, but the caller supplies the local scope.
     */
    public static NSScope newNSScope(Object extension, Object localScope) {
	return (NSScope) newScopeFunction.call(Context.getCurrentContext(), 
					       Engine.topScope, Engine.topScope,
					       new Object[] {extension,
							     localScope});
    }
	
    /** create uninitialized scope */
    public NSScope() {}

    /** create normal scope based on Engine global and extensions */
    public NSScope(Engine engine, Object bindings) {
	globalScope = engine.globalScope;
	localScope = Context.getCurrentContext().newObject(globalScope);
	// A Map is wrapped in NSBindings so the map stays the backing store. Any other value, null
	// included, gets an empty object whose parent is the global scope.
	if (bindings != null && bindings instanceof Map) {
	    this.extension = new NSBindings((Map)bindings);
	} else {
	    this.extension = Context.getCurrentContext().newObject(globalScope);
	}
	// init dereferences extension and globalScope, so it must run after both are assigned.
	init();
    }

    public String getClassName() {
	return "NSScope";
    }

    /**
     * The clock is handed down when the global scope is itself an NSScope, so nested scopes all
     * swap on the same clock.
     */
    public void setClock(Clock clock) {
	this.clock = clock;
	if (globalScope instanceof NSScope) {
	    ((NSScope) globalScope).setClock(clock);
	}
    }

    /** sets up the active and standby bindings from the extension */
    public void init() {
	// attach the extension to the global scope
	extension.setParentScope(globalScope);
	// extension is already non-null here, so this call goes to the override below, which forwards
	// to globalScope and leaves this object's own parent field untouched.
	setParentScope(globalScope.getParentScope());
	// allocate scripts variable space
	activeBindings = (ScriptableObject) extension;
	// The standby set starts as a copy, so the two sets hold the same values until putLater makes
	// them differ.
	standbyBindings = copy((ScriptableObject)extension);
    }

    public Object get(String id) {
	return get(id, this);
    }

    public Object get(String id, Scriptable start) {
	// Before bindings exist, the local scope wins. An undefined or missing value there falls back
	// to this object's own properties.
	if (extension == null) {
	    Object lValue = localScope.get(id, start);
	    if ((lValue) == Context.getUndefinedValue() || (lValue == NOT_FOUND)) 
		return super.get(id, start);
	    return lValue;
	}
	// Example: marker is 0.0 and the clock now reports 1.0, so push swaps and this read sees the
	// former standby set.
	push();
	// this is reverse of default scope resolution scheme
	Object value = extension.get(id, start);
 	// An id explicitly bound to undefined counts as missing and falls through to the local and
 	// then the global scope.
 	if (value == Context.getUndefinedValue() || value == NOT_FOUND) {
	    value = localScope.get(id, start);
	    if (value == Context.getUndefinedValue() || value == NOT_FOUND) {
		return globalScope.get(id, start);
	    }
	}
	return value;
    }

    public Object get(int idx, Scriptable start) {
	if (extension == null) {	// no bindings yet
	    Object lValue = localScope.get(idx, start);
	    if ((lValue) == Context.getUndefinedValue() || (lValue == NOT_FOUND)) 
		return super.get(idx, start);
	    return lValue;
	}
	push();
	// this is reverse of default scope resolution scheme
	Object value = extension.get(idx, start);
 	// The index form also treats a Java null in the extension as missing, which the string form
 	// does not.
 	if (value == null ||
	    value == Context.getUndefinedValue() || 
	    value == NOT_FOUND) {
	    value = localScope.get(idx, start);
	    if (value == Context.getUndefinedValue() || 
		value == NOT_FOUND) {
		return globalScope.get(idx, start);
	    }
	}
	return value;
    }

    /**
     * Writes straight to the global scope, with no push and neither binding set touched.
     */
    public void putGlobal(String id, Object value) {
	globalScope.put(id, globalScope, value);
    }

    /**
     * Writes only to the local scope, so the value is shadowed by any binding of the same id.
     */
    public void putLocal(String id, Object value) {
	localScope.put(id, localScope, value);
    }

    public void put(String id, Object value) {
	putBoth(id, value);
    }

    /**
     * Example: active has x=1 and putLater sets x=2. get returns 1 until the clock marker changes,
     * then returns 2. A second swap shows 1 again unless x is written once more.
     */
    public void putLater(String id, Object value) {
	push();
	standbyBindings.put(id, standbyBindings, value);
    }

    /**
     * Both sets receive the value, so it stays visible no matter how many swaps follow.
     */
    public void putBoth(String id, Object value) {
	push();
	activeBindings.put(id, activeBindings, value);
	standbyBindings.put(id, standbyBindings, value);
    }

    public void putBoth(int idx, Object value) {
	push();
	activeBindings.put(idx, activeBindings, value);
	standbyBindings.put(idx, standbyBindings, value);
    }

    public Scriptable getExtension() {
	return extension;
    }

    /**
     * With an extension present, the name is removed from both binding sets and the global
     * scope.
     */
    public void delete(String id) {
	if (extension == null) {
	    super.delete(id);
	} else {
	    // extension and activeBindings refer to the same object after init, swap and clear, so
	    // this removes the id from the active set.
	    extension.delete(id);
	    standbyBindings.delete(id);
	    globalScope.delete(id);
	}
    }

    public void delete(int idx) {
	if (extension == null) {
	    super.delete(idx);
	} else {
	    extension.delete(idx);
	    standbyBindings.delete(idx);
	    globalScope.delete(idx);
	}
    }

    /**
     * Only the local layer is discarded. The bindings and the global scope keep their values.
     */
    public void clearLocal() {
	localScope = Context.getCurrentContext().newObject(globalScope);
    }

    public void clear() {
	// An NSBindings is rebuilt over its existing map, so values held in the map carry over. A
	// plain object is replaced by an empty one.
	activeBindings = (activeBindings instanceof NSBindings)?
	    new NSBindings(((NSBindings) activeBindings).map, globalScope) :
	    (ScriptableObject) Context.getCurrentContext().
	    newObject(globalScope);
	activeBindings.setParentScope(extension.getParentScope());
	standbyBindings = copy(activeBindings);
	extension = activeBindings;
	// Syncing the marker keeps the next push from swapping straight away. A clock must already be
	// set.
	marker = clock.marker();
    }

    /** smart copy of either bindings objects maintaining map info */
    public ScriptableObject copy(ScriptableObject sObj) {
	if (sObj instanceof NSBindings) {
	    return ((NSBindings)sObj).clone();
	} 
	// A plain object gets a shallow copy: each id maps to the same value object. Each id is cast
	// to String, so only string-keyed properties can be copied this way.
	Scriptable newObj = Context.getCurrentContext().newObject(sObj.getParentScope());
	for (Object o : sObj.getAllIds()) {
	    newObj.put((String) o, newObj, sObj.get(o));
	}
	newObj.setParentScope(sObj.getParentScope());
	return (ScriptableObject) newObj;
    } 

    public void push() {
	// With no clock attached, push never swaps and only putBoth keeps the two sets in step.
	if (clock != null) {
	    double c = clock.marker();
	    if (marker != c) {
		swap(c);
		return;
	    }
	}
    }

    public void swap() {
	swap(clock.marker());
    }

    public void swap(double nmarker) {
	// extension is re-pointed at the new active set so that lookups and deletes follow the swap.
	marker = nmarker;
	ScriptableObject tmp = activeBindings;
	activeBindings = standbyBindings;
	standbyBindings = tmp;
	extension = activeBindings;
    }

    public Object[] getIds() {
	if (extension == null) {
	    return super.getIds();
	}
	Vector<Object> ids = new Vector<Object>();
	Object[] bindings = extension.getIds();
	// Global ids come first, then binding ids. An id present in both appears twice, and
	// local-scope ids are not listed.
	ids.addAll(Arrays.asList(globalScope.getIds()));
	ids.addAll(Arrays.asList(bindings));
	return ids.toArray();
    }

    public Scriptable getParentScope() {
	if (extension == null) {
	    return super.getParentScope();
	}
	// Once bindings exist, the parent and prototype reported are those of the global scope.
	return globalScope.getParentScope();
    }

    public Scriptable getPrototype() {
	if (extension == null) {
	    return super.getPrototype();
	} 
	return globalScope.getPrototype();
    }

    public boolean has(int idx, Scriptable start) {
	if (extension == null) {
	    return super.has(idx, start);
	} 
	// Only the extension and the global scope are checked; the local scope is not.
	return extension.has(idx, start) || globalScope.has(idx, start);
    }

    public boolean has(String id, Scriptable start) {
	if (extension == null) {
	    return super.has(id, start);
	} 
	return extension.has(id, start) || globalScope.has(id, start);
    }

    public boolean hasInstance(Scriptable value) {
	if (extension == null) {
	    return super.hasInstance(value);
	} 
	return extension.hasInstance(value) || globalScope.hasInstance(value);
    }

    public void put(String id, Scriptable start, Object value) {
	if (extension == null) {
	    super.put(id, start, value);
	} else {
	    // The start argument is ignored; every write goes to both binding sets.
	    putBoth(id, value);
	}
    }

    public void put(int idx, Scriptable start, Object value) {
	if (extension == null) {
	    super.put(idx, start, value);
	} else {
	    putBoth(idx, value);
	}
    }

    public void setParentScope(Scriptable parent) {
	if (extension == null) {
	    super.setParentScope(parent);
	} else if (parent != globalScope) {
	    globalScope.setParentScope(parent);
	}
    }

    public void setPrototype(Scriptable prototype) {
	if (extension == null) {
	    super.setPrototype(prototype);
	} else {
	    // The prototype is applied to both the current extension and the global scope, but not to
	    // the standby set.
	    extension.setPrototype(prototype);
	    globalScope.setPrototype(prototype);
	}
    }

    public Object getDefaultValue(Class hint) {
	// Scripts converting the scope to a primitive get its "[NSScope hex]" string, whatever the
	// hint.
	return this.toString();
    }

    public String toString() {
	return String.format("[NSScope %x]", hashCode());
    }

}
