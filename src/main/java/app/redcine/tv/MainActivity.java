package app.redcine.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.player.vlc.NativeBridge;
import app.player.vlc.VideoBox;

/** Tela única: a UI web desenhada por cima da caixa de vídeo das engines. */
public class MainActivity extends Activity {

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        VideoBox videoBox = new VideoBox(this);
        videoBox.setVisibility(View.GONE);
        root.addView(videoBox); // a FrameLayout child fills its parent by default
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        root.addView(webView); // a FrameLayout child fills its parent by default
        setContentView(root);
        webView.addJavascriptInterface(new NativeBridge(this, webView, videoBox), "RedcineNative");
        webView.loadUrl(getString(R.string.ui_url));
    }
}
