/*
 * Exercises the Logic service end to end with Redis and a running server: HTTP calls through the
 * controller, direct LogicService calls, grant checks against seeded sessions, deprecation
 * warnings and data source choice read from captured console output, nested failure messages,
 * async runs, remote calls and cache deletion. Each Logic name used has to be registered in a
 * logic.json, or getResource rejects it.
 */
package com.af.v4.system.common.logic;

import static org.junit.jupiter.api.Assertions.*;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Starts the full application on port 18080; OutputCaptureExtension supplies the console output
 * that logging assertions read.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = "server.port=18080")
@ExtendWith(OutputCaptureExtension.class)
class LogicServiceTest {

    /**
     * The same parameters as text for HTTP calls and as JSONObject for direct calls; the sum Logic
     * is expected to return 3 for them.
     */
    private static final String SUM_TEXT = "{\"a\":1,\"b\":2}";
    private static final JSONObject SUM = new JSONObject(SUM_TEXT);

    @Autowired
    private TestRestTemplate restTemplate;
    @Autowired
    private LogicService logicService;
    @Autowired
    private LogicMapper logicMapper;
    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * Posts a JSON body to /logic/<name> and parses the reply; header, when given, is one name
     * then value pair.
     */
    private JSONObject post(String logicName, String body, String... header) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (header.length > 0) {
            headers.set(header[0], header[1]);
        }
        return new JSONObject(restTemplate.postForObject("/logic/" + logicName, new HttpEntity<>(body, headers), String.class));
    }

    @Test
    void runsLogicOverHttp() {
        JSONObject result = post("sum", SUM_TEXT);
        assertEquals(200, result.getInt("code"));
        assertEquals(3, result.getInt("data"));
        // An unregistered Logic is expected to answer with an error body carrying a message field
        // rather than an R.
        assertEquals("未注册的Logic：nosuch", post("nosuch", SUM_TEXT).getString("message"));
    }

    @Test
    void buildsParamsFromBody() {
        // A body wrapped in data is expected to be unwrapped into parameters while the whole
        // original text is kept as standardData.
        JSONObject unwrapped = post("echo", "{\"data\":" + SUM_TEXT + "}").getJSONObject("data");
        assertEquals(2, unwrapped.getInt("b"));
        assertEquals("{\"data\":" + SUM_TEXT + "}", unwrapped.getString("standardData"));
        // A top-level array is expected under arr and non-JSON text under xml.
        assertEquals("[1,2]", post("echo", "[1,2]").getJSONObject("data").getJSONArray("arr").toString());
        assertEquals("<x/>", post("echo", "<x/>").getJSONObject("data").getString("xml"));
    }

    @Test
    void scriptSeesEnvResourcePluginsAndLogic() {
        Object result = logicService.run("scripting", SUM_TEXT);
        // The expected list fixes both the values and their order, so changing the scripting Logic
        // or its environment, resources or plugins changes this string.
        assertEquals("[\"logic-service\",\"y\",\"YWI=\",true,false,3,42,3]", new JSONArray(result).toString());
    }

    @Test
    void checksGrantsOfSignedInCaller() {
        // Seeds session t with permissions a and b and role b, in the hash layout AuthUtil reads.
        redisTemplate.opsForHash().putAll("login:t", Map.of("permissions", "a,b", "roles", "b"));
        assertEquals(3, post("permAnd", SUM_TEXT, "Authorization", "t").getInt("data"));
        assertEquals(3, post("roleOr", SUM_TEXT, "Authorization", "t").getInt("data"));
        // roleAnd needs role a as well, which t lacks, so the message lists [a].
        assertEquals("无权访问，缺少roles：[a]", post("roleAnd", SUM_TEXT, "Authorization", "t").getString("message"));
        // A header named permissions is not Authorization, so no token is read, nothing is granted
        // and the reply has no data.
        assertFalse(post("permOr", SUM_TEXT, "permissions", "a").has("data"));
    }

    @Test
    void warnsOfDeprecatedLogicOnlyWhenLocal(CapturedOutput output) {
        // A hand-built service with env type PROD and only the mapper expects no warning, while
        // the injected service, whose env type defaults to LOCAL, must log the deprecation naming
        // replacedBy sum.
        new LogicService(null, logicMapper, new ApplicationService(EnvType.PROD, new StandardEnvironment()), null, null)
                .run("deprecated", SUM);
        assertFalse(output.getOut().contains("已标记废弃"));
        logicService.run("deprecated", SUM);
        assertTrue(output.getOut().contains("Logic[deprecated]已标记废弃，可能会在后续版本中移除，请迁移到新API[sum]"));
    }

    @Test
    void choosesDataSourceByPriority(CapturedOutput output) {
        // Traced: n=1 explicit master overrides echoSlave's own slave; n=2 uses that slave; n=3
        // takes slave from withDataSource; n=4 falls back to the default master.
        logicService.run("echoSlave", new JSONObject("{\"n\":1}"), "master");
        logicService.run("echoSlave", new JSONObject("{\"n\":2}"));
        DynamicDataSource.withDataSource("slave", () -> logicService.run("echo", new JSONObject("{\"n\":3}")));
        logicService.run("echo", new JSONObject("{\"n\":4}"));
        String[] expected = {"master", "slave", "slave", "master"};
        // Each expected log line pairs the parameters with a data source, so the index i matches n
        // minus 1.
        for (int i = 0; i < expected.length; i++) {
            assertTrue(output.getOut().contains("{\"n\":" + (i + 1) + "}，dataSource：" + expected[i]));
        }
    }

    @Test
    void failureNamesInnermostLogic(CapturedOutput output) {
        // A direct failure names fail and its path fail.logic.
        LogicException failed = assertThrows(LogicException.class, () -> logicService.run("fail", SUM));
        assertTrue(failed.getMessage().startsWith("Logic[fail](fail.logic)执行失败"));
        LogicException nested = assertThrows(LogicException.class, () -> logicService.run("nested", SUM));
        // nested must rethrow with exactly the same message, as LogicException reuses original's
        // message.
        assertEquals(failed.getMessage(), nested.getMessage());
        // The outer Logic's timing line is still logged although it failed.
        assertTrue(output.getOut().contains("Logic[nested]处理耗时"));
    }

    @Test
    void runAsyncGivesLogicResult() throws Exception {
        Semaphore semaphore = new Semaphore(1);
        // The permit count is back to 1 after get, so the run releases the permit it took.
        assertEquals(3, logicService.runAsync("sum", SUM, semaphore).get());
        assertEquals(1, semaphore.availablePermits());
        // A failure surfaces from get as an ExecutionException wrapping the LogicException.
        ExecutionException failed = assertThrows(ExecutionException.class, () -> logicService.runAsync("fail", SUM).get());
        assertInstanceOf(LogicException.class, failed.getCause());
    }

    @Test
    void runAsyncRejectsMissingArguments() {
        // An empty name or null parameters are expected to throw at call time, not inside the
        // future.
        assertThrows(IllegalArgumentException.class, () -> logicService.runAsync("", SUM));
        assertThrows(IllegalArgumentException.class, () -> logicService.runAsync("sum", (JSONObject) null));
    }

    @Test
    void runsRemoteLogic() {
        // The remote reply is itself R-shaped, so its data holds another data field with the
        // result.
        assertEquals(3, post("remote", SUM_TEXT).getJSONObject("data").getInt("data"));
        // An unknown service still yields a LogicException, whose path is the URL built from
        // service and Logic names.
        LogicException unknown = assertThrows(LogicException.class, () -> logicService.remoteRun("nosuch", "sum", SUM));
        assertTrue(unknown.getMessage().startsWith("Logic[sum](http://nosuch/logic/sum)执行失败"));
        // The remote side's innermost failure message appears inside the local one rather than at
        // its start.
        LogicException failed = assertThrows(LogicException.class, () -> logicService.remoteRun("logic-service", "fail", SUM));
        assertTrue(failed.getMessage().contains("Logic[fail](fail.logic)执行失败"));
    }

    @Test
    void deletesCache() {
        // Key derived from parameters: Logic name, hyphen, then Base64 of the parameters' map text
        // {a=1}.
        String paramsKey = "sum-" + Base64.getEncoder().encodeToString("{a=1}".getBytes());
        List.of("sum-a", "sum-b", "other-a", paramsKey).forEach(key -> redisTemplate.opsForValue().set(key, "1"));
        Predicate<String> present = redisTemplate::hasKey;
        // A single key removes only sum-a.
        logicService.deleteCache("sum", "a");
        assertFalse(present.test("sum-a"));
        assertTrue(present.test("sum-b"));
        // The parameters form removes only its derived key and leaves sum-b.
        logicService.deleteCache("sum", new JSONObject("{\"a\":1}"));
        assertFalse(present.test(paramsKey));
        assertTrue(present.test("sum-b"));
        // The name alone removes every remaining sum- key but not other-a.
        logicService.deleteCache("sum");
        assertFalse(present.test("sum-b"));
        assertTrue(present.test("other-a"));
    }
}
