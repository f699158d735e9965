/*
 * Controls an overlay that lists address search results and reports the user's choice through two
 * abstract callbacks that a subclass supplies. The constructor looks up its views in the
 * activity's current layout, so it must run after that layout is set. showSearchResults swaps in a
 * new list and shows the overlay, and tapping a result or cancel hides the overlay before the
 * matching callback runs. The inner adapter reads the same _list field, so both work from the
 * latest results.
 */
package com.brimetra.taxible;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brimetra.taxible.location.TaxibleAddress;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchResultsLayer {

	Activity _mainActivity;
	InputMethodManager _imm;
    /**
     * Current results, shared with the adapter. showSearchResults replaces the whole list instead
     * of adding items to the ArrayAdapter.
     */
    List<Address> _list = new ArrayList<Address>();
    ListView _resultsListView;
    ResultadosBusquedaAdapter _adapter;
	
	public SearchResultsLayer(Activity a, InputMethodManager imm) {
		_mainActivity = a;
		_imm = imm;
		
		_resultsListView = (ListView) _mainActivity.findViewById(R.id.listaResultadosBusqueda);
		// The adapter is created with no items of its own, and its count comes from _list.
		_adapter = new ResultadosBusquedaAdapter(_mainActivity);
		_resultsListView.setAdapter( _adapter );
		
		TextView searchResultsTitle = (TextView) _mainActivity.findViewById(R.id.searchResultsTitle);
		searchResultsTitle.setTypeface(Typeface.createFromAsset(_mainActivity.getAssets(), "fonts/MuseoSans-700.ttf"));
		
		TextView textCancelButton = (TextView) _mainActivity.findViewById(R.id.textCancelButton);
		textCancelButton.setTypeface(Typeface.createFromAsset(_mainActivity.getAssets(), "fonts/MuseoSans-300.ttf"));

		LinearLayout cancelButton = (LinearLayout) _mainActivity.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides first, so onCancel runs with the overlay already gone.
				hide();
				onCancel();
			}
		}); 		

	    _resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3)
            {

            	hide();
            	
            	// The position indexes _list directly. This matches the rows because getCount and
            	// getView read the same list.
            	onResultSelected( _list.get(position) );
            }
        });

	}
	
	/**
	 * Shows the overlay, then notifyDataSetChanged makes the list view reread _list, so an empty
	 * list shows an empty overlay.
	 */
	public void showSearchResults(List<Address> list) {
 		Animation anim = AnimationUtils.loadAnimation(_mainActivity, R.anim.show_alpha);
		_mainActivity.findViewById(R.id.includeResultadosBusqueda).startAnimation(anim);
		_mainActivity.findViewById(R.id.includeResultadosBusqueda).setVisibility(View.VISIBLE);

        _list = list;
        _adapter.notifyDataSetChanged();		
	}
	
	public void hide() {
		Animation anim = AnimationUtils.loadAnimation(_mainActivity, R.anim.hide_alpha);
   		_mainActivity.findViewById(R.id.includeResultadosBusqueda).startAnimation(anim);
		// GONE also removes the overlay from layout once the fade has started.
		_mainActivity.findViewById(R.id.includeResultadosBusqueda).setVisibility(View.GONE);
	}
	
    public class ResultadosBusquedaAdapter extends ArrayAdapter<Address> {
        private final Context context;

        public ResultadosBusquedaAdapter(Context context) {
            super(context, R.layout.address_search_result_item);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates each row anew, and each call loads the font from assets three times.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.address_search_result_item, parent, false);
            TextView street1 = (TextView) rowView.findViewById(R.id.resultStreetLine1);
            TextView street2 = (TextView) rowView.findViewById(R.id.resultStreetLine2);
            TextView number = (TextView) rowView.findViewById(R.id.resultNumber);
     
            TaxibleAddress taxibleAddress = new TaxibleAddress(_list.get(position));
            
            street1.setText(taxibleAddress.getStreet());
            street2.setText(taxibleAddress.getPostalCodeAndLocality());
            // The number line gets the nº prefix only when the number is non-null and non-empty;
            // otherwise it is shown empty.
            if (taxibleAddress.getNumber() != null && !taxibleAddress.getNumber().equals("")) {
                number.setText("nº " + taxibleAddress.getNumber());            	
            } else {
                number.setText("");            	            	
            }
 
            street1.setTypeface( Typeface.createFromAsset(_mainActivity.getAssets(), "fonts/MuseoSans-300.ttf"));
            street2.setTypeface( Typeface.createFromAsset(_mainActivity.getAssets(), "fonts/MuseoSans-300.ttf"));
            number.setTypeface( Typeface.createFromAsset(_mainActivity.getAssets(), "fonts/MuseoSans-300.ttf"));

            return rowView;
        }
        
        @Override
        public int getCount() {
            // Overrides the ArrayAdapter count so the list length follows _list, not the adapter's
            // empty internal storage.
            return _list.size();
        }

    }
    
    public abstract void onCancel();
    public abstract void onResultSelected(Address selectedAddress);
	
}
