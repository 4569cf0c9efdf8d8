package com.solsatra.android.ANMP.GloftGTFM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.solsatra.android.ANMP.GloftGTFM.GLUtils.Device;
import com.solsatra.android.ANMP.GloftGTFM.GLUtils.SUtils;

import billing.BillingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * onCreate overwrites the static mThis, mWebView and mView, so the static helpers, dialogs and
 * javascript bridge always act on the most recently created instance.
 */
public class GLLiveActivity extends Activity {
   
    /**
     * Values for orientationMode and lastOrientation. SENSOR means the settings script allowed
     * both orientations; in that mode the WebView fills its parent instead of keeping the fixed
     * screen size.
     */
    private final static int LANDSCAPE = 0;
	private final static int PORTRAIT = 1;
	private final static int SENSOR = 2;

	/** The main webview */
    static WebView mWebView;
    
    /** Main layout */
    static InputLayout mView;
    
    /** The downloaded GLive icon */
    static Bitmap mGLIcon = null;
    
    /** Height of the keyboard input bar */
    static int headerHeight = 70;
    
    /** Screen dimensions */
	static int SCR_W;
	/**
	 * Read from the default display in onCreate and onConfigurationChanged. Used for the
	 * template's WIDTH and HEIGHT and for the fixed WebView size.
	 */
	private static int SCR_H;
	
	/** Custom display object for handling rotations */
	private Display display;
	
	/** Custom WebViewClient object for handling loading events */
	private glWebViewClient webViewClient;
	
	/** Reference to self*/
	static GLLiveActivity mThis;
	           
	/** The GLive web app URL template */
	 private static String K_LINK_GLIVE_TEMPLATE = "https://livewebapp.portal.example/glive3d/?udid=UDID&lg=LANG&d=DEVICE_ANDROID&f=FIRMWARE_ANDROID&apptype=_html5&GGI=GGI_GAME&height=HEIGHT&width=WIDTH&leftframe=yes&type=GOOGLEMP";
	/** The real GLive URL resulted after substituting the placeholders in the template */
	 private static String K_LINK_GLIVE = "";
	 /**
	  * Read by loadOrientationConfig, which parses the plain-text lines of the response, such as
	  * "Portrait: YES".
	  */
	 static String K_LINK_CONFIG = "https://livewebapp.portal.example/scripts/settings.php";
	 /**
	  * UDID and LANG are substituted in popupWelcomeUser. There LANG is the raw upper-cased locale
	  * code, not mapped through TXT_GLLIVE_LANGUAGES as it is for the main page.
	  */
	 static String K_LINK_CHECKLOGIN = "https://livewebapp.portal.example/scripts/ckecklogin.php?identifier=UDID&lg=LANG";
	 /**
	  * Index into TXT_GLLIVE_LANGUAGES and into every TXT_GLIVE_* table. Set by loadGLive, so a
	  * dialog shown before the first load uses index 0.
	  */
	 static int currentLanguage = 0;
	 /**
	  * Taken from the "gginame" intent extra in onCreate, empty when that extra is absent;
	  * substituted for GGI_GAME and returned by getGGI.
	  */
	 private static String GGI_Game = "";
	 /**
	  * Taken from the "trophies" intent extra, empty when absent; URL-encoded and appended to
	  * every page load as the trophies parameter.
	  */
	 private static String TrophyNotifyString = "";
	/**
	 * Filled by the page through the javascript bridge after each page finishes, and read back by
	 * getUserName.
	 */
	static String UserName ="";
	/**
	 * Filled the same way as UserName and read back by getUserId_2.
	 */
	static String UserId ="";
	/** List of languages supported by GLive html */
                                                 
	private static String[] TXT_GLLIVE_LANGUAGES = {  // order is important!
		"EN",
		"FR",
		"DE",
		"IT",
		"SP",
		"JP",
		"KR",
		"CN",
		"BR",
		"RU",
		"ZT",
	};
	
	/**
	 * Each TXT_GLIVE_* table holds one string resource per language, in the same eleven-entry
	 * order as TXT_GLLIVE_LANGUAGES, so currentLanguage picks the matching translation. Adding a
	 * language means extending every table at the same position.
	 */
	static int[] TXT_GLIVE_LOADING = {
	    R.string.GLIVE_TXT_LOADING_1,
	    R.string.GLIVE_TXT_LOADING_2,
	    R.string.GLIVE_TXT_LOADING_3,
	    R.string.GLIVE_TXT_LOADING_4,
	    R.string.GLIVE_TXT_LOADING_5,
	    R.string.GLIVE_TXT_LOADING_6,
	    R.string.GLIVE_TXT_LOADING_7,
	    R.string.GLIVE_TXT_LOADING_8,
	    R.string.GLIVE_TXT_LOADING_9,
	    R.string.GLIVE_TXT_LOADING_0,
	    R.string.GLIVE_TXT_LOADING_A,
	};
	
	static int[] TXT_GLIVE_NET_ERROR = {
	    R.string.GLIVE_TXT_NET_ERROR_1,
	    R.string.GLIVE_TXT_NET_ERROR_2,
	    R.string.GLIVE_TXT_NET_ERROR_3,
	    R.string.GLIVE_TXT_NET_ERROR_4,
	    R.string.GLIVE_TXT_NET_ERROR_5,
	    R.string.GLIVE_TXT_NET_ERROR_6,
	    R.string.GLIVE_TXT_NET_ERROR_7,
	    R.string.GLIVE_TXT_NET_ERROR_8,
	    R.string.GLIVE_TXT_NET_ERROR_9,
	    R.string.GLIVE_TXT_NET_ERROR_0,
	    R.string.GLIVE_TXT_NET_ERROR_A,
	};
	
	static int[] TXT_GLIVE_YES = {
	    R.string.GLIVE_TXT_YES_1,
	    R.string.GLIVE_TXT_YES_2,
	    R.string.GLIVE_TXT_YES_3,
	    R.string.GLIVE_TXT_YES_4,
	    R.string.GLIVE_TXT_YES_5,
	    R.string.GLIVE_TXT_YES_6,
	    R.string.GLIVE_TXT_YES_7,
	    R.string.GLIVE_TXT_YES_8,
	    R.string.GLIVE_TXT_YES_9,
	    R.string.GLIVE_TXT_YES_0,
	    R.string.GLIVE_TXT_YES_A,
	};
	
	static int[] TXT_GLIVE_NO = {
	    R.string.GLIVE_TXT_NO_1,
	    R.string.GLIVE_TXT_NO_2,
	    R.string.GLIVE_TXT_NO_3,
	    R.string.GLIVE_TXT_NO_4,
	    R.string.GLIVE_TXT_NO_5,
	    R.string.GLIVE_TXT_NO_6,
	    R.string.GLIVE_TXT_NO_7,
	    R.string.GLIVE_TXT_NO_8,
	    R.string.GLIVE_TXT_NO_9,
	    R.string.GLIVE_TXT_NO_0,
	    R.string.GLIVE_TXT_NO_A,
	};
	
