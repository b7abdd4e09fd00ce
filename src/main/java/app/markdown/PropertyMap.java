/*
 * Stores string values under string keys in a hash map; lookup returns null for a key that was
 * never stored.
 */
package app.markdown;

import java.util.HashMap;
import java.util.Map;

class PropertyMap {

    private Map properties = new HashMap();

    public void store(String key, String value){
        properties.put(key, value);
    }

    public String lookup(String key){
        Object value = properties.get(key);
        return (String) value;
    }

}
