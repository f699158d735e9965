/*
 * Manages a list of nearby Foursquare venues in an Activity's listLugares ListView.
 * updateFoursquareVenues clears the list, starts a request and appends the returned venues. It
 * uses a search counter so that only the newest request's response fills the list. The inner
 * adapter reads the shared _list directly, and its getCount switches between the spinner and the
 * list depending on whether the list is empty. Tapping a row passes the venue's coordinates and
 * name to the abstract onResultSelected, which a subclass implements.
 */
package com.brimetra.taxible;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.brimetra.taxible.api.FoursquareClient;
import com.brimetra.taxible.api.TaxibleJSONResponseHandler;
import com.brimetra.taxible.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LugaresLayer {
	
	// Atributos
	
	Activity _mainActivity;
	InputMethodManager _imm;
	
	ImageLoader _imageLoader;
	
	ListView _resultsListView;
	
	FoursquareVenuesAdapter _adapter;
	
	/**
	 * Single source of rows: the adapter never has items added to it, and getView and getCount
	 * both read this list by position.
	 */
	List<JSONObject> _list = new ArrayList<JSONObject>();
	
	ImageView _spinner;
	
	// Cuenta las busquedas: solo la respuesta de la ultima llena la lista
	int _busqueda;
	
	// Inicializacion
	
	public LugaresLayer(Activity mainActivity, InputMethodManager imm) {
		this._mainActivity = mainActivity;
		this._imm = imm;
		
		_imageLoader = new ImageLoader(_mainActivity);
		
		_resultsListView = (ListView) _mainActivity.findViewById(R.id.listLugares);
		_adapter = new FoursquareVenuesAdapter(_mainActivity);
		_resultsListView.setAdapter(_adapter);
		_resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// A venue without a "location" makes getJSONObject throw, so the catch below
					// swallows the tap. A venue without lat or lng is ignored silently.
					JSONObject location = _list.get(position).getJSONObject("location");
					if (location != null && location.has("lat") && location.has("lng")) {
						double lat = location.getDouble("lat");
						double lng = location.getDouble("lng");
						
						onResultSelected(new LatLng(lat, lng), _list.get(position).getString("name"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		_spinner = (ImageView) _mainActivity.findViewById(R.id.spinnerLugares);
	}
	
	abstract public void onResultSelected(LatLng latLng, String name);
	
	public void updateFoursquareVenues(LatLng latLng) {
		// Emptying the list and notifying makes getCount return 0, which shows the spinner while
		// the new request runs.
		_list.clear();
		_adapter.notifyDataSetChanged();
		// Each call takes a new number. For example, after two quick calls _busqueda is 2, so a
		// late response from the first call sees 1 != 2 and is dropped instead of mixing old
		// venues into the list.
		final int busqueda = ++_busqueda;
		
		FoursquareClient.getFoursquareVenues(latLng, new TaxibleJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {
				Log.d("Lugares", "Foursquare: " + jsonResponse);
				if (busqueda != _busqueda) return;
				
				try {
					JSONArray venues = jsonResponse.getJSONObject("response").getJSONArray("venues");
					for (int i = 0; i < venues.length(); i++) {
						_list.add(venues.getJSONObject(i));
					}
					_adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(String errorString) {
				// Ningun lugar
			}
		});
	}
	
	// Adaptador
	
	public class FoursquareVenuesAdapter extends ArrayAdapter<JSONObject> {
		private final Context context;
		
		public FoursquareVenuesAdapter(Context context) {
			super(context, R.layout.address_search_result_item);
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.places_item, parent, false);

			TextView line1 = (TextView) rowView.findViewById(R.id.placeLine1);
			TextView line2 = (TextView) rowView.findViewById(R.id.placeLine2);

			// Any missing key ends the try block early; the row is still returned, with whatever
			// text was already set and with the fonts applied below.
			try {
				line1.setText(_list.get(position).getString("name"));
				
				JSONObject location = _list.get(position).getJSONObject("location");
				if (location != null) {
					// A second line is written only when both address and city exist, joined as
					// "address, city"; otherwise it keeps the inflated layout's text.
					if (location.has("address") && location.has("city"))
						line2.setText(location.getString("address") + ", " + location.getString("city"));
				} else {
					line2.setText("");
				}
				
				JSONObject category = _list.get(position).getJSONArray("categories").getJSONObject(0);
				JSONObject icon = category.getJSONObject("icon");
				
				// The first category's icon prefix plus "64.png" forms the image URL. The image is
				// loaded through the shared ImageLoader created in the constructor.
				String path = icon.getString("prefix") + "64.png";
				
				ImageView iconoFoursquare = (ImageView) rowView.findViewById(R.id.iconoFoursquare);
				_imageLoader.DisplayImage(path, iconoFoursquare);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			line1.setTypeface(Typeface.createFromAsset(_mainActivity.getAssets(),
					"fonts/MuseoSans-700.ttf"));
			line2.setTypeface(Typeface.createFromAsset(_mainActivity.getAssets(),
					"fonts/MuseoSans-300.ttf"));

			return rowView;
		}


		@Override
		public int getCount() {
			// getCount is called whenever the ListView refreshes, so it also keeps the spinner and
			// list visibility in step with whether any venues are loaded.
			if (_list.size() > 0) {
				if(_spinner != null && _resultsListView != null) {
					_spinner.setVisibility(View.GONE);
					_resultsListView.setVisibility(View.VISIBLE);
				}
			} else {
				if(_spinner != null && _resultsListView != null) {
					_spinner.setVisibility(View.VISIBLE);
					_resultsListView.setVisibility(View.GONE);
				}
			}
			return _list.size();
		}
	}

}
