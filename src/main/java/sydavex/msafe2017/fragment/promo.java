/*
 * Loads a promotion page from a remote address built from config.UrlPromo and the server database
 * name, with a progress bar shown while it loads. The cache is cleared first so each opening
 * fetches the page again.
 */
package sydavex.msafe2017.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import sydavex.msafe2017.R;
import sydavex.msafe2017.clsumum.config;

public class promo extends Fragment {
	WebView myWebView;
	private ProgressBar progress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.promo_lay, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		progress = (ProgressBar) getView().findViewById(R.id.progressBarpromo);
		progress.setMax(100);
		myWebView = (WebView) getView().findViewById(R.id.webview);
		myWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.clearCache(true);
		progress.setProgress(0);
		myWebView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
				progress.setProgress(100);
				super.onPageFinished(view, url);
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progress.setVisibility(View.VISIBLE);
				progress.setProgress(0);
				super.onPageStarted(view, url, favicon);
			}
		});
		// The address is UrlPromo followed directly by serverdb and ".html", with no separator
		// added, so UrlPromo must end with whatever separator the server path needs.
		String aurl = config.UrlPromo + config.serverdb +".html";
		myWebView.loadUrl(aurl);
	}

	/**
	 * Lets other code set the bar position on the 0 to 100 scale set above; the bar is only
	 * assigned in onActivityCreated, so it is null before then.
	 */
	public void setValue(int progress) {
		this.progress.setProgress(progress);
	}

}
