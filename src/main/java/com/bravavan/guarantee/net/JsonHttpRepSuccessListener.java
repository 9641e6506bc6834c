/*
 * Receives decoded DATA and MSG on CODE 200, or the CODE and MSG otherwise.
 */
package com.bravavan.guarantee.net;

/**
 * 请求成功（CODE 200）或业务失败的回调
 */
public interface JsonHttpRepSuccessListener<T> {
    void onRequestSuccess(T response, String message);

    void onRequestFail(String code, String message);
}
