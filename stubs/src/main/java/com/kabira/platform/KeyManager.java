// Stand-in for the host server's class com.kabira.platform.KeyManager.
package com.kabira.platform;

/**
 * Makes key queries over a managed class and keeps keys in step with changed fields.
 */
public class KeyManager<T> {

    /**
     * @param typeName the name of a managed class that has had objects in the store
     * @param keyName a key declared in the KeyList of that class or a superclass
     */
    @SuppressWarnings("unchecked")
    public KeyQuery<T> createKeyQuery(String typeName, String keyName) {
        Class<?> type = ObjectStore.findRegisteredClass(typeName);
        return new KeyQuery<T>((Class<T>) type, ObjectStore.findKey(type, keyName));
    }

    /**
     * To be called after key fields of the object changed. Key queries read the current field
     * values, so this only records the object as reached by the transaction.
     */
    public static void updateIndexes(Object object) {
        ObjectStore.touch(ManagedObject.managed(object));
    }
}
