/*
 * Builds one registry of Logic entries at startup by reading every logic.json on the classpath and
 * merging their top-level keys, so a later file overwrites an earlier entry of the same name.
 * getResource wraps one entry as a LogicResource whose getters read its settings with defaults,
 * and whose getSource loads the script text from the logic folder on the classpath.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.enums.Logical;
import com.af.v4.system.common.core.exception.ServiceException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * <p>Logic注册表，合并类路径上的logic.json</p>
 */
@Component
public class LogicMapper {

    private final JSONObject registry = new JSONObject();

    public LogicMapper() throws IOException {
        // classpath* finds logic.json in every jar and directory, not only the first one.
        for (Resource file : new PathMatchingResourcePatternResolver().getResources("classpath*:logic.json")) {
            JSONObject entries = new JSONObject(file.getContentAsString(StandardCharsets.UTF_8));
            entries.keySet().forEach(alias -> registry.put(alias, entries.get(alias)));
        }
    }

    public boolean hasResource(String name) {
        return registry.has(name);
    }

    public LogicResource getResource(String name) {
        // Unknown names fail here, e.g. nosuch gives 未注册的Logic：nosuch, the message the HTTP test
        // expects.
        if (!hasResource(name)) {
            throw new ServiceException("未注册的Logic：" + name);
        }
        // A new wrapper per call over the registry's own JSONObject for that name.
        return new LogicResource(name, registry.getJSONObject(name));
    }

    /**
     * <p>一个Logic的注册信息</p>
     */
    public static class LogicResource {

        private final String alias;
        private final JSONObject entry;

        LogicResource(String alias, JSONObject entry) {
            this.alias = alias;
            this.entry = entry;
        }

        /**
         * Null, not an empty array, when the key is absent; elements are read as strings.
         */
        private String[] strings(String key) {
            JSONArray array = entry.optJSONArray(key);
            return array == null ? null : array.toList().toArray(String[]::new);
        }

        public String getAlias() {
            return alias;
        }

        public String getPath() {
            // Required: getString throws when path is absent.
            return entry.getString("path");
        }

        public boolean isCache() {
            // Absent means false.
            return entry.optBoolean("cache");
        }

        public String getDataSource() {
            // Null rather than an empty string when not configured.
            return entry.optString("dataSource", null);
        }

        public boolean isDeprecated() {
            return entry.optBoolean("deprecated");
        }

        public String getReplacedBy() {
            return entry.optString("replacedBy", null);
        }

        public String[] getPermissions() {
            return strings("permissions");
        }

        public String[] getRoles() {
            return strings("roles");
        }

        public Logical getPermissionLogic() {
            // AND, meaning every listed permission is needed, when the key is absent or not a
            // valid constant name.
            return entry.optEnum(Logical.class, "permissionLogic", Logical.AND);
        }

        public Logical getRoleLogic() {
            return entry.optEnum(Logical.class, "roleLogic", Logical.AND);
        }

        public JSONObject getJsonParams() {
            // Absent params yield a new empty object on each call.
            return entry.optJSONObject("params", new JSONObject());
        }

        public String getSource() {
            try {
                // The path is relative to the logic folder, so fail.logic reads logic/fail.logic;
                // an IO failure is rethrown unchecked, letting callers of getSource skip a throws
                // clause.
                return new ClassPathResource("logic/" + getPath()).getContentAsString(StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
