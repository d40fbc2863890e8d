/*
 * Wraps a parsed JSON object as the base of the SDK's entity types, which read their fields
 * through the typed getters here instead of holding copies. Each getter returns the caller's
 * default when the key is missing, when it holds a JSON null, or when any exception occurs during
 * lookup or conversion, so the getters do not pass JSON exceptions on to callers. Java
 * serialization stores the wrapped object as its JSON text and parses it back on read.
 * getEntityList builds child entities reflectively from a JSON array.
 */
package ibox.pro.sdk.external.entities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractEntity implements Serializable {

    private static final long serialVersionUID = 3780267147362035822L;

    /**
     * Backing JSON for every getter. It stays null after deserialization if the stored text fails
     * to parse; the typed getters then hit an exception inside their try blocks and return their
     * defaults.
     */
    private JSONObject mJSON;

    public JSONObject getJSON() {
        return mJSON;
    }

    /**
     * Instantiates a new abstract entity.
     *
     * @param json the json
     */
    public AbstractEntity(JSONObject json) {
        mJSON = json;
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        // Writes only the JSON text, so the wrapped object must be non-null at this point;
        // readObject reverses the step by parsing the string.
        out.writeObject(mJSON.toString());
    }

    private void readObject(ObjectInputStream in)
            throws ClassNotFoundException, IOException {
        try {
            mJSON = new JSONObject(in.readObject().toString());
        } catch (JSONException e) {
            // A parse failure is only logged, leaving mJSON null rather than aborting
            // deserialization.
            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return mJSON == null ? "null" : mJSON.toString();
    }

    protected final String getString(final String key, final String defaultValue) {
        String result;
        try {
            if (!getJSON().has(key) || getJSON().isNull(key)) {
                result = defaultValue;
            } else {
                result = getJSON().getString(key);
            }
        } catch (Exception e) {
            result = defaultValue;
        }
        return result;
    }

    protected final double getDouble(final String key, final double defaultValue) {
        double result;
        try {
            if (!getJSON().has(key) || getJSON().isNull(key)) {
                result = defaultValue;
            } else {
                result = getJSON().getDouble(key);
            }
        } catch (Exception ex) {
            result = defaultValue;
        }
        return result;
    }

    protected final int getInt(final String key, final int defaultValue) {
        int result;
        try {
            // A value getInt cannot turn into a number, such as "abc", throws and lands in the
            // catch, so the default is returned.
            if (!getJSON().has(key) || getJSON().isNull(key)) {
                result = defaultValue;
            } else {
                result = getJSON().getInt(key);
            }
        } catch (Exception e) {
            result = defaultValue;
        }
        return result;
    }

    protected final Long getLong(final String key, final Long defaultValue) {
        Long result;
        try {
            if (!getJSON().has(key) || getJSON().isNull(key)) {
                result = defaultValue;
            } else {
                result = getJSON().getLong(key);
            }
        } catch (Exception e) {
            result = defaultValue;
        }
        return result;
    }

    protected final boolean getBoolean(final String key, final boolean defaultValue) {
        boolean result;
        try {
            if (!getJSON().has(key) || getJSON().isNull(key)) {
                result = defaultValue;
            } else {
                result = getJSON().getBoolean(key);
            }
        } catch (Exception e) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Builds one tClass instance per array element through its public constructor that takes a
     * JSONObject. Returns null when the key is missing or null, and also when any element is not
     * an object or construction fails, so a single bad element discards the whole list. An empty
     * array yields an empty list.
     */
    protected final <T extends AbstractEntity> List<T> getEntityList(final String key, final Class<T> tClass) {
        List<T> list = null;
        try {
            if (!getJSON().has(key) || getJSON().isNull(key)) {
                list = null;
            } else {
                JSONArray jArray = getJSON().getJSONArray(key);
                if(jArray == null) {
                    return null;
                }
                list = new ArrayList<T>(jArray.length());
                for (int i = 0; i < jArray.length(); i++) {
                    list.add(tClass.getConstructor(JSONObject.class).newInstance(
                            jArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            list = null;
        }
        return list;
    }
}
