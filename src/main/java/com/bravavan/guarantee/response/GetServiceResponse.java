/*
 * Lists customer-service entries, each reduced to a single image URL.
 */
package com.bravavan.guarantee.response;

import java.util.List;

/**
 * description: (客服列表)
 */
public class GetServiceResponse {

    public List<Servicer> Medias;   // 客服列表


    public class Servicer {
        public String imgUrl;
    }
}
