/*
 * Describes one news category by code, name and description.
 */
package com.bravavan.guarantee.response;

/**
 * description: (资讯分类列表)
 */
public class NewsTypeResponse {

    public String code;
    public String name;
    public String description;
}
