package com.bravavan.guarantee.push;

import cn.jpush.android.service.JCommonService;

/**
 * 推送service
 */
public class PushService extends JCommonService {
}
