// Stand-in for the UReport engine's RenderContext: the named datasets a search form is rendered with, and ids for its components (written from this project's callers).
package com.brivavia.ureport.definition.searchform;

import com.brivavia.ureport.build.Dataset;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class RenderContext {
    private final Map<String, Dataset> datasetMap = new HashMap<>();
    private final Map<Component, String> componentIds = new IdentityHashMap<>();

    public RenderContext(Dataset... datasets) {
        for (Dataset dataset : datasets) {
            datasetMap.put(dataset.getName(), dataset);
        }
    }

    public Dataset getDataset(String datasetName) {
        return datasetMap.get(datasetName);
    }

    // same component -> same id, each component its own
    public String buildComponentId(Component component) {
        return componentIds.computeIfAbsent(component, c -> "_component_" + (componentIds.size() + 1));
    }
}
