package com.bravavan.guarantee.response;

/**
 * description: (数字签名返回)
 */
public class SignResponse {
    /**
     * Same shape as PDFSignResponse.base64Str; strip any prefix before decoding.
     */
    public String base64Str;    // picture	String	可空	数字签章base64字符串 image/png;base64,iVBOR...
}
