// Stand-in for the banner library (1.4 API), written for this project: click on a page.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
