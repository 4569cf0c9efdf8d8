/*
 * Connects native code to Facebook. The constructor stores a single instance in s_instance,
 * holding the Activity, the Context, the Facebook client and an async request runner, and the
 * static entry points work on that instance. Setup order is SetAppId, then Init, which builds the
 * client and runner and reloads any saved session; most other static methods dereference
 * s_instance.facebook, so they need Init to have run with an app id. Graph requests report back
 * through nativeOnFBDataLoad with the raw response or through nativeOnFBFailWithError, and login
 * reports through nativeOnFBDialogDidComplete or nativeOnFBDialogDidNotComplete. SaveAuth keeps
 * the token and expiry in private SharedPreferences and LoadAuth reads them back, while the
 * _facade methods and Logout post their work to the main looper.
 */
package com.solsatra.android.ANMP.GloftGTFM.glsociallib.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookAndroidGLSocialLib {
	
	/**
	 * Created only by Init and null until then; besides Init, only IsLoggedIn tests it for null,
	 * and the other methods that use it assume it exists.
	 */
	public Facebook facebook;
	/**
	 * Set by SetAppId; Init does nothing while this is null, and both wall-post methods send it as
	 * the app_id parameter.
	 */
	private static String s_appId = null;
	private String[] permissions;
	/**
	 * Built over facebook in Init; every Graph request method and PostToFriendsWall send their
	 * calls through it.
	 */
	private AsyncFacebookRunner asyncRunner;
	private Activity activity;
	/**
	 * Last constructed instance; the static methods reach the Activity, Context and client only
	 * through this, so the constructor must run before any of them.
	 */
	public static FacebookAndroidGLSocialLib s_instance = null;
	Context context;
	
	/**
	 * KEY names the private preferences file, and TOKEN and EXPIRES name the two entries that
	 * SaveAuth writes and LoadAuth reads.
	 */
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-session";
	
	/**
	 * s_instance is assigned before nativeInit, so any static method reached from inside that
	 * native call already finds this instance.
	 */
	public FacebookAndroidGLSocialLib(Activity activity, Context ctx)
	{
		this.activity = activity;
		context=ctx;
		s_instance = this;
		nativeInit();	
	}
	
	
	/**
	 * Passes an activity result on to the client's authorizeCallback; it needs Init to have
	 * created facebook.
	 */
	public static void AuthorizeSSOCallback(int requestCode, int resultCode, Intent data)
	{
		Log.d("FacebookAndroidGLSocialLib", "AuthorizeSSOCallback()");
		s_instance.facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	/**
	 * Empties the whole preferences file, token and expiry alike; commit writes synchronously, and
	 * its boolean result is ignored here.
	 */
	static void ClearAuth() {
        Log.d("FacebookAndroidGLSocialLib", "ClearAuth()");
        SharedPreferences.Editor editor = s_instance.context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }
	
	/**
	 * Requests the me/friends Graph path with the current token. The data arrives later in the
	 * listener, not as a return value, and every listener method ends in one native callback,
	 * either data or failure.
	 */
	public static void GetFriends()
	{
		
		Log.i("FacebookAndroidGLSocialLib", "bla1");
		// Null when no session is loaded; the request is still sent, and the log line below only
		// records whether a token was present.
		String access_token = s_instance.facebook.getAccessToken();
		Log.d("FacebookAndroidGLSocialLib", "bla2");
		Bundle parameters = new Bundle();
		parameters.putString("access_token", access_token);
		Log.d("FacebookAndroidGLSocialLib", "bla3");
		Log.i("FacebookAndroidGLSocialLib", "GetFriends, access_token set: " + (access_token != null));
		Log.d("FacebookAndroidGLSocialLib", "bla4");
		s_instance.asyncRunner.request("me/friends", parameters,
        	new AsyncFacebookRunner.RequestListener() {
				
				@Override
				public void onComplete(String response) {
					
					Log.i("FacebookAndroidGLSocialLib", "Received Response = " + response);
					
					try
					{
						// Parsed only to check for an error_code field
						JSONObject jsonResponse = ((JSONObject) new JSONTokener(response).nextValue());
						// A Graph error body is still a JSON object, so the error_code key is what
						// separates failure from data. For example, a body holding error_code and
						// error logs the error text and reports failure.
						if(!jsonResponse.has("error_code"))
						{
							nativeOnFBDataLoad(response);
						}
						else
						{
							Log.w("FacebookAndroidGLSocialLib", "Error in GetFriends Request: " + jsonResponse.getString("error"));
							nativeOnFBFailWithError();
						}
					}
					catch(JSONException e)
					{
						// Reached when the body is not valid JSON, and also when an error body has
						// error_code but no error key, because getString then throws.
						Log.w("FacebookAndroidGLSocialLib", "Error when tokenizing json response: " + e.toString());
						nativeOnFBFailWithError();
					}
				}
				
				@Override
				public void onFileNotFoundException() {
					Log.w("FacebookAndroidGLSocialLib", "FileNotFoundException in GetFriends");
					nativeOnFBFailWithError();
				}
				
				@Override
				public void onFacebookError(FacebookError e) {
					Log.w("FacebookAndroidGLSocialLib", "FacebookError in GetFriends:" + e.toString());
					nativeOnFBFailWithError();
				}
				
				@Override
				public void onIOException() {
					Log.w("FacebookAndroidGLSocialLib", "IOException in getMyInfo");
					nativeOnFBFailWithError();
				}
				
				@Override
				public void onMalformedURLException() {
					Log.w("FacebookAndroidGLSocialLib", "MalformedURLException in GetFriends");
					nativeOnFBFailWithError();
				}
			}, null);
	}
	
	/**
	 * Friends of the current user who also use the app. Unlike the other requests, this one has no
	 * Graph path: it uses an FQL query passed through the method and query parameters.
	 */
	public static void GetFriendsInGame()
	{
		Log.i("FacebookAndroidGLSocialLib", "bla1");
		String access_token = s_instance.facebook.getAccessToken();
		Log.d("FacebookAndroidGLSocialLib", "bla2");
		Bundle parameters = new Bundle();
		parameters.putString("access_token", access_token);
		Log.d("FacebookAndroidGLSocialLib", "bla3");
		Log.i("FacebookAndroidGLSocialLib", "GetFriendsInGame, access_token set: " + (access_token != null));
		parameters.putString("method", "fql.query");
	    parameters.putString("query", "SELECT uid FROM user WHERE is_app_user AND uid IN (SELECT uid2 FROM friend WHERE uid1 = me())");
		Log.d("FacebookAndroidGLSocialLib", "bla4");
	
		s_instance.asyncRunner.request(null, parameters, "GET", new AsyncFacebookRunner.RequestListener() {
			
			@Override
			public void onComplete(String response) {
				
				Log.i("FacebookAndroidGLSocialLib", "Received Response = " + response);
				
				// The FQL result is a JSON array, so it is handed over unchecked
				nativeOnFBDataLoad(response);
			}
			
			// Only transport and API failures reach nativeOnFBFailWithError here, since onComplete
			// forwards every body without checking it.
			@Override
			public void onFileNotFoundException() {
				Log.w("FacebookAndroidGLSocialLib", "FileNotFoundException in GetFriendsInGame");
				nativeOnFBFailWithError();
			}
			
			@Override
			public void onFacebookError(FacebookError e) {
				Log.w("FacebookAndroidGLSocialLib", "FacebookError in GetFriendsInGame:" + e.toString());
				nativeOnFBFailWithError();
			}
			
			@Override
			public void onIOException() {
				Log.w("FacebookAndroidGLSocialLib", "IOException in getMyInfo");
				nativeOnFBFailWithError();
			}
			
			@Override
			public void onMalformedURLException() {
				Log.w("FacebookAndroidGLSocialLib", "MalformedURLException in GetFriendsInGame");
				nativeOnFBFailWithError();
			}
		}, null);
	}
	
	/**
	 * Fetches the me node with its default fields and applies the same error_code check as
	 * GetFriends before handing the raw text to native code.
	 */
	public static void GetMyInfo()
	{	
		Log.i("FacebookAndroidGLSocialLib", "bla1");
		String access_token = s_instance.facebook.getAccessToken();
		Log.d("FacebookAndroidGLSocialLib", "bla2");
		Bundle parameters = new Bundle();
		parameters.putString("access_token", access_token);
		Log.d("FacebookAndroidGLSocialLib", "bla3");
		Log.i("FacebookAndroidGLSocialLib", "GetMyInfo, access_token set: " + (access_token != null));
		Log.d("FacebookAndroidGLSocialLib", "bla4");
		s_instance.asyncRunner.request("me", parameters,
        	new AsyncFacebookRunner.RequestListener() {
				
				@Override
				public void onComplete(String response) 
				{
					Log.i("FacebookAndroidGLSocialLib", "Received Response = " + response);
					
					try
					{
						// Parsed only to check for an error_code field
						JSONObject jsonResponse = ((JSONObject) new JSONTokener(response).nextValue());
						if(!jsonResponse.has("error_code"))
						{
							nativeOnFBDataLoad(response);
						}
						else
						{
							Log.w("FacebookAndroidGLSocialLib", "Error in GetMyInfo Request: " + jsonResponse.getString("error"));
							nativeOnFBFailWithError();
						}
					}
					catch(JSONException e)
					{
						Log.w("FacebookAndroidGLSocialLib", "Error when tokenizing json response: " + e.toString());
						nativeOnFBFailWithError();
					}
				}
				
				@Override
				public void onFileNotFoundException() {
					Log.w("FacebookAndroidGLSocialLib", "FileNotFoundException in getMyInfo");
					nativeOnFBFailWithError();
				}
				
				@Override
				public void onFacebookError(FacebookError e) {
					Log.w("FacebookAndroidGLSocialLib", "FacebookError in getMyInfo:" + e.toString());
					nativeOnFBFailWithError();
				}
				
				@Override
				public void onIOException() {
					Log.w("FacebookAndroidGLSocialLib", "IOException in getMyInfo");
					nativeOnFBFailWithError();
				}
				
				@Override
				public void onMalformedURLException() {
					Log.w("FacebookAndroidGLSocialLib", "MalformedURLException in getMyInfo");
					nativeOnFBFailWithError();
				}
			}, 
		null);
	}
	
	/**
	 * The same me request as GetMyInfo, narrowed by the fields parameter to picture; the result
	 * reaches the same nativeOnFBDataLoad callback.
	 */
	public static void GetPicture()
	{
		String access_token = s_instance.facebook.getAccessToken();
		Bundle parameters = new Bundle();
		parameters.putString("access_token", access_token);
		parameters.putString("fields", "picture");
		Log.i("FacebookAndroidGLSocialLib", "GetPicture, access_token set: " + (access_token != null));
		s_instance.asyncRunner.request("me", parameters,
        	new AsyncFacebookRunner.RequestListener() {
				
				@Override
				public void onComplete(String response) 
				{
					Log.i("FacebookAndroidGLSocialLib", "Received Response = " + response);
					
					try
					{
						// Parsed only to check for an error_code field
						JSONObject jsonResponse = ((JSONObject) new JSONTokener(response).nextValue());
						if(!jsonResponse.has("error_code"))
						{
							nativeOnFBDataLoad(response);
						}
						else
						{
							Log.w("FacebookAndroidGLSocialLib", "Error in GetPicture Request: " + jsonResponse.getString("error"));
							nativeOnFBFailWithError();
						}
					}
					catch(JSONException e)
					{
						Log.w("FacebookAndroidGLSocialLib", "Error when tokenizing json response: " + e.toString());
						nativeOnFBFailWithError();
					}
				}
				
				@Override
				public void onFileNotFoundException() {
					Log.w("FacebookAndroidGLSocialLib", "FileNotFoundException in GetPicture");
					nativeOnFBFailWithError();
				}
				
				@Override
				public void onFacebookError(FacebookError e) {
					Log.w("FacebookAndroidGLSocialLib", "FacebookError in GetPicture:" + e.toString());
					nativeOnFBFailWithError();
				}
				
				@Override
				public void onIOException() {
					Log.w("FacebookAndroidGLSocialLib", "IOException in GetPicture");
					nativeOnFBFailWithError();
				}
				
				@Override
				public void onMalformedURLException() {
					Log.w("FacebookAndroidGLSocialLib", "MalformedURLException in GetPicture");
					nativeOnFBFailWithError();
				}
			}, 
		null);
	}
	
	/**
	 * ids is sent unchanged as the ids parameter against the empty root path. For example, "1,2"
	 * asks for id, name and picture of both users in one request; nothing here splits or checks
	 * the list.
	 */
	public static void GetUserData(String ids)
	{
		Log.d("FacebookAndroidGLSocialLib", "GetUserData()");
		Log.d("FacebookAndroidGLSocialLib", "GetUserData() ids: " + ids);
		String access_token = s_instance.facebook.getAccessToken();
		Bundle parameters = new Bundle();
		parameters.putString("access_token", access_token);
		parameters.putString("ids", ids);
		parameters.putString("fields","id,name,picture");
		s_instance.asyncRunner.request("", parameters,
        	new AsyncFacebookRunner.RequestListener() {
				
				@Override
				public void onComplete(String response) 
				{
					Log.i("FacebookAndroidGLSocialLib", "Received Response = " + response);

					try
					{
						// Parsed only to check for an error_code field
						JSONObject jsonResponse = ((JSONObject) new JSONTokener(response).nextValue());
						if(!jsonResponse.has("error_code"))
						{
							// The second log line appears only after the native handler has
							// returned, since the JNI call runs synchronously on this thread.
							Log.d("FacebookAndroidGLSocialLib", "Before nativefbdataload in get user data!");
							nativeOnFBDataLoad(response);
							Log.d("FacebookAndroidGLSocialLib", "Back into Java from native on fb data in get user data!");
						}
						else
						{
							Log.w("FacebookAndroidGLSocialLib", "Error in GetUserData Request: " + jsonResponse.getString("error"));
							nativeOnFBFailWithError();
						}
					}
					catch(JSONException e)
					{
						Log.w("FacebookAndroidGLSocialLib", "Error when tokenizing json response: " + e.toString());
						nativeOnFBFailWithError();
					}
				}
				
				@Override
				public void onFileNotFoundException() {
					Log.w("FacebookAndroidGLSocialLib", "FileNotFoundException in GetUserData");
					nativeOnFBFailWithError();
				}
				
				@Override
				public void onFacebookError(FacebookError e) {
					Log.w("FacebookAndroidGLSocialLib", "FacebookError in GetUserData:" + e.toString());
					nativeOnFBFailWithError();
				}
				
				@Override
				public void onIOException() {
					Log.w("FacebookAndroidGLSocialLib", "IOException in GetUserData");
					nativeOnFBFailWithError();
				}
				
				@Override
				public void onMalformedURLException() {
					Log.w("FacebookAndroidGLSocialLib", "MalformedURLException in GetUserData");
					nativeOnFBFailWithError();
				}
			}, 
		null);
	}
	
	/**
	 * Does nothing if the client already exists or no app id is set yet, so repeated calls do
	 * nothing further and SetAppId must come first.
	 */
	public static void Init()
	{
		Log.d("FacebookAndroidGLSocialLib -------------", "Init()");
	
		if(s_instance.facebook == null && s_appId!=null)
		{
			s_instance.facebook = new Facebook(s_appId);
			s_instance.permissions = new String[]{}; 
			s_instance.asyncRunner = new AsyncFacebookRunner(s_instance.facebook);
			
			// When the stored token and expiry do not make a valid session, they are wiped from
			// preferences, though LoadAuth has already copied them into the client.
			if(!LoadAuth())
			{
				//Could not reload session, so delete it.
				ClearAuth();
			}
			
		}
	}
	
	/**
	 * Opens the apprequests dialog, with friends as the recipient list and message as the request
	 * text. Outcomes are only logged and native code gets no callback. It shows UI on the stored
	 * context, so it belongs on the main thread, where InviteFriends_facade runs it.
	 */
	public static void InviteFriends(String friends, String message)
	{
		Bundle bundle = new Bundle();
		Log.i("FacebookAndroidGLSocialLib", "InviteFriends() to: " + friends);
		Log.i("FacebookAndroidGLSocialLib", "InviteFriends() msg: " + message);
		bundle.putString("to", friends);
		bundle.putString("message", message);
		s_instance.facebook.dialog(s_instance.context, "apprequests", bundle, new Facebook.DialogListener()
		{
			@Override
			public void onComplete(Bundle values)
			{
				// Bundle.getString returns null when no request id came back; the value is only
				// logged.
				String requestId = values.getString("request");
				Log.i("FacebookAndroidGLSocialLib", "InviteFriends() Posted properly to inviteFriends, requestId: " + requestId);
			}
			
			@Override
			public void onFacebookError(FacebookError e)
			{
				Log.i("FacebookAndroidGLSocialLib", "InviteFriends() FacebookError while trying to post to dialog: " + e.toString());
			}
			
			@Override
			public void onError(DialogError e)
			{
				Log.i("FacebookAndroidGLSocialLib", "InviteFriends() DialogError while trying to post to dialog: " + e.toString());
			}
			
			@Override
			public void onCancel()
			{
				Log.i("FacebookAndroidGLSocialLib", "InviteFriends() User Cancelled to post to dialog");
			}
		});
	}
	
	/*
	 * Runs InviteFriends on the main thread
	 */
	public static void InviteFriends_facade(final String friends, final String message)
	{
		// A new Handler on the main looper queues the call, so this returns at once and the dialog
		// opens later on the UI thread, whichever thread native code called from.
		Log.i("FacebookAndroidGLSocialLib", "InviteFriends_facade()");
		(new Handler(Looper.getMainLooper())).post(new Runnable() 
		{ 
            public void run() 
            {  
            	InviteFriends(friends, message); 
            } 
        }); 
	}
	
	/**
	 * False before Init has built the client; after that the answer is the client's own session
	 * check, which reflects whatever LoadAuth or the last login set.
	 */
	public static boolean IsLoggedIn()
	{
        if(s_instance.facebook == null)
        { 
            Log.d("FacebookAndroidGLSocialLib", "IsLoggedIn() m_facebook null!");
            return false;
        }
        else
        {
            return s_instance.facebook.isSessionValid();
        }
	}
	
	/**
	 * Overwrites the client's token and expiry with the stored values, then returns the client's
	 * validity check; with nothing stored, the token is null and the expiry is 0.
	 */
	private static boolean LoadAuth() {
        Log.d("FacebookAndroidGLSocialLib", "LoadAuth()");
        SharedPreferences sharedPreferences = s_instance.context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        s_instance.facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
        s_instance.facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
        return s_instance.facebook.isSessionValid();
    }
	
	/**
	 * Tries the saved session first: if it is valid, native code hears of success at once and no
	 * dialog is shown. Otherwise it starts authorization for three permissions and reports the
	 * outcome through the listener. It is normally reached through Login_facade on the main
	 * thread.
	 */
	public static void Login()
	{
		if(LoadAuth())
		{
			Log.i("FacebookAndroidGLSocialLib", "Loaded session.");
			nativeOnFBDialogDidComplete();
		}
		else
		{
			Log.d("FacebookAndroidGLSocialLib", "Login()");
			String[] perms = {"publish_stream", "offline_access", "read_stream"};
			
			// -1 forces the dialog instead of single sign-on
			s_instance.facebook.authorize(s_instance.activity,perms, -1, new Facebook.DialogListener()
			{
				@Override
				public void onComplete(Bundle values)
				{
					// The token is checked only for logging; SaveAuth reads the token from the
					// client, not from values.
					String token = values.getString("access_token");
					if(token != null)
					{
						Log.i("FacebookAndroidGLSocialLib", "ACCESS_TOKEN received.");
					}
					
					Log.i("FacebookAndroidGLSocialLib", "Authorization successful.");
					
					//Save the access token for future use
					if(SaveAuth())
					{
						Log.i("FacebookAndroidGLSocialLib", "Authorization saved.");
					}
					else
					{
						Log.w("FacebookAndroidGLSocialLib", "Could not save authorization.");
					}
					// Success is reported even when SaveAuth failed; the session then exists only
					// in the client until the next LoadAuth overwrites it.
					nativeOnFBDialogDidComplete();
				}
				
				@Override
				public void onFacebookError(FacebookError e)
				{
					Log.w("FacebookAndroidGLSocialLib", "FacebookError while authorizing:" + e.toString());
					// Errors and cancellation all map to the same DidNotComplete callback, so
					// native code cannot tell them apart.
					nativeOnFBDialogDidNotComplete();
				}
				
				@Override
				public void onError(DialogError e)
				{
					Log.w("FacebookAndroidGLSocialLib", "DialogError while authorizing:" + e.toString());
					nativeOnFBDialogDidNotComplete();
				}
				
				@Override
				public void onCancel() 
				{
					Log.i("FacebookAndroidGLSocialLib", "User Canceled Authorization");
					nativeOnFBDialogDidNotComplete();
				}
			});
		}
	}
	
	/*
	 * Runs Login on the main thread
	 */
	public static void Login_facade()
	{
		// Posting returns at once, so the caller learns the result only through the later
		// DialogDidComplete or DialogDidNotComplete callback.
		Log.d("FacebookAndroidGLSocialLib", "Login_facade()");
		(new Handler(Looper.getMainLooper())).post(new Runnable() 
		{ 
            public void run() 
            {  
            	Login(); 
            } 
        }); 
	}
	
	/*
	 * Clears the saved session and logs out on the main thread
	 */
	public static void Logout()
	{
		// ClearAuth runs before the client's logout, so the preferences no longer hold the token
		// even if logout throws one of the caught exceptions.
		Log.d("FacebookAndroidGLSocialLib", "Logout_facade()");
		(new Handler(Looper.getMainLooper())).post(new Runnable() 
		{
			public void run() 
            {  
            	Log.d("FacebookAndroidGLSocialLib", "Logout()");
            	ClearAuth();
            	
            	try
            	{
            		s_instance.facebook.logout(s_instance.context);
            	}
            	catch (MalformedURLException e)
            	{
            		// Either failure is only logged, and the success log line below still runs.
            		Log.e("Error","onCancel-MURLE");
            	}
            	catch (IOException e)
            	{
            		Log.e("Error","onCancel-IOE");
            	}
            	Log.d("FacebookAndroidGLSocialLib", "Logged out successfully");
            }
		});		
	}
	
	/**
	 * Does a post to my wall using dialog, requires user to approve the publishing of this post to the wall
	 */
	public static void PostToWall(final String message, final String link, final String title, final String photoUrl, final String caption)
	{
		// The caption is fixed; the last argument is sent as the description
		
		Log.d("FacebookAndroidGLSocialLib", "postToWall()");
		Log.d("FacebookAndroidGLSocialLib", "postToWall() msg: " + message);
		Log.d("FacebookAndroidGLSocialLib", "postToWall() link: " + link);
		Log.d("FacebookAndroidGLSocialLib", "postToWall() title: " + title);
		Log.d("FacebookAndroidGLSocialLib", "postToWall() pictureUrl: " + photoUrl);
		Log.d("FacebookAndroidGLSocialLib", "postToWall() description: " + caption);
		
		Log.i("FacebookAndroidGLSocialLib", "PostToWall blah1");
		Bundle params = new Bundle();
		// These keys fill the feed dialog's fields; the caption argument is sent under
		// description, while the caption key always gets the fixed text below.
		params.putString("app_id", s_appId);
		params.putString("link", link);
		params.putString("name", title);
		params.putString("picture", photoUrl);
		
		params.putString("caption", "by Solsatra");
		params.putString("description", caption);
		params.putString("message", message);
		Log.i("FacebookAndroidGLSocialLib", "PostToWall blah2");
		// Outcomes are only logged and native code gets no callback. An onComplete without post_id
		// is logged as not posted, so completion alone does not mean a post exists.
		s_instance.facebook.dialog(s_instance.context, "feed", params, new Facebook.DialogListener()
		{
			@Override
			public void onComplete(Bundle values)
			{
				String postId = values.getString("post_id");
				if (postId != null)
				{
					Log.i("FacebookAndroidGLSocialLib", "PostToWall Posted properly, postId: " + postId);
				}
				else
				{
					Log.i("FacebookAndroidGLSocialLib", "PostToWall Did not post");
				}
			}
			
			@Override
			public void onFacebookError(FacebookError e)
			{
				Log.i("FacebookAndroidGLSocialLib", "PostToWall FacebookError while trying to post to dialog: " + e.toString());
			}
			
			@Override
			public void onError(DialogError e)
			{
				Log.i("FacebookAndroidGLSocialLib", "PostToWall DialogError while trying to post to dialog: " + e.toString());
			}
			
			@Override
			public void onCancel()
			{
				Log.i("FacebookAndroidGLSocialLib", "PostToWall User Cancelled to post to dialog");
			}
		});
	}
	
	/**
	 *  Does a post to my wall using dialog, requires user to approve the publishing of this post to the wall - runs on the main thread
	 */
	public static void PostToWall_facade(final String message, final String link, final String title, final String photoUrl, final String caption)
	{
		Log.d("FacebookAndroidGLSocialLib", "PostToWall_facade()");
		Log.i("FacebookAndroidGLSocialLib", "PostToWall_facade blah blah");
		(new Handler(Looper.getMainLooper())).post(new Runnable() 
		{ 
            public void run() 
            {  
            	PostToWall(message, link, title, photoUrl, caption); 
            } 
        }); 
	}
	
	/**
	 * Posts to the feed of the given user without a dialog
	 */
	public static void PostToFriendsWall(final String uid, final String message, final String link, final String title, final String photoUrl, final String caption)
	{
		// Sends a POST straight to uid/feed through the async runner, with no user confirmation
		// step. It uses the same fields as PostToWall, including the fixed caption and the caption
		// argument as description, and results are only logged.
		Log.d("FacebookAndroidGLSocialLib", "PostToFriendsWall()");
		Log.d("FacebookAndroidGLSocialLib", "PostToFriendsWall() uid: " + uid);
		// uid must not be null, because equals is called on it; the value "me" targets the user's
		// own feed.
		if(uid.equals("me"))
			Log.d("FacebookAndroidGLSocialLib", "This is actually post to wall without dialog, not post to friends' wall :P");
		Log.d("FacebookAndroidGLSocialLib", "PostToFriendsWall() msg: " + message);
		Log.d("FacebookAndroidGLSocialLib", "PostToFriendsWall() link: " + link);
		Log.d("FacebookAndroidGLSocialLib", "PostToFriendsWall() title: " + title);
		Log.d("FacebookAndroidGLSocialLib", "PostToFriendsWall() pictureUrl: " + photoUrl);
		Log.d("FacebookAndroidGLSocialLib", "PostToFriendsWall() description: " + caption);
		
		Bundle params = new Bundle();
		params.putString("app_id", s_appId);
		params.putString("link", link);
		params.putString("name", title);
		params.putString("picture", photoUrl);
		
		params.putString("caption", "by Solsatra");
		params.putString("description", caption);
		params.putString("message", message);
		
		String access_token = s_instance.facebook.getAccessToken();
		// The token goes into the path as a query string while the post fields travel in params;
		// for example, uid 123 and token t give the path 123/feed?access_token=t.
		s_instance.asyncRunner.request(uid + "/feed" + "?access_token=" + access_token, params, "POST", new AsyncFacebookRunner.RequestListener()
		{
			@Override
			public void onFileNotFoundException()
			{
				Log.w("FacebookAndroidGLSocialLib", "FileNotFoundException in PostToFriendsWall");
			}
			
			@Override
			public void onComplete(String s)
			{
				Log.i("FacebookAndroidGLSocialLib", "Yeah string: " + s);
			}
			
			@Override
			public void onIOException()
			{
				Log.w("FacebookAndroidGLSocialLib", "IOException in PostToFriendsWall");
			}
			
			@Override
			public void onFacebookError(FacebookError error)
			{
				Log.w("FacebookAndroidGLSocialLib", "FacebookError in PostToFriendsWall:" + error.toString());
			}
			
			@Override
			public void onMalformedURLException()
			{
				Log.w("FacebookAndroidGLSocialLib", "MalformedURLException in PostToFriendsWall");
			}

		}, null);
	}
	
	/**
	 * Runs PostToFriendsWall on the main thread
	 */
	public static void PostToFriendsWall_facade(final String uid, final String message, final String link, final String title, final String pictureUrl, final String description)
	{
		// The parameter names differ from PostToFriendsWall's but are passed in the same order, so
		// pictureUrl arrives as photoUrl and description arrives as caption.
		Log.d("FacebookAndroidGLSocialLib", "PostToFriendsWall_facade()");
		(new Handler(Looper.getMainLooper())).post(new Runnable() 
		{ 
            public void run() 
            {  
            	PostToFriendsWall(uid, message, link, title, pictureUrl, description); 
            } 
        }); 
	}
	
	/**
	 * Writes the client's current token and expiry under TOKEN and EXPIRES and returns commit's
	 * result, which is true once they reach storage.
	 */
	static boolean SaveAuth() {
        Log.d("FacebookAndroidGLSocialLib", "SaveAuth()");
        SharedPreferences.Editor editor = s_instance.context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN, s_instance.facebook.getAccessToken());
        editor.putLong(EXPIRES, s_instance.facebook.getAccessExpires());
        return editor.commit();
    }
	
	/**
	 * Only stores the id; it takes effect at the next Init that still finds facebook null, so
	 * changing it after Init leaves the existing client untouched.
	 */
	public static void SetAppId(String appId)
	{
		Log.d("FacebookAndroidGLSocialLib", "SetAppId()" + appId);
		s_appId = appId;
	}
	
	//Native location
	public static native void nativeInit();
	/**
	 * Implemented in native code; nativeOnFBDataLoad receives the response body verbatim, and the
	 * other callbacks carry no data.
	 */
	public static native void nativeOnFBDataLoad(String response);
	public static native void nativeOnFBFailWithError();
	/**
	 * Login fires DidComplete for a usable session, whether loaded from storage or newly
	 * authorized, and DidNotComplete for any failure or cancellation.
	 */
	public static native void nativeOnFBDialogDidComplete();
	public static native void nativeOnFBDialogDidNotComplete();

}
