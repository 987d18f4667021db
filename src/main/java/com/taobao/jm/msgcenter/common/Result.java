package com.taobao.jm.msgcenter.common;

/**
 * Outcome of MsgManager.sendMsg: whether a server accepted the message, the last message and how
 * many servers had failed before the last attempt.
 */
public class Result {

    private Boolean success = Boolean.FALSE;

    private String msg;

    private int reTryTimes;

    public static Result createResult() {
        return new Result();
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getReTryTimes() {
        return reTryTimes;
    }

    public void setReTryTimes(int reTryTimes) {
        this.reTryTimes = reTryTimes;
    }

    @Override
    public String toString() {
        return "Result [success=" + success + ", msg=" + msg + ", reTryTimes=" + reTryTimes + "]";
    }
}
