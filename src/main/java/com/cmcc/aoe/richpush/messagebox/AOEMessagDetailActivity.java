/*
 * Shows one rich push message in a WebView. onCreate takes the AOERichMessageData passed under
 * "RichPushData" and loads a locally saved HTML copy named after the message id if one exists,
 * otherwise the message URL; it closes the activity when neither is available. Page scripts reach
 * JsClass as "aoe", which can start video playback, return the app token read in onCreate, save
 * the page HTML to the path onCreate checks first, and fetch a URL's body. The WebViewClient hides
 * the spinner and calls autoplay() when a page finishes. The WebChromeClient swaps the WebView for
 * a full-screen custom view and back, and Back undoes that swap.
 */
package com.cmcc.aoe.richpush.messagebox;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.debugger.AOEDebugger;
import com.cmcc.aoe.richpush.AOERichMessageData;
import com.cmcc.aoe.service.ServiceUtils;
import com.cmcc.aoe.utils.AOEFileUtil;
import com.cmcc.aoe.utils.AOEResourcesUtil;
import com.cmcc.aoe.utils.AOESettingsUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AOEMessagDetailActivity extends Activity {

    private WebView mWebViewMsgDetail;
    private Button mBtnBack;
    private TextView mDetailTitle;
    private ProgressBar mPbLoading;
    private AOERichMessageData mRichMessageData = null;
    private String mToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(AOEResourcesUtil.getLayoutId(this, "aoemessagedetail"));

        mWebViewMsgDetail = this.findViewById(AOEResourcesUtil.getId(this,
                "wVMsgDetail"));
        // JavaScript must be on for the page's own scripts, for the "aoe" bridge added below and
        // for the autoplay call made in onPageFinished.
        mWebViewMsgDetail.getSettings().setJavaScriptEnabled(true);
        mWebViewMsgDetail.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebViewMsgDetail.getSettings().setPluginsEnabled(true);
        mWebViewMsgDetail.getSettings().setDefaultTextEncodingName("UTF-8");
        // LOAD_CACHE_ELSE_NETWORK uses any cached copy of a resource, even an expired one, and
        // goes to the network only when none is cached.
        mWebViewMsgDetail.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebViewMsgDetail.setWebViewClient(mWebViewClient);
        mWebViewMsgDetail.setWebChromeClient(mWebChromeClient);

        mBtnBack = this.findViewById(AOEResourcesUtil.getId(this, "btnAOEMsgBoxLeft"));
        mDetailTitle = this.findViewById(AOEResourcesUtil.getId(this, "txtAOEMsgBoxTitle"));
        mPbLoading = this.findViewById(AOEResourcesUtil.getId(this, "pbLoading"));

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            mRichMessageData = (AOERichMessageData) bundle.getSerializable("RichPushData");
        }

        if (mRichMessageData != null) {
            // For message id "42" this gives Common.SDCARD_FILE_PATH + "files/html/42.html".
            // doSaveHtml writes that same name, so once a page has saved itself the local copy
            // wins over mMsgUrl on later opens.
            String htmlPath = Common.SDCARD_FILE_PATH + "files/html/" + mRichMessageData.mMsgId + ".html";
            File htmlFile = new File(htmlPath);
            if (htmlFile.exists()) {
                AOEDebugger.d("AOEMESSAGEBOX", "LOAD HTML FILE: " + htmlPath);
                mWebViewMsgDetail.loadUrl("file://" + htmlPath);
                mPbLoading.setVisibility(View.VISIBLE);
            } else if (mRichMessageData.mMsgUrl != null
                    && mRichMessageData.mMsgUrl.length() > 0) {
                AOEDebugger.d("AOEMESSAGEBOX", "LOAD URL: " + mRichMessageData.mMsgUrl);
                mWebViewMsgDetail.loadUrl(mRichMessageData.mMsgUrl);
                mPbLoading.setVisibility(View.VISIBLE);
            } else {
                // finish() only schedules the close, so the rest of onCreate still runs and
                // registers the bridge and token.
                finish();
            }
        } else {
            finish();
        }

        // Page scripts reach JsClass under the name aoe. shouldOverrideUrlLoading removes it once
        // navigation leaves mMsgUrl, and nothing adds it back.
        mWebViewMsgDetail.addJavascriptInterface(new JsClass(), "aoe");

        String appid = ServiceUtils.getAppid(this);
        // The token may be null; getClientToken hands it to the page as it is, and the log line
        // records only whether it exists.
        mToken = AOESettingsUtil.getAppAOEToken(this, appid);
        AOEDebugger.d("AOEMESSAGEBOX", "Appid token loaded:" + (mToken != null));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebViewMsgDetail.loadUrl("");
    }

    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The default returns false, so the WebView still performs every navigation itself;
            // this override only decides whether the bridge survives it.
            boolean ret = super.shouldOverrideUrlLoading(view, url);
            // the bridge is for the message's own page: a page elsewhere loads without it
            if (!url.equals(mRichMessageData.mMsgUrl)) {
                view.removeJavascriptInterface("aoe");
            }
            return ret;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mPbLoading.setVisibility(View.GONE);
            // The try/catch inside the script lets pages with no autoplay function finish without
            // a script error; it runs after every finished page, not only the first.
            view.loadUrl("javascript:try{autoplay();}catch(e){}");
        }

    };

    private View mCurrentView = null;
    private WebChromeClient.CustomViewCallback mCurrentCallback = null;

    private WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if (mCurrentCallback != null) {
                mCurrentCallback.onCustomViewHidden();
                mCurrentCallback = null;
            } else {
                // The custom view goes into the WebView's own parent and the WebView is only
                // detached, so onHideCustomView can add it back.
                ViewGroup parent = (ViewGroup) mWebViewMsgDetail.getParent();
                parent.removeView(mWebViewMsgDetail);
                parent.addView(view);
                mCurrentView = view;
                mCurrentCallback = callback;
                mWebChromeClient = this;
            }
        }

        @Override
        public void onHideCustomView() {
            // With no custom view shown, the call does nothing, so a hide from Back and one from
            // the WebView do not both try to swap views.
            if (mCurrentView != null) {
                if (mCurrentCallback != null) {
                    mCurrentCallback.onCustomViewHidden();
                    mCurrentCallback = null;
                }

                ViewGroup parent = (ViewGroup) mCurrentView.getParent();
                parent.removeView(mCurrentView);
                parent.addView(mWebViewMsgDetail);
                mCurrentView = null;
            }
        }

    };

    @Override
    public void onBackPressed() {
        // Back leaves the activity only when no custom view is shown; otherwise it restores the
        // WebView and stays.
        if (mCurrentView == null) {
            super.onBackPressed();
        } else {
            mWebChromeClient.onHideCustomView();
        }
    }

    private void doPlayVideo(String aVideoPath) {
        AOEDebugger.d("AOEMESSAGEBOX", "playVideo start, video path:" + aVideoPath);
        // The extension comes from the end of the URL path, e.g. ".../clip.mp4" gives "mp4" and
        // then "video/mp4". An unknown extension gives a null type, and the intent is sent with
        // that null type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(aVideoPath);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
        AOEDebugger.d("AOEMESSAGEBOX", "Video mime type:" + mimeType);
        mediaIntent.setDataAndType(Uri.parse(aVideoPath), mimeType);
        // When no installed app accepts this URI and type, the error is logged and a long toast is
        // shown instead of letting the exception escape.
        try {
            startActivity(mediaIntent);
        } catch (ActivityNotFoundException e) {
            AOEDebugger.e("AOEMESSAGEBOX", "e:" + e);
            e.printStackTrace();
            Toast.makeText(this, "视频无法播放", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false when the message has no URL, the encoded HTML is empty or the directory can't
     * be made. True means the bytes were handed to AOEFileUtil.saveFileByte.
     */
    private boolean doSaveHtml(String aHtml) {
        AOEDebugger.d("AOEMESSAGEBOX", "doSaveHtml START");
        boolean ret = true;
        if (mRichMessageData.mMsgUrl != null
                && mRichMessageData.mMsgUrl.length() > 0) {
            byte[] data = null;
            try {
                data = aHtml.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                AOEDebugger.e("AOEMESSAGEBOX", "doSaveHtml e:" + e);
            }
            if (data != null && data.length > 0) {
                File dir = new File(Common.SDCARD_FILE_PATH + "files/html/");
                if(!dir.exists() && !dir.mkdirs()) {
                    AOEDebugger.w("AOESERVICES", "make html file dir failed");
                    return false;
                }
                // This is the path onCreate checks first, so the next open of this message loads
                // this file instead of mMsgUrl.
                String filename = Common.SDCARD_FILE_PATH + "files/html/" + mRichMessageData.mMsgId + ".html";
                AOEFileUtil.saveFileByte(this, data, filename, false);
                AOEDebugger.d("AOEMESSAGEBOX", "doSaveHtml filename: " + filename);
            } else {
                ret = false;
            }
        } else {
            ret = false;
        }
        AOEDebugger.d("AOEMESSAGEBOX", "doSaveHtml END");
        return ret;
    }

    /**
     * Returns the body only for HTTP 200; any other status and any exception both give "", so
     * callers can't tell a failure from an empty body. The call blocks its thread until the
     * response arrives.
     */
    private String doGetResponseByUrl(String aUrl) {
        AOEDebugger.d("AOEMESSAGEBOX", "doGetResponseByUrl START, url:" + aUrl);
        String ret = "";
        try {
            HttpGet httpGet = new HttpGet(aUrl);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // EntityUtils decodes with the charset the response declares, or ISO-8859-1 when
                // it declares none.
                ret = EntityUtils.toString(response.getEntity());
                AOEDebugger.d("AOEMESSAGEBOX", "doGetResponseByUrl ret:" + ret);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        AOEDebugger.d("AOEMESSAGEBOX", "doGetResponseByUrl END");
        return ret;
    }

    public class JsClass {
        @JavascriptInterface
        public void playVideo(String path) {
            doPlayVideo(path);
        }

        @JavascriptInterface
        public String getClientToken() {
            AOEDebugger.d("AOEMESSAGEBOX", "getClientToken");
            return mToken;
        }

        @JavascriptInterface
        public boolean saveHtml(String aHtml) {
            return doSaveHtml(aHtml);
        }

        @JavascriptInterface
        public String getResponseByUrl(String aUrl) {
            return doGetResponseByUrl(aUrl);
        }
    }
}
