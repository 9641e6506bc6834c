package com.bravavan.guarantee.response;

import java.io.Serializable;

/**
 * description: (身份证内容校验返回)
 */
public class CheckImageResponse implements Serializable {

    /**
     * Defaults to false when absent, meaning not a re-shot copy.
     */
    public boolean is_fake;//身份证在所有模块都表示是否翻拍件	boolean	false=否	true=是	false	false表示不是翻拍件，true表示是翻拍件
    public String address;//身份证住址	string		yes	身份证住址
    public String start_date;//	身份证有效期(开始)	string		yes	身份证有效期(开始)
    public String birth;//	身份证生日	string		yes	身份证生日
    public String issue;//	签发机关	string		yes	签发机关
    public String nationality;//	身份证民族	string		yes	身份证民族
    public String sex;//	身份证性别	string		yes	身份证性别
    public String end_date;//	身份证有效期（结束）	string		yes	身份证有效期（结束）
    /**
     * Left unset, this stays false, which by the comment above reads as success, not failure.
     */
    public boolean success;//	是否成功	boolean	true=失败	false=成功	yes	true表示失败，false表示成功
    public String request_id;	//阿里云请求流水号	string	yes	阿里云请求流水号
    public String num;//	身份证号码	string		yes	身份证号码
    public String name;//	身份证姓名	string		yes	身份证姓名

}
