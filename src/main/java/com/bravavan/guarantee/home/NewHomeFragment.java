/*
 * Builds the home tab of the app. One POST to /main/allData fills the menu grid, rate list,
 * product list, news, recommendations, two banners, background images and the service phone list.
 * Separate requests load the scrolling notices and, on each resume for a logged-in user, an
 * activity image dialog. Every tappable item carries a link string that linkToPage splits on "@"
 * into type, option and value, then turns into a web page, native screen, tab switch or external
 * app launch. The "apply" link runs a chain: getUserInfo checks real-name and bank status, then
 * opens the bank or apply page or offers face verification through requestBodyCheckReal and
 * findBodyCheckReal, with isRealChecking blocking a second run.
 */
package com.bravavan.guarantee.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.security.realidentity.RPEventListener;
import com.alibaba.security.realidentity.RPResult;
import com.alibaba.security.realidentity.RPVerify;
import com.google.gson.Gson;
import com.sunfusheng.marqueeview.MarqueeView;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BankPersonalActivity;
import com.bravavan.guarantee.activity.BaseFragment;
import com.bravavan.guarantee.activity.BaseFragmentActivity;
import com.bravavan.guarantee.activity.GestureLoginActivity;
import com.bravavan.guarantee.activity.LoginActivity;
import com.bravavan.guarantee.activity.MainActivity;
import com.bravavan.guarantee.activity.WebActivity;
import com.bravavan.guarantee.adapter.AdapterHomeGuarantee;
import com.bravavan.guarantee.adapter.AdapterHomeMenu;
import com.bravavan.guarantee.adapter.AdapterHomeNews;
import com.bravavan.guarantee.adapter.AdapterHomePhone;
import com.bravavan.guarantee.adapter.AdapterHomeRank;
import com.bravavan.guarantee.mine.LicensePersonalActivity;
import com.bravavan.guarantee.mine.MsgDetailsActivity;
import com.bravavan.guarantee.mine.SafeActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.ActivityTipResponse;
import com.bravavan.guarantee.response.MainDataResponse;
import com.bravavan.guarantee.response.NoticeResponse;
import com.bravavan.guarantee.response.RequestBodyCheckResponse;
import com.bravavan.guarantee.response.UserInfoResponse;
import com.bravavan.guarantee.tools.GlideImageLoader;
import com.bravavan.guarantee.tools.StatusBarUtil;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.ConfirmDialog;
import com.bravavan.guarantee.view.ImageDialog;
import com.bravavan.guarantee.view.MyGridView;
import com.bravavan.guarantee.view.MyListView;
import com.bravavan.guarantee.view.MyScrollView;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Relies on BaseFragment for activity, preferences (token and login lock) and a base onClick.
 * Every navigation casts the activity to BaseFragmentActivity and goes through its
 * mSwipeBackHelper, so the host activity has to be of that type.
 */
public class NewHomeFragment extends BaseFragment
{
    /**
     * Root for every request and for the web pages opened in WebActivity. isApiHost compares links
     * against its scheme and host to decide whether the user token is appended to them.
     */
    private static final String BASE_URL = "https://api.app.example:65401/api";

