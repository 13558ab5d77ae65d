/*
 * Lets the user set the image width in pixels, whether images are resampled, and the image
 * quality, all kept in the app's default shared preferences. Each onResume seeds missing keys with
 * defaults ("150" pixels, resampling on, quality 60), shows the stored values, and attaches
 * listeners that commit every change straight away, so no save step is needed.
 */
package com.zalvania.xgate.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;

public class ImageSettingsActivity extends XGateActivity {

    private ToggleButton twitter_enabled = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settings_image);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
        final SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains("image_pixels"))
        {
            editor.putString("image_pixels", "150");
            editor.commit();

        }

        if (!preferences.contains("resample_images"))
        {
            editor.putBoolean("resample_images", true);
            editor.commit();

        }

        final EditText image_width_text = (EditText) findViewById(R.id.image_width_text);
        image_width_text.setText(preferences.getString("image_pixels", ""));
        image_width_text.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Each edit is stored as typed, without parsing, so clearing the field stores an
                // empty string.
                editor.putString("image_pixels", image_width_text.getText().toString());
                editor.commit();

            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        ToggleButton resample_enabled = (ToggleButton) findViewById(R.id.resample_enabled);
        resample_enabled.setChecked(preferences.getBoolean("resample_images", false));
        resample_enabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag rather than reading the toggle's own checked state.
                if (!preferences.getBoolean("resample_images", false)) {
                    editor.putBoolean("resample_images", true);
                } else {
                    editor.putBoolean("resample_images", false);
                }
                editor.commit();
            }
        });


        SeekBar image_quality = (SeekBar) findViewById(R.id.image_quality);
        if (!preferences.contains("image_quality")) {
            editor.putInt("image_quality", 60);
            editor.commit();
        }
        // The key was seeded just above, so the stored value is shown, 60 on the first run.
        image_quality.setProgress(preferences.getInt("image_quality", 15));
        image_quality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is committed on every change while dragging, not only when the touch
                // ends.
                editor.putInt("image_quality", progress);
                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
