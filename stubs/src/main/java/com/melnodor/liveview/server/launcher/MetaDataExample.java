// Stand-in for the host server's export and import of its components' metadata: starts the
// application as the host does, then, on the persistent store factories registered with the host,
// either exports all their resource types into a JSON file ("export <file>"), or imports such a
// file under a policy ("import <file> SKIP|ABORT|OVERRIDE") and prints the result of each type;
// then stops the application.
package com.melnodor.liveview.server.launcher;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider.DATA_POLICY;
import com.melnodor.liveview.server.persistence.BasePersistentStoreFactory;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.util.SpringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class MetaDataExample {

    private MetaDataExample() {
    }

    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        File file = new File(args[1]);
        boolean export = "export".equals(args[0]);
        try (AnnotationConfigApplicationContext context = Launcher.startApplication()) {
            ObjectNode data = export ? mapper.createObjectNode() : (ObjectNode) mapper.readTree(file);
            for (BasePersistentStoreFactory factory : SpringUtil.getLiveViewServer().getPersistentStoreFactories()) {
                if (export) {
                    for (Map.Entry<ResourceType, JsonNode> exported : factory.exportMetaData(factory.getSupportedResources()).entrySet()) {
                        data.set(exported.getKey().getExportableName(), exported.getValue());
                    }
                    continue;
                }
                Map<ResourceType, JsonNode> toImport = new HashMap<>();
                for (ResourceType type : factory.getSupportedResources()) {
                    if (data.has(type.getExportableName())) {
                        toImport.put(type, data.get(type.getExportableName()));
                    }
                }
                for (Map.Entry<ResourceType, DataStatus> status : factory.importMetaData(toImport, DATA_POLICY.valueOf(args[2])).entrySet()) {
                    System.out.println(status.getKey().getExportableName() + ": " + status.getValue());
                }
            }
            if (export) {
                mapper.writerWithDefaultPrettyPrinter().writeValue(file, data);
                System.out.println("exported " + data.size() + " resource types to " + file);
            }
        }
    }
}
