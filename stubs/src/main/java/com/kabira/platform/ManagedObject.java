// Stand-in for the host server's class com.kabira.platform.ManagedObject.
package com.kabira.platform;

/**
 * Base of the objects kept in the transactional object store. An instance of a class marked
 * {@link com.kabira.platform.annotation.Managed} (on itself or a superclass) is registered in the
 * store when it is constructed, which is done inside a transaction.
 */
public class ManagedObject {

    /** Creation order, also the object's identity in the store. */
    final long serial = ObjectStore.nextSerial();

    protected ManagedObject() {
        if (ObjectStore.isManagedClass(getClass())) {
            ObjectStore.register(this);
        }
    }

    /**
     * The live objects of the class and its subclasses, in creation order. The list is taken when
     * called; later creations and deletions do not change it.
     */
    public static <T> Iterable<T> extent(Class<T> type, QueryScope scope, LockMode lockMode) {
        if (!ObjectStore.isManagedClass(type)) {
            throw new IllegalArgumentException(String.format("%s is not a managed class", type.getName()));
        }
        return ObjectStore.extent(type);
    }

    /**
     * Removes the object from the store; a rollback of the transaction puts it back.
     */
    public static void delete(Object object) {
        ObjectStore.delete(managed(object));
    }

    static ManagedObject managed(Object object) {
        if (!(object instanceof ManagedObject) || !ObjectStore.isManagedClass(object.getClass())) {
            throw new IllegalArgumentException(String.format("%s is not a managed object", object));
        }
        return (ManagedObject) object;
    }
}
