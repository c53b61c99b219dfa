/*
 * Serves POST /logic/{logicName}: the raw body text goes to LogicService and the returned value is
 * wrapped in an R with code 200.
 */
package com.af.v4.system.common.logic.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.logic.service.LogicService;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>Logic执行接口</p>
 */
@RestController
@RequestMapping("/logic")
public class LogicController {

    private final LogicService logicService;

    public LogicController(LogicService logicService) {
        this.logicService = logicService;
    }

    @PostMapping("/{logicName}")
    public R<Object> run(@PathVariable String logicName, @RequestBody String body) {
        return R.ok(logicService.run(logicName, body));
    }
}
