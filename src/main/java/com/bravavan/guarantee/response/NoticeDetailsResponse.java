/*
 * Wraps a single NoticeResponse under message, which stays null until assigned.
 */
package com.bravavan.guarantee.response;

/**
 * description: (公告详情)
 */
public class NoticeDetailsResponse {

    public NoticeResponse message;
}
