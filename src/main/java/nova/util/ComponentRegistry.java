/*
 * Keeps the code models of a project by name, next to a usage count for each name, and mirrors the
 * models into the frame's chip palette. Every new name is first checked with the Document given at
 * construction, and a clash throws ProjectException. incrementCount and updateCount raise a count
 * and register the component's model first if its name is unknown. isUsed reads the count. The
 * maps are filled by createComponent, register, putComponent, addAll and mergeFrom and emptied by
 * clear, unregister and removeComponent.
 */
package nova.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nova.exception.ProjectException;
import nova.visual.Document;
import nova.visual.NVFrame;
import nova.visual.doc.CodeComponent;
import nova.visual.doc.CodeModel;
import nova.visual.doc.DocItem;

public class ComponentRegistry {
	Document nameChecker;
	NVFrame frame;
	/**
	 * Maps each name to its CodeModel. The counts map below uses the same names as keys and holds
	 * an Integer for each.
	 */
	HashMap components = new HashMap();
	HashMap counts = new HashMap();
	
	public ComponentRegistry(Document nameChecker, NVFrame frame) {
		this.nameChecker = nameChecker;
		this.frame = frame;
	}
	
	public void clear() {
		components.clear();
		counts.clear();
	}
	
	/**
	 * The clash check runs on the name as given, before an invalid name is replaced by
	 * "CodeModel", so every invalid name ends up sharing that one model. A name that is already
	 * held returns its existing model with no new entry and no palette refresh.
	 */
	public CodeModel createComponent(String name, NVFrame frame) throws ProjectException {
		if (!nameChecker.isNameAvailable(name)) {
			throw new ProjectException("Codechip name / Component name conflict: "+name);
		}
		if (!NameValidator.isValid(name)) name = "CodeModel";
		CodeModel existing = (CodeModel)components.get(name);
		if (existing != null) return existing;
		CodeModel model = new CodeModel(name, frame);
		components.put(name, model);
		counts.put(name, 0);
		refreshView();
		return model;
	}

	/**
	 * When the name is already held, the call returns at once and keeps the first model and its
	 * count.
	 */
	public void register(CodeModel model) throws ProjectException {
		if (!nameChecker.isNameAvailable(model.getName())) {
			throw new ProjectException("Codechip name / Component name conflict: "+model.getName());
		}
		String name = model.getName();
		if (components.get(name) != null) return;
		components.put(name, model);
		counts.put(name, 0);
		refreshView();
	}

	/**
	 * Counts start at 0 on register, so the first call for a new name returns 1 and the next
	 * returns 2.
	 */
	public int incrementCount(CodeComponent component) throws ProjectException {
		String name = component.getName();
		if (components.get(name) == null) {
			register(component.getModel());
		}
		int count = ((Integer)counts.get(name)).intValue();
		count++;
		counts.put(name, count);
		return count;
	}

	/**
	 * Keeps the larger of the stored count and the component's own count. With 3 stored and a
	 * component count of 2 the value stays 3, so a lower count read in later cannot lower it.
	 */
	public void updateCount(CodeComponent component) throws ProjectException {
		String name = component.getName();
		if (components.get(name) == null) {
			register(component.getModel());
		}
		int count = component.getCount();
		int oldCount = ((Integer)counts.get(name)).intValue();
		counts.put(name, Math.max(oldCount, count));
	}
	
	public void refreshView() {
		// The palette may not exist yet, and then the refresh is skipped. It shows the registry of
		// the frame's project only, not of a project being read or previewed.
		if (frame != null && frame.getChipPalette() != null && isShown()) {
			frame.getChipPalette().setChips(getComponents());
		}
	}
	
	/**
	 * True when there is no document manager, when there is no active project, or when this
	 * registry is the active project's registry.
	 */
	boolean isShown() {
		return frame.getDocManager() == null || frame.getActiveProject() == null
			|| frame.getActiveProject().getRegistry() == this;
	}

	public boolean containsName(Object key) {
		return components.containsKey(key);
	}
	
	public boolean containsComponent(Object key) {
		return components.containsValue(key);
	}

	public CodeModel getComponent(Object key) {
		return (CodeModel)components.get(key);
	}

	/**
	 * Sets the count to 0 only if the key has none, so a count already present survives. The
	 * palette is not refreshed here.
	 */
	public CodeModel putComponent(String key, CodeModel value) {
		counts.putIfAbsent(key, 0);
		return (CodeModel)components.put(key, value);
	}

	/**
	 * Each key gets a 0 count only when it has none yet, then all the models are copied in. The
	 * palette is not refreshed.
	 */
	public void addAll(Map m) {
		for (Object key : m.keySet()) counts.putIfAbsent(key, 0);
		components.putAll(m);
	}

	/**
	 * Removes only the model. The count entry stays and the palette is not refreshed.
	 */
	public CodeModel removeComponent(Object key) {
		return (CodeModel)components.remove(key);
	}

	public int componentCount() {
		return components.size();
	}

	/**
	 * Returns the map's live values view, so later changes to the registry show through it.
	 */
	public Collection getComponents() {
		return components.values();
	}
	
	/**
	 * The entries to move are found by the model's current name. The model is renamed with 0,
	 * while its usage count moves over unchanged. If the new name is already registered, nothing
	 * changes.
	 */
	public void renameComponent(String oldName, String newName, CodeModel model) throws ProjectException {
		if (!nameChecker.isNameAvailable(newName)) {
			throw new ProjectException("Codechip name / Component name conflict: "+newName);
		}
		if (components.get(newName) != null) return;
		String oldNameModel = model.getName();
		components.remove(oldNameModel);
		model.rename(newName, 0);
		components.put(newName, model);
		int count = ((Integer)counts.remove(oldNameModel)).intValue();
		counts.put(newName, count);
		refreshView();
	}
	
	/**
	 * Renames the component and keeps its count. The registry's maps are not touched.
	 */
	public void renameCounter(String oldName, String newName, CodeComponent component) {
		component.rename(newName, component.getCount());
	}

	/**
	 * Removes both the count and the model held under the item's name, and returns the removed
	 * model or null.
	 */
	public DocItem unregister(DocItem item) {
		String name = item.getName();
		counts.remove(name);
		refreshView();
		return (DocItem)components.remove(name);
	}

	/**
	 * An unknown name, or a count of 0, gives false.
	 */
	public boolean isUsed(CodeModel model) {
		Integer count = (Integer)counts.get(model.getName());
		return (count != null && count.intValue() > 0) ;
	}

	/**
	 * Every model goes through register, so names already held here keep their own model. A clash
	 * throws partway through and leaves the models merged before it in place.
	 */
	public void mergeFrom(ComponentRegistry registry) throws ProjectException {
		Iterator i = registry.components.values().iterator();
		while (i.hasNext()) {
			CodeModel model = (CodeModel)i.next();
			register(model);
		}
	}

}
