/*
 * Mutable pair of one key and one value; both start null until set.
 */
package app.util;

public class KeyValueHolder<K, V> {
    private K key;
    private V value;
    
    public K getKey() {
        return key;
    }
    
    public V getValue() {
        return value;
    }
    
    public void setKey(K key) {
        this.key = key;
    }
    
    public void setValue(V value) {
        this.value = value;
    }
}
