/*
 * Checks the caller's permissions or roles against the Redis hash login:<token>, where token is
 * the Authorization header of the current request. The four public methods differ only in the hash
 * field read and whether every name or just one must be granted; a failed check throws
 * ServiceException with code 403.
 */
package com.af.v4.system.common.security.auth;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.SpringUtils;
import java.util.Arrays;
import java.util.List;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * <p>替身：代替登录服务，授权取自请求头Authorization令牌的Redis会话login:令牌中permissions、roles（逗号分隔），无则无授权</p>
 */
public final class AuthUtil {

    public static void checkPermiAnd(String... permissions) {
        check("permissions", true, permissions);
    }

    public static void checkPermiOr(String... permissions) {
        check("permissions", false, permissions);
    }

    public static void checkRoleAnd(String... roles) {
        check("roles", true, roles);
    }

    public static void checkRoleOr(String... roles) {
        check("roles", false, roles);
    }

    private static void check(String kind, boolean all, String[] names) {
        // Outside a servlet request thread, or with no header, there is no token and nothing is
        // granted.
        String token = RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes
                ? attributes.getRequest().getHeader("Authorization") : null;
        String value = token == null ? null
                : (String) SpringUtils.getBean(StringRedisTemplate.class).opsForHash().get("login:" + token, kind);
        // The field is split on commas and trimmed: "a, b" grants a and b.
        List<String> granted = value == null ? List.of() : Arrays.stream(value.split(",")).map(String::trim).toList();
        List<String> missing = Arrays.stream(names).filter(name -> !granted.contains(name)).toList();
        // AND fails when any name is missing; OR fails only when all are missing. With no names,
        // AND passes and OR fails, since 0 equals names.length.
        if (all ? !missing.isEmpty() : missing.size() == names.length) {
            throw new ServiceException("无权访问，缺少" + kind + "：" + missing, 403);
        }
    }
}
