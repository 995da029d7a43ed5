/*
 * Finds and caches, per model class, the ModelPropertyAccessor that gets and sets its properties.
 * getPropertyAccessor checks a cache keyed by the class's simple name. On a miss it calls
 * createPropertyAccessor, which instantiates the class named after the model, or after its nearest
 * superclass, with a PropertyAccessor suffix in the storage package.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;

import java.util.concurrent.ConcurrentHashMap;

public final class ModelPropertyAccessorFactory {
	/**
	 * Keyed by simple name only, so model classes with the same simple name in different packages
	 * share one accessor.
	 */
	private static ConcurrentHashMap<String, ModelPropertyAccessor> accessors = new ConcurrentHashMap<String, ModelPropertyAccessor>();
	
	public static ModelPropertyAccessor getPropertyAccessor(Class<? extends BaseModel> clazz) throws StorageException {
		final String name = clazz.getSimpleName();
		try {
			ModelPropertyAccessor propertyAccessor = accessors.get(name);
			if (propertyAccessor == null) {
				propertyAccessor = createPropertyAccessor(clazz);
				// Two threads can both miss and each create an accessor. putIfAbsent keeps the
				// first stored one, and the other thread returns that one and drops its own.
				final ModelPropertyAccessor existingPropertyAccessor = accessors.putIfAbsent(name, propertyAccessor);
				if (existingPropertyAccessor != null) {
					propertyAccessor = existingPropertyAccessor;
				}
			}
			return propertyAccessor;
		} catch (InstantiationException e) {
			throw new StorageException(String.format("could not instantiate %s", name), e);
		} catch (IllegalAccessException e) {
			throw new StorageException(String.format("could not access %s", name), e);
		}
	}

	/**
	 * Looks up a {SimpleName}PropertyAccessor in this package for the class,
	 * walking up its superclasses until one is found.
	 */
	private static ModelPropertyAccessor createPropertyAccessor(Class<?> clazz) throws InstantiationException, IllegalAccessException {
		final String name = clazz.getSimpleName();
		while ( clazz != null ) {
			// For example, for a class Foo extending Bar, this tries FooPropertyAccessor, then
			// BarPropertyAccessor, then ObjectPropertyAccessor, all in the package of
			// PersistentStore.
			final String propertyAccessorClassName = PersistentStore.class.getPackage().getName() + "." + clazz.getSimpleName() + "PropertyAccessor";
			try {
				// asSubclass throws ClassCastException when the class found does not implement
				// ModelPropertyAccessor. That exception is not caught here, so the search does not
				// go on to the superclass.
				final Class<? extends ModelPropertyAccessor> propertyAccessorClazz = Class.forName(propertyAccessorClassName).asSubclass(ModelPropertyAccessor.class);
				return propertyAccessorClazz.newInstance();
			} catch (ClassNotFoundException e) {
				clazz = clazz.getSuperclass();
			}
		}
		// Reached when getSuperclass returns null after Object. This unchecked exception passes
		// through getPropertyAccessor unwrapped.
		throw new IllegalStateException(String.format("could not find a property accessor for %s", name));
	}
	
}
