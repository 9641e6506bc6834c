package com.bravavan.guarantee.response;

/**
 * description: (版本更新返回)
 */
public class VersionResponse {

    public VersionData data;

    /**
     * Primitive int; an absent value reads as 0, meaning no update.
     */
    public int isUpdate;    // 是否有更新：1=是,0=否

    public class VersionData {
        public String id;
        public String appVersion    ;   //varchar	app版本
        public String description;  //varchar	描述
        /**
         * Left 0 when absent, so the update counts as optional.
         */
        public int isforce;  // 强制更新，1:是，否则否
        public String isast;  //char	应用商城是否更新
        public String downloadurl;  //varchar	跳转地址
        public String filesize; //varchar	包大小
        public String version;
        public String isDelete;
        public String creator;  //bigint	创建人
        public String createTime;   //datetime	创建时间
        public String updater;  //bigint	修改人
        public String updateTime;   //datetime	修改时间
    }

}
