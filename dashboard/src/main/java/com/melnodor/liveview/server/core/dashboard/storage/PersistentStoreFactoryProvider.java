/*
 * Builds, once and on demand, the PersistentStoreFactory that Spring asks for, choosing the
 * implementation from the LiveView version. Major version 10 or higher selects the sb10 class by
 * name. Lower versions, and version strings that cannot be parsed, keep the SB7 class. The chosen
 * class is loaded reflectively, built with its no-arg constructor and started before it is handed
 * out, and stop passes through to it.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.config.VersionCheck;
import com.melnodor.liveview.server.core.dashboard.version.Version;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.FactoryBean;

/**
 * <p>
 * <code>PersistentStoreFactoryProvider</code> is the factory class for instantiating 
 * the correct factory, based on the LiveView Server version
 * </p>
 */
public final class PersistentStoreFactoryProvider implements FactoryBean<PersistentStoreFactory> {

    /**
     * Named only as a string, so the class is resolved at run time through Class.forName, unlike
     * the SB7 class literal below.
     */
    private static final String SB10_IMPL_CLASSNAME =
            "com.melnodor.liveview.server.core.dashboard.storage.sb10." +
                    "LVWebSB10PStoreFactoryImplAsPSFProvider";
    private static final String SB7_IMPL_CLASSNAME = LVWebSB7PersistentStoreFactoryImpl.class.getName();

    /**
     * Guards building the provider, so concurrent first calls to getInstance build only one.
     */
    private static Lock LOCK = new ReentrantLock();
    private static PersistentStoreFactoryProvider INSTANCE;

    public static PersistentStoreFactoryProvider getInstance() {
        if (INSTANCE == null) {
            try {
                LOCK.lock();
                if (INSTANCE == null) {
                    INSTANCE = new PersistentStoreFactoryProvider();
                }
            } finally {
                LOCK.unlock();
            }
        }

        return INSTANCE;
    }

    private PersistentStoreFactory factoryImpl;

    private PersistentStoreFactoryProvider() {
    }

    /**
     * Lazy create the PersistentStoreFactory instance.
     */
    @Override
    public PersistentStoreFactory getObject() throws Exception {
        // Built on the first call and reused afterwards. If createFactory throws, factoryImpl
        // stays null and the next call tries again.
        if (factoryImpl == null) {
            factoryImpl = createFactory();
        }

        return factoryImpl;
    }

    private PersistentStoreFactory createFactory() throws StorageException {
        // Default to SB7
        String implClassName = SB7_IMPL_CLASSNAME;

        // Check SB version
        try {
            VersionCheck versionChecker = new VersionCheck();
            // Example: "10.4.0" has major 10 and selects the sb10 class. If Version rejects the
            // string with IllegalArgumentException, the SB7 default stays.
            Version ldmVersion = new Version(versionChecker.getLVVersionString());
            if (ldmVersion.getMajor() >= 10) {
                implClassName = SB10_IMPL_CLASSNAME;
            }
        } catch (IllegalArgumentException e) {
            // keep default
        }

        // Instantiate factory
        try {
            // asSubclass throws ClassCastException, which is not caught here, when the named class
            // does not implement PersistentStoreFactory.
            Class<? extends PersistentStoreFactory> implClazz =
                    Class.forName(implClassName).asSubclass(PersistentStoreFactory.class);

            // Needs an accessible no-arg constructor. start runs before return, so callers always
            // receive a started factory; a failing start propagates and nothing is cached.
            PersistentStoreFactory newInstance = implClazz.newInstance();
            newInstance.start();
            return newInstance;
        } catch (ClassNotFoundException cnfe) {
            // Each reflective failure becomes a StorageException that names the class that was
            // tried.
            throw new StorageException(String.format("could not find %s", implClassName), cnfe);
        } catch (InstantiationException e) {
            throw new StorageException(String.format("could not instantiate %s", implClassName), e);
        } catch (IllegalAccessException e) {
            throw new StorageException(String.format("could not access %s", implClassName), e);
        }
    }

    public Class<?> getObjectType() {
        return PersistentStoreFactory.class;
    }

    public boolean isSingleton() {
        return true;
    }

    /**
     * Does nothing when getObject never produced a factory.
     */
    public void stop() {
        if (factoryImpl != null) {
            factoryImpl.stop();
        }
    }


}
