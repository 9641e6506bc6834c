/*
 * Reads the "msgId" extra and posts it, together with the stored token, to the message-detail
 * endpoint. On success it fills the title, time and content views from the MsgResponse. A failure
 * reported by the server shows the server's message, and a failed request shows a generic toast.
 */
package com.bravavan.guarantee.mine;

import android.os.Bundle;
import android.widget.TextView;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.MsgResponse;
import com.bravavan.guarantee.tools.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息详情：按 "msgId" 取一条消息（服务端同时记为已读）
 */
public class MsgDetailsActivity extends BaseActivity {

    private TextView tvTitle, tvTime, tvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_msg_details);
        setTitles("消息详情");
        tvTitle = findViewById(R.id.tv_msg_details_title);
        tvTime = findViewById(R.id.tv_msg_details_time);
        tvContent = findViewById(R.id.tv_msg_details_content);
        // Called after the three views are found, because the success callback writes to them.
        getMsgDetails();
    }

    private void getMsgDetails() {
        Map<String, String> params = new HashMap<>();
        // The server expects the keys MSGID and TOKEN in upper case.
        params.put("MSGID", getIntent().getStringExtra("msgId"));
        params.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(false, this, "https://api.backend.example:65401/api", "/main/msgDetail", params, MsgResponse.class, new JsonHttpRepSuccessListener<MsgResponse>() {
            @Override
            public void onRequestSuccess(MsgResponse data, String msg) {
                tvTitle.setText(data.title);
                tvTime.setText(data.createTime);
                tvContent.setText(data.content);
            }

            @Override
            public void onRequestFail(String code, String msg) {
                Utils.showToast(MsgDetailsActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(MsgDetailsActivity.this, "网络开小差啦");
            }
        });
    }
}
