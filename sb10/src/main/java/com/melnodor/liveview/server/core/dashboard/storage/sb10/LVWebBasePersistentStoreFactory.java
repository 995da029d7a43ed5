/*
 * Base for persistent store factories that serve the dashboard resource types. The start method
 * sets H2 as the default storage type, creates a JSON mapper and builds the supported-type set,
 * then calls the subclass hook doStart and marks the factory started. Any failure during start is
 * reported as an ERROR_STARTING_DATA_STORE exception.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.h2.LDMH2PStoreFactoryToLVWebH2PStoreFactoryBridge;
import com.melnodor.liveview.server.persistence.BasePersistentStoreFactory;
import com.melnodor.liveview.server.persistence.ResourceType;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LVWebBasePersistentStoreFactory extends BasePersistentStoreFactory
{
    protected final static Logger LOGGER = LoggerFactory.getLogger(LDMH2PStoreFactoryToLVWebH2PStoreFactoryBridge.class);


    protected abstract void doStart() throws Exception;
    
    /**
     * Created in start and null until then, so subclasses can rely on it only from doStart onward.
     */
    protected ObjectMapper objectMapper;
    private Set<ResourceType> supportedTypes;

    @Override
    public void start() throws LiveViewException
    {
        try
        {
            // Only a default; a subclass's doStart may replace it, as the JDBC and DTM bridge
            // does.
            setStorageType(BasePersistentStoreFactory.PSTORE_TYPE.H2);

            objectMapper = new ObjectMapper();

            // store supported resource types in a set sorted by exportable name for a predictable order

            supportedTypes = new TreeSet<ResourceType>(new Comparator<ResourceType>()
            {
                @Override
                public int compare(ResourceType o1, ResourceType o2)
                {
                    // Types with equal exportable names count as one entry, so only the first one
                    // added is kept.
                    return o1.getExportableName().compareTo(o2.getExportableName());
                }
            });

            for (LDM_LVWebResourceType resourceType : LDM_LVWebResourceType.values())
            {
                com.melnodor.liveview.server.core.dashboard.models.ResourceType lvWebResourceTypeEnum = resourceType.getLVWebResourceTypeEnum();
                // VERSION is left out along with legacy types.
                if (!lvWebResourceTypeEnum.isLegacy() &&
                    lvWebResourceTypeEnum.compareTo(com.melnodor.liveview.server.core.dashboard.models.ResourceType.VERSION) != 0)
                {
                    supportedTypes.add(resourceType);
                }
            }

            // Runs after supportedTypes is filled, because subclasses read getSupportedResources
            // inside this hook.
            doStart();

            // Set only when doStart returns normally; any exception skips it.
            started = true;
        }
        catch (Exception e)
        {
            throw LiveViewExceptionType.ERROR_STARTING_DATA_STORE.error(e, new Object[] { e.getMessage() });
        }
    }

    /**
     * Null before start; afterwards the set is sorted by exportable name.
     */
    public Set<ResourceType> getSupportedResources()
    {
        return supportedTypes;
    }

}
