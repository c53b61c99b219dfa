/*
 * Describes, as a Feign contract, a POST to /logic/{logicName} on another service: the parameter
 * text goes as the raw body, a from-source header names the caller, and the reply is an R
 * envelope.
 */
package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * <p>远程Logic服务的Feign接口</p>
 */
public interface RemoteLogicService {

    @PostMapping("/logic/{logicName}")
    R<Object> run(@PathVariable("logicName") String logicName, @RequestBody String params,
                  @RequestHeader("from-source") String source);
}
