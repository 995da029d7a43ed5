// Stand-in for the host server's class com.kabira.platform.KeyManager.
package com.kabira.platform;

import com.kabira.platform.annotation.Key;

/**
 * Makes key queries over a managed class and keeps keys in step with changed fields.
 */
public class KeyManager<T> {

    /**
     * @param typeName the managed class's name
     * @param keyName a key declared by that class or a superclass
     */
    @SuppressWarnings("unchecked")
    public KeyQuery<T> createKeyQuery(String typeName, String keyName) {
        Class<?> type = ObjectStore.findRegisteredClass(typeName);
        if (type == null) {
            type = loadClass(typeName);
        }
        if (!ObjectStore.isManagedClass(type)) {
            throw new IllegalArgumentException(String.format("%s is not a managed class", typeName));
        }
        Key key = ObjectStore.findKey(type, keyName);
        if (key == null) {
            throw new IllegalArgumentException(String.format("%s has no key %s", typeName, keyName));
        }
        for (String field : key.fields()) {
            if (!ObjectStore.hasField(type, field)) {
                throw new IllegalArgumentException(String.format("key %s names the field %s, which %s does not have",
                        keyName, field, typeName));
            }
        }
        return new KeyQuery<T>((Class<T>) type, key);
    }

    /**
     * To be called after key fields of the object changed. Key queries read the current field
     * values, so this checks the object's unique keys against the other live objects and throws
     * IllegalStateException on a duplicate.
     */
    public static void updateIndexes(Object object) {
        ManagedObject managed = ManagedObject.managed(object);
        if (!ObjectStore.isLive(managed)) {
            throw new IllegalStateException(String.format("%s has been deleted", object));
        }
        ObjectStore.touch(managed);
        ObjectStore.checkUniqueKeys(managed);
    }

    private static Class<?> loadClass(String typeName) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(typeName, true, loader != null ? loader : KeyManager.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            try {
                return Class.forName(typeName);
            } catch (ClassNotFoundException e2) {
                throw new IllegalArgumentException(String.format("unknown managed class %s", typeName), e2);
            }
        }
    }
}
