package com.bravavan.guarantee.response;

/**
 * description: 银行
 */
public class BankResponse {

    public String id;
    public String name;	    //varchar	名称
    public String shortName;	//varchar	简称
    public String code;	    //varchar	code
    public String icon;	    //varchar	图标
    public String page;	    //varchar	网络地址
    public String limit;	//varchar	限额说明
    /**
     * Limits are text; parse them to numbers before checking an amount against them.
     */
    public String transferForDayLimit;  //varchar	日限额
    public String transferForBillLimit; //varchar	笔限额
    /**
     * Columns marked bigint or datetime are held as String here, so ids and times arrive as text.
     */
    public String creator;	//bigint	创建人
    public String createTime;	//datetime	创建时间
    public String updater;	//bigint	更新人
    public String updateTime;	//datetime	更新时间
    public String codeInMcsca;	//varchar	mcsca银行代码
}
