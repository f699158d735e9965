/*
 * Renders feature options stored as JSON objects with "type", "description", "selected" and "id".
 * Each row gets a text label and an on or off icon. The label is a localized string for a fixed
 * set of types and the description for any other type. Selected features are drawn yellow with the
 * on icon, others white with the off icon. getValues hands out the same list the rows are read
 * from, so callers can change the objects' "selected" flags and have rows reflect them when
 * redrawn.
 */
package com.brimetra.taxible;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeaturesAdapter extends BaseAdapter {
	
    private final Context context;
    private final List<JSONObject> values;

    public FeaturesAdapter(Context context, List<JSONObject> values) {
    	this.context = context;
    	this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	LayoutInflater inflater = (LayoutInflater) context
    	.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	final View rowView = inflater.inflate(R.layout.item_feature, parent, false);
    
    	JSONObject feature = values.get(position);
    	  
    	TextView textFeature = (TextView) rowView.findViewById(R.id.textFeature);
    	try {
    		String tipo = feature.getString("type");
    		// Known feature types use a localized string resource named after the type
    		if ("aeropuerto".equals(tipo) || "animales".equals(tipo) || "ecologico".equals(tipo) || "mensajero".equals(tipo) || "discapacitado".equals(tipo) ||
    				"tarjeta".equals(tipo) || "abonado".equals(tipo)) {
    			// The string resource is found by name, so each listed type needs a string
    			// resource with exactly that name.
    			textFeature.setText(context.getString(context.getResources().getIdentifier(tipo,"string",context.getPackageName())));
    		} else {
    			textFeature.setText(feature.getString("description"));
    		}
    		ImageView imageFeature = (ImageView) rowView.findViewById(R.id.imageFeature);
    		// A missing or non-boolean "selected" throws here, which leaves the label set but the
    		// text colour and icon at their layout defaults.
    		if (feature.getBoolean("selected")) {
    			textFeature.setTextColor(context.getResources().getColor(R.color.yellow_color));
    			imageFeature.setImageResource(R.drawable.feature_on);	
    		} else {
    			textFeature.setTextColor(context.getResources().getColor(R.color.white_color));
    			imageFeature.setImageResource(R.drawable.feature_off);
    		}
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
        return rowView;
    }
    
    @Override
    public int getCount() {
    	return values.size();
    }
    
	@Override
	public Object getItem(int position) {
		return values.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		long id = 0;
		try {
			// Returns 0 when the object has no numeric "id".
			id = values.get(position).getLong("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}
	
	public List<JSONObject> getValues() {
		return values;
	}
    
}
