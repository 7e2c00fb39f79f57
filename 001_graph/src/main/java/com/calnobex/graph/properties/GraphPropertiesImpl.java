/*
 * Forwards both calls straight to a Gephi PreviewProperties, so a put shows in the workspace's
 * preview model at once, as the workspace test checks.
 */
package com.calnobex.graph.properties;

import org.gephi.preview.api.PreviewProperties;

public class GraphPropertiesImpl implements GraphProperties {

    private final PreviewProperties properties;

    public GraphPropertiesImpl(PreviewProperties properties) {
        this.properties = properties;
    }

    @Override
    public <T> T getValue(String key) {
        return properties.getValue(key);
    }

    @Override
    public void putValue(String key, Object value) {
        properties.putValue(key, value);
    }
}
