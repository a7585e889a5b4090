package nova.visual;

import java.util.HashMap;

/**
 * Settings of one element, by key, as read from a project file or set by an editor. Values may
 * be null. The typed getters accept the value as a Number, Boolean or text and give the default
 * when the key is absent, null or not convertible.
 */
public class SettingsStore extends HashMap<String, Object> {

    public SettingsStore() {
        super();
    }

    public boolean has(String key) {
        return get(key) != null;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String dflt) {
        Object v = get(key);
        return v == null ? dflt : v.toString();
    }

    public Integer getInteger(String key) {
        Object v = get(key);
        if (v instanceof Integer) return (Integer) v;
        if (v instanceof Number) return Integer.valueOf(((Number) v).intValue());
        if (v instanceof String) {
            try {
                return Integer.valueOf(Integer.parseInt(((String) v).trim()));
            } catch (NumberFormatException e) {
                try {
                    return Integer.valueOf((int) Double.parseDouble(((String) v).trim()));
                } catch (NumberFormatException e2) {
                    return null;
                }
            }
        }
        return null;
    }

    public int getInt(String key, int dflt) {
        Integer v = getInteger(key);
        return v == null ? dflt : v.intValue();
    }

    public Double getDouble(String key) {
        Object v = get(key);
        if (v instanceof Double) return (Double) v;
        if (v instanceof Number) return Double.valueOf(((Number) v).doubleValue());
        if (v instanceof String) {
            try {
                return Double.valueOf(Double.parseDouble(((String) v).trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public double getDouble(String key, double dflt) {
        Double v = getDouble(key);
        return v == null ? dflt : v.doubleValue();
    }

    public Boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof String) return Boolean.valueOf(Boolean.parseBoolean(((String) v).trim()));
        return null;
    }

    public boolean getBoolean(String key, boolean dflt) {
        Boolean v = getBoolean(key);
        return v == null ? dflt : v.booleanValue();
    }

    public Model getModel(String key) {
        Object v = get(key);
        return v instanceof Model ? (Model) v : null;
    }

    public SettingsStore copy() {
        SettingsStore s = new SettingsStore();
        s.putAll(this);
        return s;
    }
}
