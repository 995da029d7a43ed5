// Stand-in for the host server's transactional object store behind com.kabira.platform.
package com.kabira.platform;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The process-wide store of managed objects, kept per concrete class in creation order.
 * <p>
 * Every store operation is made inside a transaction, and transactions run one at a time: a
 * transaction holds one lock from begin to end. Rollback works from an undo log: a creation is
 * undone by removing the object, a deletion by putting it back, and field changes by restoring
 * the field values recorded when the transaction first reached the object (through a query, an
 * extent, a deletion or updateIndexes), since the objects' fields are written directly.
 */
final class ObjectStore {

    private static final ReentrantLock LOCK = new ReentrantLock();
    private static final AtomicLong SERIALS = new AtomicLong();
    private static final Map<Class<?>, TreeMap<Long, ManagedObject>> EXTENTS = new HashMap<Class<?>, TreeMap<Long, ManagedObject>>();
    private static final ThreadLocal<TxState> CURRENT = new ThreadLocal<TxState>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<Class<?>, List<Field>>();

    private ObjectStore() {
    }

    static long nextSerial() {
        return SERIALS.incrementAndGet();
    }

    static boolean isManagedClass(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Managed.class)) {
                return true;
            }
        }
        return false;
    }

    // ---- transactions

    static void begin() {
        LOCK.lock();
        CURRENT.set(new TxState());
    }

    /**
     * Undoes what the transaction did.
     */
    static void rollback() {
        CURRENT.get().rollback();
    }

    static void end() {
        CURRENT.remove();
        LOCK.unlock();
    }

    private static final class TxState {
        final List<Runnable> undo = new ArrayList<Runnable>();
        final Set<ManagedObject> touched = Collections.newSetFromMap(new IdentityHashMap<ManagedObject, Boolean>());

        void touch(ManagedObject object) {
            if (touched.add(object)) {
                undo.add(snapshot(object));
            }
        }

        void created(ManagedObject object) {
            touched.add(object);
        }

        void log(Runnable undoAction) {
            undo.add(undoAction);
        }

        void rollback() {
            for (int i = undo.size() - 1; i >= 0; i--) {
                undo.remove(i).run();
            }
        }
    }

    // ---- objects

    static void register(final ManagedObject object) {
        extentOf(object.getClass()).put(object.serial, object);
        TxState tx = CURRENT.get();
        tx.created(object);
        tx.log(() -> extentOf(object.getClass()).remove(object.serial));
    }

    static void delete(final ManagedObject object) {
        touch(object);
        EXTENTS.get(object.getClass()).remove(object.serial);
        CURRENT.get().log(() -> extentOf(object.getClass()).put(object.serial, object));
    }

    /**
     * Records the object as reached by the current transaction.
     */
    static void touch(ManagedObject object) {
        CURRENT.get().touch(object);
    }

    /**
     * The live objects of the class and its subclasses, in creation order, each recorded as
     * reached.
     */
    static <T> List<T> extent(final Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (ManagedObject object : liveObjects(type)) {
            touch(object);
            result.add(type.cast(object));
        }
        return result;
    }

    /**
     * The live objects of the class and its subclasses whose fields hold the given values.
     */
    static <T> List<T> find(final Class<T> type, final Map<String, Object> fieldValues) {
        List<T> result = new ArrayList<T>();
        for (ManagedObject object : liveObjects(type)) {
            if (matches(object, fieldValues)) {
                touch(object);
                result.add(type.cast(object));
            }
        }
        return result;
    }

    /**
     * The class of that name among those that have had objects in the store; null when there is
     * none.
     */
    static Class<?> findRegisteredClass(String name) {
        for (Class<?> c : EXTENTS.keySet()) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    // ---- keys and fields

    /**
     * The keys the class itself declares in its KeyList.
     */
    static List<Key> declaredKeys(Class<?> clazz) {
        List<Key> keys = new LinkedList<Key>();
        KeyList keyList = clazz.getAnnotation(KeyList.class);
        if (keyList != null) {
            Collections.addAll(keys, keyList.keys());
        }
        return keys;
    }

    /**
     * The named key, declared by the class or a superclass; null when there is none.
     */
    static Key findKey(Class<?> clazz, String keyName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Key key : declaredKeys(c)) {
                if (key.name().equals(keyName)) {
                    return key;
                }
            }
        }
        return null;
    }

    static Object fieldValue(Object object, String fieldName) {
        Field field = findField(object.getClass(), fieldName);
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The instance field of that name, looked up from the class upwards like Class.getField.
     */
    private static Field findField(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(fieldName) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    private static boolean matches(Object object, Map<String, Object> fieldValues) {
        for (Map.Entry<String, Object> entry : fieldValues.entrySet()) {
            if (!Objects.equals(fieldValue(object, entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static List<ManagedObject> liveObjects(Class<?> type) {
        TreeMap<Long, ManagedObject> merged = new TreeMap<Long, ManagedObject>();
        for (Map.Entry<Class<?>, TreeMap<Long, ManagedObject>> entry : EXTENTS.entrySet()) {
            if (type.isAssignableFrom(entry.getKey())) {
                merged.putAll(entry.getValue());
            }
        }
        return new ArrayList<ManagedObject>(merged.values());
    }

    private static TreeMap<Long, ManagedObject> extentOf(Class<?> clazz) {
        return EXTENTS.computeIfAbsent(clazz, k -> new TreeMap<Long, ManagedObject>());
    }

    /**
     * The instance fields of the class and its superclasses below ManagedObject, final ones left
     * out.
     */
    private static List<Field> fieldsOf(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, k -> {
            List<Field> fields = new ArrayList<Field>();
            for (Class<?> c = k; c != null && c != ManagedObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            return fields;
        });
    }

    private static Runnable snapshot(final ManagedObject object) {
        final List<Field> fields = fieldsOf(object.getClass());
        final Object[] values = new Object[fields.size()];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = fields.get(i).get(object);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return () -> {
            try {
                for (int i = 0; i < values.length; i++) {
                    fields.get(i).set(object, values[i]);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
    }
}
