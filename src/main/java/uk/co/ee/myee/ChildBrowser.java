/*
 * Shows a web page inside a full-screen dialog that acts as an in-app browser, and reports its
 * events to JavaScript through a Cordova plugin callback. execute dispatches three actions.
 * showWebPage builds the dialog on the UI thread and keeps the caller's callback in cbkContext,
 * which sendUpdate reuses for location-changed events (callback kept open) and the close event
 * (callback ended). For each page start, ChildBrowserClient arms a shared static timer; if the
 * page has not finished within TIMEOUT, TimerMethod posts Timer_Tick to the UI thread, which opens
 * the current URL in an external app and cancels the dialog. While a page loads,
 * makeWebviewTransparent dims the page and raises a tap-catching overlay, and the page-finished or
 * full-progress callbacks undo it.
 */
package uk.co.ee.myee;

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
import android.view.animation.Animation;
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

	/**
	 * Load timeout in milliseconds: 15000 ms gives a page 15 seconds to finish before it is handed
	 * to an external app.
	 */
	public static final long TIMEOUT = 15000;
	/**
	 * Static, so it is shared by every plugin instance. onPageStarted sets it, onPageFinished
	 * clears it to null, and Timer_Tick acts only while it is non-null.
	 */
	private static Timer myTimer;
	protected static final String LOG_TAG = "ChildBrowser";
	/**
	 * Values of the "type" field in results sent to JavaScript.
	 */
	private static int CLOSE_EVENT = 0;
	private static int LOCATION_CHANGED_EVENT = 1;
	/**
	 * Compared case-insensitively with the "brand" option. Any other value, including null, falls
	 * through to the default logo and title.
	 */
	protected static final String BRAND_EE = "brandEE";
	protected static final String BRAND_OUK = "brandOrange";
	protected static final String BRAND_TM = "brandTmobile";
	private Dialog dialog;
    private WebView headerView;
    private WebView webview;
    private ImageView forwardButton;
    private ImageView backButton;
    private ImageView logo;
    private ImageView launchBrowserButton;
    private ImageView refreshButton;
    protected RelativeLayout webViewLayout;
    private TextView closeIcon;
    private TextView titleText;
    private String mainUrl;
    /**
     * Callback from the latest showWebPage call, reused by sendUpdate for events that arrive after
     * execute has returned.
     */
    private CallbackContext cbkContext = null;
    private boolean showLocationBar = true;
	protected String brand;
	/**
	 * Loaded in showWebPage. onPageFinished switches each button between its enabled and disabled
	 * image according to the web view's history.
	 */
	Drawable backButtonDrawable;
	Drawable backButtonDisabled;
	Drawable forwardButtonDrawable;
	Drawable forwardButtonDisabled;
    /**
     * Spinner shown while a page loads. The invisible ImageView is an overlay over the web view
     * that takes taps during loading and offers to stop it.
     */
    ProgressBar loading;
    ImageView invisible;


	/**
	 * Runs on the UI thread for each page of the child web view, driving the timeout, the spinner,
	 * the button images and the location events.
	 */
	public class ChildBrowserClient extends WebViewClient {
		EditText edittext = null;
		@Override
		public void onPageFinished(WebView view, String url) {
			// The page finished in time, so the timer is stopped and set to null. A tick already
			// posted to the UI thread then sees null and does nothing.
			if (myTimer != null) {
				myTimer.cancel();
				myTimer.purge();
				myTimer = null;
			}
			
			// History can change with every page, so both button images are recomputed here rather
			// than in the click handlers.
			if (webview.canGoBack()) {
				backButton.setImageDrawable(backButtonDrawable);
			}else{
				backButton.setImageDrawable(backButtonDisabled);
			}
			if (webview.canGoForward()) {
				forwardButton.setImageDrawable(forwardButtonDrawable);
			}else{
				forwardButton.setImageDrawable(forwardButtonDisabled);
			}
			
			super.onPageFinished(view, url);
			loading.setVisibility(View.INVISIBLE);
			makeWebviewTransparent(false);
			
			if (url.equals(mainUrl)){
			}
		}
		
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
        }
        
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Hands the page to the external browser if it is still loading after the timeout. A
            // redirect or a new navigation restarts the timeout, so the earlier timer is cancelled.
            if (myTimer != null) {
                myTimer.cancel();
            }
            myTimer = new Timer();
            myTimer.schedule(new TimerTask() { 
                @Override
                public void run() { 
                	TimerMethod();
                }
                
            }, TIMEOUT);
            
            // Dims the page and shows the overlay until onPageFinished or the 100% progress
            // callback reverses it.
            loading.setVisibility(View.VISIBLE);
            makeWebviewTransparent(true);
        	
			if (url.startsWith("rtsp:")) {
				// sends intent for native video view player of device
				openExternal(url, false);
				if (webview.canGoBack()) {
					webview.goBack();
				}
			} else {
				super.onPageStarted(view, url, favicon);
				if (!(url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:"))) {
					String fixedUrl = "http://" + url;

				} 
				// Each non-rtsp start, including redirects, is reported as LOCATION_CHANGED_EVENT
				// with the callback kept open. A JSON failure drops that event silently.
				try {
					JSONObject obj = new JSONObject();
					obj.put("type",LOCATION_CHANGED_EVENT);
					obj.put("location", url);
					sendUpdate(obj, true);
				} catch (JSONException ex) {
				}
			}
		}
	}
	
	protected static final String BRAND = "brand";
	/**
	 * Runs on the UI thread, posted there by TimerMethod. It acts only if the timer is still set,
	 * the dialog is showing and the web view has a URL. It opens that URL with ACTION_VIEW, then
	 * cancels the dialog, which fires the dismiss listener and so sends CLOSE_EVENT.
	 */
	private Runnable Timer_Tick = new Runnable() {
	     public void run() {
	    	 if (myTimer != null && dialog.isShowing()) {
	    		if (webview.getUrl() != null) {
		    		String url = webview.getUrl();
					openExternal(url, false);
	    			dialog.cancel();
	    		}
	    	 }
	     }
	};

	/**
	 * Every branch returns true, so Cordova never treats an action as unknown on its own; an
	 * unrecognized action is answered with INVALID_ACTION instead. JSON errors, such as a missing
	 * first argument, become JSON_EXCEPTION.
	 */
	@Override
	public boolean execute(String action, JSONArray args,CallbackContext callbackContext) {

		PluginResult.Status status = PluginResult.Status.OK;
		String result = "";
		try {
			if (action.equals("showWebPage")) {
				cbkContext = callbackContext;
				// A second showWebPage while the dialog is showing gets an error, and no new
				// dialog is built.
				if (dialog != null && dialog.isShowing()){
					cbkContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "ChildBrowser is already open"));
					return true;
				}
				result = showWebPage(args.getString(0), args.optJSONObject(1), callbackContext);
				
				// showWebPage returns "" once the UI work has been queued. The OK result keeps the
				// callback open so that location and close events can follow on it.
				if (result.length()<=0){
					PluginResult r = new PluginResult(status, result);
					r.setKeepCallback(true);
					cbkContext.sendPluginResult(r);
					return true;
				}else{
					status = PluginResult.Status.ERROR;
					cbkContext.sendPluginResult(new PluginResult(status, result));	
				}
			}else if (action.equals("close")) {
				// Dismissing fires the dismiss listener, which sends CLOSE_EVENT first. The result
				// below, with keepCallback false, then ends the callback. Before any showWebPage it
				// answers the caller.
				closeDialog();
				JSONObject obj = new JSONObject();
				obj.put("type", CLOSE_EVENT);
			    PluginResult pluginResult = new PluginResult(status, obj);
				pluginResult.setKeepCallback(false);
				(cbkContext != null ? cbkContext : callbackContext).sendPluginResult(pluginResult);
				return true;
			} else if (action.equals("openExternal")) {
				// A non-empty string from openExternal is the exception text, and it is sent back
				// with ERROR status.
				result = openExternal(args.getString(0), args.optBoolean(1));
				if (result.length()>0){
					status = PluginResult.Status.ERROR;
				}
			} else {
				status = PluginResult.Status.INVALID_ACTION;
			}
			callbackContext.sendPluginResult(new PluginResult(status, result));
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}
		return true;
	}
	/**
	 * With usePhoneGap false it sends a plain ACTION_VIEW intent for the URL. With true it builds
	 * an intent that has no action, only the data URI and extras. Returns "" on success, or the
	 * exception text when no activity can handle the intent.
	 */
	public String openExternal(String url, boolean usePhoneGap) {
		try {
			Intent intent = null;
			if (usePhoneGap) {
				intent = new Intent();
				intent.setData(Uri.parse(url));

				intent.putExtra("url", url);
				intent.putExtra("loadUrlTimeoutValue", 60000);
				intent.putExtra("loadingDialog", "Wait,Loading web page...");
				intent.putExtra("hideLoadingDialogOnPageLoad", true);
			} else {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
			}
			cordova.getActivity().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return e.toString();
		}
		return "";
	}

	/**
	 * Does nothing before any showWebPage has run. Otherwise dismissing fires the dismiss listener
	 * that sends CLOSE_EVENT.
	 */
	private void closeDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Both history moves are guarded, so a click with no history does nothing.
	 */
	private void goBack() {
	    if (webview.canGoBack()) {
	        webview.goBack();
	    }
	}

	private void goForward() {
	    if (webview.canGoForward()) {
	        webview.goForward();
	    }
	}

	private void navigate(String url) {
	    InputMethodManager imm = (InputMethodManager)cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(headerView.getWindowToken(), 0);

	    if (!url.startsWith("http") && !url.startsWith("file:")) {
	        webview.loadUrl("http://" + url);
	    } else {
	        webview.loadUrl(url);
	    }
	    webview.requestFocus();
	}

	private boolean getShowLocationBar() {
	    return this.showLocationBar;
	}

	/**
	 * Options are read on the calling thread before the UI work is queued. If "brand" is missing,
	 * getString throws, the trace is printed and brand keeps its earlier value. The dialog is
	 * built asynchronously, so this method returns "" before it exists.
	 */
	public String showWebPage(final String url, JSONObject options, final CallbackContext callbackContext) {
		if (options != null) {
			this.showLocationBar = options.optBoolean("showLocationBar", true);
			try {
				brand = options.getString(BRAND);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Create dialog on the UI thread
		Runnable runnable = new Runnable() {

			// Converts dp to pixels for the current screen and truncates. For example, 50 dp at
			// density 2.0 gives 100 px, and 38 dp at 1.5 gives 57 px.
			private int dpToPixels(int dipValue) {
				int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dipValue,
																cordova.getActivity().getResources().getDisplayMetrics());
				return value;
			}

			@SuppressLint("NewApi")
			public void run() {

				// Let's create the main dialog
				dialog = new Dialog(cordova.getActivity(),android.R.style.Theme_NoTitleBar);
				// R.style.Animation_MyAwesomeAnimation is an app resource, used as the window's
				// enter/exit animation.
				dialog.getWindow().getAttributes().windowAnimations = R.style.Animation_MyAwesomeAnimation;
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCancelable(true);
				
				// Every way of closing runs through here: close, Done, back key and timeout. It
				// sends CLOSE_EVENT with keepCallback false, which ends the JavaScript callback.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					try {
						JSONObject obj = new JSONObject();
						obj.put("type", CLOSE_EVENT);
						sendUpdate(obj, false);
					} catch (JSONException e) {
					}
				}
				});

				// Back key navigates back in the web view while it has history
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				// Consumes back only when there is history. Otherwise it returns false, and
				// because the dialog is cancelable the default back handling cancels it.
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
						if (webview.canGoBack()) {
							webview.goBack();
							return true;
						}
						return false;
					}
					return false;
				}
				});

				// Main container layout
				FrameLayout backgroundlayout = new FrameLayout(cordova.getActivity());
				backgroundlayout.setBackgroundColor(Color.parseColor("#ebe7e4"));

				LinearLayout main = new LinearLayout(cordova.getActivity());
				main.setBackgroundColor(Color.parseColor("#ebe7e4"));
				main.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams mainlay = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				main.setLayoutParams(mainlay);
					
				// Toolbar layout
				RelativeLayout toolbar = new RelativeLayout(cordova.getActivity());
				// Toolbar and footer are each 50 dp high, which the web view height below takes
				// into account.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPixels(50));
				toolbar.setLayoutParams(params);
				toolbar.setBackgroundColor(Color.parseColor("#009C9C"));
			
				//Footer layout
				RelativeLayout footer = new RelativeLayout(cordova.getActivity());
				RelativeLayout.LayoutParams footerlayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPixels(50));
				footerlayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				footer.setLayoutParams(footerlayout);
				footer.setBackgroundColor(Color.parseColor("#009C9C"));
			
				//header Web view setup
				headerView = new WebView(cordova.getActivity());
	            RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
	            headerView.setLayoutParams(textLayoutParams);
	            headerView.setBackgroundColor(Color.parseColor("#ebe7e4"));
	            headerView.setClickable(false);
	            headerView.setMinimumHeight(dpToPixels(100));
	            headerView.setMinimumHeight(dpToPixels(100));
	            headerView.setVerticalScrollBarEnabled(false);
	            headerView.loadUrl("file:///android_asset/www/header.html");
	            
	            // Swallows move events so the header cannot scroll, and consumes Enter key-down.
	            headerView.setOnTouchListener(new View.OnTouchListener() {
	                public boolean onTouch(View v, MotionEvent event) {
	                    return (event.getAction() == MotionEvent.ACTION_MOVE);
	                }
	            });
	            headerView.setOnKeyListener(new View.OnKeyListener() {
	                public boolean onKey(View v, int keyCode, KeyEvent event) {
	                    return event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER;
	                }
	            });

	            //title text set up
	            titleText = new TextView(cordova.getActivity());
	            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
	            Typeface titleStyle = Typeface.createFromAsset(cordova.getActivity().getAssets(), "www/resources/font/EE_Nobblee_Bold.ttf");
				titleText.setTypeface(titleStyle);
	            titleText.setTextColor(Color.WHITE);
	        	RelativeLayout.LayoutParams title = new RelativeLayout.LayoutParams(dpToPixels(100),dpToPixels(30));
	            title.leftMargin = dpToPixels(15);
				title.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				title.addRule(RelativeLayout.CENTER_VERTICAL);
	            titleText.setLayoutParams(title);
	            
	            //logo set up
	            logo = new ImageView(cordova.getActivity());
	            RelativeLayout.LayoutParams back = new RelativeLayout.LayoutParams(dpToPixels(38),dpToPixels(38));
	            back.addRule(RelativeLayout.CENTER_IN_PARENT);
	            back.addRule(RelativeLayout.CENTER_VERTICAL);
	            logo.setLayoutParams(back);
	            
	        	Drawable logoDrawable;
				// Only the default branch sets the title text, so the other two brands show a logo
				// with an empty title.
				if (BRAND_OUK.equalsIgnoreCase(brand)) {
					logoDrawable = cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_orange_small);
				} else if (BRAND_TM.equalsIgnoreCase(brand)) {
					logoDrawable = cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_tm_small);
				} else {
					logoDrawable = cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_ee_small);
					titleText.setText("MY EE");
				} 

				logo.setImageDrawable(logoDrawable);
				// Tapping the logo reloads the page, just as the refresh button does.
				logo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						webview.reload();
					}
				});
	            
	            //back button setup
	            backButton = new ImageView(cordova.getActivity());
	            RelativeLayout.LayoutParams backLayoutParams = new RelativeLayout.LayoutParams(dpToPixels(38),dpToPixels(38));
	            backLayoutParams.leftMargin = dpToPixels(10);
	            backLayoutParams.rightMargin = dpToPixels(30);
	            backLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	            backLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
	            backButton.setLayoutParams(backLayoutParams);
	            
				backButtonDrawable = cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_back);
	        	backButtonDisabled = cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_back_pressed);
				// Starts in the disabled look because the first page has no history. A click shows
				// the disabled look at once, and onPageFinished then sets the real state.
				backButton.setImageDrawable(backButtonDisabled);
				backButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						backButton.setImageDrawable(backButtonDisabled);
						goBack();
					}
				});
	            // Ids 1, 2, 4 and 10 are used by the RelativeLayout rules RIGHT_OF, LEFT_OF and
	            // ABOVE. Ids inside one parent must differ for those rules to find the right view.
	            backButton.setId(1);
	            
	            //forward button setup
	            forwardButton = new ImageView(cordova.getActivity());
	            RelativeLayout.LayoutParams forwardLayoutParams = new RelativeLayout.LayoutParams(dpToPixels(38),dpToPixels(38));
	            forwardLayoutParams.addRule(RelativeLayout.RIGHT_OF, backButton.getId());
	            forwardLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
	            forwardButton.setLayoutParams(forwardLayoutParams);
	            
	        	forwardButtonDrawable = cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_forward);
				forwardButtonDisabled = cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_forward_pressed);
				forwardButton.setImageDrawable(forwardButtonDisabled);
				forwardButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						forwardButton.setImageDrawable(forwardButtonDisabled);
						goForward();
					}
				});
	            forwardButton.setId(2);
	            
	          //launch browser button setup
	            launchBrowserButton = new ImageView(cordova.getActivity());
	            RelativeLayout.LayoutParams launchBrowserButtonLayoutParams = new RelativeLayout.LayoutParams(dpToPixels(38),dpToPixels(38));
	            launchBrowserButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT );
	            launchBrowserButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
	            launchBrowserButtonLayoutParams.leftMargin = dpToPixels(45);
	            launchBrowserButtonLayoutParams.rightMargin = dpToPixels(15);
	            
	            launchBrowserButton.setLayoutParams(launchBrowserButtonLayoutParams);
	            Drawable launchBrowserButtonDrawable = cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_launch);
				// A StateListDrawable uses the first state that matches. The pressed entry must
				// come first because the empty state array matches every state.
				StateListDrawable launchBrowserButtonStates = new StateListDrawable();
				launchBrowserButtonStates.addState(new int[] { android.R.attr.state_pressed }, cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_launch_pressed));
				launchBrowserButtonStates.addState(new int[] {}, launchBrowserButtonDrawable);
				launchBrowserButton.setImageDrawable(launchBrowserButtonStates);
				
				launchBrowserButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
			            AlertDialog.Builder launchDialog = new AlertDialog.Builder(cordova.getActivity());
			            launchDialog.setTitle("CONFIRM");
			            final String message = "You’re about to leave My EE app to view a page via your web browser. Continue?";
			            launchDialog.setMessage(message);
			        	launchDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			        	  public void onClick(DialogInterface dialog, int whichButton) {
			        	    // Opens the current page with ACTION_VIEW. The dialog stays open
			        	    // behind the other app.
			        	    openExternal(webview.getUrl(), false);
			        	  }
			        	});

			        	launchDialog.setNegativeButton("NO", null);
			        	launchDialog.show();
			        	
					}
				});
	            launchBrowserButton.setId(4);

	            refreshButton = new ImageView(cordova.getActivity());
	            RelativeLayout.LayoutParams refreshButtonLayoutParams = new RelativeLayout.LayoutParams(dpToPixels(38),dpToPixels(38));
	            refreshButtonLayoutParams.addRule(RelativeLayout.LEFT_OF, launchBrowserButton.getId());
	            refreshButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
	            refreshButton.setLayoutParams(refreshButtonLayoutParams);
	            
				Drawable refreshButtonDrawable = cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_refresh);
				StateListDrawable refreshButtonState = new StateListDrawable();
				refreshButtonState.addState(new int[] { android.R.attr.state_pressed }, cordova.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.icon_titlebar_refresh_pressed));
				refreshButtonState.addState(new int[] {}, refreshButtonDrawable);
				refreshButton.setImageDrawable(refreshButtonState);
				refreshButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						webview.reload();
					}
				});
				
	            
	            closeIcon = new TextView(cordova.getActivity());
	            closeIcon.setText("Done");
	            closeIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
	            Typeface closeStyle = Typeface.createFromAsset(cordova.getActivity().getAssets(), "www/resources/font/Rubrik_Regular.ttf");
	            closeIcon.setTypeface(closeStyle);
	            closeIcon.setTextColor(Color.WHITE);
	            RelativeLayout.LayoutParams close = new RelativeLayout.LayoutParams(dpToPixels(70), dpToPixels(30));
				close.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				close.addRule(RelativeLayout.CENTER_VERTICAL);
	            closeIcon.setLayoutParams(close);
				closeIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Cancelling fires the dismiss listener, which ends cbkContext with
						// CLOSE_EVENT. success("done") then goes to the callback passed to this
						// showWebPage call.
						dialog.cancel();
						callbackContext.success("done");
					}
				});
			
				webview = new WebView(cordova.getActivity());
				invisible = new ImageView(cordova.getActivity());
				
				WebViewClient client = new ChildBrowserClient();
				webview.setWebViewClient(client);
				WebSettings settings = webview.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setJavaScriptCanOpenWindowsAutomatically(true);

				settings.setPluginState(WebSettings.PluginState.ON);

				// Kept for comparison with finished URLs in onPageFinished.
				mainUrl = url;
				webview.loadUrl(url);
				webview.getSettings().setUseWideViewPort(true);
				webview.requestFocus();
				webview.requestFocusFromTouch();
				webview.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int progress) {
						// Hides the site's own header, banner and footers
						if (progress > 80) {
							view.loadUrl("javascript:(function(){['EE-h','EE-f','ee-banner','rd-footer','mobile-footer','IdentityFooter'].forEach(function(id){var e=document.getElementById(id); if(e){e.style.display='none';}})})()");
						}

						// Full progress clears the spinner and dimming just as onPageFinished
						// does, so either callback is enough.
						if (progress == 100) {
								loading.setVisibility(View.INVISIBLE);
								makeWebviewTransparent(false);
						}
					}
				});
			
				// The client's page callbacks use loading, webViewLayout and invisible, which are
				// only assigned further down in this run. WebView reports page events
				// asynchronously, so these fields are set before the callbacks use them.
				loading = new ProgressBar(cordova.getActivity().getApplicationContext());

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dpToPixels(30), dpToPixels(30));
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				loading.setLayoutParams(lp);
				
		        // Tapping the spinner asks for confirmation and then stops the current load.
		        loading.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
				        final String message = "Cancel current operation?";
			            AlertDialog.Builder spinnerDialog = new AlertDialog.Builder(cordova.getActivity());
			            spinnerDialog.setTitle("CONFIRM");
			            spinnerDialog.setMessage(message);
			        	spinnerDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			        	  public void onClick(DialogInterface dialog, int whichButton) {
			        		  	webview.stopLoading();
			        	  }
			        	});

			        	spinnerDialog.setNegativeButton("NO", null);
			        	spinnerDialog.show();
		            }
		        });
				
				//Texts
				toolbar.addView(titleText);
				toolbar.addView(logo);
				toolbar.addView(closeIcon);
				
				// A 40 dp box centred in the FrameLayout. It is added after main, so the spinner
				// floats above the page.
				RelativeLayout spinnerLayout = new RelativeLayout(cordova.getActivity().getApplicationContext());
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(dpToPixels(40), dpToPixels(40));
				params2.addRule(RelativeLayout.CENTER_IN_PARENT);
			
				//Layout alignment and addition
				main.addView(toolbar);
				footer.addView(backButton);
				footer.addView(forwardButton);
				footer.addView(launchBrowserButton);
				footer.addView(refreshButton);
				//Identifies footer
				footer.setId(10);
				
				//Web view and loading time layout addition, then add it into web view layout
				webViewLayout = new RelativeLayout(cordova.getActivity().getApplicationContext());
				Point outSize = new Point();
				cordova.getActivity().getWindowManager().getDefaultDisplay().getSize(outSize);
				int windW = outSize.x;
				int windH = outSize.y;

		        // The web view area is the full window height minus 125 dp for the two 50 dp bars
		        // and a margin. For example, 1920 px at density 3.0 gives 1920 − 375 = 1545 px.
		        RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(windW, windH-dpToPixels(125));
		        webViewLayoutParams.topMargin=dpToPixels(2);
		        webViewLayoutParams.bottomMargin = dpToPixels(2);


		        webViewLayout.setLayoutParams(webViewLayoutParams);
				RelativeLayout.LayoutParams mainparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				mainparams.addRule(RelativeLayout.ABOVE, footer.getId());
				// The overlay has the same size as the web view area. It is added after the web
				// view, so it is drawn on top and takes taps while visible.
				RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(windW, windH-dpToPixels(125));

				invisible.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
				        final String message = "Cancel current operation?";
			            AlertDialog.Builder spinnerDialog = new AlertDialog.Builder(cordova.getActivity());
			            spinnerDialog.setTitle("CONFIRM");
			            spinnerDialog.setMessage(message);
			        	spinnerDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			        	  public void onClick(DialogInterface dialog, int whichButton) {
			        		  	webview.stopLoading();
			        	  }
			        	});

			        	spinnerDialog.setNegativeButton("NO", null);
			        	spinnerDialog.show();
		            }
		        });
				
				invisible.setLayoutParams(imgParams);
				//Here are the orders of the drawing.
				webViewLayout.addView(webview);
				webViewLayout.addView(invisible);
				main.addView(webViewLayout);
				main.addView(footer);

				backgroundlayout.addView(main);
				spinnerLayout.addView(loading, params2);
				backgroundlayout.addView(spinnerLayout);
								
				// A copy of the dialog window's attributes with width and height set to
				// MATCH_PARENT, so the dialog fills the screen.
				WindowManager.LayoutParams lp2 = new WindowManager.LayoutParams();
				lp2.copyFrom(dialog.getWindow().getAttributes());
				lp2.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp2.height = WindowManager.LayoutParams.MATCH_PARENT;
			
				Animation slide = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f);
				slide.setDuration(300);
				slide.setFillAfter(true);

				
				dialog.setContentView(backgroundlayout);

				Animation animation = AnimationUtils.loadAnimation(cordova.getActivity().getApplicationContext(), android.R.anim.slide_in_left);
			// Show dialog
				if (!cordova.getActivity().isFinishing()){
					dialog.show();
				}
				
				dialog.getWindow().setAttributes(lp2);

			}
			
		    private Bitmap loadDrawable(String filename) throws IOException 
		    { 
		        InputStream input = cordova.getActivity().getAssets().open(filename);
		        Bitmap bmp = BitmapFactory.decodeStream(input);
		        return bmp;
		    } 
		};
		this.cordova.getActivity().runOnUiThread(runnable);

		return "";
	}
	
	/**
	 * Does nothing if no showWebPage callback is stored. keepCallback true leaves the JavaScript
	 * callback open for more events; false makes this the last result it receives.
	 */
	private void sendUpdate(JSONObject obj, boolean keepCallback) {
		if (cbkContext != null) {
			PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
			result.setKeepCallback(keepCallback);
			cbkContext.sendPluginResult(result);
		}
	}
	
	@SuppressLint("NewApi")
	public void makeWebviewTransparent(boolean isTransparent){
		
		if (isTransparent) {
				webViewLayout.setAlpha(0.4f);

			invisible.setVisibility(View.VISIBLE);
		} else {
				webViewLayout.setAlpha(1.0f);

			invisible.setVisibility(View.INVISIBLE);
		}
	}
	
	private void TimerMethod()
	{
	    //This method is called directly by the timer
	    //and runs in the same thread as the Timer.

	    //We call the method that will work with the UI
	    //through the runOnUiThread method.
	    cordova.getActivity().runOnUiThread(Timer_Tick);
	}
}