	/**
	 * Chosen when the billing listener reports paid as true; TXT_GLIVE_BUY_FAIL is used otherwise.
	 */
	private static int[] TXT_GLIVE_BUY_OK = {
	    R.string.GLIVE_TXT_BUY_OK_1,
	    R.string.GLIVE_TXT_BUY_OK_2,
	    R.string.GLIVE_TXT_BUY_OK_3,
	    R.string.GLIVE_TXT_BUY_OK_4,
	    R.string.GLIVE_TXT_BUY_OK_5,
	    R.string.GLIVE_TXT_BUY_OK_6,
	    R.string.GLIVE_TXT_BUY_OK_7,
	    R.string.GLIVE_TXT_BUY_OK_8,
	    R.string.GLIVE_TXT_BUY_OK_9,
	    R.string.GLIVE_TXT_BUY_OK_0,
	    R.string.GLIVE_TXT_BUY_OK_A,
	};
	
	private static int[] TXT_GLIVE_BUY_FAIL = {
	    R.string.GLIVE_TXT_BUY_FAIL_1,
	    R.string.GLIVE_TXT_BUY_FAIL_2,
	    R.string.GLIVE_TXT_BUY_FAIL_3,
	    R.string.GLIVE_TXT_BUY_FAIL_4,
	    R.string.GLIVE_TXT_BUY_FAIL_5,
	    R.string.GLIVE_TXT_BUY_FAIL_6,
	    R.string.GLIVE_TXT_BUY_FAIL_7,
	    R.string.GLIVE_TXT_BUY_FAIL_8,
	    R.string.GLIVE_TXT_BUY_FAIL_9,
	    R.string.GLIVE_TXT_BUY_FAIL_0,
	    R.string.GLIVE_TXT_BUY_FAIL_A,
	};
	
	private static int[] TXT_GLIVE_OK = {
	    R.string.GLIVE_TXT_OK_1,
	    R.string.GLIVE_TXT_OK_2,
	    R.string.GLIVE_TXT_OK_3,
	    R.string.GLIVE_TXT_OK_4,
	    R.string.GLIVE_TXT_OK_5,
	    R.string.GLIVE_TXT_OK_6,
	    R.string.GLIVE_TXT_OK_7,
	    R.string.GLIVE_TXT_OK_8,
	    R.string.GLIVE_TXT_OK_9,
	    R.string.GLIVE_TXT_OK_0,
	    R.string.GLIVE_TXT_OK_A,
	};
	
	/**
	 * Shown by confirmExit when the running package equals expectedPackage; TXT_GLIVE_B2G_CONFIRM
	 * is shown for any other package.
	 */
	private static int[] TXT_GLIVE_EXIT_CONFIRM = {
	    R.string.GLIVE_TXT_EXIT_CONFIRM_1,
	    R.string.GLIVE_TXT_EXIT_CONFIRM_2,
	    R.string.GLIVE_TXT_EXIT_CONFIRM_3,
	    R.string.GLIVE_TXT_EXIT_CONFIRM_4,
	    R.string.GLIVE_TXT_EXIT_CONFIRM_5,
	    R.string.GLIVE_TXT_EXIT_CONFIRM_6,
	    R.string.GLIVE_TXT_EXIT_CONFIRM_7,
	    R.string.GLIVE_TXT_EXIT_CONFIRM_8,
	    R.string.GLIVE_TXT_EXIT_CONFIRM_9,
	    R.string.GLIVE_TXT_EXIT_CONFIRM_0,
	    R.string.GLIVE_TXT_EXIT_CONFIRM_A,
	};
	
	private static int[] TXT_GLIVE_B2G_CONFIRM = {
	    R.string.GLIVE_TXT_B2G_CONFIRM_1,
	    R.string.GLIVE_TXT_B2G_CONFIRM_2,
	    R.string.GLIVE_TXT_B2G_CONFIRM_3,
	    R.string.GLIVE_TXT_B2G_CONFIRM_4,
	    R.string.GLIVE_TXT_B2G_CONFIRM_5,
	    R.string.GLIVE_TXT_B2G_CONFIRM_6,
	    R.string.GLIVE_TXT_B2G_CONFIRM_7,
	    R.string.GLIVE_TXT_B2G_CONFIRM_8,
	    R.string.GLIVE_TXT_B2G_CONFIRM_9,
	    R.string.GLIVE_TXT_B2G_CONFIRM_0,
	    R.string.GLIVE_TXT_B2G_CONFIRM_A,
	};
	
	/**
	 * Message of the dialog launchApp shows when a package cannot be started but a game id was
	 * captured from a PLAY link.
	 */
	static int[] TXT_GLIVE_INSTALL_GAME = {
	    R.string.GLIVE_TXT_INSTALL_GAME_1,
	    R.string.GLIVE_TXT_INSTALL_GAME_2,
	    R.string.GLIVE_TXT_INSTALL_GAME_3,
	    R.string.GLIVE_TXT_INSTALL_GAME_4,
	    R.string.GLIVE_TXT_INSTALL_GAME_5,
	    R.string.GLIVE_TXT_INSTALL_GAME_6,
	    R.string.GLIVE_TXT_INSTALL_GAME_7,
	    R.string.GLIVE_TXT_INSTALL_GAME_8,
	    R.string.GLIVE_TXT_INSTALL_GAME_9,
	    R.string.GLIVE_TXT_INSTALL_GAME_0,
	    R.string.GLIVE_TXT_INSTALL_GAME_A,
	};
	
	static int[] TXT_GLIVE_PROCESSING = {
	    R.string.GLIVE_TXT_PROCESSING_1,
	    R.string.GLIVE_TXT_PROCESSING_2,
	    R.string.GLIVE_TXT_PROCESSING_3,
	    R.string.GLIVE_TXT_PROCESSING_4,
	    R.string.GLIVE_TXT_PROCESSING_5,
	    R.string.GLIVE_TXT_PROCESSING_6,
	    R.string.GLIVE_TXT_PROCESSING_7,
	    R.string.GLIVE_TXT_PROCESSING_8,
	    R.string.GLIVE_TXT_PROCESSING_9,
	    R.string.GLIVE_TXT_PROCESSING_0,
	    R.string.GLIVE_TXT_PROCESSING_A,
	};
	
	static int[] TXT_GLIVE_RETRY = {
	    R.string.GLIVE_TXT_RETRY_1,
	    R.string.GLIVE_TXT_RETRY_2,
	    R.string.GLIVE_TXT_RETRY_3,
	    R.string.GLIVE_TXT_RETRY_4,
	    R.string.GLIVE_TXT_RETRY_5,
	    R.string.GLIVE_TXT_RETRY_6,
	    R.string.GLIVE_TXT_RETRY_7,
	    R.string.GLIVE_TXT_RETRY_8,
	    R.string.GLIVE_TXT_RETRY_9,
	    R.string.GLIVE_TXT_RETRY_0,
	    R.string.GLIVE_TXT_RETRY_A,
	};
	
	static int[] TXT_GLIVE_EXIT = {
	    R.string.GLIVE_TXT_EXIT_1,
	    R.string.GLIVE_TXT_EXIT_2,
	    R.string.GLIVE_TXT_EXIT_3,
	    R.string.GLIVE_TXT_EXIT_4,
	    R.string.GLIVE_TXT_EXIT_5,
	    R.string.GLIVE_TXT_EXIT_6,
	    R.string.GLIVE_TXT_EXIT_7,
	    R.string.GLIVE_TXT_EXIT_8,
	    R.string.GLIVE_TXT_EXIT_9,
	    R.string.GLIVE_TXT_EXIT_0,
	    R.string.GLIVE_TXT_EXIT_A,
	};
	
