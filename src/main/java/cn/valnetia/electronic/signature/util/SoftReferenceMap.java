/*
 * Map whose values are held through soft references, so the garbage collector may reclaim them
 * under memory pressure; a reclaimed value makes its key read as absent. Every SoftValue is
 * registered on one shared ReferenceQueue. get, containsKey and entrySet first drain that queue,
 * removing keys whose values were collected.
 */
package cn.valnetia.electronic.signature.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * put, get, containsKey, entrySet and clear use the soft table; other HashMap methods see the
 * inherited map, which put never fills.
 */
public class SoftReferenceMap<K, V> extends HashMap<K, V> {
    private static final long serialVersionUID = 1L;
    /**
     * Backing table from key to soft reference; the inherited HashMap storage stays empty.
     */
    private HashMap< K ,SoftValue<K, V>> temp = new HashMap<K, SoftValue<K, V>>();
    private ReferenceQueue<V> queue = new ReferenceQueue<V>();

    @Override
    public V put(K key, V val) {
        SoftValue<K, V> ref = new SoftValue<K, V>(key, val, queue);
        temp.put(key, ref);
        // Always returns null, even when a value is replaced.
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V get(Object key) {
        expungeStaleEntries();
        V result = null;
        SoftValue<K, V> softValue = temp.get(key);
        // A missing key and a key whose value was just reclaimed both give null.
        if (softValue != null) {
            result = softValue.get();
        }
        return result;
    }

    @Override
    public boolean containsKey(Object key) {
        expungeStaleEntries();
        SoftValue<K, V> softValue = temp.get(key);
        // Checks the referent too, since a value can be collected before its reference has been
        // queued.
        if(softValue!=null){
            return softValue.get()!=null;
        }else{
            return false;
        }
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        expungeStaleEntries();
        // The returned set is a fresh snapshot, so changes to it or its entries do not reach the
        // map.
        Set<Map.Entry<K, V>> entries = new HashSet<Map.Entry<K, V>>();
        for (Map.Entry<K, SoftValue<K, V>> entry : temp.entrySet()) {
            V value = entry.getValue().get();
            if (value != null) {
                entries.add(new AbstractMap.SimpleEntry<K, V>(entry.getKey(), value));
            }
        }
        return entries;
    }

    @Override
    public void clear() {
        temp.clear();
    }

    @SuppressWarnings("unchecked")
    public void expungeStaleEntries() {
        SoftValue<?, ?> sv;
        while ((sv = (SoftValue<?, ?>) queue.poll()) != null) {
            temp.remove(sv.key);
        }
    }

    private class SoftValue<K, V> extends SoftReference<V> {

        /**
         * Keeps the key, so a reference polled from the queue can find and remove its own map
         * entry.
         */
        Object key;

        public SoftValue(K key, V v, ReferenceQueue<? super V> queue) {
            super(v, queue);
            this.key = key;
        }
    }
}
