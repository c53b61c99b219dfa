/*
 * Starts the Logic service as a Spring Boot application and registers Jackson's org.json module as
 * a bean, so JSONObject and JSONArray values placed in responses serialize as JSON.
 */
package com.af.v4.system;

import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * <p>Logic服务启动类</p>
 */
@SpringBootApplication
public class LogicApplication {

    public static void main(String[] args) {
        SpringApplication.run(LogicApplication.class, args);
    }

    @Bean
    public JsonOrgModule jsonOrgModule() {
        return new JsonOrgModule();
    }
}