	/*
	 * Reads the allowed orientations and the popup icon from the settings script
	 */
	final void loadOrientationConfig() {
		// The fetch and parse run on a new thread so that the network call stays off the UI
		// thread. setRequestedOrientation is called from this thread, while the WebView layout
		// change is posted to the UI thread.
		new Thread(new Runnable() {
			public void run() {
				String orientationResponse = getHttpResponse(K_LINK_CONFIG);
				// A null response becomes text with no Portrait or Landscape lines, so both flags
				// stay 0 and the final else branch forces landscape.
				if (orientationResponse == null) orientationResponse = "null | no response | no connection";
				Log.d("GLIVE", "orientation settings:\n" + orientationResponse);
				orientationResponse = orientationResponse.replace("Orientation:\n", "");
				// With the header removed and all spaces stripped, each remaining line reads
				// Key:VALUE; for example "Portrait: YES" becomes "Portrait:YES".
				orientationResponse = orientationResponse.replaceAll(" ", "");
				String[] params = orientationResponse.split("\n");
				
				// 0 means not allowed. A value other than YES or NO leaves a flag unchanged, so a
				// missing line counts as NO.
				int portraitResponse = 0;
				int landscapeResponse = 0;
				for (int i=0; i<params.length; i++) {
					if (params[i].startsWith("Portrait:")) {
						if (params[i].replace("Portrait:", "").equals("NO")) {
							portraitResponse = 0;
						} else if (params[i].replace("Portrait:", "").equals("YES")) {
							portraitResponse = 1;
						}
					} else if (params[i].startsWith("Landscape:")) {
						if (params[i].replace("Landscape:", "").equals("NO")) {
							landscapeResponse = 0;
						} else if (params[i].replace("Landscape:", "").equals("YES")) {
							landscapeResponse = 1;
						}
					} else if (params[i].startsWith("Icon:")) {
						// Spaces were already stripped from the whole response. The icon loads on
						// its own thread into mGLIcon, so popups shown before it arrives have an
						// empty icon box.
						final String iconUrl = params[i].replace("Icon:", "");
						new Thread(new Runnable() {
							public void run() {
								mGLIcon = fetchImage(iconUrl);
							}
						}).start();
					}
				}
				// Both YES gives SENSOR; only Portrait gives PORTRAIT; only Landscape gives
				// LANDSCAPE, using sensor landscape from Gingerbread on; neither gives fixed
				// LANDSCAPE.
				if (landscapeResponse != 0 && portraitResponse != 0) {
					orientationMode = SENSOR;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				} else if (landscapeResponse == 0 && portraitResponse != 0) {
					orientationMode = PORTRAIT;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if (landscapeResponse != 0 && portraitResponse == 0) {
					orientationMode = LANDSCAPE;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		            } else {
		            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		            }
				} else {
					orientationMode = LANDSCAPE;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				// onCreate gave the WebView the fixed screen size, normally before this thread
				// finishes, so in SENSOR mode it is switched here to fill its parent. The other
				// modes keep the fixed size.
				if (orientationMode == SENSOR) {
					mThis.runOnUiThread(new Runnable() {
						public void run() {
							mWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Blocking call; in this file it runs only on background threads. Returns the body with a
	 * newline after every line, or null if any exception occurs along the way.
	 */
	static String getHttpResponse(String url) {
		
		BufferedReader in = null;
		try {
			HttpClient client = new DefaultHttpClient();
		    HttpGet request = new HttpGet(url);
		    HttpResponse response = client.execute(request);
		    in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		    StringBuffer sb = new StringBuffer("");
		    String line = "";
		    while ((line = in.readLine()) != null) {
		    	sb.append(line + "\n");
		    }
		    in.close();
		    return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		    if (in != null) {
		        try {
		            in.close();
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		    }
		}
		return null;
	}
	
	/*
	 * Loads the GLive page via a parametrized URL
	 */
	String lastUrl = "";
	/**
	 * Compared with the running package name in confirmExit to choose between the two exit
	 * confirmation messages.
	 */
	private String expectedPackage = "com.solsatra.android.GLiveHTML";
	/**
	 * Rebuilds the full URL on every call from the current locale, screen size and intent data,
	 * loads it and shows the spinner. extraParams is appended as is after the trophies parameter,
	 * so it must begin with "&".
	 */
	private void loadGLive(String extraParams) {
		// The locale gives a lower-case language code, so "fr" becomes "FR" and matches index 1
		// directly.
		String lang = this.getResources().getConfiguration().locale.getLanguage().toUpperCase();
		Log.d("GLIVE", "Detected language: " + lang);
		boolean foundMatch = false;
		currentLanguage = 0;
		for (int i=0; i<TXT_GLLIVE_LANGUAGES.length; i++) {
			if (lang.equals(TXT_GLLIVE_LANGUAGES[i])) {
				currentLanguage = i;
				foundMatch = true;
				break;
			}
		}
		// Locale codes that differ from the table's codes are mapped by hand: PT to BR (8), ES to
		// SP (4), JA to JP (5), KO to KR (6) and ZH to CN (7). Any other unmatched code stays at
		// EN (0).
		if (!foundMatch) {
			if (lang.equals("PT")) {
				currentLanguage = 8;
			}
			if (lang.equals("ES")) {
				currentLanguage = 4;
			} else if (lang.equals("JA")) {
				currentLanguage = 5;
			} else if (lang.equals("KO")) {
				currentLanguage = 6;
			}
			if (lang.equals("ZH")) {
				currentLanguage = 7;
			}
		}
        // If encoding fails, the raw trophy string is used.
        String encodedTrophies = TrophyNotifyString;
        try {
			encodedTrophies = URLEncoder.encode(TrophyNotifyString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.d("GLIVE", "Error encoding trophy string, unsuported encoding");
			e.printStackTrace();
		}
        // Placeholders are replaced one after another by plain text substitution. Only the
        // trophies value is URL-encoded; values such as the manufacturer and model go in as they
        // are, apart from the space removal below.
        K_LINK_GLIVE = K_LINK_GLIVE_TEMPLATE.replace("UDID", Device.getDeviceId()).replace("LANG", TXT_GLLIVE_LANGUAGES[currentLanguage]).replace("DEVICE_ANDROID", Build.MANUFACTURER + "_" + Build.MODEL).replace("FIRMWARE_ANDROID", Build.VERSION.RELEASE).replace("GGI_GAME", GGI_Game).replace("WIDTH",String.valueOf(SCR_W)).replace("HEIGHT", String.valueOf(SCR_H));
        K_LINK_GLIVE += "&trophies="+encodedTrophies;
        if (extraParams != null) {
        	K_LINK_GLIVE += extraParams;
        }
        // Removes spaces from the whole URL, extraParams included; for example a model "AB 12"
        // becomes "AB12". The encoded trophies are unaffected because URLEncoder writes spaces as
        // "+".
        K_LINK_GLIVE = K_LINK_GLIVE.replaceAll(" ", "");
        Log.d("GLIVE", "********************** || " + "startGLive(): " + "*******************************");
        Log.d("GLIVE", "K_LINK_GLIVE: " + K_LINK_GLIVE);
        mWebView.loadUrl(K_LINK_GLIVE);
        // Opens a spinner only if none is open and no purchase is running; onPageFinished closes
        // it.
        webViewClient.showProgress();
	}
	
	private void loadGLiveHome() {
		// An empty string appends nothing, so this loads the page without "&popup=no".
		loadGLive("");
	}

	/*
	 * Exits GLive, after asking for confirmation when requested
	 */
	private void confirmExit(boolean fromBack) {
		// fromBack true asks Yes/No first; false exits at once, as the spinner's cancel and the
		// error dialog's Exit button do. Exiting clears all WebView cookies before finish.
		if (fromBack) {
			OnClickListener exitAlertListener = new OnClickListener() {
				public void onClick(DialogInterface pDialog, int pWhich) {
					if (pWhich == DialogInterface.BUTTON_POSITIVE) {
						Log.d("GLIVE", "*************** " + "exitGLive()" + " ******");
						CookieManager.getInstance().removeAllCookie();
						finish();
					} else if (pWhich == DialogInterface.BUTTON_NEGATIVE) {
						pDialog.dismiss();
					}
				}
			};
			new AlertDialog.Builder(GLLiveActivity.mThis)
			.setNegativeButton(getString(TXT_GLIVE_NO[currentLanguage]), exitAlertListener)
			.setPositiveButton(getString(TXT_GLIVE_YES[currentLanguage]), exitAlertListener)
			.setTitle("Game Portal!")
			.setMessage(GLLiveActivity.mThis.getPackageName().equals(expectedPackage) ? getString(TXT_GLIVE_EXIT_CONFIRM[currentLanguage]) : getString(TXT_GLIVE_B2G_CONFIRM[currentLanguage]))
			.show();
		} else {
			Log.d("GLIVE", "***************" + "exitGLive()" + " ");
			CookieManager.getInstance().removeAllCookie();
			finish();
		}
	}
    
    /*
     * Opens an 3rd party url in 3rd party native app / if possible
     */
	private void openUrl(String url) {
		// Null or empty URLs are ignored. A failure to start an activity, for example when no app
		// handles the URI, is only logged.
		if (url != null && url.length() > 0) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * Opens a video url in a matching app, or else as a YouTube web page
	 */
	private void openVideoUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	// Counts the activities that can handle the vnd.youtube URI. With none, the prefix is
    	// stripped and the rest becomes the v parameter of a web watch URL, so "vnd.youtube:abc"
    	// gives "...watch?v=abc".
    	int count = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size();
    	
    	if (count == 0) {
    		intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + url.replace("vnd.youtube:", "")));
    	}
    	startActivity(intent);
	}
	
	/*
	 * Try to launch requested app
	 */
    String gameIdToLaunch = "";
    /**
     * getLaunchIntentForPackage returns null for a package that is not installed, so addCategory
     * throws and control reaches the catch. There, if a PLAY link set gameIdToLaunch, the user is
     * offered that game's page.
     */
    private void launchApp(String pkg) {
    	Log.d("GLIVE", "***************" + "LaunchApp: " + pkg);
   	 	try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(intent);            	               
   	 	} catch (Exception e) {
   	 		Log.d("GLIVE", "***************" + "LaunchApp: gameid_to_launch: " + gameIdToLaunch);
   	 		if (!gameIdToLaunch.equals("")) {
				OnClickListener installAlertListener = new OnClickListener() { 
					public void onClick(DialogInterface pDialog, int pWhich) {
						if (pWhich == DialogInterface.BUTTON_POSITIVE) {
							// The id is encoded by toJsStringContent before it is placed inside
							// the double-quoted javascript argument.
							mWebView.loadUrl("javascript:jumpToGame(\"" + toJsStringContent(gameIdToLaunch) + "\")"); 
						} else if (pWhich == DialogInterface.BUTTON_NEGATIVE) {
							pDialog.dismiss();
						}
						// Cleared after either button, so a later failed launch without a new PLAY
						// link shows no dialog.
						gameIdToLaunch = "";
					}
				};
				new AlertDialog.Builder(GLLiveActivity.mThis)
				.setNegativeButton(getString(TXT_GLIVE_NO[currentLanguage]), installAlertListener)
				.setPositiveButton(getString(TXT_GLIVE_YES[currentLanguage]), installAlertListener)
				.setTitle("Game Portal!")
				.setMessage(getString(TXT_GLIVE_INSTALL_GAME[currentLanguage]))
				.show();
    	 	}
   	 		e.printStackTrace();
   	 	}
    }
       
	/*
	 * Encodes a value for use inside a double-quoted javascript string literal
	 */
	private static String toJsStringContent(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/*
	 * Reloads the page when the device is rotated into an allowed orientation
	 */
    @Override
	public void onConfigurationChanged(Configuration pNewConfig) {
		// The page reloads only when the orientation actually flips and the mode is SENSOR. In a
		// fixed mode the keyboard bar is still hidden, but the page stays. While
		// stoppedInBackground is set, nothing happens here, because onStart reloads anyway.
		Log.d("GLIVE", "*************||**** " + "onConfigurationChanged" + " ******");
	    display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    // Refreshed first so that the reload below uses the rotated dimensions.
	    SCR_W = display.getWidth();
		SCR_H = display.getHeight();
	    if (pNewConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	Log.d("GLIVE", "*************||**** " + "LANDSCAPE" + " ******");
	    	// lastOrientation starts as LANDSCAPE, so the first landscape event after launch never
	    	// reloads.
	    	if (!stoppedInBackground && lastOrientation == PORTRAIT && (orientationMode == LANDSCAPE || orientationMode == SENSOR)) {
	    		softKeyboard.hide();
	    		if(orientationMode == SENSOR){
	    			//Hides the popup window when device rotated
	    			mWebView.setVisibility(View.INVISIBLE);
	    	    	// The WebView stays hidden until onPageFinished shows it again, and takes the
	    	    	// new fixed dimensions; "&popup=no" is passed on this reload.
	    	    	mWebView.setLayoutParams(new RelativeLayout.LayoutParams(SCR_W, SCR_H));
	    	    	loadGLive("&popup=no");
	    		}
	    	}
	    	// Recorded even when nothing reloaded, so the next flip is measured from here.
	    	lastOrientation = LANDSCAPE;
		} else if (pNewConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d("GLIVE", "*************||**** " + "PORTRAIT" + " ******");
			if (!stoppedInBackground && lastOrientation == LANDSCAPE && (orientationMode == PORTRAIT || orientationMode == SENSOR)) {
				softKeyboard.hide();
				if(orientationMode == SENSOR){
					//Hides the popup window when device rotated
					mWebView.setLayoutParams(new RelativeLayout.LayoutParams(SCR_W, SCR_H));
	    	    	mWebView.setVisibility(View.INVISIBLE);
	    	    	loadGLive("&popup=no");
				}
			}
	    	lastOrientation = PORTRAIT;
		}
	    super.onConfigurationChanged(pNewConfig);   
	}
	
	/**
     * Fetches an image by passing in URL and returns the retrieved
     * Bitmap image
     */
	static Bitmap fetchImage(String iconUrlString) {
		HttpURLConnection connection = null;
		try {
	        URL iconUrl = new URL(iconUrlString);
	        connection = (HttpURLConnection) iconUrl.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        Bitmap myBitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        return myBitmap;
        } catch (MalformedURLException eme) {
            Log.d("GLIVE","RemoteImageHandler: fetchImage passed invalid URL: " + iconUrlString);
        } catch (IOException eio) {
            Log.d("GLIVE","RemoteImageHandler: fetchImage IO exception: " + eio);
        } finally {
        	if (connection != null) connection.disconnect();
        }
       	return null;
	}

	/*
	 * Popup message as a layered RelativeLayout
	 */
	static void showPopupMessage(Activity activity, RelativeLayout layout, String message, boolean icon) {
		// Uses the icon fetched by loadOrientationConfig, which may still be null.
		showPopupMessage(activity, layout, message, icon, mGLIcon);
	}
	/**
	 * Must run on the UI thread because it adds views to layout. The popup is a 490x85 pixel box
	 * at the top centre, sized in raw pixels. It holds an optional 75x75 icon on the left and a
	 * message box that fills the rest.
	 */
	static void showPopupMessage(final Activity activity, final RelativeLayout layout, String message, boolean icon, Bitmap iconBitmap) {
		final RelativeLayout popup = new RelativeLayout(activity);
		popup.setPadding(0, 10, 0, 0);
		// Added invisible; it becomes visible only when the slide-in starts.
		popup.setVisibility(View.INVISIBLE);
		
		// The 10 extra pixels cover the top padding and the icon plus the 415-pixel message box
		// (75 + 415 = 490).
		LayoutParams popupParams = new RelativeLayout.LayoutParams(480+10, 75+10);
		popupParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		popupParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		if (icon) {
			LayoutParams iconParams = new RelativeLayout.LayoutParams(75, 75);
			iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			ImageView iconView = new ImageView(activity);
			iconView.setBackgroundColor(Color.argb(175, 0, 0, 0));
			iconView.setScaleType(ImageView.ScaleType.FIT_XY);
			iconView.setPadding(10, 10, 10, 10);
			if (iconBitmap != null)	iconView.setImageBitmap(iconBitmap);
			popup.addView(iconView, iconParams);
		}
		
		TextView messageView = new TextView(activity);
		messageView.setText(message);
		messageView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		messageView.setGravity(Gravity.CENTER);
		messageView.setTextColor(Color.WHITE);
		messageView.setBackgroundColor(Color.argb(175, 0, 0, 0));
		
		LayoutParams messageParams;
		if (icon) {
			messageParams = new RelativeLayout.LayoutParams(405+10, 75);
		} else {
			messageParams = new RelativeLayout.LayoutParams(480, 75);
		}
		messageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		messageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		popup.addView(messageView, messageParams);
		
		layout.addView(popup, popupParams);

		// A worker thread runs the sequence: show, wait 3000 ms, hide. Each view change is posted
		// to the UI thread.
		new Thread(new Runnable() {
			public void run() {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						AnimationSet set = new AnimationSet(true);
						
						Animation anim = new AlphaAnimation(0.0f, 1.0f);
						anim.setDuration(100);
						set.addAnimation(anim);
			
						// Slides from one popup height above its place (Y -1 relative to itself)
						// down to its place over 500 ms.
						anim = new TranslateAnimation(
								Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f);
			
						anim.setDuration(500);
						set.addAnimation(anim);
	
						popup.setVisibility(View.VISIBLE);
						popup.startAnimation(anim);
					}
				});
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) { }
				activity.runOnUiThread(new Runnable() {
					public void run() {
						AnimationSet set = new AnimationSet(true);
						
						Animation anim = new AlphaAnimation(1.0f, 0.0f);
						anim.setDuration(100);
						set.addAnimation(anim);
			
						// The reverse movement: from its place up by its own height over 500 ms.
						anim = new TranslateAnimation(
								Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1f);
			
						anim.setDuration(500);
						set.addAnimation(anim);
	
						popup.startAnimation(anim);
						// Removed once the slide-out has run.
						popup.postDelayed(new Runnable() {
							public void run() {
								layout.removeView(popup);
							}
						}, anim.getDuration());
					}
				});
			}
		}).start();
	}

	/**
	 * Runs on a background thread. It asks the check-login script with the device id and the
	 * upper-cased locale code. A popup shows only when the answer, with newlines removed, is not
	 * "0" and splits at "__" into exactly two parts; for example "Hi__Icon: x.png" gives the
	 * message "Hi" and the icon address "x.png".
	 */
	public static void popupWelcomeUser(final Activity activity, final RelativeLayout layout){
		new Thread(new Runnable() {
			public final void run() {
				final String language = activity.getResources().getConfiguration().locale.getLanguage().toUpperCase();
				String identifier = Device.getDeviceId();
				String url = K_LINK_CHECKLOGIN.replace("UDID", identifier).replace("LANG", language);
				String checkLoginResponse = getHttpResponse(url);
				if (checkLoginResponse != null) checkLoginResponse = checkLoginResponse.replaceAll("\n", "");
				Log.d("GLIVE", "+++++++++++++++++ Welcome user popup request: "+url);
				Log.d("GLIVE", "+++++++++++++++++ Welcome user popup response:\n"+checkLoginResponse);
				// A null response and "0" both mean there is nothing to show.
				if (checkLoginResponse == null) checkLoginResponse = "0";
				if (!checkLoginResponse.equals("0")) {
					//splits the message by '__'
					String[] responses = checkLoginResponse.split("__");
					if(responses.length == 2){
						//first item is the message popup
						final String message = responses[0];
						//second item is the icon image
						final Bitmap icon = fetchImage(responses[1].replaceAll(" ", "").replaceAll("Icon:", ""));
						activity.runOnUiThread(new Runnable() {
							public void run() {
								showPopupMessage(activity, layout, message, true, icon);
							}
						});
					}
				}
			}
		}).start();
	}
	
	/**
	 * Nested class: javascript interface
	 */
	static final class GLiveJavascriptInterface {

		/**
		 * The activity whose softKeyboard the page opens.
		 */
		private final GLLiveActivity activity;
		
		private GLiveJavascriptInterface(GLLiveActivity activity) {
			this.activity = activity;
		}
    
	    /**
	     * Called from the page's javascript, normally on a WebView background thread, so the bar
	     * is opened through runOnUiThread.
	     */
	    public void showKeyboard(final String text, final String fieldType, final String hintText) {
	    	Log.d("GLIVE", "showKeyboard from JavaScript interface");
	    	mThis.runOnUiThread(new Runnable() {
	    		public void run() {
	    			activity.softKeyboard.show(text, fieldType, hintText);
	    		}
	    	});
	    }
	    
	    /**
	     * Shows the popup in the static mView with the icon from the settings script.
	     */
	    public void showPopup(final String message, final boolean icon) {
	    	mThis.runOnUiThread(new Runnable() {
	    		public void run() {
	    			showPopupMessage(getActivityContext(), mView, message, icon);
	    		}
	    	});
	    }
	    
	    /**
	     * Called from the page by the javascript that onPageFinished injects. These methods only
	     * store the values for the static getters further down.
	     */
	    public static void getUserId(String id) {
	    	GLLiveActivity.UserId = id;
	    }
	    public static void getUserName(String name) {
	    	GLLiveActivity.UserName = name;
	    }
	}
	
	/**
	 * Returns the instance that last ran onCreate, or null before any has.
	 */
	public static Activity getActivityContext(){
		return mThis;
	}
	
	/**
	 * The static getters let other code read values this activity received from the intent or from
	 * the page.
	 */
	public static String getGGI(){
		Log.d("GLIVE", "*****************************|| " + "GGI_Game read: "+GGI_Game);	
		return GGI_Game;
	}
	
	public static String getUserName(){
		Log.d("GLIVE", "*****************************|| " + "UserName read: "+UserName);	
		return UserName;
	}

	public static String getUserId_2(){
		Log.d("GLIVE", "*****************************|| " + "UserId read: "+UserId);	
		return UserId;
	}
	/**
	 * Nested class: isolated extra webview client
	 */
	class glWebViewClient extends WebViewClient {
   
		/**
		 * The activity whose state (purchasing, closeButtonShown, lastUrl) this client reads and
		 * updates.
		 */
		final GLLiveActivity activity;
		
		private glWebViewClient(GLLiveActivity activity) {
			this.activity = activity;
		}
		
		/**
		 * Only one spinner exists at a time: showProgress creates it only when this field is null,
		 * and dismissProgress and onPageFinished reset it to null.
		 */
		private ProgressDialog progressDialog = null;
		/**
		 * Non-null while the network error dialog is open, which keeps onPageFinished from opening
		 * a second one. onStop cancels and clears it.
		 */
		AlertDialog errorDialog = null;
		/**
		 * Set by onReceivedError during a load; onPageFinished reads it to choose between the
		 * error dialog and showing the page.
		 */
		boolean loadFailed = false;
		
		/**
		 * Exceptions from dismiss are logged and ignored, and the field is cleared either way.
		 */
		private void dismissProgress() {
			if (progressDialog != null) {     	
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				progressDialog = null;
	         }
		}
		
		public final void showProgress() {
			// Skipped while a purchase is running, so the buy spinner is not covered.
			if (progressDialog == null && !activity.purchasing) {
				progressDialog = new ProgressDialog(GLLiveActivity.mThis);
         		progressDialog.setCanceledOnTouchOutside(false);
         		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
         		progressDialog.setMessage(getString(TXT_GLIVE_LOADING[currentLanguage]));
         		// Cancelling with BACK stops the load. Unless the page has shown its close button
         		// or a load has failed, it also leaves the activity without asking.
         		progressDialog.setOnCancelListener(new OnCancelListener() {
         			public void onCancel(DialogInterface arg0) {
         				Log.d("GLIVE", "***************" + "onCancel" + "***********");
         				mWebView.stopLoading();
         				if (!activity.closeButtonShown && !loadFailed) {
         					activity.confirmExit(false);
         				}
         			}
         		});
         		try {
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Called for every resource the page loads, not only for navigations. Short-link,
		 * redirect, download, "link:" and market URIs are caught here, the load is stopped, and
		 * the URL is opened by an external app. Every call ends by recording the URL in lastUrl,
		 * which the shop branch reads.
		 */
		public void onLoadResource(WebView view, String url) {
			if (url.startsWith("http://short.portal.example/") || url.startsWith("http://ingameads.portal.example/redir/")) {
				Log.d("GLIVE", "***************" + "onLoadResource" + "***********");
				Log.d("GLIVE", "***************" + "URL:" + url + " *********");
				// A PLAY link does not leave the page; its gameid value is kept for launchApp's
				// dialog.
				if (url.contains("ctg=PLAY")) {
					try {
		     	 		//clean gameid param
	        			gameIdToLaunch = url.substring(url.indexOf("gameid"), url.indexOf("&", url.indexOf("gameid")) == -1 ? url.length() : url.indexOf("&", url.indexOf("gameid"))).replace("gameid=", "");
	        			Log.d("GLIVE", "***************" + "onLoadResource: gameid_to_launch: " + gameIdToLaunch);
	        		} catch(StringIndexOutOfBoundsException e) {
	        			Log.d("GLIVE", "***************" + "onLoadResource: gameid paramater missing in PLAY URL");
	        			e.printStackTrace();
	        		}
				} else {
					view.stopLoading();
					openUrl(url);
				}
			} else if (url.startsWith("http://wapshop.portal.example") && activity.lastUrl.startsWith("http://ingameads.portal.example/redir/")) {
				Log.d("GLIVE", "***************" + "onLoadResource" + "***********");
				Log.d("GLIVE", "***************" + "URL:" + url + " *********");
				view.stopLoading();
				openUrl(activity.lastUrl);
				activity.lastUrl = url;
			} else if (url.startsWith("http://dl.portal.example")) {
				Log.d("GLIVE", "***************" + "onLoadResource" + "***********");
				Log.d("GLIVE", "***************" + "URL:" + url + " *********");
				view.stopLoading();
				openUrl(url);
			} else if (url.startsWith("link:")) {
				Log.d("GLIVE", "***************" + "onLoadResource" + "***********");
				Log.d("GLIVE", "***************" + "URL:" + url + " *********");
				view.stopLoading();
				openUrl(url.replace("link:", ""));
			} else if(url.startsWith("market://")){
				view.stopLoading();
				openUrl(url);
			}else if (url.contains("close_but.png")) {
				activity.closeButtonShown = true;
			}
			
			// Overwrites any value set above, so lastUrl always ends as the current resource.
			activity.lastUrl = url;
		}
		
		/**
		 * Runs for every finished load, failed ones included. After an error it hides the WebView
		 * and shows a Retry/Exit dialog that cannot be cancelled; otherwise it reveals the WebView
		 * that the load callers hid.
		 */
		public void onPageFinished(WebView view, String url) {
			Log.d("GLIVE", "***************" + "onPageFinished" + "***********");
			Log.d("GLIVE", "***************" + "URL:" + url + " *********");
			Log.d("GLIVE", "***************" + "didLoadingFail:" + loadFailed + " *********");
			if (errorDialog == null) {
				if (loadFailed) {
					view.setVisibility(View.INVISIBLE);
					OnClickListener exitAlertListener = new OnClickListener() {
						public void onClick(DialogInterface pDialog, int pWhich) {
							switch (pWhich) {
							case DialogInterface.BUTTON_POSITIVE:
								// Retry clears the error state first so the next onPageFinished
								// can judge the new load, then reloads the settings and the page.
								errorDialog = null;
								loadFailed = false;
								loadOrientationConfig();
								loadGLive("");
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								activity.confirmExit(false);
								break;
							}
						}
					};
					errorDialog = new AlertDialog.Builder(GLLiveActivity.mThis)
					.setTitle("Game Portal!")
					.setPositiveButton(getString(TXT_GLIVE_RETRY[currentLanguage]), exitAlertListener)
					.setNegativeButton(getString(TXT_GLIVE_EXIT[currentLanguage]), exitAlertListener)
					.setMessage(getString(TXT_GLIVE_NET_ERROR[currentLanguage]))
					.setCancelable(false)
					.show();
				} else {
					view.setVisibility(View.VISIBLE);
					loadFailed = false;
				}
			}
    		// Same as dismissProgress: close any open spinner and clear the field.
    		if (progressDialog != null) {     	
    			try {
    				progressDialog.dismiss();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			progressDialog = null;
    		}
    		
			// Asks the page's script to pass its sUserName and sUserId back through the "GLIVE"
			// bridge. This runs after every finished page, error pages included.
			view.loadUrl("javascript:window.GLIVE.getUserName(sUserName)");
			view.loadUrl("javascript:window.GLIVE.getUserId(sUserId)");
			
		}
		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("GLIVE", "***************" + "onPageStarted" + "***********");
			Log.d("GLIVE", "***************" + "URL:" + url + " *********");
			// Does nothing if a spinner is already open or a purchase is running.
			showProgress();
		}
		
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Only sets the flag; the error dialog waits for onPageFinished.
			loadFailed = true;
			Log.d("GLIVE", "***************" + "onReceivedError: " + errorCode + " (" + description + ")");
		}

		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels that request instead of proceeding.
			handler.cancel();
		}
		
		/**
		 * Returns true for every URL, so the WebView never navigates by itself. Custom schemes go
		 * to native actions, and any other URL is loaded again explicitly at the end.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("GLIVE", "***************" + "shouldOverrideUrlLoading" + "***********");
			Log.d("GLIVE", "***************" + "URL:" + url + " *********");
			// Only one purchase runs at a time: a "buy:" while buyDialog exists starts no new
			// request. The whole "buy:" URL goes to BillingService, and the listener closes the
			// spinner, clears purchasing and reports the result.
			if (url.startsWith("buy:")) {
				if (buyDialog == null) {
               		buyDialog = new ProgressDialog(GLLiveActivity.mThis);
               		buyDialog.setCanceledOnTouchOutside(false);
               		buyDialog.setCancelable(false);
               		buyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
               		buyDialog.setMessage(getString(TXT_GLIVE_PROCESSING[currentLanguage]));
               		buyDialog.show();
					BillingService.request(url, new BillingService.Listener() {
						public void onAnswer(boolean paid) {
							buyDialog.dismiss();
							buyDialog = null;
							purchasing = false;
							new AlertDialog.Builder(GLLiveActivity.mThis)
							.setMessage(getString((paid ? TXT_GLIVE_BUY_OK : TXT_GLIVE_BUY_FAIL)[currentLanguage]))
							.setPositiveButton(getString(TXT_GLIVE_OK[currentLanguage]), null)
							.show();
						}
					});
				}
				// Holds back the loading spinner until the billing listener clears this flag.
				purchasing = true;
				Object object = GLLiveActivity.mThis.getSystemService(Context.TELEPHONY_SERVICE);
			} else if (url.startsWith("vnd.youtube:")) {
				openVideoUrl(url);
			} else if (url.startsWith("exit:")) {
				confirmExit(true);
			} else if (url.startsWith("play:")) {
				
				// The scheme and any query are cut off, so "play:com.x.y?src=1" launches
				// "com.x.y".
				String sAppPackage = url.replace("play:","");
				if (sAppPackage.indexOf('?') != -1) {
					sAppPackage = sAppPackage.substring(0,sAppPackage.indexOf('?'));
				}
				launchApp(sAppPackage);
			} else if (url.startsWith("link:")) {
				openUrl(url.replace("link:", ""));
			} else if (url.startsWith("http://wapshop.portal.example")) {
				openUrl(url);
			} else if(url.startsWith("user:") || url.startsWith("game:")){
				// ignored
			} else if(url.startsWith("market://")){
				openUrl(url);
			}else {
				// Ordinary URLs are loaded in this same WebView.
				view.loadUrl(url);
			}
			return true;
		}
	}
	
	/**
	 * Buy request state
	 */
	ProgressDialog buyDialog = null;
	/**
	 * True from a "buy:" request until billing answers; while it is set, showProgress does
	 * nothing.
	 */
	boolean purchasing = false;
	/**
	 * Set only when the close-button image loads and never reset in this code; it changes what
	 * cancelling the spinner does.
	 */
	boolean closeButtonShown = false;

	/**
	 * Nested class: input bar for the soft keyboard
	 */
	class SoftKeyboard {
		Context context;
		InputLayout inputLayout;
		RelativeLayout container;
		EditText editText;
		Button doneButton;
		/**
		 * Guards show and hide so each runs once per open and close. It is set at once, before the
		 * posted UI work runs.
		 */
		boolean shown = false;
		/**
		 * text is the current field value. fieldType is sent back to UpdateKeyboardInput so the
		 * page knows which field to fill.
		 */
		String text, fieldType;
		
		SoftKeyboard(Context context, InputLayout inputLayout) {
			this.context = context;
			this.inputLayout = inputLayout;
			shown = false;
			// The bar is a black container holding an edit field and a Done button. Their sizes
			// are set in show because SCR_W changes with rotation.
			container = new RelativeLayout(this.context);
			container.setGravity(Gravity.CENTER);
			container.setBackgroundColor(Color.BLACK);
			editText = new EditText(this.context);
			editText.setFocusable(true);
			editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_FILTER);
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			editText.setOnEditorActionListener(new OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Done, Next or Enter all close the bar, and closing sends the text to the
					// page.
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						hide();
						handled = true;
					}
					return handled;
				}
			});
			container.addView(editText);
			doneButton = new Button(this.context);
			doneButton.setText("Done");
			doneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hide();
				}
			});
			container.addView(doneButton);
		}

		/**
		 * Does nothing when the bar is not shown, so BACK, Done and Enter can all call it.
		 * Otherwise it closes the IME, sends the edited text and fieldType to the page's
		 * UpdateKeyboardInput, and removes the bar.
		 */
		public final void hide() {
			if (shown) {
				Log.d("GLIVE", "********** hide keyboard");
				shown = false;
				mThis.runOnUiThread(new Runnable() {
					public void run() {
						//switch keyboard off
						((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
						
						//restore layout focus and the html textfield content (remove trailing NEWLINE character first!)
						inputLayout.requestFocus();
						text = editText.getText().toString();
						// Removes every newline, not only a trailing one, so "ab\ncd" becomes
						// "abcd".
						text = text.replaceAll("\n", "");
						// escape the text for the javascript string literal
						String escapedText = text.replace("\\", "\\\\").replace("\"", "\\\"");
						mWebView.loadUrl("javascript:UpdateKeyboardInput(\"" + escapedText + "\", \"" + fieldType + "\")");
						// The text is left out of the log because it may be a password.
						Log.d("GLIVE", "javascript:UpdateKeyboardInput(<hidden>, \"" + fieldType + "\")");
						
						//remove input container from layout
						inputLayout.removeView(container);
					}
				});
			}
		}

		/*
		 * Shows the keyboard input bar at the top of the layout, configured for the field type
		 */
		public final void show(String text, String fieldType, String hintText) {			
			// Ignored while the bar is already open. A null text becomes empty. fieldType must not
			// be null because contains is called on it; "password" gives a masked field,
			// "username" a filter field, anything else plain text.
			if (!shown) {
				Log.d("GLIVE", "********** show keyboard");
				shown = true;
				
				if (text == null) {
					this.text = "";
				} else {
					this.text = text;
				}
				
				//configure the keyboard for this input type
				if (fieldType.contains("password")) {
					editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else if (fieldType.contains("username")) {
					editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_FILTER);
				} else {
					editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
				}
				this.fieldType = fieldType;
				
				//configure the input field and add the container to the custom layout
				editText.setHint(hintText);
				editText.setText(this.text);
				
				mThis.runOnUiThread(new Runnable() {
					public void run() {
						container.setVisibility(View.INVISIBLE);
						
						// Splits the screen width 80/20, so SCR_W 800 gives a 640-pixel field and
						// a 160-pixel button, in a headerHeight-high bar at the top.
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SCR_W * 8 / 10, LayoutParams.FILL_PARENT);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						editText.setLayoutParams(layoutParams);
						layoutParams = new RelativeLayout.LayoutParams(SCR_W * 2 / 10, LayoutParams.FILL_PARENT);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						doneButton.setLayoutParams(layoutParams);						
						layoutParams = new RelativeLayout.LayoutParams(SCR_W, headerHeight);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						inputLayout.addView(container, layoutParams);
						
						// The bar is added invisible and revealed 150 ms later from a worker
						// thread. Only then is the field focused and the IME requested.
						new Thread(new Runnable() {
							public void run() {
								try {
									Thread.sleep(150);
								} catch (InterruptedException e) { }
								mThis.runOnUiThread(new Runnable() {
									public void run() {
										container.setVisibility(View.VISIBLE);
										editText.requestFocus();
										((InputMethodManager) mThis.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
									}
								});
							}
						}).start();
					}
				});
			}
		}
		
	}
	
	/**
	 * Nested class: extended RelativeLayout for handling KEYCODE_BACK
	 */
	class InputLayout extends RelativeLayout {

		/**
		 * The activity whose softKeyboard the BACK handling checks.
		 */
		private GLLiveActivity activity;
		
		public InputLayout(GLLiveActivity activity, Context context) {
			super(context);
			this.activity = activity;
		}
		
		/**
		 * Sees BACK before the IME consumes it, so a single press can close an open bar and send
		 * its text. On API level 7, and for every other key, the default path runs. For BACK only
		 * ACTION_UP acts, while ACTION_DOWN returns true and is consumed.
		 */
		@Override
		public boolean dispatchKeyEventPreIme(KeyEvent event) {
			boolean retVal = true;
			// API level 7 and keys other than BACK keep the default handling
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1 || event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
				return super.dispatchKeyEventPreIme(event);
			}
			if (event.getAction() == KeyEvent.ACTION_UP) {
				Log.d("GLIVE", "********** dispatchKeyEventPreIme: Back ******");
				// BACK closes the input bar when it is shown
				if (activity.softKeyboard.shown) {
					activity.softKeyboard.hide();
					retVal = true;
				} else {
					// otherwise force the software keyboard to hide and let the key through
					((InputMethodManager) GLLiveActivity.mThis.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mWebView.getWindowToken(), 0);
					// Returning false lets BACK continue, so it can reach onKeyUp, which asks
					// whether to exit.
					retVal = false;
				}
			}
			return retVal;
		}
	}
    
    /**
     * Activity state
     */
	SoftKeyboard softKeyboard;
	/**
	 * Set in onStop only while the screen is on, that is when the user left rather than the screen
	 * turning off. onStart then reloads, and onConfigurationChanged skips reloads in between.
	 */
	private boolean stoppedInBackground = false;
	/**
	 * Written by the settings thread and read on the UI thread.
	 */
	int orientationMode = LANDSCAPE;
	/**
	 * The orientation last seen by onConfigurationChanged, used to detect a real flip.
	 */
	private int lastOrientation = LANDSCAPE;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("GLIVE", "*************||**** " + "onCreate()" + " ******");
        super.onCreate(savedInstanceState);
        SUtils.setContext(this);
        Intent notifyIntent = getIntent();
        // Missing extras become empty strings so loadGLive never appends "null".
        TrophyNotifyString = notifyIntent.getStringExtra("trophies");
		if(TrophyNotifyString == null) TrophyNotifyString = "";
		GGI_Game = notifyIntent.getStringExtra("gginame");
		if(GGI_Game == null) GGI_Game = "";
		// Must be set before loadOrientationConfig and the dialogs use mThis.
		mThis = this;
        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        SCR_W = display.getWidth();
		SCR_H = display.getHeight();
		// Started before the WebView exists. Its posted layout change runs only after onCreate
		// returns, because onCreate still holds the UI thread, so mWebView is set by then.
		loadOrientationConfig();
        
        // Activity properties
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // 14 percent of the shorter screen side, so a 480x800 screen gives a 67-pixel bar.
        headerHeight = (int) ((SCR_H > SCR_W ? SCR_W : SCR_H) * 0.14f);
        mView = new InputLayout(this, this);
        mView.setBackgroundResource(R.drawable.wall);
        
        // Web view initialization
        mWebView = new WebView(this);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setFocusable(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Hidden until the first load finishes without an error.
        mWebView.setVisibility(View.INVISIBLE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
         
        // Web view client & Javascript interface
        webViewClient = new glWebViewClient(this);
        mWebView.setWebViewClient(webViewClient);
        // Exposed to the page as window.GLIVE; the calls injected by onPageFinished use this name.
        mWebView.addJavascriptInterface(new GLiveJavascriptInterface(this), "GLIVE");
	    mWebView.setWebChromeClient(new WebChromeClient());
        
	    // hide soft keyboard at the start
	    InputMethodManager mgr = (InputMethodManager) GLLiveActivity.mThis.getSystemService(Context.INPUT_METHOD_SERVICE);
	    mgr.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);
	    
        // add & initialize view
        RelativeLayout.LayoutParams layoutParams;
        // orientationMode holds whatever the settings thread has written so far, normally the
        // LANDSCAPE default. The thread applies the fill-parent size itself once it runs.
        if(orientationMode == SENSOR){
        	layoutParams  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);        }
        else{
        	layoutParams  = new RelativeLayout.LayoutParams(SCR_W, SCR_H);
        }
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mView.addView(mWebView, layoutParams);
        setContentView(mView);
        // softKeyboard is assigned last, after the first load has started.
        loadGLiveHome();
        
        softKeyboard = new SoftKeyboard(mThis, mView);
    }

