package com.bravavan.guarantee.response;

/**
 * description: (获取平台图片)
 */
public class GetImageResponse {

    /**
     * Base64 text; decode it before use, with every 4 characters giving up to 3 bytes.
     */
    public String fileBase64Str;    //String	返回图片base64字符	图片字符串
}
