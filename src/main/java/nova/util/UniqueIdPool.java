/*
 * Hands out the smallest free integer id for each base name and ignores case, since every key is
 * lowercased. allocate marks an id as taken, releaseId frees it, and nextId only looks without
 * marking anything.
 */
package nova.util;

import java.util.HashSet;
import java.util.Hashtable;

public class UniqueIdPool {
	
	private Hashtable idsByName = new Hashtable();

	/**
	 * Scans upward from 0. With {0, 1, 3} taken it returns 2. It also creates an empty set for a
	 * new key, so hasName becomes true even though no id is taken.
	 */
	public Integer nextId(String baseName) {
		String key = baseName.toLowerCase();
		HashSet ids = (HashSet)idsByName.get(key);
		if (ids == null) {
			ids = new HashSet();
			idsByName.put(key, ids);
		}
		int id = 0;
		while (ids.contains(Integer.valueOf(id))) {
			id++;
		}
		return Integer.valueOf(id);
	}

	/**
	 * Takes the requested id when it is free. Otherwise it takes the next free one, so with {0, 1}
	 * taken a request for 1 yields 2.
	 */
	public Integer reserveId(String key, Integer id) {
		key = key.toLowerCase();
		HashSet ids = (HashSet)idsByName.get(key);
		if (ids == null) {
			return allocate(key, id);
		} else if (ids.contains(id)) {
			return allocate(key);
		} else {
			return allocate(key, id);
		}
	}

	public Integer allocate(String key) {
		return allocate(key, nextId(key));
	}
	
	public void releaseId(String key, Integer id) {
		key = key.toLowerCase();
		HashSet ids = (HashSet)idsByName.get(key);
		if (ids != null) {
			ids.remove(id);
		}
	}
	
	final Integer allocate(String key, Integer id) {
		key = key.toLowerCase();
		HashSet ids = (HashSet)idsByName.get(key);
		if (ids == null) {
			ids = new HashSet();
			idsByName.put(key, ids);
		}
		ids.add(id);
		return id;
	}

	public boolean hasName(String key) {
		return idsByName.containsKey(key.toLowerCase());
	}

}
