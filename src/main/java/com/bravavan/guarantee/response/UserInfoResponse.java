/*
 * Wraps the current user's profile in a nested UserInfo whose status flags are ints and whose
 * personal fields are Strings.
 */
package com.bravavan.guarantee.response;

/**
 * description: (用户信息)
 */
public class UserInfoResponse {

    public UserInfo userInfo;


    /**
     * As a non-static inner class, constructing it needs an enclosing UserInfoResponse instance.
     */
    public class UserInfo {

        public int isElectCertOpen; // 1 在线政务服务平台实名认证 2.估计弃用
        public int isRealNameAuth;  // 是否实名认证：1=是/0=否
        public int isBankAccountAuth;   // 是否银行卡认证：1=是/0=否
        public String trueName; // 担保公司
        public String mobile;   // 手机号
        public String certNo;   // 身份证号
        public String address;  // 通讯地址
        public String sex;
        public String birthday;
        public String certStartDate;
        public String certEndDate;

    }
}
