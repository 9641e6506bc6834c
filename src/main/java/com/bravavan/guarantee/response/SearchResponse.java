/*
 * Bundles search hits into three lists: news, products that reuse MainDataResponse.ProductItem,
 * and NoticeResponse notices. Any of the lists may be null.
 */
package com.bravavan.guarantee.response;

import java.util.List;

/**
 * description: (搜索返回)
 */
public class SearchResponse {

    public List<SearchNews> postList;
    public List<MainDataResponse.ProductItem> proList;
    public List<NoticeResponse> noticeList;

    /**
     * As a non-static inner class, constructing it needs an enclosing SearchResponse instance.
     */
    public class SearchNews {

        public String pageViews;
        public String publishedAt;
        public String subTitle;
        public String summary;
        public String title;
        public String origin;
        public String imgUrl;
        public String id;

    }
}
