/*
 * Reads plugins.json from the classpath at startup and creates one instance of each listed class
 * through its no-argument constructor, keyed by plugin name.
 */
package com.af.v4.system.common.resource.mapper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * <p>插件注册表plugins.json（名称到类名），脚本按名称调用插件</p>
 */
@Component
public class PluginMapper {

    private final Map<String, Object> pluginMap = new HashMap<>();

    public PluginMapper() throws Exception {
        JSONObject plugins = new JSONObject(new ClassPathResource("plugins.json").getContentAsString(StandardCharsets.UTF_8));
        for (String name : plugins.keySet()) {
            // A class that cannot be found or built aborts construction, so the bean itself fails
            // to start.
            pluginMap.put(name, Class.forName(plugins.getString(name)).getDeclaredConstructor().newInstance());
        }
    }

    /**
     * Returns the map itself; each instance is shared by all users.
     */
    public Map<String, Object> getPluginMap() {
        return pluginMap;
    }
}
