/*
 * Called by AsynHttpRequest for transport errors and unparsable replies, with the status and raw
 * body.
 */
package com.bravavan.guarantee.net;

import java.util.Map;

/**
 * 网络或 HTTP 错误的回调
 */
public interface JsonHttpRepFailListener {
    void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers);
}
