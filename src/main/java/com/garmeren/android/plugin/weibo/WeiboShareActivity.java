/*
 * Activity that receives the Weibo client's share result and shows it as a toast. It has no
 * layout: onCreate creates and registers the share API, and it and onNewIntent pass the incoming
 * intent to handleWeiboResponse with this activity as the handler, then finish at once. onResponse
 * turns the result code into a toast. The static send helper packs the share fields into extras
 * and starts this activity.
 */
package com.garmeren.android.plugin.weibo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

public class WeiboShareActivity extends AppCompatActivity implements IWeiboHandler.Response {

    private IWeiboShareAPI mWeiboShareAPI = null;
    private static final String TAG = "WeiboShareActivity";
    private Bitmap bitmap;

    /**
     * The extras go under the keys "title", "content", "image" and "url"; nothing in this class
     * reads them back.
     */
    public static void send(Activity from, String title, String content, String image, String url) {
        Intent intent = new Intent(from, WeiboShareActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("image", image);
        intent.putExtra("url", url);
        from.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String APP_KEY = SystemUtil.getApplicationMetaData(this,"WEIBO_APP_KEY");
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, APP_KEY);
        mWeiboShareAPI.registerApp();
        CLog.i(TAG, "OnCreate");
        // The Weibo client's response comes with the intent that starts this activity, so it is
        // handled on every launch before the activity finishes.
        mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
        this.finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CLog.i(TAG, "OnNewIntent");
        // Uses the share API created in onCreate, so an intent that arrives while the activity
        // still exists is handled the same way as the first one.
        mWeiboShareAPI.handleWeiboResponse(intent, this);
        this.finish();
        CLog.i(TAG, "OnNewIntent finish");
    }

    @Override
    public void finish() {
        CLog.i(TAG, "execute finish");
        super.finish();
    }

    // Share handle after weibo client callback: 0 ok, 1 cancel, 2 fail.
    @Override
    public void onResponse(BaseResponse baseResp) {
        // Cancel (1) and any code other than 0 and 2 show no toast; every code is still logged
        // below.
        switch (baseResp.errCode) {
            case 0:
                Toast.makeText(this, "Weibo share success", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                break;
            case 2:
                Toast.makeText(this,
                        "Weibo share failed. Error Message: " + baseResp.errMsg,
                        Toast.LENGTH_LONG).show();
                break;
        }
        CLog.i(TAG, "On response result : " + baseResp.errCode);
    }

}
