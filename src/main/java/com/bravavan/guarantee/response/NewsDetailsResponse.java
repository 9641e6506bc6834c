/*
 * Carries one news article's fields as Strings, including pageViews and publishedAt.
 */
package com.bravavan.guarantee.response;

/**
 * description: (资讯详情)
 */
public class NewsDetailsResponse {

    public String id;
    public String title;
    public String subTitle;
    public String summary;
    public String imgUrl;
    public String content;
    public String origin;
    public String pageViews;
    public String publishedAt;

}
