package com.bravavan.guarantee.response;

/**
 * description: (PDF数字签证返回)
 */
public class PDFSignResponse {

    /**
     * If the prefix shown is present, drop everything up to the comma before Base64 decoding.
     */
    public String base64Str;    //数字签章base64字符串	String	否	image/png;base64,iVBOR...

}
