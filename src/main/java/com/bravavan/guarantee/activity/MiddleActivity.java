/*
 * Reads deep-link properties from the launching intent and, based on the PAGE control parameter,
 * opens either a product detail web page or a news detail screen. It then finishes in every case,
 * whether or not anything was opened.
 */
package com.bravavan.guarantee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.microquation.linkedme.android.util.LinkProperties;
import com.bravavan.guarantee.home.NewsDetailsActivity;

import java.util.HashMap;

public class MiddleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            LinkProperties linkProperties = getIntent().getParcelableExtra("lmLinkProperties");
            if (linkProperties != null) {
                Log.i("LinkedME-Demo", "Channel " + linkProperties.getChannel());
                Log.i("LinkedME-Demo", "control params " + linkProperties.getControlParams());
                Log.i("LinkedME-Demo", "link(深度链接) " + linkProperties.getLMLink());
                Log.i("LinkedME-Demo", "是否为新安装 " + linkProperties.isLMNewUser());
                // Raw map. The PAGE and CODE values are cast to String, which throws
                // ClassCastException if the link carries another type.
                HashMap controlParams = linkProperties.getControlParams();
                Object pageType = controlParams.get("PAGE");
                if (pageType != null) {
                    String page = (String) pageType;
                    if (page.equals("productDetail")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("title", "产品详情");
                        // String concatenation turns a missing CODE into the text "null" in the
                        // product address, and the current token is appended as well.
                        bundle.putString("url", "https://api.service.example:65401/api/product/productDetail?PROCODE=" + (String) controlParams.get("CODE") + "&TOKEN=" + preferences.getToken());
                        mSwipeBackHelper.forward(new Intent(this, WebActivity.class).putExtras(bundle));
                    } else if (page.equals("postDetail")){
                        mSwipeBackHelper.forward(new Intent(this, NewsDetailsActivity.class).putExtra("newsId", (String) controlParams.get("CODE")));
                    }
                }
            }
        }

        // Runs whether or not a page was opened, so the activity only relays the link.
        finish();
    }
}
