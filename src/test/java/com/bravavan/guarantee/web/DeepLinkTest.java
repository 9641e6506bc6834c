package com.bravavan.guarantee.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.MiddleActivity;
import com.bravavan.guarantee.activity.UriSchemeProcessActivity;
import com.bravavan.guarantee.activity.WebActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * A deep link opens the app and then the product it names.
 */
public class DeepLinkTest extends WebTestBase {

    @Test
    public void productLinkOpensProductDetail() {
        App.getInstance().initAllSDK(RuntimeEnvironment.getApplication());
        Intent link = intent(UriSchemeProcessActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("guarantee://open?PAGE=productDetail&CODE=P002"));
        assertTrue(launch(UriSchemeProcessActivity.class, link).isFinishing());

        MiddleActivity middle = launch(MiddleActivity.class, started(MiddleActivity.class));
        assertTrue(middle.isFinishing());
        Intent detail = started(WebActivity.class);
        assertEquals("产品详情", detail.getStringExtra("title"));
        String url = detail.getStringExtra("url");
        assertTrue(url.contains("/product/productDetail?PROCODE=P002&TOKEN="));

        WebActivity page = launch(WebActivity.class, detail);
        int blue = page.getResources().getColor(R.color.theme_blue);
        assertEquals(blue, ((ColorDrawable) page.findViewById(R.id.layout_view_title).getBackground()).getColor());
        assertTrue(fetch(url, null).contains("诉讼保全担保"));
    }
}
