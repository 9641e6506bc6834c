package com.bravavan.guarantee.response;

/**
 * description: (读秒时间)
 */
public class ReadTimeResponse {

    /**
     * Raw text; any structure inside must be parsed by the caller.
     */
    public String AppSetting;	//图文配置	String	$图文配置{}$
}
