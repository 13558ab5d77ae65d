/*
 * Merges the parameter descriptions from an update into the weather settings table. Codes not yet
 * present are inserted after the current highest sort index, with a toast; existing codes are
 * updated in place.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zalvania.xgate.XGateApplication;

/**
 * Weather Parameters descriptions
 *
 */
public class WxParameters {
	
	public static void insertNewParametersIntoDatabase(TopLevelWeatherActivity.Update update) {
		Context ctx = XGateApplication.getAppContext();	
		WeatherDatabase db = new WeatherDatabase(ctx);
		
		// insert weather parameter in the database (if needed)
		for (int i=0; i<update.paramDesc.size(); i++) {
			String mParam = update.paramDesc.get(i).parameter;
			if (!db.hasWx_settingsParameterCode(mParam)) {
				// The maximum is read again for each insert, so when the maximum starts at 7, two
				// new codes get 8 and then 9.
				int mSort = db.getWx_settingsMaxIndex();
				db.insertWx_settingsParameter(update.paramDesc.get(i), mSort +1);
				Log.d("@@@","Inserted weather parameter " + update.paramDesc.get(i).parameter);
				Toast.makeText(XGateApplication.getAppContext(), "Inserted weather parameter " + update.paramDesc.get(i).parameter + " - " + update.paramDesc.get(i).label, Toast.LENGTH_SHORT).show();
			}
			else {
				db.updateWx_settingsParameter(update.paramDesc.get(i));
				Log.d("@@@","Updated weather parameter " + update.paramDesc.get(i).parameter);
			}
		}
	}
}
