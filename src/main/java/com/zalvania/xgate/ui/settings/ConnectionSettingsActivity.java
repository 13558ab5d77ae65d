/*
 * Lets the user pick a router from Config.ROUTERS_IN_ORDER, edit its IP address, port, dial
 * number, device password and firewall rule, and save the edits as a modified copy attached to
 * that router. onCreate builds the router spinner and buttons. onResume places the spinner on the
 * current router and fills the fields through loadRouter. doSave reads the fields back, compares
 * them with the router's effective settings and stores a clone only when something differs.
 * Auto-detect runs another activity whose result narrows the spinner to the detected names, and
 * the didAutoDetect flag tells the spinner listener which list a position refers to.
 */
package com.zalvania.xgate.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.util.ArrayList;

public class ConnectionSettingsActivity extends XGateActivity {

    Context mContext;

    /**
     * Names in the same order as Config.ROUTERS_IN_ORDER, so without auto-detect a spinner
     * position is also an index into that list.
     */
    ArrayList<String>routerNames;

    /**
     * Router whose settings the fields show; loadRouter displays its modified copy when present,
     * and doSave compares against that copy and replaces it.
     */
    XGateRouter selectedRouter = null;

    /**
     * Stays false until the first onResume, and the router spinner listener ignores selections
     * while it is false.
     */
    boolean didLoad = false;
    private Spinner router_spinner;

    /**
     * Index into the four firewall choices built in loadRouter; loadRouter sets it from the router
     * and the firewall spinner listener sets it from the user's pick.
     */
    private int selectedFirewall = 0;

    private ArrayAdapter<String> routeradapter = null;
    /**
     * True while the spinner lists detectedRouterNames instead of routerNames.
     */
    boolean didAutoDetect = false;

    static final int AUTO_DETECT_REQUEST = 1;

