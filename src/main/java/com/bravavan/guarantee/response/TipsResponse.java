package com.bravavan.guarantee.response;

/**
 * description: (搜索提示词)
 */
public class TipsResponse {
    /**
     * If joined as in the example, split on the full-width comma "，", not ",".
     */
    public String tips; //珊瑚，石英，葡萄石
}
