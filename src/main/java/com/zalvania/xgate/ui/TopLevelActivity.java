/*
 * Home screen that sends the user to each feature of the app. onCreate reads the NO_SPLASH
 * preference and clears it, so it can suppress the splash for one launch only. onResume then
 * either starts the splash, once per process, or builds the menu. To build it, onResume checks the
 * account, starting the pop service or opening user settings. It then wires either a scrolling
 * list of tiles or a grid of image buttons, chosen by XGateApplication.APP_TYPE. Every tile or
 * button starts another activity through an explicit Intent, and some first check a configuration
 * or preference and show a dialog or toast instead.
 */
package com.zalvania.xgate.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.k9.activity.Accounts;
import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.ui.common.HelpActivity;
import com.zalvania.xgate.ui.common.SocialMediaEntryActivity;
import com.zalvania.xgate.ui.common.TopLevelSocialMediaActivity;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.ui.mail.TopLevelMailActivity;
import com.zalvania.xgate.ui.settings.SettingsTopLevelActivity;
import com.zalvania.xgate.ui.settings.UserSettingsActivity;
import com.zalvania.xgate.ui.weather.TopLevelWeatherActivity;
import com.zalvania.xgate.util.Config;

public class TopLevelActivity extends XGateActivity
{
	/**
	 * One-shot flag set in onCreate: false only when NO_SPLASH was true at creation time. onResume
	 * combines it with the process-wide SHOWED_SPLASH flag to decide whether to start
	 * SplashActivity.
	 */
	boolean showSplash = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before super.onCreate and setContentView install
        // the content, so this call must stay first.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.top_level);
        // NO_SPLASH is read and then immediately reset to false. A true value therefore suppresses
        // the splash for this one creation only, and the next fresh creation defaults back to
        // allowing it. commit writes synchronously, so the reset is stored before onResume runs.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        showSplash = !sharedPreferences.getBoolean("NO_SPLASH", false);
        editor.putBoolean("NO_SPLASH", false);
        editor.commit();
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
        // SHOWED_SPLASH lives on the application class, so it survives this activity being
        // recreated. The splash is started at most once per process, and only if this creation was
        // not asked to skip it. When the splash is started, the rest of the menu setup is skipped;
        // the onResume that runs on returning to this screen takes the else path.
        if(!XGateApplication.SHOWED_SPLASH && showSplash) {
        	XGateApplication.SHOWED_SPLASH = true;
        	Intent intent = new Intent();
        	intent.setClass(this, SplashActivity.class);
        	startActivity(intent);
        }else {
            // A new UserAccount is built on every resume, so edits made in user settings show up
            // when the user comes back. The predict-wind listeners below capture this instance, so
            // they use the values read at this resume, not at click time.
            UserAccount account = new UserAccount();
		    // An unconfigured account sends the user to UserSettingsActivity. The menu below is
		    // still wired either way, because the layout branch sits outside this if/else.
		    if (!account.isConfigured())
	        {
		       	Intent intent = new Intent();
            	intent.setClass(this, UserSettingsActivity.class);
            	startActivity(intent);
	        }else {
		        // The account name label is filled only for a configured account, and the pop
		        // service is started only in that case as well.
		        TextView accountNameText = (TextView) findViewById(R.id.account_name_text);
		        accountNameText.setText(account.getUsername());
		        ((XGateApplication)XGateApplication.CONTEXT).startPopService();
	        }         
        
	        // Non-IRIDIUM app types use the scrolling tile list and IRIDIUM uses the image-button
	        // grid. Each branch makes its own layout visible and hides the other one.
	        if (XGateApplication.APP_TYPE != XGateApplication.XGateAppType.IRIDIUM) {
		        ScrollView listContainer = (ScrollView) findViewById(R.id.list_container);
	        	listContainer.setVisibility(View.VISIBLE);
		        LinearLayout iridiumGrid = (LinearLayout) findViewById(R.id.iridium_grid);
	        	iridiumGrid.setVisibility(View.GONE);
		        
		        final RelativeLayout phoneContainer = (RelativeLayout) findViewById(R.id.phone_container);
		        
		        // Checks off the UI thread whether the phone feature is installed, then shows or
		        // hides the phone tile on the UI thread. The result travels from doInBackground to
		        // onPostExecute through the installed field.
		        AsyncTask<Void, Void, Void> checkPhoneInstalledTask = new AsyncTask<Void,Void, Void>() {

			    	boolean installed = false;
			    		        	
					@Override
					protected Void doInBackground(Void... params) {
						// Any exception from the check is printed and leaves installed at false,
						// which hides the phone tile.
						try {
							installed = XGateApplication.checkPhoneInstalled(TopLevelActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
	
					@Override
					protected void onPostExecute(Void result) {
						// If installed, the tile is shown and clicking it calls
						// XGateApplication.startPhone. Otherwise it is set to GONE, so a tile
						// shown on an earlier resume disappears if the check now fails.
						if(installed) {
				        	phoneContainer.setVisibility(View.VISIBLE);
				        	phoneContainer.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									XGateApplication.startPhone(TopLevelActivity.this);
								}
							});        	
			       		}else {
			       			phoneContainer.setVisibility(View.GONE);
			       		}
						super.onPostExecute(result);
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}
		    	};
		        
	        	// THREAD_POOL_EXECUTOR lets this check run in parallel instead of waiting behind
	        	// other tasks on AsyncTask's default serial executor.
	        	checkPhoneInstalledTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		        
		        RelativeLayout socialMediaContainer = (RelativeLayout) findViewById(R.id.social_media_container);
		        socialMediaContainer.setOnClickListener(new View.OnClickListener()
		        {
		            public void onClick(View v)
		            {
			        	Intent intent = new Intent();
		            	intent.setClass(TopLevelActivity.this, TopLevelSocialMediaActivity.class);
		            	startActivity(intent);	
		            }
		        });
		        
		        RelativeLayout weatherContainer = (RelativeLayout) findViewById(R.id.weather_container);
		        // This branch only runs when APP_TYPE is not IRIDIUM. Only the XGATE type
		        // therefore reaches the click listener here, and every other type hides the
		        // weather tile.
		        if( XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM || 
		        		XGateApplication.APP_TYPE == XGateApplication.XGateAppType.XGATE) {
		        	weatherContainer.setOnClickListener(new View.OnClickListener()
		        	{
		            	public void onClick(View v)
		            	{
		            	   	Intent intent = new Intent();
			            	intent.setClass(TopLevelActivity.this, TopLevelWeatherActivity.class);
			            	startActivity(intent);		            	
		            	}
		        	});
		        }else {
		        	weatherContainer.setVisibility(View.GONE);
		        }

		        RelativeLayout predictWindContainer = (RelativeLayout) findViewById(R.id.predict_wind_container);
		        predictWindContainer.setOnClickListener(new View.OnClickListener()
		        {
		            public void onClick(View v)
		            {
		            	// If the application reports the external app as configured, it is opened
		            	// through an explicit ComponentName with the credentials as extras.
		            	// Otherwise the application shows its own dialog for this case.
		            	boolean installed = ((XGateApplication)XGateApplication.CONTEXT)
	            									.checkPredictWindConfig(TopLevelActivity.this);

		            	if(installed) {
			            	Intent intent = new Intent();
			            	intent.setComponent(new ComponentName("com.predictwind.offshore", 
			            								"com.predictwind.offshore.external.MailCredentials"));
			            	String user = account.getUsername();
			            	String domain = account.getDomain();
			            	// The username extra joins username and domain with "@". For example,
			            	// username "u1" and domain "d1" give "u1@d1".
			            	intent.putExtra("username",	user + "@" + domain);
			            	intent.putExtra("password", account.getPassword());
			            	startActivity(intent);		            		
		            	}else {
			            	((XGateApplication)XGateApplication.CONTEXT).getPredictWindDialog(TopLevelActivity.this);
		            	}
		            }
		        });
		        
		        RelativeLayout sendImageContainer = (RelativeLayout) findViewById(R.id.send_image_container);
		        sendImageContainer.setOnClickListener(new View.OnClickListener()
		        {
		            public void onClick(View v)
		            {
		            	// Copies each field of the app's UserAccount into the UserAccount type
		            	// used by the Accounts activity. The copy is published through the static
		            	// DEFAULT_USER_ACCOUNT, together with APP_DOMAIN. A fresh app UserAccount
		            	// is built here, so the copy reflects the settings at click time. Both
		            	// statics are assigned before startActivity, so they are in place when
		            	// Accounts starts.
		            	com.melletix.k9.xgate.UserAccount k9useraccount = new com.melletix.k9.xgate.UserAccount();
	            		UserAccount userAccount = new UserAccount();
	            		k9useraccount.setDomain(userAccount.getDomain());
	            		k9useraccount.setName(userAccount.getName());
	            		k9useraccount.setPassword(userAccount.getPassword());
	            		k9useraccount.setServerIp(userAccount.getServerIp());
	            		k9useraccount.setServerName(userAccount.getServerName());
	            		k9useraccount.setUsername(userAccount.getUsername());
	            		k9useraccount.setReplyTo(userAccount.getReplyTo());
	            		com.melletix.k9.xgate.UserAccount.DEFAULT_USER_ACCOUNT = k9useraccount;
	                    com.melletix.k9.xgate.UserAccount.APP_DOMAIN = XGateApplication.APP_DOMAIN;

	    		       	Intent intent = new Intent();
		            	// The compose extra is set to true. It is then read straight back from the
		            	// same Intent only to log its value.
		            	intent.putExtra("compose", true);
		            	
		            	boolean compose = intent.getBooleanExtra("compose", false);
		            	Log.d("@@@@", "Accounts.EXTRA_COMPOSE -->compose");
		            	Log.d("@@@@", "SET compose -->" + compose);
		            	
		            	intent.setClass(TopLevelActivity.this, Accounts.class);
	        			startActivity(intent);
		            }
		        });
		        
		        RelativeLayout settingsContainer = (RelativeLayout) findViewById(R.id.settings_container);
		        settingsContainer.setOnClickListener(new View.OnClickListener()
		        {
		            public void onClick(View v)
		            {
		    	       	Intent intent = new Intent();
		            	intent.setClass(TopLevelActivity.this, SettingsTopLevelActivity.class);
		            	startActivity(intent);
		            }
		        });
		        
		        // Opens ConnectionActivity in CONTROL_MODE, using the same "MODE" extra key that
		        // the web tile uses with WEB_MODE.
		        RelativeLayout connection_control_container = (RelativeLayout) findViewById(R.id.connection_control_container);
		        connection_control_container.setOnClickListener(new View.OnClickListener() {		        	
		        	@Override
		        	public void onClick(View v) {
	       	   	        Intent intent = new Intent();
	     				intent.putExtra("MODE", ConnectionActivity.CONTROL_MODE);
     					intent.setClass(TopLevelActivity.this, ConnectionActivity.class);
     					startActivity(intent);
		        	}
		        });
		        
		        // Router type 0 hides the connection-control tile and any other value shows it.
		        // Visibility is set both ways on every resume, so it follows router changes made
		        // while the user was away.
		        if( Config.getCurrentRouter().getRouterType() == 0) {
		        	connection_control_container.setVisibility(View.GONE);
		        }else {
		        	connection_control_container.setVisibility(View.VISIBLE);
		        }
		        
		        RelativeLayout mailContainer = (RelativeLayout) findViewById(R.id.mail_container);
		        mailContainer.setOnClickListener(new View.OnClickListener()
		        {
		            public void onClick(View v)
		            {
		            	Intent intent = new Intent();
		            	intent.setClass(TopLevelActivity.this, TopLevelMailActivity.class);
		            	startActivity(intent);
		            }
		        });
		        
		        TextView versionTxt = (TextView) findViewById(R.id.version_txt);
		        // The version label is the fixed word "Version" followed by
		        // XGateApplication.VERSION.
		        versionTxt.setText("Version " + XGateApplication.VERSION);
		        
		        TextView help_view = (TextView) findViewById(R.id.help_view);
		        
		        // Only IRIDIUM and SATFI replace the help label text. In this non-IRIDIUM branch
		        // only SATFI can match, and every other type keeps the text from the layout.
		        if( XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) {
		        	help_view.setText("Iridium Mail & Web Help");
		        }else if(XGateApplication.APP_TYPE == XGateApplication.XGateAppType.SATFI ) {
		        	help_view.setText("Sat-Fi Help");
		        }
		        
		        RelativeLayout web_container = (RelativeLayout) findViewById(R.id.web_container);
	        	web_container.setOnClickListener(new View.OnClickListener()
		        {
		        	public void onClick(View v)
		            {
		            	// checkXWebConfig decides between opening ConnectionActivity in WEB_MODE
		            	// and showing the application's web configuration dialog.
		            	boolean installed = ((XGateApplication)XGateApplication.CONTEXT).checkXWebConfig(TopLevelActivity.this);
		            	if(installed) {
		            		Intent intent = new Intent();
	            	   		intent.putExtra("MODE", ConnectionActivity.WEB_MODE);
	            	   		intent.setClass(TopLevelActivity.this, ConnectionActivity.class);
	            	   		startActivity(intent);		
		            	}else {
		            		((XGateApplication)XGateApplication.CONTEXT).getXWebDialog(TopLevelActivity.this);
		            	}
		            }
		        });
	        	
	           RelativeLayout help_container = (RelativeLayout) findViewById(R.id.help_container);
	           help_container.setOnClickListener(new View.OnClickListener(){
		            public void onClick(View v)
		            {
		            	Intent intent = new Intent();
		            	intent.setClass(TopLevelActivity.this, HelpActivity.class);
		            	startActivity(intent);
		            }
		        });
		    } 
	        
	        else {
		        // Grid branch, used only for the IRIDIUM app type: the grid is shown, the list is
		        // hidden, and the activity is locked to portrait. The sensor variant still allows
		        // upside-down portrait.
		        LinearLayout iridiumGrid = (LinearLayout) findViewById(R.id.iridium_grid);
	        	iridiumGrid.setVisibility(View.VISIBLE);
		        ScrollView listContainer = (ScrollView) findViewById(R.id.list_container);
	        	listContainer.setVisibility(View.GONE);

		        //-----------------------------------
		        // Set portrait mode
		        //-----------------------------------
		    	setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );

		        // Settings, weather, mail and help buttons start their activities unconditionally.
		        // Unlike the list branch, weather has no app-type check here.
		        ImageButton imageButtonSettings = (ImageButton) findViewById(R.id.imageButtonSettings);

		        imageButtonSettings.setOnClickListener(new View.OnClickListener()
		        {

		            public void onClick(View v)
		            {

		    	       	Intent intent = new Intent();
		            	intent.setClass(TopLevelActivity.this, SettingsTopLevelActivity.class);
		            	startActivity(intent);  
		            }
		        });
		        
		        ImageButton imageButtonWeather = (ImageButton) findViewById(R.id.imageButtonWeather);
		        imageButtonWeather.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {

		    	       	Intent intent = new Intent();
		            	intent.setClass(TopLevelActivity.this, TopLevelWeatherActivity.class);
		            	startActivity(intent);  
		            }
		        });
		        
		        ImageButton imageButtonMail = (ImageButton) findViewById(R.id.imageButtonMail);
		        imageButtonMail.setOnClickListener(new View.OnClickListener()
		        {

		            public void onClick(View v)
		            {
		            	Intent intent = new Intent();
		            	intent.setClass(TopLevelActivity.this, TopLevelMailActivity.class);
		            	startActivity(intent);  
		            }
		        });
		        
		        ImageButton imageButtonHelp = (ImageButton) findViewById(R.id.imageButtonHelp);
		        imageButtonHelp.setOnClickListener(new View.OnClickListener()		        	
		        {
		            public void onClick(View v)
		            {
    					Intent intent = new Intent();
     					intent.setClass(TopLevelActivity.this, HelpActivity.class);
     					startActivity(intent);                            	
		            }
		        });
		        
		        ImageButton imageButtonFacebook = (ImageButton) findViewById(R.id.imageButtonFacebook);
		        imageButtonFacebook.setOnClickListener(new View.OnClickListener() {		        	
					public void onClick(View v) {
						// The Facebook entry requires a non-null "fb_email" preference. If it is
						// missing, a toast asks the user to configure it and nothing is started.
						// The preferences object captured here is the one fetched at the start of
						// onResume.
						if(sharedPreferences.getString("fb_email", null) == null) {
							Toast.makeText(TopLevelActivity.this, "Please configure Facebook in Settings.", Toast.LENGTH_SHORT).show();
						}else {
                			Intent intent = new Intent();
                			intent.putExtra("MODE", SocialMediaEntryActivity.FACEBOOK_MODE);
            				intent.setClass(TopLevelActivity.this, SocialMediaEntryActivity.class);
            				startActivity(intent);
						}
					}
		        });
		        
		        ImageButton imageButtonWeb = (ImageButton) findViewById(R.id.imageButtonWeb);
		        imageButtonWeb.setOnClickListener(new View.OnClickListener()
		        {
		            public void onClick(View v)
		            {
		            	// Same web gate as the list tile: a configured web feature opens
		            	// ConnectionActivity in WEB_MODE, and otherwise the application's dialog
		            	// is shown.
		            	boolean installed = ((XGateApplication)XGateApplication.CONTEXT).checkXWebConfig(TopLevelActivity.this);
		            	if(installed) {
		            		Intent intent = new Intent();
	            	   		intent.putExtra("MODE", ConnectionActivity.WEB_MODE);
	            	   		intent.setClass(TopLevelActivity.this, ConnectionActivity.class);
	            	   		startActivity(intent);		
		            	}else {
		            		((XGateApplication)XGateApplication.CONTEXT).getXWebDialog(TopLevelActivity.this);
		            	}
		            }
		        });
		        
		        ImageButton predictWindButton = (ImageButton) findViewById(R.id.imageButtonPredictWind);
		        predictWindButton.setOnClickListener(new View.OnClickListener()
		        {
		            public void onClick(View v)
		            {
		            	// Same external launch as the list tile. The credentials come from the
		            	// account captured at resume time, and the application's dialog is shown
		            	// when the config check fails.
		            	boolean installed = ((XGateApplication)XGateApplication.CONTEXT)
    														.checkPredictWindConfig(TopLevelActivity.this);
		            	if(installed) {
			            	Intent intent = new Intent();
			            	intent.setComponent(new ComponentName("com.predictwind.offshore", 
			            										  "com.predictwind.offshore.external.MailCredentials"));
			            	String user = account.getUsername();
			            	String domain = account.getDomain();
			            	intent.putExtra("username",	user + "@" + domain);
			            	intent.putExtra("password", account.getPassword());
			            	startActivity(intent);
		            	}else {
			            	((XGateApplication)XGateApplication.CONTEXT).getPredictWindDialog(TopLevelActivity.this);
		            	}
		            }
		        });

		        // The connection button always opens CONTROL_MODE. Unlike the list tile, its
		        // visibility does not depend on the router type.
		        ImageButton imageButtonConnection = (ImageButton) findViewById(R.id.imageButtonConnection);		        
		        imageButtonConnection.setOnClickListener(new View.OnClickListener() {		        	
		        	@Override
		        	public void onClick(View v) {
	       	   	        Intent intent = new Intent();
	     				intent.putExtra("MODE", ConnectionActivity.CONTROL_MODE);
     					intent.setClass(TopLevelActivity.this, ConnectionActivity.class);
     					startActivity(intent);
		        	}
		        });
		        
		        ImageButton imageButtonTwitter = (ImageButton) findViewById(R.id.imageButtonTwitter);
		        imageButtonTwitter.setOnClickListener(new View.OnClickListener() {		        	
					public void onClick(View v) {
						// The Twitter entry is gated on the "twitter_connect" preference, which
						// defaults to false. So it stays blocked until that flag is saved as true.
						if(!sharedPreferences.getBoolean("twitter_connect", false)) { 
							Toast.makeText(TopLevelActivity.this, "Please configure Twitter in Settings.", Toast.LENGTH_SHORT).show();
						}else {
           	   	        	Intent intent = new Intent();
         					intent.putExtra("MODE", SocialMediaEntryActivity.TWITTER_MODE);
     						intent.setClass(TopLevelActivity.this, SocialMediaEntryActivity.class);
     						startActivity(intent);
						}
					}
		        });
		        
		        ImageButton imageButtonPhotos = (ImageButton) findViewById(R.id.imageButtonPhotos);
		        imageButtonPhotos.setOnClickListener(new View.OnClickListener()
		        {
		            public void onClick(View v)
		            {
		            	// Same account hand-off as the list's send-image tile: the fields are
		            	// copied into the other UserAccount type and the statics are set before
		            	// Accounts is started with compose true.
		            	com.melletix.k9.xgate.UserAccount k9useraccount = new com.melletix.k9.xgate.UserAccount();
	            		UserAccount userAccount = new UserAccount();
	            		k9useraccount.setDomain(userAccount.getDomain());
	            		k9useraccount.setName(userAccount.getName());
	            		k9useraccount.setPassword(userAccount.getPassword());
	            		k9useraccount.setServerIp(userAccount.getServerIp());
	            		k9useraccount.setServerName(userAccount.getServerName());
	            		k9useraccount.setUsername(userAccount.getUsername());
	            		k9useraccount.setReplyTo(userAccount.getReplyTo());
	            		
	            		com.melletix.k9.xgate.UserAccount.DEFAULT_USER_ACCOUNT = k9useraccount;
	                    com.melletix.k9.xgate.UserAccount.APP_DOMAIN = XGateApplication.APP_DOMAIN;
	    		       	Intent intent = new Intent();
		            	intent.putExtra("compose", true);
		            	
		            	boolean compose = intent.getBooleanExtra("compose", false);
		            	Log.d("@@@@", "Accounts.EXTRA_COMPOSE -->compose");
		            	Log.d("@@@@", "SET compose -->" + compose);
		            	
		            	intent.setClass(TopLevelActivity.this, Accounts.class);
	        			startActivity(intent);
		            }
		        });
		        
		        //-----------------------------------
		        // Set icon button text size for different screens
		        //-----------------------------------
          		// get screen width - unit : pixel
		        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();		 
		        // The raw width is in pixels. Dividing it by the density factor gives dp, so the
		        // text-size choice depends on physical width rather than pixel count.
		        Log.d("@@@@", "Screen width -->" + screenWidth);

	    		// get screen density scale factor
		        float screenDensity = this.getResources().getDisplayMetrics().density;
		        Log.d("@@@@", "Screen density -->" + screenDensity);

		        // get screen scaled_width - unit:  dp
		        float scaled_width = screenWidth / screenDensity;
		        Log.d("@@@@", "Screen scaled_width -->" + scaled_width);

		        // get appropriate text size in sp for the screen width
	    		int textSize = 8;
	    	
	    		// Width bands in dp: below 320 keeps 8, 320 up to 480 gives 11, 480 up to 720
	    		// gives 13, and 720 or more gives 17. For example, 1080 px at density 3.0 is 360
	    		// dp, which gives 11, and 1440 px at density 2.0 is 720 dp, which gives 17.
	    		if ( scaled_width >= 320  && scaled_width < 480 )
	    			textSize = 11 ;
	    		else if ( scaled_width >= 480  && scaled_width < 720 )
	    			textSize = 13 ;	    		
	    		else if ( scaled_width >= 720 )
	    			textSize = 17 ;	    		

	    		// The log label says dp, but the value is applied below as sp.
	    		Log.d("@@@@", "Screen text size (dp) -->" + textSize);

		        // Every button label gets the same size in sp, so the user's system font scale is
		        // applied on top of the width-based choice.
		        TextView textViewSetting = (TextView) findViewById(R.id.textViewSettings);		    
		        textViewSetting.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		        
		        TextView textViewWeather = (TextView) findViewById(R.id.textViewWeather);		    
		        textViewWeather.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

		        TextView textViewMail = (TextView) findViewById(R.id.textViewMail);		    
		        textViewMail.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

		        TextView textViewHelp = (TextView) findViewById(R.id.textViewHelp);		    
		        textViewHelp.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

		        TextView textViewFacebook = (TextView) findViewById(R.id.textViewFacebook);		    
		        textViewFacebook.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

		        TextView textViewWeb = (TextView) findViewById(R.id.textViewWeb);		    
		        textViewWeb.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

		        TextView textViewConnection = (TextView) findViewById(R.id.textViewConnection);		    
		        textViewConnection.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

		        TextView textViewTwitter = (TextView) findViewById(R.id.textViewTwitter);		    
		        textViewTwitter.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

		        TextView textViewPhotos = (TextView) findViewById(R.id.textViewPhotos);		    
		        textViewPhotos.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		        
		        TextView textViewPredictWind = (TextView) findViewById(R.id.textViewPredictWind);		    
		        textViewPredictWind.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		    }
        }
	}
}
