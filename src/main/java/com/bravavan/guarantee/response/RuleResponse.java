package com.bravavan.guarantee.response;

/**
 * description: (条款页面)
 */
public class RuleResponse {

    /**
     * The whole body text sits in this one String.
     */
    public String security;		//content	text	正文	yes
}
