// Stand-in for the host server's transactional object store behind com.kabira.platform.
package com.kabira.platform;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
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
import java.util.function.Supplier;

/**
 * The process-wide store of managed objects, kept per concrete class in creation order.
 * <p>
 * Transactions run one at a time: the outermost transaction of a thread holds one lock until it
 * ends, and a store operation made outside any transaction takes the lock for its own duration.
 * Rollback works from an undo log: a creation is undone by removing the object, a deletion by
 * putting it back, and field changes by restoring the field values recorded when the transaction
 * first reached the object (through a query, an extent, a deletion or updateIndexes), since the
 * objects' fields are written directly.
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

    static boolean inTransaction() {
        return CURRENT.get() != null;
    }

    /**
     * Runs the action inside the current transaction, or alone under the store's lock.
     */
    static <T> T atomically(Supplier<T> action) {
        if (inTransaction()) {
            return action.get();
        }
        LOCK.lock();
        try {
            return action.get();
        } finally {
            LOCK.unlock();
        }
    }

    // ---- transactions

    /**
     * Starts a transaction, nested in the thread's current one if there is one.
     *
     * @return whether this is the thread's outermost transaction
     */
    static boolean begin() {
        TxState tx = CURRENT.get();
        boolean outermost = tx == null;
        if (outermost) {
            LOCK.lock();
            tx = new TxState();
            CURRENT.set(tx);
        }
        tx.beginLevel();
        return outermost;
    }

    /**
     * Undoes what the innermost transaction did.
     */
    static void rollback() {
        CURRENT.get().rollbackLevel();
    }

    /**
     * Ends the innermost transaction; a committed nested transaction hands its changes to the
     * enclosing one, which may still roll them back.
     */
    static void end(boolean committed, boolean outermost) {
        TxState tx = CURRENT.get();
        tx.endLevel(committed);
        if (outermost) {
            tx.undo.clear();
            CURRENT.remove();
            LOCK.unlock();
        }
    }

    private static final class Level {
        final int mark;
        final Set<ManagedObject> touched = Collections.newSetFromMap(new IdentityHashMap<ManagedObject, Boolean>());

        Level(int mark) {
            this.mark = mark;
        }
    }

    private static final class TxState {
        final List<Runnable> undo = new ArrayList<Runnable>();
        final Deque<Level> levels = new ArrayDeque<Level>();

        void beginLevel() {
            Level level = new Level(undo.size());
            // objects reached by the enclosing transactions may be changed here without being
            // reached again, so their fields are recorded for this level too
            for (Level outer : levels) {
                for (ManagedObject object : outer.touched) {
                    if (level.touched.add(object)) {
                        undo.add(snapshot(object));
                    }
                }
            }
            levels.push(level);
        }

        void touch(ManagedObject object) {
            if (levels.peek().touched.add(object)) {
                undo.add(snapshot(object));
            }
        }

        void created(ManagedObject object) {
            levels.peek().touched.add(object);
        }

        void log(Runnable undoAction) {
            undo.add(undoAction);
        }

        void rollbackLevel() {
            Level level = levels.peek();
            for (int i = undo.size() - 1; i >= level.mark; i--) {
                undo.remove(i).run();
            }
            level.touched.clear();
        }

        void endLevel(boolean committed) {
            Level level = levels.pop();
            if (committed && !levels.isEmpty()) {
                levels.peek().touched.addAll(level.touched);
            }
        }
    }

    // ---- objects

    static void register(final ManagedObject object) {
        atomically(() -> {
            extentOf(object.getClass()).put(object.serial, object);
            TxState tx = CURRENT.get();
            if (tx != null) {
                tx.created(object);
                tx.log(() -> extentOf(object.getClass()).remove(object.serial));
            }
            return null;
        });
    }

    static void delete(final ManagedObject object) {
        atomically(() -> {
            TreeMap<Long, ManagedObject> extent = EXTENTS.get(object.getClass());
            if (extent == null || extent.get(object.serial) != object) {
                throw new IllegalStateException(String.format("%s has already been deleted", object));
            }
            touch(object);
            extent.remove(object.serial);
            TxState tx = CURRENT.get();
            if (tx != null) {
                tx.log(() -> extentOf(object.getClass()).put(object.serial, object));
            }
            return null;
        });
    }

    static boolean isLive(ManagedObject object) {
        return atomically(() -> {
            TreeMap<Long, ManagedObject> extent = EXTENTS.get(object.getClass());
            return extent != null && extent.get(object.serial) == object;
        });
    }

    /**
     * Records the object as reached by the current transaction (nothing outside one).
     */
    static void touch(ManagedObject object) {
        TxState tx = CURRENT.get();
        if (tx != null) {
            tx.touch(object);
        }
    }

    /**
     * The live objects of the class and its subclasses, in creation order, each recorded as
     * reached.
     */
    static <T> List<T> extent(final Class<T> type) {
        return atomically(() -> {
            List<T> result = new ArrayList<T>();
            for (ManagedObject object : liveObjects(type)) {
                touch(object);
                result.add(type.cast(object));
            }
            return result;
        });
    }

    /**
     * The live objects of the class and its subclasses whose fields hold the given values.
     */
    static <T> List<T> find(final Class<T> type, final Map<String, Object> fieldValues) {
        return atomically(() -> {
            List<T> result = new ArrayList<T>();
            for (ManagedObject object : liveObjects(type)) {
                if (matches(object, fieldValues)) {
                    touch(object);
                    result.add(type.cast(object));
                }
            }
            return result;
        });
    }

    /**
     * Throws when another live object shares the values of one of the object's unique keys.
     */
    static void checkUniqueKeys(final ManagedObject object) {
        atomically(() -> {
            for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
                for (Key key : declaredKeys(c)) {
                    if (!key.unique()) {
                        continue;
                    }
                    Map<String, Object> values = new HashMap<String, Object>();
                    for (String field : key.fields()) {
                        values.put(field, fieldValue(object, field));
                    }
                    if (values.containsValue(null)) {
                        continue;
                    }
                    for (ManagedObject other : liveObjects(c)) {
                        if (other != object && matches(other, values)) {
                            throw new IllegalStateException(String.format("%s duplicates key %s%s of %s",
                                    object, key.name(), values, other));
                        }
                    }
                }
            }
            return null;
        });
    }

    static Class<?> findRegisteredClass(String name) {
        return atomically(() -> {
            for (Class<?> c : EXTENTS.keySet()) {
                if (c.getName().equals(name)) {
                    return c;
                }
            }
            return null;
        });
    }

    // ---- keys and fields

    /**
     * The keys the class itself declares, from KeyList and Key.
     */
    static List<Key> declaredKeys(Class<?> clazz) {
        List<Key> keys = new LinkedList<Key>();
        KeyList keyList = clazz.getAnnotation(KeyList.class);
        if (keyList != null) {
            Collections.addAll(keys, keyList.keys());
        }
        Key key = clazz.getAnnotation(Key.class);
        if (key != null) {
            keys.add(key);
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
        if (field == null) {
            throw new IllegalArgumentException(String.format("%s has no field %s", object.getClass().getName(), fieldName));
        }
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean hasField(Class<?> clazz, String fieldName) {
        return findField(clazz, fieldName) != null;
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
            if (!sameValue(fieldValue(object, entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Numbers of different boxed types compare by value (an Integer 5 finds a Long 5).
     */
    private static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
            Number x = (Number) a;
            Number y = (Number) b;
            if (isIntegral(x) && isIntegral(y)) {
                return x.longValue() == y.longValue();
            }
            return x.doubleValue() == y.doubleValue();
        }
        return Objects.equals(a, b);
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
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
