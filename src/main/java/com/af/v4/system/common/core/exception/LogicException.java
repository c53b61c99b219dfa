/*
 * Unchecked Logic failure whose message names the Logic, its path, its parameters and the reason.
 * When an inner LogicException is passed as original, its message is reused unchanged, so nested
 * calls report the innermost failure.
 */
package com.af.v4.system.common.core.exception;

/**
 * <p>Logic执行异常，传入最内层LogicException时透传其信息</p>
 */
public class LogicException extends ServiceException {

    public LogicException(Exception cause, Integer code, String logicName, String logicParams,
                          String logicPath, LogicException original) {
        // The reason text is taken from the cause's own message.
        this(cause.getMessage(), code, cause, logicName, logicParams, logicPath, original);
    }

    public LogicException(String message, Integer code, Exception cause, String logicName,
                          String logicParams, String logicPath) {
        this(message, code, cause, logicName, logicParams, logicPath, null);
    }

    public LogicException(String message, Integer code, Exception cause, String logicName,
                          String logicParams, String logicPath, LogicException original) {
        // Example: name fail, path fail.logic, params {"a":1}, message boom give
        // Logic[fail](fail.logic)执行失败，参数：{"a":1}，原因：boom.
        super(original != null ? original.getMessage() : "Logic[" + logicName + "](" + logicPath
                + ")执行失败，参数：" + logicParams + "，原因：" + message, code);
        // The cause is attached even when the message comes from original.
        initCause(cause);
    }
}
