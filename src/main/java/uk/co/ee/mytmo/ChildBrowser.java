/*
 * Opens a URL in a full-screen in-app browser dialog with a top bar and a navigation footer, and
 * can hand URLs to other apps through intents. execute dispatches the JavaScript actions:
 * showWebPage stores the callback and posts the building of the dialog to the UI thread, close
 * dismisses the dialog, and openExternal starts an intent. The dialog's WebView reports each page
 * start to JavaScript as a location event through the stored callback. The dismiss listener sends
 * a close event that releases that callback. Each page start arms a shared static timer, which
 * onPageFinished cancels; if it fires first, the current URL is opened externally and the dialog
 * is cancelled.
 */
package uk.co.ee.mytmo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildBrowser extends CordovaPlugin {

	protected static final String LOG_TAG = "ChildBrowser";
	/**
	 * Event codes sent in the "type" field of JSON results to JavaScript: 0 marks the dialog
	 * closing, 1 marks a page starting to load.
	 */
	private static int CLOSE_EVENT = 0;
	private static int LOCATION_CHANGED_EVENT = 1;
	/**
	 * Last URL passed to showWebPage. openExternal falls back to it when given an empty URL. Being
	 * static, it is shared by every instance.
	 */
	public static String initialURL;

	/**
	 * Compared case-insensitively with the "brand" option to pick the logo. Any other value,
	 * including null when the option is absent, gets the default logo and the title text.
	 */
	protected static final String BRAND_TM = "brandTmobile";
	protected static final String BRAND_OUK = "brandOrange";
	protected static final String BRAND_EE = "brandEE";


	/**
	 * Callback of the latest showWebPage call, kept open so location and close events reach it.
	 * sendUpdate drops events while it is null.
	 */
	private CallbackContext cbkContext = null;
	private Dialog dialog;
	private WebView webview;
	private WebView headerView;
	protected RelativeLayout webViewLayout;
	/**
	 * Taken from the "showLocationBar" option, default true. It is read only by
	 * getShowLocationBar.
	 */
	private boolean showLocationBar = true;
	private TextView closeIcon;
	private TextView titleText;
	private ImageView logo;
	private ImageView backButton;
	private ImageView forwardButton;
	private ImageView refreshButton;
	private ImageView launchBrowserButton;
	ProgressBar loading;
	ImageView invisible;
	/**
	 * Normal and disabled images for the history buttons. onPageFinished swaps them according to
	 * canGoBack and canGoForward.
	 */
	Drawable backButtonDrawable;
	Drawable forwardButtonDrawable;
	Drawable backButtonDisabled;
	Drawable forwardButtonDisabled;
	private String mainUrl;
	protected String brand;
	/**
	 * Milliseconds a page may take from onPageStarted to onPageFinished before Timer_Tick opens it
	 * externally: 15000 ms is 15 s.
	 */
	public static final long TIMEOUT = 15000;
	/**
	 * Static, so it is shared across instances. It is non-null only between a page start and that
	 * page's finish, and Timer_Tick uses this to tell whether a load is still pending.
	 */
	private static Timer myTimer;


	@Override
	public boolean execute(String action, JSONArray args,CallbackContext callbackContext){
		PluginResult.Status status = PluginResult.Status.OK;
		String result = "";
		String url;

		try {
			if (action.equals("showWebPage")) {
				cbkContext = callbackContext;

				// Only one dialog may be visible at a time; a second showWebPage while it shows
				// gets an error result.
				if (dialog != null && dialog.isShowing()) {
					cbkContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"ChildBrowser is already open"));
					return true;
				}

				initialURL = url = args.getString(0);
				JSONObject options = args.optJSONObject(1);
				// showWebPage only posts the UI work and returns "" from its single return, so the
				// else branch runs. Keeping the callback lets sendUpdate reuse it for later
				// events.
				result = this.showWebPage(url, options,callbackContext); // This has
																	// to be synchronous
				if (result.length() > 0) {
					status = PluginResult.Status.ERROR;
					cbkContext.sendPluginResult( new PluginResult(status, result));
				}
				else {
					PluginResult pluginResult = new PluginResult(status, result);
					pluginResult.setKeepCallback(true); // Keep callback
					cbkContext.sendPluginResult( pluginResult);
					return true;
				}
				
			}
			else if (action.equals("close")) {
				closeDialog();
				JSONObject obj = new JSONObject();

				obj.put("type", CLOSE_EVENT);

				PluginResult pluginResult = new PluginResult(status, obj);
				pluginResult.setKeepCallback(false); // release status callback
														// in JS side
				// Before any showWebPage the caller gets the answer
				(cbkContext != null ? cbkContext : callbackContext).sendPluginResult( pluginResult);
				return true;
			}
			else if (action.equals("openExternal")) {
				// optBoolean yields false when the second argument is absent, so the default is a
				// plain ACTION_VIEW intent.
				result = openExternal(args.getString(0), args.optBoolean(1));
				if (result.length() > 0) {
					status = PluginResult.Status.ERROR;
				}
			}
			else {
				status = PluginResult.Status.INVALID_ACTION;
			}
			
			// Reached only by openExternal and unknown actions; the other two branches send their
			// own result and return early.
			callbackContext.sendPluginResult( new PluginResult(status, result));

		} catch (JSONException e) {
			callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}

		return true;
	}

	/**
	 * Opens the URL in an external activity. With usePhoneGap an intent
	 * carrying PhoneGap load options is started, otherwise an ACTION_VIEW
	 * intent is used.
	 * 
	 * @param url
	 *            The url to load; the initial URL is used when empty.
	 * @param usePhoneGap
	 *            Load url in PhoneGap webview
	 * @return "" if ok, or error message.
	 */
	public String openExternal(String url, boolean usePhoneGap) {
		try {
			// A null or "" URL falls back to initialURL, which stays null until showWebPage has
			// run.
			if(url == null || url.isEmpty()){
				url = initialURL;
			}
			Intent intent = null;
			if (usePhoneGap) {
				intent = new Intent();
				intent.setData(Uri.parse(url));
				intent.putExtra("url", url);
				// These extras are read by whichever activity receives the intent; 60000 ms is the
				// load timeout passed along to it.
				intent.putExtra("loadUrlTimeoutValue", 60000);
				intent.putExtra("loadingDialog", "Wait,Loading web page...");
				intent.putExtra("hideLoadingDialogOnPageLoad", true);
			}
			else {
				
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
			}
			// Throws ActivityNotFoundException when no installed app accepts the intent; its
			// toString becomes the error text that execute reports.
			this.cordova.getActivity().startActivity(intent);
			return "";
		}
		catch (ActivityNotFoundException e) {
			return e.toString();
		}
	}

	/**
	 * Dismissing fires the OnDismissListener set in showWebPage, so a CLOSE_EVENT is also sent.
	 * The null check covers a close that arrives before any showWebPage.
	 */
	private void closeDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private void goBack() {
		// Checking first makes taps at either end of the history do nothing.
		if (this.webview.canGoBack()) {
			this.webview.goBack();
		}
	}

	private void goForward() {
		if (this.webview.canGoForward()) {
			this.webview.goForward();
		}
	}

	private void navigate(String url) {
		// Hides the soft keyboard using headerView's window token, so headerView must already have
		// been created by showWebPage.
		InputMethodManager imm = (InputMethodManager) this.cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(headerView.getWindowToken(), 0);

		if (!url.startsWith("http") && !url.startsWith("file:")) {
			this.webview.loadUrl("http://" + url);
		}
		else {
			this.webview.loadUrl(url);
		}
		this.webview.requestFocus();
	}

	private boolean getShowLocationBar() {
		return this.showLocationBar;
	}
	
	public String showWebPage(final String url, final JSONObject options,final CallbackContext callbackContext) {
		// A null options object leaves showLocationBar and brand as the previous call set them.
		if (options != null) {
			this.showLocationBar = options.optBoolean("showLocationBar", true);
			
			try {
				// getString throws when "brand" is missing. The exception is caught, so brand
				// keeps its old value (null on first use).
				brand = options.getString("brand");
			}
			catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		// Every view is created inside this runnable on the UI thread, as Android views require.
		// showWebPage therefore returns before the dialog exists.
		Runnable runnable = new Runnable() {

			private int dpToPixels(int dipValue){
				// Scales by screen density and truncates through the int cast: 50 dp at density
				// 2.0 gives 100 px, and 38 dp at 1.5 gives 57 px.
				int value = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						dipValue,
						cordova.getActivity().getResources().getDisplayMetrics()
						);
				return value;
			}

			@SuppressLint("NewApi")
			public void run() {
				// Let's create the main dialog
				dialog = new Dialog(cordova.getActivity(),android.R.style.Theme_NoTitleBar);

				dialog.getWindow().getAttributes().windowAnimations = R.style.Animation_MyAwesomeAnimation;
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCancelable(true);
				// Runs when the dialog goes away through Done, the back key, the close action or
				// the timeout. It sends CLOSE_EVENT with keepCallback false, releasing the
				// JavaScript callback.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						try {
							JSONObject obj = new JSONObject();
							obj.put("type", CLOSE_EVENT);

							ChildBrowser.this.sendUpdate(obj, false);
						}
						catch (JSONException e) {}
					}
				});

				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back steps through the page history while it can. Otherwise it returns
						// false, and the cancelable dialog handles Back by closing.
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							switch (keyCode) {
							case KeyEvent.KEYCODE_BACK: {
								if (webview.canGoBack()) {
									webview.goBack();
									return true;
								}
							}
							}
						}
						return false;
					}
				});

				FrameLayout backgroundlayout = new FrameLayout(cordova.getActivity());
				backgroundlayout.setBackgroundColor(Color.parseColor("#ebe7e4"));

				LinearLayout main = new LinearLayout(cordova.getActivity());
				main.setBackgroundColor(Color.parseColor("#ebe7e4"));
				main.setOrientation(LinearLayout.VERTICAL);

				LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
				main.setLayoutParams(layoutParams1);

				RelativeLayout toolbar = new RelativeLayout(cordova.getActivity());
				// Toolbar and footer are each 50 dp high; the web area is sized from the screen
				// height minus a fixed allowance below.
				toolbar.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPixels(50)));
				toolbar.setBackgroundColor(Color.parseColor("#009C9C"));

				RelativeLayout footer = new RelativeLayout(cordova.getActivity());
				RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPixels(50));
				footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				footer.setLayoutParams(footerParams);
				footer.setBackgroundColor(Color.parseColor("#009C9C"));

				headerView = new WebView(cordova.getActivity());
				RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
				headerView.setLayoutParams(textLayoutParams);
				headerView.setBackgroundColor(Color.parseColor("#ebe7e4"));
				headerView.setClickable(false);
				headerView.setMinimumHeight(dpToPixels(100));
				headerView.setMinimumHeight(dpToPixels(100));
				headerView.setVerticalScrollBarEnabled(false);
				headerView.loadUrl("file:///android_asset/www/header.html");

				headerView.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						// Consuming move events stops the header from being dragged or scrolled by
						// touch; taps and other events pass through.
						return (event.getAction() == MotionEvent.ACTION_MOVE);
					}
				});

				headerView.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Consume key-down events on the "enter" button
						if ((event.getAction() == KeyEvent.ACTION_DOWN)
								&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
							return true;
						}
						return false;
					}
				});

				titleText= new TextView(cordova.getActivity());

				titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
				Typeface titleStyle = Typeface.createFromAsset(cordova.getActivity().getAssets(), "www/resources/font/EE_Nobblee_Bold.ttf");
				titleText.setTypeface(titleStyle);

				titleText.setTextColor(Color.WHITE);
				// Fixed 100x30 dp box beside the left edge of the toolbar.
				RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(dpToPixels(100),dpToPixels(30));
				titleTextParams.leftMargin = dpToPixels(15);
				titleTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				titleTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
				titleText.setLayoutParams(titleTextParams);

				logo = new ImageView(cordova.getActivity());
				RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(dpToPixels(38),dpToPixels(38));
				
				logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				logoParams.addRule(RelativeLayout.CENTER_VERTICAL);
				logo.setLayoutParams(logoParams);
				Drawable logoDrawable;
				/** Show proper icons according to brand */
				if(BRAND_OUK.equalsIgnoreCase(brand)){
					logoDrawable =  cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_orange_small);
				}
				else if(BRAND_TM.equalsIgnoreCase(brand)) {
					logoDrawable =  cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_tm_small);
				}
				else {
					logoDrawable =  cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_ee_small);
					titleText.setText("MY EE");
				}
				logo.setImageDrawable(logoDrawable);
				// Tapping the logo reloads the current page, the same as the refresh button.
				logo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						webview.reload();
					}
				});
				
				backButton = new ImageView(cordova.getActivity());
				RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(dpToPixels(38),dpToPixels(38));
				backButtonParams.leftMargin = dpToPixels(10);
				backButtonParams.rightMargin = dpToPixels(30);
				backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				backButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
				backButton.setLayoutParams(backButtonParams);
				backButtonDrawable =  cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_back);
				backButtonDisabled = cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_back_pressed);
				// Starts with the disabled image because a fresh WebView has no history;
				// onPageFinished switches it once a page loads.
				backButton.setImageDrawable(backButtonDisabled);
				backButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Shows the disabled image at once. onPageFinished restores the real state
						// after the target page loads.
						backButton.setImageDrawable(backButtonDisabled);
						goBack();
					}
				});

				// IDs 1, 2, 4 and 10 let RelativeLayout rules refer to siblings: forward sits
				// RIGHT_OF back, and refresh sits LEFT_OF launch.
				backButton.setId(1);

				forwardButton = new ImageView(cordova.getActivity());
				RelativeLayout.LayoutParams forwardButtonParams = new RelativeLayout.LayoutParams(dpToPixels(38),dpToPixels(38));
				forwardButtonParams.addRule(RelativeLayout.RIGHT_OF, backButton.getId());
				forwardButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
				forwardButton.setLayoutParams(forwardButtonParams);
				forwardButtonDrawable =   cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_forward);
				forwardButtonDisabled = cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_forward_pressed);
				forwardButton.setImageDrawable(forwardButtonDisabled);
				forwardButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						forwardButton.setImageDrawable(forwardButtonDisabled);
						goForward();
					}
				});
				forwardButton.setId(2);

				launchBrowserButton = new ImageView(cordova.getActivity());
				RelativeLayout.LayoutParams launchBrowserButtonParams = new RelativeLayout.LayoutParams(dpToPixels(38),dpToPixels(38));
				launchBrowserButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				launchBrowserButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
				launchBrowserButtonParams.leftMargin = dpToPixels(45);
				launchBrowserButtonParams.rightMargin = dpToPixels(15);
				launchBrowserButton.setLayoutParams(launchBrowserButtonParams);
				Drawable launchBrowserButtonDrawable = cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_launch);
				// StateListDrawable uses the first entry whose states match. The empty state set
				// matches anything, so the pressed entry must come before it.
				StateListDrawable launchBrowserButtonStates = new StateListDrawable();
				launchBrowserButtonStates.addState(new int[] {android.R.attr.state_pressed}, cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_launch_pressed));
				launchBrowserButtonStates.addState(new int[] { }, launchBrowserButtonDrawable);
				launchBrowserButton.setImageDrawable(launchBrowserButtonStates);


				launchBrowserButton.setOnClickListener(new View.OnClickListener() {
					// Asks before leaving for an external browser. NO has a null listener, so it
					// only closes the alert.
					public void onClick(View v) {
						String message = "You\u2019re about to leave My EE app to view a page via your web browser. Continue?";

						AlertDialog.Builder launchDialog = new AlertDialog.Builder(cordova.getActivity());
						launchDialog.setTitle("CONFIRM");
						launchDialog.setMessage(message);
						launchDialog.setPositiveButton("YES",
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								// getUrl gives the page now shown; if it is null, openExternal
								// falls back to initialURL.
								openExternal(webview.getUrl(), false);
							}
						});

						launchDialog.setNegativeButton("NO",null);

						launchDialog.show();
					}
				});

				launchBrowserButton.setId(4);

				refreshButton = new ImageView(cordova.getActivity());
				RelativeLayout.LayoutParams refreshButtonParams = new RelativeLayout.LayoutParams(dpToPixels(38),dpToPixels(38));
				refreshButtonParams.addRule(RelativeLayout.LEFT_OF, launchBrowserButton.getId());
				refreshButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
				refreshButton.setLayoutParams(refreshButtonParams);

				Drawable refreshButtonDrawable = cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_refresh);
				StateListDrawable refreshButtonStates = new StateListDrawable();
				refreshButtonStates.addState(new int[] {android.R.attr.state_pressed}, cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_refresh_pressed));
				refreshButtonStates.addState(new int[] { }, refreshButtonDrawable);
				refreshButton.setImageDrawable(refreshButtonStates);
				refreshButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						webview.reload();
					}
				});

				closeIcon= new TextView(cordova.getActivity());
				closeIcon.setText("Done");
				closeIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
				Typeface style = Typeface.createFromAsset(cordova.getActivity().getAssets(), "www/resources/font/Rubrik_Regular.ttf");
				closeIcon.setTypeface(style);
				closeIcon.setTextColor(Color.WHITE);
				RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(dpToPixels(70),dpToPixels(30));
				closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				closeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				closeIcon.setLayoutParams(closeLayoutParams);

				closeIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// cancel() also fires the dismiss listener, so CLOSE_EVENT goes out
						// through cbkContext before success("done") reaches the callback of this
						// showWebPage call.
						dialog.cancel();
						callbackContext.success("done");
					}
				});

				webview = new WebView(cordova.getActivity());
				invisible = new ImageView(cordova.getActivity());

				// ChildBrowserClient drives the timeout timer, the spinner, the overlay, the
				// history buttons and the location events.
				WebViewClient client = new ChildBrowserClient();
				webview.setWebViewClient(client);
				WebSettings settings = webview.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setJavaScriptCanOpenWindowsAutomatically(true);
				settings.setPluginState(WebSettings.PluginState.ON);
				mainUrl = url;
				webview.loadUrl(url);
				webview.getSettings().setUseWideViewPort(true);
				webview.requestFocus();
				webview.requestFocusFromTouch();
				// onProgressChanged is called repeatedly during a load. The hiding script runs on
				// every update above 80, so elements added late in the load are hidden too.
				webview.setWebChromeClient(new WebChromeClient(){
					@SuppressLint("NewApi")
					@Override
					public void onProgressChanged(WebView view, int newProgress)  {
						// Hide the site's own header, banner and footers
						if (newProgress > 80){
							// A page may lack some of these elements, so each one is hidden only if found
							view.loadUrl("javascript:(function(){" +
									"['EE-h','EE-f','ee-banner','rd-footer','mobile-footer','IdentityFooter']"+
									".forEach(function(id){var e=document.getElementById(id); "+
									"if(e){e.style.display='none';}})"
									+"})()");
						}

						// At 100 the spinner and overlay are cleared, as onPageFinished also does,
						// whichever comes first.
						if (newProgress==100) {
							loading.setVisibility(View.INVISIBLE);
							makeWebviewTransparent(false);
						}
					}
				});

				// Assigned after loadUrl above. WebView callbacks are delivered on this UI thread,
				// which is still inside run(), so they see it set.
				loading = new ProgressBar(cordova.getActivity().getApplicationContext());

				RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(dpToPixels(30), dpToPixels(30));
				progressLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

				loading.setLayoutParams(progressLayoutParams);
				// Tapping the spinner offers to stop the load; YES calls stopLoading.
				loading.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String message = "Cancel current operation?";
						AlertDialog.Builder spinnerDialog = new AlertDialog.Builder(cordova.getActivity());
						spinnerDialog.setTitle("CONFIRM");
						spinnerDialog.setMessage(message);
						spinnerDialog.setPositiveButton("YES",
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								webview.stopLoading();
							}
						});

						spinnerDialog.setNegativeButton("NO",null);

						spinnerDialog.show();
					}
				});

				toolbar.addView(titleText);
				toolbar.addView(logo);
				toolbar.addView(closeIcon);
				RelativeLayout spinnerLayout = new RelativeLayout(cordova.getActivity().getApplicationContext());

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpToPixels(40),dpToPixels(40));
				params.addRule(RelativeLayout.CENTER_IN_PARENT);

				main.addView(toolbar);
				footer.addView(backButton);
				footer.addView(forwardButton);
				footer.addView(launchBrowserButton);
				footer.addView(refreshButton);

				footer.setId(10);

				webViewLayout = new RelativeLayout(cordova.getActivity().getApplicationContext());

				Point outSize = new Point();
				cordova.getActivity().getWindowManager().getDefaultDisplay().getSize(outSize);

				int windW = outSize.x;
				int windH = outSize.y;

				// Full screen width, and height minus 125 dp. For example, 1920 px at density 3.0
				// gives 1920 − 375 = 1545 px.
				RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(windW,windH - dpToPixels(125));
				webViewLayoutParams.topMargin = dpToPixels(2);
				webViewLayoutParams.bottomMargin = dpToPixels(2);
				webViewLayout.setLayoutParams(webViewLayoutParams);

				RelativeLayout.LayoutParams mainparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				mainparams.addRule(RelativeLayout.ABOVE, footer.getId());

				// The overlay matches the web area's size, so while visible it catches taps
				// anywhere over the page.
				RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(windW,windH - dpToPixels(125));

				// makeWebviewTransparent(true) shows the overlay during a load. Tapping it gives
				// the same stop prompt as the spinner.
				invisible.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String message = "Cancel current operation?";
						AlertDialog.Builder spinnerDialog = new AlertDialog.Builder(cordova.getActivity());
						spinnerDialog.setTitle("CONFIRM");
						spinnerDialog.setMessage(message);
						spinnerDialog.setPositiveButton("YES",
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								webview.stopLoading();
							}
						});

						spinnerDialog.setNegativeButton("NO",null);

						spinnerDialog.show();
					}
				});
				
				invisible.setLayoutParams(imgParams);
				// The WebView is added before the overlay, so the overlay draws on top of it.
				webViewLayout.addView(webview);
				webViewLayout.addView(invisible);
				main.addView(webViewLayout);
				main.addView(footer);
				backgroundlayout.addView(main);
				spinnerLayout.addView(loading,params);
				// The spinner layout is stacked over main inside the FrameLayout, with the spinner
				// centred in it at 40x40 dp.
				backgroundlayout.addView(spinnerLayout);

				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				// Copies the current window attributes so that only width and height change, to
				// fill the screen.
				lp.copyFrom(dialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;

				TranslateAnimation slide = new TranslateAnimation(0, 0, 0, 0);
				slide.setDuration(300);
				slide.setFillAfter(true);

				dialog.setContentView(backgroundlayout);
				AnimationUtils.loadAnimation(cordova.getActivity().getApplicationContext(), android.R.anim.slide_in_left);
				// show() is skipped when the activity is finishing; the attributes are applied in
				// either case.
				if (!cordova.getActivity().isFinishing()) {
					dialog.show();	
				}
				dialog.getWindow().setAttributes(lp);
			}

			/**
			 * Loads a bitmap from an asset file
			 * 
			 * @param inputFile asset path
			 */
			private Bitmap loadDrawable(String inputFile) throws IOException {

				// Opens the asset and decodes it; BitmapFactory.decodeStream returns null when the
				// data is not a decodable image.
				InputStream bitmap = cordova.getActivity().getAssets().open(inputFile);
				return BitmapFactory.decodeStream(bitmap);

			}
		};

		// Posts the build to the UI thread and returns "" at once, without waiting for the dialog.
		this.cordova.getActivity().runOnUiThread(runnable);
		return "";
	}
	
	private void sendUpdate(JSONObject obj, boolean keepCallback) {
		// Does nothing until a showWebPage has stored a callback. Location events pass
		// keepCallback true and close events pass false.
		if (cbkContext != null) {
			PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
			result.setKeepCallback(keepCallback);
			cbkContext.sendPluginResult( result);
		}
	}
	@SuppressLint("NewApi")
	public void makeWebviewTransparent(boolean isTransparent) {
		// true dims the web area to 40% and shows the tap-catching overlay; false restores full
		// opacity and hides it.
		if (isTransparent) {
			webViewLayout.setAlpha(0.4f);
			invisible.setVisibility(View.VISIBLE);
		}
		else {
			webViewLayout.setAlpha(1f);
			invisible.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Inner class, so it reads and writes the plugin's views and the static timer directly.
	 */
	public class ChildBrowserClient extends WebViewClient {

		EditText edittext = null;
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Cancelling and clearing the timer stops the timeout. A Timer_Tick already posted
			// then sees myTimer null and does nothing.
			if (myTimer != null){
				myTimer.cancel();
				myTimer.purge();
				myTimer = null;
			}
			
			// Button images are refreshed after each load from the WebView's actual history.
			if (webview.canGoBack()) {
				backButton.setImageDrawable(backButtonDrawable);
			}
			else {
				backButton.setImageDrawable(backButtonDisabled);
			}

			if (webview.canGoForward()) {
				forwardButton.setImageDrawable(forwardButtonDrawable);
			}
			else {
				forwardButton.setImageDrawable(forwardButtonDisabled);
			}

			super.onPageFinished(view, url);

			loading.setVisibility(View.INVISIBLE);
			makeWebviewTransparent(false);

			if (url.equals(mainUrl)) {
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A redirect or a new navigation restarts the timeout
			if (myTimer != null) {
				myTimer.cancel();
			}
			// A new Timer thread is created per page start; after TIMEOUT ms it calls TimerMethod
			// on that thread, which posts Timer_Tick to the UI thread.
			myTimer = new Timer();
			myTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					ChildBrowser.this.TimerMethod();
				}
			}, ChildBrowser.TIMEOUT);

			
			// The spinner and dimmed overlay stay until progress reaches 100 or the page finishes.
			loading.setVisibility(View.VISIBLE);
			makeWebviewTransparent(true);

			if (url.startsWith("rtsp:")) {
				// RTSP is not handled here, so hand it to an external app
				openExternal(url,false);

				// Returns the WebView to the previous page. No location event is sent for rtsp
				// URLs because of the early return.
				if (webview.canGoBack()) {
					webview.goBack();
				}

				return;
			}

			super.onPageStarted(view, url, favicon);

			if (!url.startsWith("http:") && !url.startsWith("https:")
					&& !url.startsWith("file:")) {
				String httpUrl = "http://" + url;
			}

			try {
				JSONObject obj = new JSONObject();
				// keepCallback true keeps the JavaScript callback open for later events.
				obj.put("type", LOCATION_CHANGED_EVENT);
				obj.put("location", url);

				ChildBrowser.this.sendUpdate(obj, true);
			}
			catch (JSONException e) {}
		}
	}
	
	/**
	 * Timer tick
	 */
	private void TimerMethod()
	{
		//This method is called directly by the timer
		//and runs in the same thread as the timer.

		//We call the method that will work with the UI
		//through the runOnUiThread method.
		this.cordova.getActivity().runOnUiThread(Timer_Tick);
	}

	//When loading timed out, this runnable opens the page in the external browser

	private Runnable Timer_Tick = new Runnable() {
		public void run() {

			// Runs on the UI thread. A non-null myTimer means no onPageFinished has happened since
			// the timer started. The current URL is opened externally, and cancel() fires the
			// dismiss listener's CLOSE_EVENT. With a null URL nothing happens and the dialog
			// stays.
			if (myTimer != null && dialog.isShowing()){
				if (webview.getUrl() != null)  {
					openExternal(webview.getUrl(), false);
					dialog.cancel();
				}
			}
		}
	};
}
