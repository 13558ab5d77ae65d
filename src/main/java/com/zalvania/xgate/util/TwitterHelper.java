package com.zalvania.xgate.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalvania.xgate.XGateApplication;

import java.net.URI;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.TwitterException;

/**
 * Drives the Twitter pin-based OAuth sign in and reports the result to the SocialMediaCallback.
 */
public class TwitterHelper {

	private TwitterView webView = null;
	private Context context = null;
	private SocialMediaCallback delegate = null;
	
	public TwitterHelper(Context context, SocialMediaCallback delegate){
		super();
		this.context = context;
		this.delegate = delegate;
	}
	
	/*
	 *	this start the process to open the webview
	 *	for twitter authentication. 
	 *	after authenticating the site will give us a code
	 *	that will need input to be entered 
	 *	this code will be parsed and sent to twitter
	 *	wee then get a token which we can use to log in from now on.
	 */
	public void connect(){
		
		AsyncTask<Void, Void, Void> connect = new AsyncTask<Void, Void, Void>(){
			
			boolean connected = false;
			private URI url = null;

			@Override
			protected Void doInBackground(Void... params) {
				try{
					// "oob" asks for a pin shown on the page instead of a redirect back to the
					// app, which is why a pin entry dialog follows.
					oauthClient = new OAuthSignpostClient(Config.getTwitterKey(), Config.getTwitterSecret(), "oob");
					url = oauthClient.authorizeUrl();
					connected = true; 
				}catch(TwitterException t){
					t.printStackTrace();
				}
				return  null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if(connected){
					// url is set only when connected is true, so url.toString() cannot be reached
					// while url is null.
					webViewDialog(url.toString(), 0); //0 is get pin
				}else{
					Toast.makeText(context, "Access to twitter failed.  Please connect to the Internet and  make sure date & time is set to automatic in your Android settings", Toast.LENGTH_SHORT).show();
					delegate.twitterFailed();
				}
				super.onPostExecute(result);
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			};
		};
		
		// The thread pool executor lets this run in parallel with other AsyncTasks instead of
		// waiting behind them on the serial executor.
		connect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	/*
	 *	this will load the web page that will handle the authentication business
	 *	of twitter.
	 */
	private void webViewDialog(String authorizationURL, final int type){
		LinearLayout vwParentLayout = new LinearLayout(context);
		vwParentLayout.setMinimumWidth(200);
		vwParentLayout.setMinimumHeight(320);
		webView = new TwitterView(context);
		webView.setMinimumWidth(200);
		webView.setMinimumHeight(380);
		// The authorization page needs JavaScript, and the plain WebViewClient keeps its links
		// inside this view.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(authorizationURL);
		vwParentLayout.addView(webView);
		
		AlertDialog.Builder webDialog = new AlertDialog.Builder(context);
		// Not cancelable, so the dialog can only be left through its buttons and the flow always
		// reaches a callback or the next step.
		webDialog.setCancelable(false);
		webDialog.setView(vwParentLayout)
		.setTitle("Twitter Authentication")
		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int which) {
			 // Only type 0 (get pin) moves on to pin entry; any other type just closes the dialog.
			 if(type == 0){
				//	ask the user for the pin shown on the twitter page.
				 twitterPinCodeDialog();
				 dialog.dismiss();
			 }
		 }
		}).show();
	}
	
	/*
	 *	Asks for the pin code and exchanges it for an access token.
	 */
	private void twitterPinCodeDialog(){
		LinearLayout vwParentLayout = new LinearLayout(context);
		vwParentLayout.setGravity(Gravity.CENTER);
		final EditText editPinCode = new EditText(context);
		editPinCode.setGravity(Gravity.CENTER);
		editPinCode.setHint("Pin Code");
		editPinCode.setWidth(300);
		// Brings up a numeric keypad, since the pin is entered by digits.
		editPinCode.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		vwParentLayout.addView(editPinCode);
		
		AlertDialog.Builder pinBuilder = new AlertDialog.Builder(context);
		pinBuilder.setCancelable(false);
		pinBuilder.setView(vwParentLayout)
		.setTitle("Twitter Pin Code Entry")
		.setMessage("Please enter displayed twitter code into the field")
		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Empty input never starts the token exchange; the else branch reopens this dialog
				// instead.
				if(editPinCode.getText().toString() != null && !editPinCode.getText().toString().equals("")){
					final String text = editPinCode.getText().toString();
					
					/*
					 *	We will execute this on background and return the result on UI thread.
					 * 
					 */
					AsyncTask<Void, Void, Void> authenticate = new AsyncTask<Void, Void, Void>(){
						
						boolean success = false; //if this is true then we are authenticated.
						
						@Override
						protected Void doInBackground(Void... params) {
							try{
								// Runs off the UI thread, on the same oauthClient that connect()
								// created; the pin is only accepted against the request token
								// behind the page the user just saw.
								oauthClient.setAuthorizationCode(text);
								String [] accessToken = oauthClient.getAccessToken();
								
								Log.d("TWITTER", "Access token received");
							   //We will store in the preferences for the login.
								SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
								SharedPreferences.Editor editor = pref.edit();
								editor.putBoolean("twitter_connect", true);
								// Index 0 is stored as the token and index 1 as the token secret;
								// a later login reads these preference keys back.
								editor.putString("twitter_oauth_token", accessToken[0]);
								editor.putString("twitter_oauth_token_secret", accessToken[1]);
								// commit() writes synchronously, which is acceptable here because
								// this runs on a background thread.
								editor.commit();
								success = true;
							}catch(Exception e){
								e.printStackTrace();
								// Any exception, including a bad pin or a network error, ends in
								// the same failure toast and twitterFailed callback.
								success = false;
							}
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							
							if(success){
								delegate.twitterSuccess();
							}else{
								Toast.makeText(context, "Could not authenticate with Twitter", Toast.LENGTH_SHORT).show();
								delegate.twitterFailed();
							}
							
							super.onPostExecute(result);
						}
						
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
						}
						
					};
					
					authenticate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
				}else{
					Toast.makeText(context, "Pin code is required",Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					// A fresh dialog is built every time, so the user keeps being asked until a
					// pin is typed or Cancel is pressed.
					twitterPinCodeDialog();
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				delegate.twitterFailed();
			}
		}).show();
	}
	
	/**
	 * WebView that reports itself as a text editor so that
	 * editable fields in the page can receive keyboard input.
	 */
	private class TwitterView extends WebView {
	    public TwitterView(Context context) {
			super(context);
		 }

		@Override
	    public boolean onCheckIsTextEditor() {
	        return true;
	    }
	}
	
	/**
	 * Shared by connect() and the pin exchange; it is null until connect() has run its background
	 * step.
	 */
	protected OAuthSignpostClient oauthClient;	
	
}
