package com.bravavan.guarantee.response;

/**
 * description: (营业执照核验返回)
 */
public class CheckLicenseResponse {

    public String capital;//	注册资金	string		no	注册资金	无
    public String business;//	经营范围	string		no	经营范围	无
    /**
     * Angle is text in -180..180; parse it, e.g. "-90", before rotating the image.
     */
    public String angle;//	营业执照扭正角度	string		no	营业执照扭正角度	（-180-180）
    public String person;//	法人	string		no	法人	无
    public String reg_num;//	注册号	string		no	注册号	无
    public String type;//	组织类型	string		no	组织类型	无
    public String establish_date;//	成立日期	string		no	成立日期	无
    public boolean is_fake;//营业执照是翻拍件，true=是、false=否	boolean	no	否	true/false（true：是 ，false ：否）
    public String captial;//	公司名称	string		no	公司名称	无
    public String name;//	公司名称	string		no	公司名称	无
    /**
     * Unset, it stays false, which by the comment reads as success.
     */
    public boolean success;//	是否成功	boolean	no	是否成功，true=失败	true=失败	false=成功
    public String request_id;//	阿里云请求流水号	string	no	阿里云请求流水号	无
    public String address;//	住所	string		no	住所	无
    public String valid_period;//	营业期限	string		no	营业期限	无

}
