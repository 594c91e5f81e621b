/*
 * Hosts an HTML5 game full screen in a WebView, alongside an ad SDK banner and a local WebServer
 * built over the app's assets. onCreate runs setup in a fixed order: layout, view lookup, ad SDK
 * start, an access log, WebView settings, then loading the cached or default game URL. The server
 * starts on the first onResume that succeeds and stops in onDestroy, while the WebView is paused
 * and resumed with the activity. The page calls into Java by navigating to a custom URL scheme,
 * and a quick rightward fling closes the activity with RESULT_CANCELED.
 */
package com.fenrato;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.cyrifen.adsdk.AdSdk;
import com.cyrifen.adsdk.activity.GamesGalleryActivity;
import com.cyrifen.adsdk.service.GamesService;
import com.fenrato.server.WebServer;
import com.fenrato.utils.ApiUtils;
import com.fenrato.utils.CommonUtils;
import com.cyrifen.adsdk.utils.DeviceUtil;
import com.cyrifen.adsdk.utils.FileUtil;

import java.io.IOException;

public class BrowserActivity extends Activity implements GestureDetector.OnGestureListener{
    private WebView mWebView;
    /**
     * Stays null until onResume starts a server, and is reset to null if starting fails so that a
     * later onResume retries.
     */
    private WebServer server = null;
    /**
     * Read once per instance and used to choose how continueGame runs script.
     */
    final int version = Build.VERSION.SDK_INT;
    private RelativeLayout bannerRelativeLayout;
    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        // Created before any touch can arrive; this activity is its own listener, and only onFling
        // acts.
        gestureDetector = new GestureDetector(this, this);
        DeviceUtil.fullScreen(this);
        // Must follow setContentView, which supplies the views it looks up.
        findView();
        startAdsSdk();
        ApiUtils.sendAccessLog("1_0_0_0_0", getString(R.string.app_name), this);
        // Settings and clients are applied before loadGame so that the first page load already
        // uses them.
        initweb();
        loadGame();
    }

    private void findView(){
        mWebView = (WebView) findViewById(R.id.webView);
        bannerRelativeLayout = (RelativeLayout) findViewById(R.id.ads_view_banner_layout);
    }

    private void loadGame() {
        String targetUrl = GamesService.getCacheTargetUrl( this );
        // An empty cached URL falls back to a fixed default game page; otherwise the cached URL is
        // loaded as it is.
        if( CommonUtils.isEmpty( targetUrl )){
            System.out.println( "**************************** target url is null, use default urlhttp://games.example/h5/billiards" );
            targetUrl = "http://games.example/h5/billiards";
        }else{
            System.out.println( "**************************** target url is not null, use target url." + targetUrl );
        }
        mWebView.loadUrl(targetUrl);
    }

    private void startAdsSdk() {
        bannerRelativeLayout = (RelativeLayout) findViewById( R.id.ads_view_banner_layout );
        // Hands the SDK this activity, the gallery activity class, the banner container and a
        // Handler created here on the main thread, which ties it to the main looper.
        AdSdk.getInstance().start( this, "itch", getString(R.string.app_name),
                CommonUtils.CONTENT_PROVIDER_KEY, GamesGalleryActivity.class, bannerRelativeLayout, new Handler() );
    }

    //回调js代码来继续 游戏  
    public void continueGame(){
        // Below API 19 the only way to run script is loading a javascript: URL. From 19 on,
        // evaluateJavascript is used and the empty callback ignores its result.
        if (version < Build.VERSION_CODES.KITKAT) {
            mWebView.loadUrl("javascript:kupolGame.continueGame()");
        } else {
            mWebView.evaluateJavascript("javascript:kupolGame.continueGame()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
        }
    }

    @Override
    protected void onResume() {
        // The WebView and its timers resume before the server check, undoing what onPause did.
        mWebView.onResume();
        mWebView.resumeTimers();
        super.onResume();
        try {
            // The null check means one server is created per activity instance, even though
            // onResume runs many times.
            if( server == null){
                server = new WebServer(this.getAssets());
                System.out.println("UAsetHttpServer, method serve start-----");
                server.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
            server = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebView.destroy();

        if (server != null){
            // Only a server that started is stopped, because a failed start left the field null.
            server.stop();
        }
        AdSdk.getInstance().activityDestory( this );
    }
    
    private void initweb(){
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.setWebViewClient(new InnerWebViewClient());
        mWebView.getSettings().setUseWideViewPort(true); //将图片调整到适合webview的大小  
        mWebView.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小  
        mWebView.getSettings().setJavaScriptEnabled(true);//允许js 小游戏需要js  
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口  
        mWebView.getSettings().setSupportZoom(true);// 支持缩放，默认为true。  
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);  
        mWebView.getSettings().setDomStorageEnabled(true);//小游戏需要  
        mWebView.getSettings().setAllowFileAccess(true);  
        mWebView.getSettings().setAllowContentAccess(true);  
        // File pages may read other file URLs, but universal access stays off, so they cannot
        // reach other origins such as http pages.
        mWebView.getSettings().setAllowFileAccessFromFileURLs(true);//js读取本地脚本必须
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        
        mWebView.setWebChromeClient(new WebChromeClient() {  
            @Override  
            public void onProgressChanged(WebView view, int newProgress) {  
                super.onProgressChanged(view, newProgress);  
            }  
        });  
        //覆盖默认的WebViewClient,设置WebViewClient()在手机上直接加载url  
        mWebView.setWebViewClient(new WebViewClient() {  
            @Override  
            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
                Uri uri = Uri. parse(url);  
                // Check whether it is a call to the KupolGame object  
                if (uri.getScheme().equals("kupolgame")) {  
                    if (uri.getAuthority().equals("openads")) {
                        System.out.println("js\u8c03\u7528\u4e86Android\u7684\u65b9\u6cd5");
                        continueGame();
                        Log.d("TAG", "The interstitial wasn't loaded yet!");  
                    }  
                    return true;  
                }  
                  
                return super.shouldOverrideUrlLoading(view, url);  
            }  
        });  
    }
    
    private class InnerWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
    @Override
    protected void onPause() {
        // pauseTimers pauses JavaScript timers for every WebView in the process, which is why
        // onResume must call resumeTimers.
        mWebView.onPause();
        mWebView.pauseTimers();

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first. Only when no history is left does the activity
        // handle Back, and the WebView is paused after that.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
            mWebView.onPause();
            mWebView.pauseTimers();
        }
    }


    //WebView 会消费触摸事件，所以在分发时交给手势识别
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's answer is ignored and the event is always passed on, so the game keeps
        // every touch while flings are still seen.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onFling(MotionEvent downEvent, MotionEvent currentEvent, float velocityX, float velocityY) {
        // Either event can be null, and then the fling is ignored.
        if (downEvent != null && currentEvent != null) {
            //按下时的x
            float downX = downEvent.getX();
            //滑动时的x
            float currentX = currentEvent.getX();
            //X偏移量
            float offsetX = currentX - downX;
            // Only a rightward swipe (end x beyond start x) faster than 200 px/s closes the
            // screen. For example, down at x=100 and up at x=400 with velocityX 850 finishes the
            // activity, while the same swipe at 150 px/s, or a leftward one ending at x=20,
            // returns false.
            if (offsetX > 0 && Math.abs(velocityX) > 200) {
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }
        }
        return false;
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // The install-permission result carries the APK path in the apkPath extra. Without
            // data there is nothing to install, and other request codes are ignored.
            case FileUtil.REQUEST_CODE_INSTALL_PERMISSION:
                if (data == null) {
                    return;
                }
                FileUtil.installApkO( this, data.getStringExtra("apkPath"));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }
}
