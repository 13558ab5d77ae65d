/*
 * Shows the remote fetch settings of a UserAccount, meaning the number per cycle and the async,
 * enabled and debug switches, and writes them back when Save is pressed. The controls are filled
 * once in onCreate from that account object. Save validates the input, sets each value, saves the
 * account and closes the activity.
 */
package com.zalvania.xgate.ui.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.XGateActivity;

public class RemoteFetchConfigActivity extends XGateActivity {

    UserAccount userAccount = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.remote_fetch_config);

        userAccount = new UserAccount();

        final EditText rsf_fetchnum = (EditText) findViewById(R.id.rsf_fetchnum);
        final ToggleButton rsf_async = (ToggleButton) findViewById(R.id.rsf_async);
        final ToggleButton rsf_enabled = (ToggleButton) findViewById(R.id.rsf_enabled);
        final ToggleButton rsf_debuginfo = (ToggleButton) findViewById(R.id.rsf_debuginfo);

        rsf_fetchnum.setText("" + userAccount.getRemoteFetchNum() );
        rsf_async.setChecked(userAccount.isRemoteFetchAsync());
        rsf_enabled.setChecked(userAccount.isRemoteFetchEnabled());
        rsf_debuginfo.setChecked(userAccount.isRemoteFetchDebug());


        Button rsf_save = (Button) findViewById(R.id.rsf_save);
        rsf_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty number is rejected only when remote fetch is turned on, and the dialog
                // leaves the activity open.
                if (rsf_fetchnum.getText().toString().length() == 0 && rsf_enabled.isChecked()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            RemoteFetchConfigActivity.this).create();

                    // Setting Dialog Title
                    alertDialog.setTitle("Error");

                    // Setting Dialog Message
                    alertDialog.setMessage("Please enter a number per cycle.");

                    // Showing Alert Message
                    alertDialog.show();
                } else {
                    // The enabled flag is set on the account object before the number is parsed,
                    // but it reaches storage only through the save call below.
                    userAccount.setRemoteFetchEnabled(rsf_enabled.isChecked());
                    // With the field empty, the stored number is left as it was. Example: fetching
                    // off and an empty field saves only the switches.
                    if (rsf_fetchnum.getText().toString().length() > 0) {
                        try {
                            userAccount.setRemoteFetchNum(Integer.parseInt(rsf_fetchnum.getText().toString()));
                        } catch (NumberFormatException e) { // too large for an int: nothing is saved
                            new AlertDialog.Builder(RemoteFetchConfigActivity.this).setTitle("Error").setMessage("Please enter a number per cycle.").show();
                            return;
                        }
                    }
                    userAccount.setRemoteFetchAsync(rsf_async.isChecked());
                    userAccount.setRemoteFetchDebug(rsf_debuginfo.isChecked());
                    userAccount.save();

                    RemoteFetchConfigActivity.this.finish();
                }




            }
        });
    }

}