    /**
     * Root view kept across onCreateView calls. Once set, later calls return it unchanged, so
     * initView and the two initial loads run only once per fragment instance.
     */
    private View view;
    private AdapterHomeMenu adapterHomeMenu;
    private List<MainDataResponse.ItemData> listItem;
    private List<NoticeResponse> listNotice;
    private MarqueeView marqueeView;
    private List<MainDataResponse.RankItem> listRank;
    private AdapterHomeRank adapterHomeRank;
    private List<MainDataResponse.ProductItem> listProduct;
    private AdapterHomeGuarantee adapterHomeGuarantee;
    /**
     * Pinned posts and ordinary posts are kept apart: pinned ones are inflated as image cards into
     * layoutNewsTop, ordinary ones go through adapterHomeNews.
     */
    private List<MainDataResponse.NewsItem> listNewsTop, listNewsNormal;
    private AdapterHomeNews adapterHomeNews;
    private List<MainDataResponse.RankItem> listRecommend;
    private LinearLayout layoutRecommend, layoutMenu, layoutNotice, layoutNews, layoutNewsTop;
    private TextView tvRankTip, tvGuaranteeTitle, tvGuaranteeTip, tvNewsTitle, tvNewsTip, tvRecommendTip;
    private Banner bannerTop, bannerCenter;
    private List<MainDataResponse.RankItem> listService;
    private ConfirmDialog confirmDialog;
    /**
     * True from the start of requestBodyCheckReal until a verification path ends; getUserInfo
     * reads it before offering the confirm dialog.
     */
    private boolean isRealChecking = false;
    private PopupWindow popupWindow;
    private ImageView ivService, ivBg, ivTopBg;
    /**
     * Background URL from APPFunctionAreaBackground, passed with listItemAll to the "more" page;
     * stays null if the response has no such entry.
     */
    private String moreBgUrl;
    private TextView tvLogin;
    /**
     * Full menu list from AppItemMore, shown only by the "A@page@more" link; the grid itself shows
     * listItem.
     */
    private List<MainDataResponse.ItemData> listItemAll;
    private LinearLayout.LayoutParams layoutParamsNewsTop, layoutParamsCenterBanner;
    /**
     * layoutParams is one shared instance set on both layoutMenu and ivBg, so the margin chosen
     * from the top banner state applies to both; layoutParamsImage sizes each pinned news image.
     */
    private FrameLayout.LayoutParams layoutParams, layoutParamsImage, layoutParamsTopBanner;
    private ImageDialog imageDialog;
    /**
     * Top strip cropped from the drawn background one second after main data is applied; null
     * until then, shown by the scroll listener and recycled in onDestroy.
     */
    private Bitmap bitmapTop;
    private LinearLayout layoutTop;
    /**
     * Popup content view, inflated once together with the popup; its background is reset on every
     * show to match the login state.
     */
    private View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (view == null)
        {
            // Inflated with a null parent, so the layout root's own layout params are not resolved
            // against a container.
            view = inflater.inflate(R.layout.fragment_home_new, null);
            initView(view);

            // Both requests start only on first creation, and their callbacks append to the lists
            // built in initView, so initView has to run first.
            getMainData();
            getNoticeList();
        }
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // Only a transition to visible changes the status bar; hiding the tab leaves it as it is.
        if (!hidden)
        {
            StatusBarUtil.setDarkMode(activity);
        }
    }

    private void initView(View view)
    {
        setStatusBarHeight(view);
        view.findViewById(R.id.tv_home_search).setOnClickListener(this);
        ivService = view.findViewById(R.id.iv_home_service);
        ivService.setOnClickListener(this);
        // These lists are created once and handed to adapters by reference; getMainData later
        // fills the same instances and calls notifyDataSetChanged, so replacing them with new
        // lists would leave the adapters showing stale data.
        listItem = new ArrayList<>();
        listItemAll = new ArrayList<>();
        MyGridView gvMenu = view.findViewById(R.id.mgv_home_menu);
        adapterHomeMenu = new AdapterHomeMenu(activity, listItem);
        gvMenu.setAdapter(adapterHomeMenu);
        gvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                MainDataResponse.ItemData item = (MainDataResponse.ItemData) adapterView.getItemAtPosition(position);
                // Menu items route through imgLinkTo; rank and recommend items use linkTo, and
                // banner items use imgLinkTo of their BannerData.
                linkToPage(item.imgLinkTo);
            }
        });

        listNotice = new ArrayList<>();
        marqueeView = view.findViewById(R.id.mv_home_notice);

        listRank = new ArrayList<>();
        MyListView mlvRank = view.findViewById(R.id.mlv_home_rank);
        adapterHomeRank = new AdapterHomeRank(activity, listRank);
        mlvRank.setAdapter(adapterHomeRank);
        mlvRank.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                MainDataResponse.RankItem item = (MainDataResponse.RankItem) adapterView.getItemAtPosition(position);
                linkToPage(item.linkTo);
            }
        });

        listProduct = new ArrayList<>();
        MyListView mlvGuarantee = view.findViewById(R.id.mlv_home_guarantee);
        adapterHomeGuarantee = new AdapterHomeGuarantee(activity, listProduct);
        // Both the apply action inside a row and a tap on the whole row open the same product
        // detail page.
        adapterHomeGuarantee.setOnApplyListener(new AdapterHomeGuarantee.OnApplyListener()
        {
            @Override
            public void onApplyDone(MainDataResponse.ProductItem item)
            {
                goProductDetails(item);
            }
        });
        mlvGuarantee.setAdapter(adapterHomeGuarantee);
        mlvGuarantee.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                goProductDetails((MainDataResponse.ProductItem) adapterView.getItemAtPosition(position));
            }
        });

        listNewsTop = new ArrayList<>();
        layoutNewsTop = view.findViewById(R.id.layout_home_news_top);
        listNewsNormal = new ArrayList<>();
        MyListView mlvNews = view.findViewById(R.id.mlv_home_news);
        adapterHomeNews = new AdapterHomeNews(activity, listNewsNormal);
        mlvNews.setAdapter(adapterHomeNews);
        mlvNews.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                goNewsDetails(adapterView, position);
            }
        });

        listRecommend = new ArrayList<>();
        layoutRecommend = view.findViewById(R.id.layout_home_recommend);

        // The rank, guarantee and recommend tips start without a tag; getMainData stores each
        // section's link as the tag, and onClick ignores taps until that tag is set.
        tvRecommendTip = view.findViewById(R.id.tv_home_recommend_tip);
        tvRecommendTip.setOnClickListener(this);
        tvRankTip = view.findViewById(R.id.tv_home_rank_tip);
        tvRankTip.setOnClickListener(this);
        tvGuaranteeTitle = view.findViewById(R.id.tv_home_guarantee_title);
        tvGuaranteeTip = view.findViewById(R.id.tv_home_guarantee_tip);
        tvGuaranteeTip.setOnClickListener(this);
        tvNewsTitle = view.findViewById(R.id.tv_home_news_title);
        tvNewsTip = view.findViewById(R.id.tv_home_news_tip);
        tvNewsTip.setOnClickListener(this);

        bannerTop = view.findViewById(R.id.banner_home_top);
        bannerCenter = view.findViewById(R.id.banner_home_center);

        tvLogin = view.findViewById(R.id.tv_home_login);
        tvLogin.setOnClickListener(this);

        listService = new ArrayList<>();

        layoutTop = view.findViewById(R.id.layout_view_title);
        MyScrollView scrollView = view.findViewById(R.id.sv_home_main);
        // Shows the cropped top strip behind the title bar once the content has scrolled more than
        // 10 pixels and clears it near the top; before the delayed crop runs, bitmapTop is still
        // null.
        scrollView.setOnScrollListener(new MyScrollView.OnScrollListener()
        {
            @Override
            public void onScroll(int scrollY)
            {
                if (scrollY > 10)
                {
                    ivTopBg.setImageBitmap(bitmapTop);
                } else
                {
                    ivTopBg.setImageResource(0);
                }
            }
        });

        layoutMenu = view.findViewById(R.id.layout_home_menu);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int screenWidth = Utils.getScreenWidth(activity);
        // Pinned news images keep a 17:10 ratio at full screen width; on a 1080-pixel screen, 1080
        // * 10 / 17 gives 635 after integer division.
        layoutParamsImage = new FrameLayout.LayoutParams(screenWidth, screenWidth * 10 / 17);

        view.findViewById(R.id.iv_home_logo).setOnClickListener(this);

        layoutNotice = view.findViewById(R.id.layout_home_notice);
        layoutNews = view.findViewById(R.id.layout_home_news);

        layoutParamsNewsTop = new LinearLayout.LayoutParams(Utils.getScreenWidth(activity), LinearLayout.LayoutParams.WRAP_CONTENT);
        // Banner heights scale from a 750-pixel design width: on a 1080 screen the top banner is
        // 1080 * 194 / 750 = 279 and the center banner 1080 * 174 / 750 = 250, both truncated.
        layoutParamsTopBanner = new FrameLayout.LayoutParams(screenWidth, screenWidth * 194 / 750);
        // Bottom gravity pins the top banner to the bottom edge of its FrameLayout.
        layoutParamsTopBanner.gravity = Gravity.BOTTOM;
        layoutParamsCenterBanner = new LinearLayout.LayoutParams(screenWidth, screenWidth * 174 / 750);
        layoutParamsCenterBanner.topMargin = Utils.dp2px(activity, 20);
        layoutParamsCenterBanner.bottomMargin = Utils.dp2px(activity, 10);

        bannerTop.setLayoutParams(layoutParamsTopBanner);
        bannerCenter.setLayoutParams(layoutParamsCenterBanner);

        ivBg = view.findViewById(R.id.iv_home_bg);
        ivTopBg = view.findViewById(R.id.iv_home_bg_top);
        // Measuring with 0, 0 (UNSPECIFIED) yields the title bar's natural height before any
        // layout pass; that height sizes ivTopBg here and the cropped strip later.
        layoutTop.measure(0, 0);
        ivTopBg.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutTop.getMeasuredHeight()));
    }

    /**
     * Opens the product detail web page for the item's code, with the current token appended as
     * TOKEN.
     */
    private void goProductDetails(MainDataResponse.ProductItem item)
    {
        Bundle bundle = new Bundle();
        bundle.putString("title", "产品详情");
        bundle.putString("url", BASE_URL + "/product/productDetail?PROCODE=" + item.code + "&TOKEN=" + preferences.getToken());
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
    }

    /**
     * Ordinary news rows open a web detail page by post id, whereas the pinned news views built in
     * getMainData open NewsDetailsActivity with the same id.
     */
    private void goNewsDetails(AdapterView<?> adapterView, int position)
    {
        MainDataResponse.NewsItem item = (MainDataResponse.NewsItem) adapterView.getItemAtPosition(position);
        Bundle bundle = new Bundle();
        bundle.putString("title", "");
        bundle.putString("url", BASE_URL + "/post/detail?POSTID=" + item.id + "&TOKEN=" + preferences.getToken());
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so the login prompt and the activity tip follow the current token
        // whenever the tab comes back into view.
        if (!Utils.isEmpty(preferences.getToken()))
        {
            tvLogin.setVisibility(View.GONE);
        } else
        {
            tvLogin.setVisibility(View.VISIBLE);
        }
        // getActivityTip returns early without a token, so only logged-in users trigger this
        // request.
        getActivityTip();
    }

    private void showPopupWindow()
    {
        // The popup and its list are built once and reused by later shows; the list adapter holds
        // listService, which getMainData fills from AppServer as its last step.
        if (popupWindow == null)
        {
            contentView = LayoutInflater.from(activity).inflate(R.layout.view_home_phone, null);
            // The final true makes the popup focusable, so it takes input while shown.
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setTouchable(true);
            popupWindow.setTouchInterceptor(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Returning false leaves every touch to the popup's normal handling.
                    return false;
                }
            });
            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.touming));

            ListView lvPhone = contentView.findViewById(R.id.lv_home_phone);
            lvPhone.setAdapter(new AdapterHomePhone(activity, listService));
            lvPhone.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    MainDataResponse.RankItem item = (MainDataResponse.RankItem) adapterView.getItemAtPosition(position);
                    // Each service row's content field is the number handed to Utils.callPhone.
                    Utils.callPhone(activity, item.content);
                }
            });
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {

                }
            });
        }

        // Decided on every show, so the popup background follows login changes made after the
        // popup was built.
        if (Utils.isEmpty(preferences.getToken()))
        {
            contentView.setBackgroundResource(R.drawable.home_phone_bg);
        } else
        {
            contentView.setBackgroundResource(R.drawable.home_phone_bg2);
        }

        // Drops below the service icon, shifted 10 pixels left and 10 up.
        popupWindow.showAsDropDown(ivService, -10, -10);
    }

    //获取最新主页数据
    private void getMainData()
    {
        // Sends an empty parameter map. The whole response is applied inside one try block, so an
        // exception in any section skips every later section, including the banners, background,
        // delayed crop and service list.
        Map<String, String> map = new HashMap<>();
        AsynHttpRequest.httpPost(false, activity, BASE_URL, "/main/allData", map, MainDataResponse.class, new JsonHttpRepSuccessListener<MainDataResponse>()
        {
            @Override
            public void onRequestSuccess(final MainDataResponse response, String info)
            {
                try
                {
                    // Optional entry; without it moreBgUrl stays null and the more page gets no
                    // background URL.
                    if (response.data.APPFunctionAreaBackground != null)
                    {
                        moreBgUrl = response.data.APPFunctionAreaBackground.imgUrl;
                    }

                    //设置功能模块数据
                    listItem.addAll(response.data.AppProjectItem);
                    // AppItemMore may be absent, which leaves listItemAll empty and the more page
                    // with no items.
                    if (response.data.AppItemMore != null)
                        listItemAll.addAll(response.data.AppItemMore);
                    adapterHomeMenu.notifyDataSetChanged();

                    //设置利率数据
                    MainDataResponse.RankData rankData = new Gson().fromJson(response.data.AppSelectRank, MainDataResponse.RankData.class);
                    // AppSelectRank is a JSON string decoded by Gson into RankData; linkText
                    // labels the tip and linkTo becomes the tag that onClick passes to linkToPage.
                    tvRankTip.setText(rankData.linkText);
                    tvRankTip.setTag(rankData.linkTo);
                    listRank.addAll(rankData.data);
                    adapterHomeRank.notifyDataSetChanged();

                    //设置担保映贷数据
                    MainDataResponse.GuaranteeData guaranteeData = new Gson().fromJson(response.data.AppProduct.name, MainDataResponse.GuaranteeData.class);
                    // The product section header is also JSON, carried in AppProduct.name; its
                    // data field replaces the title only when non-empty, otherwise the layout's
                    // own title stays.
                    if (!Utils.isEmpty(guaranteeData.data))
                    {
                        tvGuaranteeTitle.setText(guaranteeData.data);
                    }
                    tvGuaranteeTip.setText(guaranteeData.linkText);
                    tvGuaranteeTip.setTag(guaranteeData.linkTo);

                    listProduct.addAll(response.data.AppProduct.productList);
                    adapterHomeGuarantee.notifyDataSetChanged();

                    //设置互联网新闻数据
                    MainDataResponse.GuaranteeData newsGuaranteeData = new Gson().fromJson(response.data.AppPost.name, MainDataResponse.GuaranteeData.class);
                    // toPostList entries become full-width image cards in layoutNewsTop, postList
                    // entries feed the list adapter.
                    listNewsTop.addAll(response.data.AppPost.toPostList);
                    listNewsNormal.addAll(response.data.AppPost.postList);
                    // With both lists empty the whole news section is hidden, and none of its
                    // header text is set.
                    if (listNewsTop.size() == 0 && listNewsNormal.size() == 0)
                    {
                        layoutNews.setVisibility(View.GONE);
                    } else
                    {
                        layoutNews.setVisibility(View.VISIBLE);
                        if (!Utils.isEmpty(newsGuaranteeData.data))
                        {
                            tvNewsTitle.setText(newsGuaranteeData.data);
                        }
                        tvNewsTip.setText(newsGuaranteeData.linkText);

                        // The loop's local view hides the fragment field of the same name; each
                        // card is freshly inflated and appended in list order.
                        int size = listNewsTop.size();
                        for (int i = 0; i < size; i++)
                        {
                            View view = getLayoutInflater().inflate(R.layout.adapter_home_news_top, null);
                            final ImageView ivImage = view.findViewById(R.id.iv_adapter_home_news_img);
                            final TextView tvTitle = view.findViewById(R.id.tv_adapter_home_news_title);
                            final TextView tvInfo = view.findViewById(R.id.tv_adapter_home_news_info);

                            final MainDataResponse.NewsItem data = listNewsTop.get(i);
                            ivImage.setLayoutParams(layoutParamsImage);
                            Utils.showImage(activity, data.imgUrl, R.drawable.no_banner, ivImage);
                            tvTitle.setText(data.title);
                            // Html.fromHtml turns origin markup into styled text, and string
                            // concatenation reduces it to plain text followed by a dot separator
                            // and the view count.
                            tvInfo.setText(Html.fromHtml(data.origin) + "·" + data.pageViews + "阅读");

                            view.setLayoutParams(layoutParamsNewsTop);
                            view.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, NewsDetailsActivity.class).putExtra("newsId", data.id));
                                }
                            });
                            layoutNewsTop.addView(view);
                        }
                        adapterHomeNews.notifyDataSetChanged();
                    }

                    //设置产品展示数据
                    MainDataResponse.RankData showData = new Gson().fromJson(response.data.AppProjectShow, MainDataResponse.RankData.class);
                    // The recommend section uses the same RankData shape as the rank list, decoded
                    // from AppProjectShow, but its items are inflated directly into
                    // layoutRecommend rather than through an adapter.
                    tvRecommendTip.setText(showData.linkText);
                    tvRecommendTip.setTag(showData.linkTo);
                    listRecommend.addAll(showData.data);

                    int size = listRecommend.size();
                    for (int i = 0; i < size; i++)
                    {
                        View view = getLayoutInflater().inflate(R.layout.adapter_home_recommend, null);
                        final TextView tvTitle = view.findViewById(R.id.tv_adapter_home_recommend_title);
                        final TextView tvContent = view.findViewById(R.id.tv_adapter_home_recommend_content);
                        final TextView tvIndex = view.findViewById(R.id.tv_adapter_home_recommend_index);
                        final TextView tvAmount = view.findViewById(R.id.tv_adapter_home_recommend_amount);

                        final MainDataResponse.RankItem data = listRecommend.get(i);
                        tvTitle.setText(data.title);
                        tvContent.setText(data.subTitle);

                        String tag = data.tag;
                        // numOnly is derived from the tag by Utils.getNumOnly and then used
                        // together with the tag to fill the index and amount fields.
                        String numOnly = Utils.getNumOnly(tag);
                        tvIndex.setText(Utils.getNumLeft(tag, numOnly));
                        tvAmount.setText(Utils.getNumRight(tag, numOnly));

                        view.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                linkToPage(data.linkTo);
                            }
                        });
                        layoutRecommend.addView(view);
                    }

                    //设置上方轮播图
                    if (response.data.AppTopAd != null)
                    {
                        // Only each item's imgUrl goes to the banner, and click positions index
                        // back into AppTopAd, so both lists have to keep the same order.
                        List<String> listBannerTop = new ArrayList<>();
                        for (MainDataResponse.BannerData data : response.data.AppTopAd)
                        {
                            listBannerTop.add(data.imgUrl);
                        }
                        // An empty list hides the banner and pads the menu 100dp with no bottom
                        // margin; with images the padding is 72.5dp and the shared margin 40dp. A
                        // null AppTopAd runs neither branch, so padding and margin keep their
                        // earlier values.
                        if (listBannerTop.size() == 0)
                        {
                            bannerTop.setVisibility(View.GONE);
                            layoutMenu.setPadding(0, Utils.dp2px(activity, 100), 0, 0);
                            layoutParams.bottomMargin = Utils.dp2px(activity, 0);
                        } else
                        {
                            bannerTop.setVisibility(View.VISIBLE);
                            layoutMenu.setPadding(0, Utils.dp2px(activity, 72.5f), 0, 0);
                            layoutParams.bottomMargin = Utils.dp2px(activity, 40);

                            bannerTop.setImages(listBannerTop)
                                    .setImageLoader(new GlideImageLoader())
                                    .setOnBannerListener(new OnBannerListener()
                                    {

                                        @Override
                                        public void OnBannerClick(int position)
                                        {
                                            // response is final, so the click handler reads the
                                            // same AppTopAd list that supplied the images.
                                            linkToPage(response.data.AppTopAd.get(position).imgLinkTo);
                                        }
                                    })
                                    .start();
                        }
                    }

                    //设置背景图
                    layoutMenu.setLayoutParams(layoutParams);
                    // ivBg receives the same params object as layoutMenu, so the background takes
                    // the margin chosen above.
                    ivBg.setLayoutParams(layoutParams);
                    if (response.data.APPHomePageFunctionAreaBackground != null)
                    {
                        // R.drawable.home_bg is the placeholder while loading and also the image
                        // used when no background entry comes back.
                        Utils.showImage(activity, response.data.APPHomePageFunctionAreaBackground.imgUrl, R.drawable.home_bg, ivBg);
                    } else
                    {
                        ivBg.setImageResource(R.drawable.home_bg);
                    }

                    // Cut the title-bar part out of the background once it has been drawn
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The one-second delay lets ivBg draw before its drawing cache is
                            // read; a null cache leaves bitmapTop unset and the scroll listener
                            // keeps showing nothing.
                            ivBg.buildDrawingCache();
                            Bitmap bitmap = ivBg.getDrawingCache();
                            if (bitmap != null)
                            {
                                int w = bitmap.getWidth();
                                int h = layoutTop.getMeasuredHeight();
                                // The crop takes the full width and the title bar height from the
                                // top-left corner; a 1080-wide cache with a 150-pixel title bar
                                // gives a 1080 x 150 strip.
                                bitmapTop = Bitmap.createBitmap(bitmap, 0, 0, w, h);
                            }
                        }
                    }, 1000);

                    //设置中间轮播图
                    if (response.data.AppCenterAd != null)
                    {
                        // Mirrors the top banner: a null list leaves it untouched, an empty one
                        // hides it, otherwise images start with clicks mapped by position into
                        // AppCenterAd.
                        List<String> listBannerCenter = new ArrayList<>();
                        for (MainDataResponse.BannerData data : response.data.AppCenterAd)
                        {
                            listBannerCenter.add(data.imgUrl);
                        }
                        if (listBannerCenter.size() == 0)
                            bannerCenter.setVisibility(View.GONE);
                        else
                        {
                            bannerCenter.setVisibility(View.VISIBLE);
                            bannerCenter.setImages(listBannerCenter)
                                    .setImageLoader(new GlideImageLoader())
                                    .setOnBannerListener(new OnBannerListener()
                                    {

                                        @Override
                                        public void OnBannerClick(int position)
                                        {
                                            linkToPage(response.data.AppCenterAd.get(position).imgLinkTo);
                                        }
                                    })
                                    .start();
                        }
                    }

                    // Last step: AppServer decodes into RankData and fills listService for the
                    // phone popup, so it runs only when every earlier step succeeded.
                    MainDataResponse.RankData rankService = new Gson().fromJson(response.data.AppServer, MainDataResponse.RankData.class);
                    listService.addAll(rankService.data);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String status, String info)
            {
                // A server-side failure shows the server's message; a transport error shows a
                // fixed message instead.
                Utils.showToast(activity, info);
            }
        }, new JsonHttpRepFailListener()
        {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers)
            {
                Utils.showToast(activity, "网络开小差啦");
            }
        });
    }

    //获取系统公告列表
    public void getNoticeList()
    {
        // Only the first page, with at most 10 notices, is requested; no later pages are loaded.
        Map<String, String> map = new HashMap<>();
        map.put("page", "1");
        map.put("limit", "10");
        AsynHttpRequest.httpPost(false, activity, BASE_URL, "/main/noticeList", map, JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>()
        {
            @Override
            public void onRequestSuccess(JSONArray response, String message)
            {
                try
                {
                    // Each array element is turned back into JSON text and decoded by Gson into a
                    // NoticeResponse appended to listNotice.
                    for (int i = 0, size = response.length(); i < size; i++)
                    {
                        listNotice.add(new Gson().fromJson(response.getJSONObject(i).toString(), NoticeResponse.class));
                    }

                    // Titles feed the marquee in list order, so the clicked position indexes
                    // listNotice directly.
                    if (listNotice.size() > 0)
                    {
                        layoutNotice.setVisibility(View.VISIBLE);
                        List<String> listMsg = new ArrayList<>();
                        for (NoticeResponse data : listNotice)
                        {
                            listMsg.add(data.title);
                        }
                        marqueeView.startWithList(listMsg, R.anim.anim_bottom_in, R.anim.anim_top_out);
                        marqueeView.setOnItemClickListener(new MarqueeView.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(int position, TextView textView)
                            {
                                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, NoticeActivity.class).putExtra("noticeId", listNotice.get(position).id));
                            }
                        });
                    } else
                    {
                        layoutNotice.setVisibility(View.GONE);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String status, String info)
            {

            }
        }, new JsonHttpRepFailListener()
        {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers)
            {

            }
        });
    }

    //显示图片弹窗
    private void showImageDialog(String url, String apiUrl)
    {
        // Built on the first call only; later calls show the same instance with the url and apiUrl
        // it was first built with.
        if (imageDialog == null)
        {
            imageDialog = new ImageDialog(activity, url, apiUrl);
        }
        imageDialog.show();
    }

    //活动是否显示
    public void getActivityTip()
    {
        // Skips the request without a token; with one, an isTip of "1" opens the image dialog and
        // any other value does nothing.
        if (Utils.isEmpty(preferences.getToken()))
        {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(false, activity, BASE_URL, "/activity/avtivityTip", map, ActivityTipResponse.class, new JsonHttpRepSuccessListener<ActivityTipResponse>()
        {

            @Override
            public void onRequestSuccess(final ActivityTipResponse response, String msg)
            {
                try
                {
                    // A null isTip throws here and is caught, so no dialog appears in that case.
                    if (response.isTip.equals("1"))
                    {
                        showImageDialog(response.tipPicUrl, response.apiUrl);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg)
            {

            }
        }, new JsonHttpRepFailListener()
        {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String>
                    headers)
            {

            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // The base handler runs first, then this switch handles the home-screen views.
        super.onClick(v);

        switch (v.getId())
        {
            case R.id.iv_home_logo:
                // Without a gesture lock the logo switches MainActivity to the mine tab through
                // its static instance; with the lock set, the gesture login screen opens instead.
                if (!preferences.getLoginLock())
                {
                    MainActivity.instance.rbMine.setChecked(true);
                } else
                {
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(GestureLoginActivity.class, 0);
                }
                break;
            case R.id.tv_home_search:
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(SearchActivity.class);
                break;
            case R.id.tv_home_login:
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(LoginActivity.class, 0);
                break;
            case R.id.iv_home_service:
                showPopupWindow();
                break;
            case R.id.tv_home_rank_tip:
                // The tag holds the server link set in getMainData; before the data arrives, taps
                // do nothing.
                if (v.getTag() != null)
                    linkToPage(v.getTag().toString());
                break;
            case R.id.tv_home_guarantee_tip:
                if (v.getTag() != null)
                    linkToPage(v.getTag().toString());
                break;
            // The news tip carries no link; it opens the news list and passes the section title
            // currently shown.
            case R.id.tv_home_news_tip:
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, NewsActivity.class)
                        .putExtra("newsTitle", tvNewsTitle.getText().toString()));
                break;
            case R.id.tv_home_recommend_tip:
                if (v.getTag() != null)
                    linkToPage(v.getTag().toString());
                break;
            default:
                break;
        }
    }

    // Link format: type@option[@value]
    private void linkToPage(String linkTo)
    {
        // Logs every link before parsing, including empty ones.
        Utils.loge("==============" + linkTo);
        if (Utils.isEmpty(linkTo))
            return;

        // For "A@product@P01" the parts are A, product and P01. For "A@product" or "A@product@",
        // split drops trailing empty strings, so value stays "". A bare "A" has one part and
        // returns here.
        String[] parts = linkTo.split("@");
        if (parts.length < 2)
            return;
        String type = parts[0];
        String option = parts[1];
        String value = "";
        if (parts.length > 2)
        {
            value = parts[2];
        }

        Bundle bundle = new Bundle();

        // Type "A" routes in-app pages by option, "C" opens a URL inside the app or in an external
        // viewer, and "B" launches another app by package name; unknown types or options open
        // nothing.
        if (type.equals("A"))
        {
            if (option.equals("product"))
            {
                // "A@product" opens the product list, "A@product@CODE" that product's detail page.
                if (Utils.isEmpty(value))
                {
                    bundle.putString("title", "产品列表");
                    bundle.putString("url", BASE_URL + "/product/list?TOKEN=" + preferences.getToken());
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
                } else
                {
                    bundle.putString("title", "产品详情");
                    bundle.putString("url", BASE_URL + "/product/productDetail?PROCODE=" + value + "&TOKEN=" + preferences.getToken());
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
                }
            } else if (option.equals("post"))
            {
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, NewsDetailsActivity.class).putExtra("newsId", value));
            } else if (option.equals("h5"))
            {
                // Activity list pages need a login first; any other value opens in WebActivity,
                // with the token appended only when the URL is on the API host.
                if (value.contains("/api/activity/list") && Utils.isEmpty(preferences.getToken()))
                {
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(LoginActivity.class, 0);
                } else
                {
                    bundle.putString("title", "");
                    if (isApiHost(value))
                    {
                        // getRightChar picks "?" or "&" so TOKEN joins any existing query rather
                        // than starting a second one.
                        bundle.putString("url", value + getRightChar(value) + "TOKEN=" + preferences.getToken());
                    } else
                    {
                        bundle.putString("url", value);
                    }
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
                }
            } else if (option.equals("notice"))
            {
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, NoticeDetailsActivity.class).putExtra("noticeId", value));
            } else if (option.equals("site"))
            {
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, MsgDetailsActivity.class).putExtra("msgId", value));
            } else if (option.equals("page"))
            {
                // Unknown page values open nothing.
                if (value.equals("mine"))
                {
                    MainActivity.instance.rbMine.setChecked(true);
                } else if (value.equals("certificate"))
                {
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, LicensePersonalActivity.class));
                } else if (value.equals("safe"))
                {
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, SafeActivity.class));
                } else if (value.equals("more"))
                {
                    // The cast holds because listItemAll is the ArrayList created in initView.
                    bundle.putSerializable("list", (Serializable) listItemAll);
                    bundle.putString("bg", moreBgUrl);
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, MorePageActivity.class).putExtras(bundle));
                }
            } else if (option.equals("apply"))
            {
                // Apply needs a token and, when the gesture lock is set, the gesture login first;
                // only then does getUserInfo decide the next step, with value as the product code.
                if (Utils.isEmpty(preferences.getToken()))
                {
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(LoginActivity.class, 0);
                } else if (!preferences.getLoginLock())
                {
                    getUserInfo(value);
                } else
                {
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(GestureLoginActivity.class, 0);
                }
            } else if (option.equals("applyProcess"))
            {
                bundle.putString("title", "");
                bundle.putString("url", BASE_URL
                        + "/product/goApplyProcess?PROCODE=" + value + "&TOKEN=" + preferences.getToken());
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
            } else if (option.equals("productList"))
            {
                bundle.putString("title", "产品列表");
                bundle.putString("url", BASE_URL + "/product/list?TYPECODE=" + value + "&TOKEN=" + preferences.getToken());
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
            }
        } else if (type.equals("C"))
        {
            // value is the URL itself: option "0" shows it in WebActivity without any token, "1"
            // hands it to the system through ACTION_VIEW.
            if (option.equals("0"))
            {
                bundle.putString("title", "");
                bundle.putString("url", value);
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
            } else if (option.equals("1"))
            {
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
            }
        } else if (type.equals("B"))
        {
            if (option.equals("alipay"))
            {
                // Utils.isAvilible checks by package name; only when it reports the app as present
                // is its launch intent forwarded, otherwise a toast asks the user to install it.
                if (!Utils.isAvilible(activity, "com.eg.android.AlipayGphone"))
                {
                    Utils.showToast(activity, "请先安装支付宝app");
                } else
                {
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(activity.getPackageManager().getLaunchIntentForPackage("com.eg.android.AlipayGphone"));
                }
            } else if (option.equals("wechat"))
            {
                if (!Utils.isAvilible(activity, "com.tencent.mm"))
                {
                    Utils.showToast(activity, "请先安装微信app");
                } else
                {
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(activity.getPackageManager().getLaunchIntentForPackage("com.tencent.mm"));
                }
            }
        }
    }

    private boolean isApiHost(String url)
    {
        // True only when scheme and host both match BASE_URL, ignoring case. A relative value has
        // no host, so getHost is null and equalsIgnoreCase returns false.
        Uri base = Uri.parse(BASE_URL);
        Uri target = Uri.parse(url);
        return base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme());
    }

    private String getRightChar(String url)
    {
        // "?" when the URL has no query yet, "&" when it already contains a "?" anywhere; "/a"
        // becomes "/a?TOKEN=…" and "/a?b=1" becomes "/a?b=1&TOKEN=…".
        String c = "?";
        if (url.contains("?"))
        {
            c = "&";
        } else
        {
            c = "?";
        }
        return c;
    }

    //获取当前登录的用户信息
    private void getUserInfo(final String productCode)
    {
        // productCode comes from the apply link and reaches the apply page only when both the
        // real-name and bank checks pass.
        Map<String, String> map = new HashMap<>();
        map.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(false, activity, BASE_URL, "/user/getUserInfo", map, UserInfoResponse.class, new JsonHttpRepSuccessListener<UserInfoResponse>()
        {
            @Override
            public void onRequestSuccess(final UserInfoResponse response, String info)
            {
                try
                {
                    // Both flags count as done only when exactly 1; any other value leads to the
                    // verification or bank step.
                    boolean isReal = response.userInfo.isRealNameAuth == 1;
                    if (isReal)
                    {
                        boolean isBank = response.userInfo.isBankAccountAuth == 1;
                        if (!isBank)
                        {
                            // The bank step reached from here passes an empty realCode, unlike the
                            // one after face verification.
                            Bundle bundle = new Bundle();
                            bundle.putString("realCode", "");
                            bundle.putBoolean("isRegister", true);
                            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, BankPersonalActivity.class).putExtras(bundle));
                        } else
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("title", "");
                            bundle.putString("url", BASE_URL
                                    + "/product/goApply?PROCODE=" + productCode + "&TOKEN=" + preferences.getToken());
                            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
                        }
                    } else
                    {
                        // isRealChecking blocks a second verification while one is running. It is
                        // set when the verification request starts and cleared in its failure
                        // callbacks, when starting RPVerify throws, in the RPVerify result
                        // branches and in the result query callbacks.
                        if (!isRealChecking)
                        {
                            showConfirmDialog();
                        } else
                        {
                            // A verification already in progress gets a toast instead of a second
                            // dialog.
                            Utils.showToast(activity, "实人认证正在进行，请稍候");
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String status, String info)
            {
                Utils.showToast(activity, info);
            }
        }, new JsonHttpRepFailListener()
        {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers)
            {
                Utils.showToast(activity, "网络开小差啦");
            }
        });
    }

    private void showConfirmDialog()
    {
        // Built once and reused; isCancel false means the confirm button was pressed, while cancel
        // does nothing further.
        if (confirmDialog == null)
        {
            confirmDialog = new ConfirmDialog(activity, false, "尚未实名认证！\n是否立即实名认证？",
                    "取消", "实名认证");
            confirmDialog.setOnCancelListener(new ConfirmDialog.OnCancelListener()
            {
                @Override
                public void onCancelDone(boolean isCancel)
                {
                    if (!isCancel)
                    {
                        requestBodyCheckReal();
                    }
                }
            });
        }
        confirmDialog.show();
    }

    //请求人脸识别
    private void requestBodyCheckReal()
    {
        // Set before the request goes out, so taps during the network round trip are already
        // blocked.
        isRealChecking = true;
        Map<String, String> map = new HashMap<>();
        map.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(false, activity, BASE_URL, "/user/launchPersonAuth", map, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>()
        {
            @Override
            public void onRequestSuccess(final RequestBodyCheckResponse response, String info)
            {
                try
                {
                    // The server's verifyToken starts the verification SDK; authSeqNo stays
                    // reachable through the final response for the later result query.
                    RPVerify.start(activity, response.verifyToken, new RPEventListener()
                    {
                        @Override
                        public void onFinish(RPResult auditResult, String code, String message)
                        {
                            // A pass with code "1" keeps the flag set and queries the server,
                            // whose callbacks clear it; every other handled outcome clears it here
                            // with a toast.
                            if (auditResult == RPResult.AUDIT_PASS)
                            {
                                if (code.equals("1"))
                                {
                                    findBodyCheckReal(response.authSeqNo);
                                } else
                                {
                                    Utils.showToast(activity, "实人认证不通过");
                                    isRealChecking = false;
                                }
                            } else if (auditResult == RPResult.AUDIT_FAIL)
                            {
                                Utils.loge("---" + auditResult.code + "---" + auditResult.message);
                                Utils.showToast(activity, "实人认证不通过");
                                isRealChecking = false;
                            } else if (auditResult == RPResult.AUDIT_NOT)
                            {
                                Utils.loge("===" + auditResult.code + "===" + auditResult.message);
                                Utils.showToast(activity, "未认证或实人认证已取消");
                                isRealChecking = false;
                            }
                        }
                    });
                } catch (Exception e)
                {
                    // If starting the verification throws, the flag is cleared so the user can try
                    // again.
                    e.printStackTrace();
                    isRealChecking = false;
                }
            }

            @Override
            public void onRequestFail(String status, String info)
            {
                // Both failure paths clear the flag so that a later apply tap can offer
                // verification again.
                isRealChecking = false;
                Utils.showToast(activity, info);
            }
        }, new JsonHttpRepFailListener()
        {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers)
            {
                isRealChecking = false;
                Utils.showToast(activity, "网络开小差啦");
            }
        });
    }

    //查询人脸识别结果
    private void findBodyCheckReal(final String authSeqNo)
    {
        Map<String, String> map = new HashMap<>();
        map.put("TOKEN", preferences.getToken());
        // SERIANO carries the sequence number returned when the verification was launched.
        map.put("SERIANO", authSeqNo);
        AsynHttpRequest.httpPost(false, activity, BASE_URL, "/user/queryPersonAuthResult", map, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>()
        {
            @Override
            public void onRequestSuccess(final RequestBodyCheckResponse response, String info)
            {
                try
                {
                    // Any success response leads to the bank page, whatever its content. realCode
                    // carries the sequence number here, while the bank step in getUserInfo passes
                    // it empty.
                    isRealChecking = false;
                    Bundle bundle = new Bundle();
                    bundle.putString("realCode", authSeqNo);
                    bundle.putBoolean("isRegister", true);
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, BankPersonalActivity.class).putExtras(bundle));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String status, String info)
            {
                // On failure the user stays on the home page with the flag cleared and a toast
                // shown.
                isRealChecking = false;
                Utils.showToast(activity, info);
            }
        }, new JsonHttpRepFailListener()
        {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers)
            {
                isRealChecking = false;
                Utils.showToast(activity, "网络开小差啦");
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // bitmapTop exists only if the delayed crop ran; recycling releases its pixel memory when
        // the fragment is destroyed.
        if (bitmapTop != null)
        {
            bitmapTop.recycle();
        }
    }
}
