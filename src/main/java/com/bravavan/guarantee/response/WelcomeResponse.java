/*
 * Carries splash-screen banners: data holds a WelcomeData with two lists, AppInit and AppOpen,
 * that share the WelcomeBannerData item type.
 */
package com.bravavan.guarantee.response;

import java.io.Serializable;
import java.util.List;

/**
 * description: (开机页返回)
 */
public class WelcomeResponse implements Serializable {

    public WelcomeData data;

    public class WelcomeData implements Serializable {
        public List<WelcomeBannerData> AppInit; // 初始页
        public List<WelcomeBannerData> AppOpen; // 初始页
    }

    /**
     * Has the same fields as MainDataResponse.BannerData but is a distinct type. Because it is a
     * non-static inner class, serializing it also writes the enclosing WelcomeResponse.
     */
    public class WelcomeBannerData implements Serializable {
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
}
