/*
 * Presents an EnumMap as a read-only Map. Every query delegates to the wrapped map, and every
 * mutator throws UnsupportedOperationException. The key, entry and value views are built on first
 * request by wrapping the EnumMap's own live views, then reused. Because the EnumMap is kept by
 * reference, changes made through it stay visible through this map and its views. Null keys are
 * rejected up front with NullPointerException.
 */
package beldetia.common.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A wrapper for EnumMap that does not allow modifications
 */
final class UnmodifiableEnumMap<E extends Enum<E>,V> implements Map<E,V>, Serializable {

    
    private final static long serialVersionUID = -2086329522937846270L;

    
    /**
     * Held by reference, not copied, so whoever holds the EnumMap passed to the package-private
     * constructor can still change what this map reports.
     */
    private final EnumMap<E,V> wrapped;
    /**
     * These cached views stay null until first use. They are transient, so after deserialization
     * they are rebuilt on demand from wrapped.
     */
    private transient Set<E> keySet = null;
    private transient Set<Entry<E,V>> entrySet = null;
    private transient Collection<V> values = null;
    
    
    UnmodifiableEnumMap(EnumMap<E,V> wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public int size() {
        return wrapped.size();
    }

    @Override
    public boolean isEmpty() {
        return wrapped.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        // An EnumMap answers false for a null key, but this map throws NullPointerException
        // instead; get and getOrDefault do the same.
        Objects.requireNonNull(key);
        return wrapped.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        Objects.requireNonNull(value);
        return wrapped.containsValue(value);
    }

    @Override
    public V get(Object key) {
        Objects.requireNonNull(key);
        return wrapped.get(key);
    }

    @Override
    public V getOrDefault(Object key, V defaultValue) {
        Objects.requireNonNull(key);
        return wrapped.getOrDefault(key, defaultValue);
    }

    @Override
    public Set<E> keySet() {
        if (keySet == null) {
            // Wrapping the live key view means later changes to wrapped show up here, while
            // removal through the set or its iterator throws.
            keySet = Collections.unmodifiableSet(wrapped.keySet());
        }
        return keySet;
    }

    @Override
    public Set<Entry<E, V>> entrySet() {
        if (entrySet == null) {
            // The unmodifiable map's entry set also refuses setValue on its entries.
            entrySet = Collections.unmodifiableMap(wrapped).entrySet();
        }
        return entrySet;
    }

    @Override
    public Collection<V> values() {
        if (values == null) {
            values = Collections.unmodifiableCollection(wrapped.values());
        }
        return values;
    }

    /**
     * The action receives the wrapped keys and values directly, with no entry objects, so it
     * cannot replace mappings.
     */
    @Override
    public void forEach(BiConsumer<? super E, ? super V> action) {
        wrapped.forEach(action);
    }
    
    @Override
    public boolean equals(Object object) {
        // Another UnmodifiableEnumMap is unwrapped first, so two views over equal EnumMaps compare
        // equal. Any other object goes to EnumMap.equals, which accepts any Map with the same
        // mappings.
        return wrapped.equals(object instanceof UnmodifiableEnumMap ? ((UnmodifiableEnumMap<E,V>)object).wrapped : object);
    }

    @Override
    public int hashCode() {
        // Uses the wrapped map's hash, which keeps hashCode consistent with the delegating equals
        // above.
        return wrapped.hashCode();
    }

    @Override
    public String toString() {
        return wrapped.toString();
    }


    // modifications

    @Override
    public V put(E key, V value) {
        // Each mutator from here down throws before touching wrapped, so the contents change only
        // through the EnumMap given to the constructor.
        throw new UnsupportedOperationException();
    }

    @Override
    public V remove(Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(Map<? extends E,? extends V> m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void replaceAll(BiFunction<? super E,? super V,? extends V> function) {
        throw new UnsupportedOperationException();
    }

    @Override
    public V putIfAbsent(E key, V value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object key, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean replace(E key, V oldValue, V newValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public V replace(E key, V value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public V computeIfAbsent(E key, Function<? super E,? extends V> mappingFunction) {
        throw new UnsupportedOperationException();
    }

    @Override
    public V computeIfPresent(E key, BiFunction<? super E,? super V,? extends V> remappingFunction) {
        throw new UnsupportedOperationException();
    }

    @Override
    public V compute(E key, BiFunction<? super E,? super V,? extends V> remappingFunction) {
        throw new UnsupportedOperationException();
    }

    @Override
    public V merge(E key, V value, BiFunction<? super V,? super V,? extends V> remappingFunction) {
        throw new UnsupportedOperationException();
    }
    
}
