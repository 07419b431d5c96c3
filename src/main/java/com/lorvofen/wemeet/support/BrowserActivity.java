/*
 * Shows the page whose URL arrives as the launching intent's data string, with loading, error and
 * reload states around a web view. onCreate fixes up the URL, signs it, installs a page-load
 * listener and a chrome client, then calls loadUrl. The listener callbacks then switch the screen
 * to content or to error. The reload button calls loadUrl again with the same stored url. The back
 * key walks the page history before closing, volume keys drive the music stream, and the lifecycle
 * methods pause, resume and tear down the web view.
 */
package com.lorvofen.wemeet.support;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.utils.HttpUtils;
import com.lorvofen.wemeet.widget.JuWeiMiWebView;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.net.MalformedURLException;
import java.net.URL;

public class BrowserActivity extends AbstractMyActivity {
	private TextView backTitleView;// 页面标题
	private JuWeiMiWebView webView;// WebView组件
	private ImageView loadingAnim;// 加载图片的动画视图
	private RelativeLayout loadingLayout;// 显示“正在加载”布局
	private String url;
	private TextView reloadButton;// 重新加载按钮
	private AudioManager audioManager;// 音量控制器

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_support_activity_browser);
		super.onCreate(savedInstanceState);
		
		//set swipe back edge
		setDragEdge(SwipeBackLayout.DragEdge.LEFT);
		audioManager =  (AudioManager) getSystemService(Context.AUDIO_SERVICE );
		// Volume keys on this screen act on the music stream, matching the adjustments made in
		// onKeyDown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		backTitleView = (TextView)findViewById(R.id.meet_back);
		backTitleView.setText(getString(R.string.meet_dialog_back));
		webView = (JuWeiMiWebView) findViewById(R.id.meet_webview);
		reloadButton = (TextView) findViewById(R.id.meet_reload_btn);
		loadingLayout = (RelativeLayout) findViewById(R.id.meet_loading);
		loadingAnim = (ImageView) findViewById(R.id.meet_loading_anim);

		url = this.getIntent().getDataString();
		Logger.logInfo("------url------>>>"+url);
		
		// 无法解析时补上协议头
		try {
            new URL(url);
        } catch (MalformedURLException e) {
            url = "http://"+url;
        }

        // These callbacks are the only path from a finished load to showContent or showError, so
        // the loading layout stays up until one of them fires.
        webView.setPageLoadListener(new JuWeiMiWebView.PageLoadListener() {
            @Override
            public void onTitleReceived(String title) {
                backTitleView.setText(title);
            }

            @Override
            public void onLoadError(int errorCode, String description) {
                showError();
            }

            @Override
            public void onLoadSuccess() {
                showContent();
            }
        });

        // The page title is also set here, so either this client or the page-load listener may
        // update the header text.
        final WebChromeClient chromeClient = new WebChromeClient() {

		
			// 设置网页标题
			@Override
			public void onReceivedTitle(WebView view, String title) {
				backTitleView.setText(title);
				super.onReceivedTitle(view, title);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url,  String message,
					String defaultValue, JsPromptResult result) {
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}

			// The alert is shown as a toast and confirmed at once, so the page's script is not
			// left waiting. Returning true tells the web view that no dialog of its own is needed.
			@Override
			public boolean onJsAlert(WebView view, String url,  String message, JsResult result) {
				Toast.makeText(BrowserActivity.this, message, Toast.LENGTH_SHORT).show();
				result.confirm();
				return true;
			}
		};

		// Signing runs after the scheme fix, so it always receives a string with a scheme. The
		// signed value replaces url, which means every reload uses the signed form.
		url = HttpUtils.signUrl(application, url);
		Logger.logInfo("---> open origin url:"+url);
		
		webView.setWebChromeClient(chromeClient);
		
		loadUrl();
		bindClickListeners();
	}

	/**
	 * The load is started first and the loading state shown after, so the web view stays hidden
	 * until the listener reports success or failure.
	 */
	private void loadUrl() {
		webView.loadUrl(url);
		showLoading();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The loading image's background is used as a frame animation, and it only runs while the
		// window has focus.
		final AnimationDrawable frameAnimation = (AnimationDrawable) loadingAnim.getBackground();
		if (frameAnimation != null) {
			if (hasFocus) {
				frameAnimation.start();
			} else {
				frameAnimation.stop();
			}
		}
	}

	private void showError() {
		Logger.logInfo("--->open error");
        // INVISIBLE rather than GONE keeps the web view's place in the layout while the reload
        // button is shown.
        webView.setVisibility(View.INVISIBLE);
        loadingLayout.setVisibility(View.GONE);
        reloadButton.setVisibility(View.VISIBLE);
    }

    private void showContent() {
        loadingLayout.setVisibility(View.GONE);
        reloadButton.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        // Clears the web view's load-error flag before each new load, including loads started from
        // the reload button.
        webView.setPageLoadError(false);
        webView.setVisibility(View.INVISIBLE);
        reloadButton.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
    }

	private void bindClickListeners(){
		backTitleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
					BrowserActivity.this.finish();

			}
		});
        reloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                loadUrl();
            }
        });
	}

	/**
	 * With the back key, page history is consumed first, and the activity finishes only once no
	 * earlier page is left. Volume keys adjust the music stream and show the system volume UI
	 * before passing on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean resultFlag;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
				resultFlag = false;
			} else {
				finish();
				resultFlag = false;
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
			resultFlag = super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
			resultFlag = super.onKeyDown(keyCode, event);
		} else {
			resultFlag = super.onKeyDown(keyCode, event);
		}
		return resultFlag;
	}
	
	@Override 
	protected void onPause(){
		super.onPause();
		// From API 11 the web view is paused directly, and below that it is reloaded instead.
		// onResume only acts on API 11 and above, to match.
		if (Build.VERSION.SDK_INT >= 11) {
			webView.onPause();
        } else {
        	webView.reload();
        }
	}
	
	@Override 
	protected void onStop(){
		super.onStop();
	}
	
	@Override 
	protected void onResume(){
		super.onResume();
		if (Build.VERSION.SDK_INT >= 11) {
			webView.onResume();
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != webView) {
			try {
				// The web view is detached from its parent before its children are removed and it
				// is destroyed. Any exception is only printed, so teardown cannot crash the
				// activity.
				ViewGroup p = (ViewGroup) webView.getParent();
				if (null != p) {
					p.removeView(webView);
				}
				webView.removeAllViews();
				webView.destroy();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
}
