package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

/**
 * <p>接口响应结果</p>
 */
public class R<T> {

    private int code;
    private String msg;
    private T data;

    public static <T> R<T> ok(T data) {
        R<T> result = new R<>();
        result.setCode(200);
        result.setMsg("操作成功");
        result.setData(data);
        return result;
    }

    public JSONObject parseResponseJson() {
        return new JSONObject().put("code", code).put("msg", msg).put("data", JSONObject.wrap(data));
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