    /**
     * Names returned by the auto-detect activity under the "routers" extra.
     */
    ArrayList<String>detectedRouterNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settings_connection);

        // Start from the router Config holds as current; onResume and loadRouter dereference it,
        // so it must not be null.
        selectedRouter = Config.getCurrentRouter();
        Log.d("@@@", "GET CURRENT ROUTER -->" + selectedRouter);

        mContext = this;

        routerNames = new ArrayList<String>();
        int count = 0;
        for (XGateRouter router : Config.ROUTERS_IN_ORDER ) {
            routerNames.add(router.getName());

            if ( router.equals(selectedRouter)) {
            }
            count++;
        }

        router_spinner = (Spinner) findViewById(R.id.router_spinner);
        // The spinner gets an array copy of routerNames, in list order.
        routeradapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, routerNames.toArray(new String[routerNames.size()]));
        routeradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        router_spinner.setAdapter(routeradapter);
        router_spinner.setOnItemSelectedListener(new RouterItemSelectedListener());

        Button autodetect_router_button = (Button) findViewById(R.id.autodetect_router_button);
        autodetect_router_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConnectionSettingsActivity.this, AutoDetectRouterActivity.class);
                startActivityForResult(intent, AUTO_DETECT_REQUEST);
            }
        });

        Button save_button = (Button) findViewById(R.id.save_button);
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();

            }
        });

        Button reset_button = (Button) findViewById(R.id.reset_button);
        reset_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refills the fields from the stored router, discarding any unsaved edits.
                loadRouter(selectedRouter);
            }
        });

        Button default_button = (Button) findViewById(R.id.default_button);
        default_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the modified copy makes loadRouter show the router's own values, and
                // storing the router in Config makes that choice current without pressing Save.
                selectedRouter.setModifiedSettings(null);
                Config.setCurrentRouter(selectedRouter);
                loadRouter(selectedRouter);
            }
        });

        EditText dial_no_text = (EditText) findViewById(R.id.dial_no_text);
        TextView dial_no_label = (TextView) findViewById(R.id.dial_no_label);
        // Iridium builds hide the dial number, but doSave still reads the hidden field, which
        // holds the value loadRouter put there.
        if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) {
            dial_no_text.setVisibility(View.GONE);
            dial_no_label.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onResume() {
        super.onResume();

        // Set before setSelection so the spinner listener acts on the selection made below.
        didLoad = true;

        int currentPos = 0;

        int count = 0;
        // The list entry with the same name takes over selectedRouter's modified settings, so
        // picking it later shows the saved edits, and its index becomes the spinner position; with
        // no match the position stays 0.
        for (XGateRouter xrouter : Config.ROUTERS_IN_ORDER ) {
            if ( xrouter.getName().equals( selectedRouter.getName() ) ) {
                xrouter.setModifiedSettings(selectedRouter.getModifiedSettings());
                currentPos = count;
                break;
            }
            count++;
        }
        // After auto-detect the spinner lists only the detected names: the router's place there, or
        // the first one found.
        if (didAutoDetect) {
            currentPos = Math.max(detectedRouterNames.indexOf(selectedRouter.getName()), 0);
        }

        Spinner router_spinner = (Spinner) findViewById(R.id.router_spinner);
        Log.d("@@@", "SET CURRENT ROUTER POS -->" + currentPos);
        router_spinner.setSelection(currentPos);

        routeradapter.notifyDataSetChanged();

        // Fills the fields directly as well, rather than depending on the spinner listener firing.
        loadRouter(selectedRouter);
    }

    /**
     * Android calls this before onResume when the auto-detect activity returns, so onResume then
     * positions the spinner in whichever list is set here. A result other than RESULT_OK leaves
     * the spinner and flags as they were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Check which request we're responding to
        if (requestCode == AUTO_DETECT_REQUEST) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                detectedRouterNames = data.getStringArrayListExtra("routers");

                CharSequence text = "";
                if (detectedRouterNames.size() == 0) {
                    text = "No router found...";
                    new AlertDialog.Builder(this)
                            .setTitle("No router found")
                            .setMessage(text)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();


                    // Nothing found: go back to the full list and clear the flag, so positions
                    // index Config.ROUTERS_IN_ORDER again.
                    routeradapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, routerNames);
                    routeradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    router_spinner.setAdapter(routeradapter);

                    didAutoDetect = false;
                }
                else if (detectedRouterNames.size() == 1) {
                    text = "Your router has been set to " + detectedRouterNames.get(0);
                    new AlertDialog.Builder(this)
                            .setTitle("Router found")
                            .setMessage(text)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();

                    // A single match: the spinner shows just that name, and onResume's indexOf
                    // gives 0 or -1, so it selects position 0 either way.
                    routeradapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, detectedRouterNames);
                    routeradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    router_spinner.setAdapter(routeradapter);

                    didAutoDetect = true;
                }
                else {
                    text = "Found " + detectedRouterNames.size() + " routers, choose your router in the updated dropdown list";
                    new AlertDialog.Builder(this)
                            .setTitle("Routers found")
                            .setMessage(text)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();

                    // Several matches: the spinner lists only them, and RouterItemSelectedListener
                    // maps a pick back to a router by name.
                    routeradapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, detectedRouterNames);
                    routeradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    router_spinner.setAdapter(routeradapter);

                    didAutoDetect = true;
                }
            }
        }
    }


    /**
     * Tells whether a field's text equals a stored value, taking an empty field and a null value
     * both as the empty string. Example: empty field against null gives true, "123" against "123"
     * gives true, "123" against null gives false.
     */
    private boolean compareValues(EditText text, String string) {
        boolean result = false;
        String textString = null;
        if (text.getText().toString().length() > 0) {
            textString = text.getText().toString();
        }
        if (string == null) {
            string = "";
        }
        if (textString == null) {
            textString = "";
        }
        if (string == null && textString == null ) {
            result = true;
            Log.d("@@@", "true compareValues");
        }
        else if (string != null && textString != null) {
            Log.d("@@@", "" + textString.equals(string) + ": equals compareValues");
            result = textString.equals(string);
        }
        else {
            Log.d("@@@", "false compareValues");
        }
        return result;
    }

    /**
     * Builds new settings from the fields and closes the activity whether or not anything changed;
     * only an unparsable port keeps it open.
     */
    private void doSave() {
        EditText ip_group0 = (EditText) findViewById(R.id.ip_group0);
        EditText ip_group1 = (EditText) findViewById(R.id.ip_group1);
        EditText ip_group2 = (EditText) findViewById(R.id.ip_group2);
        EditText ip_group3 = (EditText) findViewById(R.id.ip_group3);
        EditText ip_port_text = (EditText) findViewById(R.id.ip_port_text);
        EditText dial_no_text = (EditText) findViewById(R.id.dial_no_text);
        EditText conf_password_text = (EditText) findViewById(R.id.conf_password_text);

        String newip = ip_group0.getText().toString() + "." + ip_group1.getText().toString() + "." + ip_group2.getText().toString() + "." + ip_group3.getText().toString();
        // All four fields empty means no IP, as loadRouter shows a router without one.
        if (newip.equals("...")) {
            newip = null;
        }

        // -1 marks an empty port field; loadRouter shows any port of 0 or below as an empty field,
        // so the comparison below takes an empty field as such a port unchanged.
        int newport = -1;
        if (ip_port_text.getText().toString().length() > 0) {
            try {
                newport = Integer.parseInt(ip_port_text.getText().toString());
            } catch (NumberFormatException e) { // too large for an int: nothing is saved
                new AlertDialog.Builder(this).setTitle("Error").setMessage("Please enter a valid port.").show();
                return;
            }
        }

        String newdialno = dial_no_text.getText().toString();

        String newpassword = conf_password_text.getText().toString();

        // Taken from the field the firewall spinner keeps in step, not read from the spinner
        // itself.
        int newfirewall = selectedFirewall;

        // Compare with the effective settings: the modified copy when one exists, else the
        // router's own.
        XGateRouter currentRouter = selectedRouter;
        if (selectedRouter.getModifiedSettings() != null) {
            currentRouter = selectedRouter.getModifiedSettings();
        }

        Log.d("@@@@", "newip -->" + newip + "<-->" + currentRouter.getIpdialno());
        Log.d("@@@@", "newport -->" + newport + "<-->" + currentRouter.getIpdialport());
        Log.d("@@@@", "newdialno -->" + newdialno + "<-->" + currentRouter.getDialno() + "<--");
        Log.d("@@@@", "newpassword --> [hidden]");
        Log.d("@@@@", "newfirewall -->" + newfirewall + "<-->" + currentRouter.getFirewallSetting() );

        // only save when at least one setting differs from the current one
        if (TextUtils.equals(newip, currentRouter.getIpdialno()) && compareValues(dial_no_text, currentRouter.getDialno()) && compareValues(conf_password_text, currentRouter.getDevicePassword())
                && (newport == currentRouter.getIpdialport() || newport == -1 && currentRouter.getIpdialport() <= 0) && newfirewall == currentRouter.getFirewallSetting()) {
            Log.d("@@@@", "SHOULD NOT SAVE");
        }
        else {
            Log.d("@@@@", "SHOULD SAVE");
            // Cloning the effective settings keeps every field not edited here, such as the
            // protocol, from the modified copy or the router.
            XGateRouter newRouter = currentRouter.clone();
            // An override is a dial number other than the router's own, whichever copy was edited.
            newRouter.setDialNumberOverride(!compareValues(dial_no_text, selectedRouter.getDialno()));
            newRouter.setIpdialno(newip);
            newRouter.setDialno(newdialno);
            // An empty port field stores -1, which loadRouter shows as an empty field again.
            newRouter.setIpdialport(newport);
            // An empty password is stored as null, which loadRouter also shows as an empty field.
            if (newpassword.length() == 0) {
                newpassword = null;
            }
            newRouter.setDevicePassword(newpassword);
            newRouter.setFirewallSetting(newfirewall);
            newRouter.setEditable(true);

            // The base router stays as it was and the clone hangs off it as its modified copy, so
            // the default button can drop it later.
            selectedRouter.setModifiedSettings(newRouter);
            Log.d("@@@@", "SETTING CURRENT ROUTER -->" + newRouter);
            Config.setCurrentRouter(selectedRouter);

            //set md5 to null so we force firewalls again
            UserAccount userAccount = new UserAccount();
            userAccount.setMd5checksum(null);
            userAccount.save();

            XGateApplication.firewallIsSet = false;
        }

        // Closing here also covers the no-change case, so Save with nothing edited simply leaves
        // the screen.
        this.finish();
    }

    /**
     * Shows a router's effective settings, its modified copy if present, in the fields and the
     * firewall spinner; every field is overwritten, so this also clears unsaved edits.
     */
    private void loadRouter(XGateRouter router) {
        XGateRouter editableRouter = router;
        if (router.getModifiedSettings() != null) {
            editableRouter = router.getModifiedSettings();
        }

        // Set before the spinner is built, so a save without touching the firewall spinner keeps
        // the router's setting.
        selectedFirewall = editableRouter.getFirewallSetting();

        Spinner firewall_spinner = (Spinner) findViewById(R.id.firewall_spinner);

        TableRow firewall_row = (TableRow) findViewById(R.id.firewall_row);
        // The firewall choice shows only for routers whose protocol is "wxa" or "ccp", and
        // getIpproto must not return null here; for other routers the value is still saved.
        if (editableRouter.getIpproto().equals("wxa") || editableRouter.getIpproto().equals("ccp")) {
            firewall_row.setVisibility(View.VISIBLE);
        } else {
            firewall_row.setVisibility(View.GONE);
        }

        // The spinner position is used as the firewall setting, so the settings run from 0 to 3 in
        // this order.
        String[] items = new String[]{"Don't modify firewall rules", "Use default firewall rules", "Block all but mail and web", "Allow all outbound traffic"};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.router_textview, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        firewall_spinner.setAdapter(adapter);

        Log.d("@@@@", "IPNUM -->" + editableRouter.getIpdialno());

        EditText ip_group0 = (EditText) findViewById(R.id.ip_group0);
        EditText ip_group1 = (EditText) findViewById(R.id.ip_group1);
        EditText ip_group2 = (EditText) findViewById(R.id.ip_group2);
        EditText ip_group3 = (EditText) findViewById(R.id.ip_group3);
        if (editableRouter.getIpdialno() != null) {
            // Only an address that splits into exactly four dot-separated parts fills the fields;
            // anything else, such as "10..." whose trailing empty parts the split drops, shows
            // four empty fields.
            String[] components = editableRouter.getIpdialno().split("\\.");
            Log.d("@@@@", "components num -->" + components.length);
            if (components.length == 4) {
                ip_group0.setText(components[0]);
                ip_group1.setText(components[1]);
                ip_group2.setText(components[2]);
                ip_group3.setText(components[3]);
            }
            else {
                ip_group0.setText("");
                ip_group1.setText("");
                ip_group2.setText("");
                ip_group3.setText("");
            }
        }
        else {
            ip_group0.setText("");
            ip_group1.setText("");
            ip_group2.setText("");
            ip_group3.setText("");
        }

        Log.d("@@@@", "FIREWALL SETTING SHOULD BE -->" + editableRouter.getFirewallSetting());
        firewall_spinner.setSelection(editableRouter.getFirewallSetting());
        firewall_spinner.setOnItemSelectedListener(new FirewallItemSelectedListener());
        adapter.notifyDataSetChanged();

        EditText ip_port_text = (EditText) findViewById(R.id.ip_port_text);
        // Ports of 0 or below, including the -1 an empty field saves as, show as an empty field.
        if (editableRouter.getIpdialport() > 0) {
            ip_port_text.setText("" + editableRouter.getIpdialport());
        } else {
            ip_port_text.setText("");
        }

        EditText dial_no_text = (EditText) findViewById(R.id.dial_no_text);
        if (editableRouter.getDialno() != null) {
            dial_no_text.setText(editableRouter.getDialno());
        } else {
            dial_no_text.setText("");
        }

        EditText conf_password_text = (EditText) findViewById(R.id.conf_password_text);
        if (editableRouter.getDevicePassword() != null) {
            conf_password_text.setText(editableRouter.getDevicePassword());
        } else {
            conf_password_text.setText("");
        }


    }

    /**
     * Records the picked position in selectedFirewall, which doSave reads.
     */
    public class FirewallItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {

            selectedFirewall = pos;

        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }

    /**
     * Turns a spinner pick into selectedRouter, refills the fields, and makes that router current
     * in Config at once, before any save.
     */
    public class RouterItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {

            if (didLoad) {
                // With a detected list, the position indexes detectedRouterNames and the router is
                // found by name in Config.ROUTERS_IN_ORDER; if no name matches, selectedRouter
                // stays as it was.
                if (didAutoDetect) {
                    // find this one in detectedRouterNames

                    String detectedName = detectedRouterNames.get(pos);
                    for (int j = 0 ; j < Config.ROUTERS_IN_ORDER.size(); j++) {
                        if ( Config.ROUTERS_IN_ORDER.get(j).getName().equals(detectedName)) {
                            selectedRouter = Config.ROUTERS_IN_ORDER.get(j);
                            break;
                        }
                    }

                    loadRouter(selectedRouter);

                    Log.d("@@@", "SET CURRENT ROUTER -->" + selectedRouter);
                    Config.setCurrentRouter(selectedRouter);
                }
                else {
                    // The full list was built in Config.ROUTERS_IN_ORDER order, so the position is
                    // also the router's index there.
                    selectedRouter = Config.ROUTERS_IN_ORDER.get(pos);

                    loadRouter(selectedRouter);

                    Log.d("@@@", "SET CURRENT ROUTER -->" + selectedRouter);
                    Config.setCurrentRouter(selectedRouter);


                }
            }
            else {
                Log.d("@@@", "SKIP SET CURRENT ROUTER");
            }

        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }


}
