package com.bravavan.guarantee.response;

/**
 * description: (比对返回)
 */
public class CompareImageResponse {

    /**
     * Code is a primitive int, so an absent code also reads as 0.
     */
    public int Code;	//程序查表返回码
    public String Msg;	//返回信息解释
    public double Data;	//人脸比对得分
    public String CodeDetail;	//执行情况细节，参考详细码详解

}
