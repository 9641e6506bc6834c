// Stand-in for the real-person verification SDK, written for this project: the result callback.
package com.alibaba.security.realidentity;

public abstract class RPEventListener {
    public abstract void onFinish(RPResult auditResult, String code, String msg);
}