    @Override
    public void onDestroy() {
    	Log.d("GLIVE", "*************||**** " + "onDestroy()" + " ******");
    	super.onDestroy();
    }

    @Override
    public void onPause() {
    	Log.d("GLIVE", "*************||**** " + "onPause()" + " ******");
    	super.onPause();
    }

    @Override
    public void onResume() {
    	Log.d("GLIVE", "*************||**** " + "onResume()" + " ******");
    	super.onResume();
    }

    @Override
    public void onStart() {
    	Log.d("GLIVE", "*************||**** " + "onStart()" + " ******");
    	super.onStart();
    	// Reloads only after a real background stop. The page stays hidden until it has loaded,
    	// and "&popup=no" is passed.
    	if (stoppedInBackground) {    		
    		if(orientationMode == SENSOR){
    			// In SENSOR mode the WebView returns to the fixed size from the last configuration
    			// change instead of filling its parent.
    			mWebView.setLayoutParams(new RelativeLayout.LayoutParams(SCR_W, SCR_H));
    		}
	    	mWebView.setVisibility(View.INVISIBLE);
	    	loadGLive("&popup=no"); //Prevents the welcome popup to show
    	}
    	stoppedInBackground = false;
    }
    
    @Override
    public void onStop() {
    	Log.d("GLIVE", "*************||**** " + "onStop()" + " ******");
    	super.onStop();
    	PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        // isScreenOn separates leaving the app from turning the screen off; only leaving marks the
        // page for a reload.
        boolean screenOn = powerManager.isScreenOn();
        if (screenOn) {
        	stoppedInBackground = true;
	    	// the page is reloaded in onStart, so a pending error dialog is dropped
        	if (webViewClient.errorDialog != null) {
	        	webViewClient.errorDialog.cancel();
	        	webViewClient.errorDialog = null;
	        	webViewClient.loadFailed = false;
        	}
        }
    }
    
     /**
     * Keyevent listener for MENU long press
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    	// Consumes a long MENU press so it has no effect.
    	if (keyCode == KeyEvent.KEYCODE_MENU) {
    		return true;
    	}
    	return super.onKeyLongPress(keyCode, event);
    }

    /**
     *  Keyevent setup for MENU long press
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_MENU) {
    		// Tracking MENU on key down is what lets onKeyLongPress be called for it.
    		event.startTracking();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     *  Keyevent listener for BACK key
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // BACK that reaches the activity always asks for confirmation before exiting.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Log.d("GLIVE", "********** KEY PRESSED: BACK");
        	confirmExit(true);
        	return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
