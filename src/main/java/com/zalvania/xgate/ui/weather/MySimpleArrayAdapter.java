/*
 * Adapts a list of LocationsShort records to rows built from R.layout.location_row, showing each
 * record's name, latitude and longitude; the coordinates pass through GeoMath conversion helpers
 * before display.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvania.xgate.R;

import java.util.List;

public class MySimpleArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final List<LocationsShort> locationsShort;

	public MySimpleArrayAdapter( Context context, List<LocationsShort> locationsShort ) {
		// No items are passed to the superclass; the rows come from the separate locationsShort
		// list, which getCount counts.
		super( context, R.layout.location_row );
		this.context = context;
		this.locationsShort = locationsShort;
	}

	@Override
	public int getCount() {
		// The framework asks for positions 0 to getCount()-1, which index into the records list
		// held here.
		return locationsShort.size();
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// A fresh row is inflated on each call; attachToRoot is false because the list view
		// attaches the returned row itself.
		View rowView = inflater.inflate( R.layout.location_row, parent, false );
		
		TextView textViewName = (TextView) rowView.findViewById( R.id.name );
		TextView textViewLat = (TextView) rowView.findViewById( R.id.latitude );
		TextView textViewLon = (TextView) rowView.findViewById( R.id.longitude );
		
		
		
		textViewName.setText( locationsShort.get( position ).getName() );
		textViewLat.setText( GeoMath.convertLatitudeDectoDegMin( locationsShort.get( position ).getLatitude() ) );
		textViewLon.setText( GeoMath.convertLongitudeDectoDegMin( locationsShort.get( position ).getLongitude() ) );
		return rowView;
	}
}
