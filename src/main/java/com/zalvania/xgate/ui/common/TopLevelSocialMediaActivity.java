/*
 * Shows two tappable entries that open SocialMediaEntryActivity in FACEBOOK_MODE or TWITTER_MODE
 * through the "MODE" extra. Before opening, each tap checks the shared preferences its mode
 * depends on. When a setting is absent, it shows a toast pointing to the settings instead.
 */
package com.zalvania.xgate.ui.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;

public class TopLevelSocialMediaActivity extends XGateActivity 
{ 
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {  
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.social_media_toplevel);
    
    // Both listeners read from this at click time, so they see settings changed after the screen
    // opened.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
    
    RelativeLayout fb_container = (RelativeLayout)findViewById(R.id.fb_container);
    fb_container.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // A null default detects a key that was never set; an empty stored string counts as
        // configured.
        if (preferences.getString("fb_email", null) == null)
        {
          Toast.makeText(TopLevelSocialMediaActivity.this, "Please configure Facebook in Social Media Settings.", Toast.LENGTH_SHORT).show();
        }
        else if (preferences.getString("fb_password", null) == null)
        {
          Toast.makeText(TopLevelSocialMediaActivity.this, "Please enter your Facebook password in Social Media Settings.", Toast.LENGTH_SHORT).show();
        }
        else
        {
          Intent intent = new Intent();
          // SocialMediaEntryActivity reads this extra in onCreate to pick its layout, length limit
          // and sending path.
          intent.putExtra("MODE", SocialMediaEntryActivity.FACEBOOK_MODE);
          intent.setClass(TopLevelSocialMediaActivity.this, SocialMediaEntryActivity.class);
          TopLevelSocialMediaActivity.this.startActivity(intent);
        }
      }
    });
    
    RelativeLayout tw_container = (RelativeLayout)findViewById(R.id.tw_container);
    tw_container.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // A missing twitter_connect key reads as false and is treated as not configured.
        if (!preferences.getBoolean("twitter_connect", false))
        {
          Toast.makeText(TopLevelSocialMediaActivity.this, "Please configure Twitter in Social Media Settings.", Toast.LENGTH_SHORT).show();
        }
        else
        {
          Intent intent = new Intent();
          intent.putExtra("MODE", SocialMediaEntryActivity.TWITTER_MODE);
          intent.setClass(TopLevelSocialMediaActivity.this, SocialMediaEntryActivity.class);
          TopLevelSocialMediaActivity.this.startActivity(intent);
        }
      }
    });
  }
}
