/*
 * Holds the home-page payload as plain public fields: data points to a MainData whose lists group
 * banners, partner items, notices, products and news into nested Serializable holder classes.
 * Every nested type is a non-static inner class, so each instance is tied to an enclosing
 * MainDataResponse. No class here has methods or validation, and fields start as Java's null or
 * zero.
 */
package com.bravavan.guarantee.response;

import java.io.Serializable;
import java.util.List;

/**
 * description: (首页请求返回)
 */
public class MainDataResponse implements Serializable {

    /**
     * Every section is reached through this one field, which stays null until it is assigned.
     */
    public MainData data;

    /**
     * Nothing here initializes the lists, so any of them may be null rather than empty.
     */
    public class MainData implements Serializable {
        public String AppSelectRank;    //评级
        public String AppProjectShow;   //项目展示：展示/不展示
        public String AppServer;    // 服务说明

        /**
         * AppItemMore uses the same ItemData type, so partner banks and partner institutions carry
         * identical fields.
         */
        public List<ItemData> AppProjectItem;   // 合作银行
        public List<ItemData> AppItemMore;  // 合作机构

        /**
         * NoticeItem mirrors NoticeResponse field for field but is a separate type, so values must
         * be copied to move between them.
         */
        public List<NoticeItem> AppNotice;  // 公告

        /**
         * Both ad lists use BannerData, which has the same fields as ItemData and
         * WelcomeResponse.WelcomeBannerData yet is a distinct type.
         */
        public List<BannerData> AppCenterAd;    // 首页大广告
        public List<BannerData> AppTopAd;   // 首页小广告

        /**
         * Both backgrounds share AreaBackground, which carries only an image URL.
         */
        public AreaBackground APPHomePageFunctionAreaBackground;    // 过渡图
        public AreaBackground APPFunctionAreaBackground;    // 功能区域背景色

        public ProductData AppProduct;  // 首页产品区域数据
        public NewsData AppPost;    // 新闻数据
    }

    /**
     * Creating one outside MainDataResponse needs an enclosing instance, as in response.new
     * BannerData(). Serializing it also writes that enclosing instance.
     */
    public class BannerData implements Serializable {
        public String id;
        public String name;
        public String shortName;
        public String content;
        public String imgPath;
        public String originalFileName;
        public String imgUrl;
        public String imgSize;
        public String imgLinkTo;
        public String version;
        public String creator;
        public String createTime;
        public String updater;
        public String updateTime;
        public String isDelete;
    }

    public class ItemData implements Serializable {
        public String id;
        public String name;
        public String shortName;
        public String content;
        public String imgPath;
        public String originalFileName;
        public String imgUrl;
        public String imgSize;
        public String imgLinkTo;
        public String version;
        public String creator;
        public String createTime;
        public String updater;
        public String updateTime;
        public String isDelete;
    }

    public class NoticeItem implements Serializable {
        public String id;
        public String originSystem;
        public String publisher;
        public String isGroupMessage;
        public String target;
        public String channel;
        public String planType;
        public String sysCode;
        public String subject;
        public String title;
        public String content;
        public String execStart;
        public String execEnd;
        public String publishTime;
        public String status;
        public String creator;
        public String createTime;
        public String updater;
        public String updateTime;
    }

    public class AreaBackground implements Serializable {
        public String imgUrl;
    }

    public class ProductData implements Serializable {
        public String name;
        public List<ProductItem> productList;
    }

    /**
     * SearchResponse.proList reuses ProductItem, so changing its fields affects search results
     * too.
     */
    public class ProductItem implements Serializable {
        public String createTime;
        public String updateTime;
        public String linkTo;
        public String listTag;
        public String typeCode;
        public String itemTag;
        public String publishedAt;
        public String indexTag;
        public String warningTag;
        public String isHomePageView;
        /**
         * All values, including sort, version and timestamps, are kept as String with no parsing.
         */
        public String sort;
        public String state;
        public String code;
        public String version;
        public String id;
        public String summary;
        public String isDelete;
        public String name;
        public String creator;
        public String updater;
    }

    /**
     * postList and toPostList share the same NewsItem type.
     */
    public class NewsData implements Serializable {
        public String name;

        public List<NewsItem> postList;
        public List<NewsItem> toPostList;
    }

    /**
     * NewsItem is a narrower view than SearchResponse.SearchNews because it has no subTitle or
     * summary.
     */
    public class NewsItem implements Serializable {
        public String pageViews;
        public String publishedAt;
        public String title;
        public String origin;
        public String imgUrl;
        public String id;
    }

    public class RankItem implements Serializable {
        public String linkTo;
        public String tag; // 正常/关注
        public String title; // 二级项目
        public String subTitle; // 公司
        public String content;
    }

    /**
     * Here data is a list of RankItem, whereas in GuaranteeData data is a single String value.
     */
    public class RankData implements Serializable {
        public String type; // 排名类型:1-信用排名
        public String linkText;
        public String linkTo;
        public List<RankItem> data;
    }

    /**
     * Both type and data are Strings, so an amount in data must be parsed before any arithmetic.
     */
    public class GuaranteeData implements Serializable {
        public String type; // 类型：1累计担保金额/2在保项目/3代偿项目
        public String data; // 累计担保金额/在保项目/代偿项目 值
        public String linkText;
        public String linkTo;
    }
}
