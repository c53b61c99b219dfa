/*
 * Holds two values read once at startup: the environment type from af.env-type, LOCAL when unset,
 * and every property under af.values bound into a JSONObject.
 */
package com.af.v4.system.common.core.service;

import com.af.v4.system.common.core.enums.EnvType;
import java.util.Map;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * <p>应用信息：运行环境类型与脚本的ENV</p>
 */
@Service
public class ApplicationService {

    private final EnvType envType;
    private final JSONObject values;

    public ApplicationService(@Value("${af.env-type:LOCAL}") EnvType envType, Environment environment) {
        this.envType = envType;
        // When af.values is absent the bind result is empty and an empty JSONObject is stored
        // rather than failing.
        this.values = new JSONObject(Binder.get(environment)
                .bind("af.values", Bindable.mapOf(String.class, Object.class)).orElse(Map.of()));
    }

    public EnvType getEnvType() {
        return envType;
    }

    /**
     * Returns the stored object itself, so a change made by one caller is seen by all others.
     */
    public JSONObject getValues() {
        return values;
    }
}
