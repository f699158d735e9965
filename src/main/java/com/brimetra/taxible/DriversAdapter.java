/*
 * Shows a list of drivers from a JSONArray, one row per element, and reports which driver the user
 * picks. getView copies each element's name, car, distance, photo, rank and features into an
 * inflated row, loading remote photos through one ImageLoader created with the adapter. Subclasses
 * must implement taxistaElegido, which the row's choose button calls with that driver's
 * JSONObject. getItem and getItemId read the same array by position, falling back to null and 0
 * when an element cannot be read.
 */
package com.brimetra.taxible;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimetra.taxible.lazylist.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DriversAdapter extends BaseAdapter {
  private final Context context;
  /**
   * Stored as passed in and read by position by every accessor; getValues hands back this same
   * reference.
   */
  private final JSONArray values;
  /**
   * Created once in the constructor so every row shares one loader for its photos.
   */
  private final ImageLoader imageLoader;

  public DriversAdapter(Context context, JSONArray values) {
    this.context = context;
    this.values = values;
    this.imageLoader = new ImageLoader(context);
  }

  /**
   * Called with the full JSON object of the row whose choose button was tapped; what follows is up
   * to the subclass.
   */
  abstract public void taxistaElegido(JSONObject data);
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    // A fresh row is inflated for each position rather than reusing convertView, so feature slots
    // not set below keep whatever the layout gives them.
    View rowView = inflater.inflate(R.layout.item_taxista, parent, false);
    
    try {
    	// Any JSONException, such as a missing key, jumps to the catch below. The fields set
    	// before it stay and the row is still returned, but without a click listener.
    	final JSONObject driver = values.getJSONObject(position);
    	
    	TextView nombreTaxista = (TextView) rowView.findViewById(R.id.nombreTaxista);
    	nombreTaxista.setText(driver.getString("name"));
    	
    	TextView cocheTaxista = (TextView) rowView.findViewById(R.id.cocheTaxista);
    	cocheTaxista.setText(driver.getString("car"));

    	TextView distanciaTaxista = (TextView) rowView.findViewById(R.id.distanciaTaxista);
    	// The distance is truncated to whole metres, so 152.9 shows as 152 m.
    	distanciaTaxista.setText(String.valueOf((int)driver.getDouble("distance"))+" m");

    	ImageView foto = (ImageView) rowView.findViewById(R.id.foto);
    	// An empty photo string shows the placeholder image instead of starting a load.
    	if (!driver.getString("photo").equals("")) { 
	        imageLoader.DisplayImage(driver.getString("photo"), foto);
    	} else {
            foto.setImageResource(R.drawable.sin_imagen); 
    	}
    	
    	// rank lights stars from star1 upward: rank 3 turns star1 to star3 on and star4 and star5
    	// off. Zero or less turns all five off, and anything above 5 turns all five on.
    	int numstars = driver.getInt("rank");

    	ImageView star5 = (ImageView) rowView.findViewById(R.id.star5);
		if (numstars >= 5)
			star5.setImageResource(R.drawable.star_on);
		else
			star5.setImageResource(R.drawable.star_off);

    	ImageView star4 = (ImageView) rowView.findViewById(R.id.star4);
		if (numstars >= 4)
			star4.setImageResource(R.drawable.star_on);
		else
			star4.setImageResource(R.drawable.star_off);

    	ImageView star3 = (ImageView) rowView.findViewById(R.id.star3);
		if (numstars >= 3)
			star3.setImageResource(R.drawable.star_on);
		else
			star3.setImageResource(R.drawable.star_off);

    	ImageView star2 = (ImageView) rowView.findViewById(R.id.star2);
		if (numstars >= 2)
			star2.setImageResource(R.drawable.star_on);
		else
			star2.setImageResource(R.drawable.star_off);

    	ImageView star1 = (ImageView) rowView.findViewById(R.id.star1);
		if (numstars >= 1)
			star1.setImageResource(R.drawable.star_on);
		else
			star1.setImageResource(R.drawable.star_off);

		// Each feature goes into the slot that matches its index in the array, so only the first
		// six features get icons and later ones are not shown. Known names get their own icon and
		// any other name gets the generic one.
		JSONArray features = driver.getJSONArray("features");
		for (int i = 0; i < features.length(); i++) {			
			String feature = features.getString(i);
			
	    	ImageView feature1 = (ImageView) rowView.findViewById(R.id.feature1);
	    	ImageView feature2 = (ImageView) rowView.findViewById(R.id.feature2);
	    	ImageView feature3 = (ImageView) rowView.findViewById(R.id.feature3);
	    	ImageView feature4 = (ImageView) rowView.findViewById(R.id.feature4);
	    	ImageView feature5 = (ImageView) rowView.findViewById(R.id.feature5);
	    	ImageView feature6 = (ImageView) rowView.findViewById(R.id.feature6);
	    	
	    	if( feature.equals( "aeropuerto" ) ) {
	    		switch (i) {
				case 0:
					feature1.setImageResource(R.drawable.opciones_aeropuerto); 
					break;
				case 1:
					feature2.setImageResource(R.drawable.opciones_aeropuerto); 
					break;
				case 2:
					feature3.setImageResource(R.drawable.opciones_aeropuerto); 
					break;
				case 3:
					feature4.setImageResource(R.drawable.opciones_aeropuerto); 
					break;
				case 4:
					feature5.setImageResource(R.drawable.opciones_aeropuerto);
					break;
				case 5:
					feature6.setImageResource(R.drawable.opciones_aeropuerto);
					break;
	    		}
			} else if( feature.equals( "abonado" ) ) {
	    		switch (i) {
				case 0:
					feature1.setImageResource(R.drawable.opciones_abonado); 
					break;
				case 1:
					feature2.setImageResource(R.drawable.opciones_abonado); 
					break;
				case 2:
					feature3.setImageResource(R.drawable.opciones_abonado); 
					break;
				case 3:
					feature4.setImageResource(R.drawable.opciones_abonado); 
					break;
				case 4:
					feature5.setImageResource(R.drawable.opciones_abonado);
					break;
				case 5:
					feature6.setImageResource(R.drawable.opciones_abonado);
					break;
	    		}				
			} else if( feature.equals( "animales" ) ) {
	    		switch (i) {
				case 0:
					feature1.setImageResource(R.drawable.opciones_animales);
					break;
				case 1:
					feature2.setImageResource(R.drawable.opciones_animales);
					break;
				case 2:
					feature3.setImageResource(R.drawable.opciones_animales);
					break;
				case 3:
					feature4.setImageResource(R.drawable.opciones_animales);
					break;
				case 4:
					feature5.setImageResource(R.drawable.opciones_animales);
					break;
				case 5:
					feature6.setImageResource(R.drawable.opciones_animales);
					break;
				}				
			} else if( feature.equals( "ecologico" ) ) {
	    		switch (i) {
				case 0:
					feature1.setImageResource(R.drawable.opciones_ecologico); 
					break;
				case 1:
					feature2.setImageResource(R.drawable.opciones_ecologico); 
					break;
				case 2:
					feature3.setImageResource(R.drawable.opciones_ecologico); 
					break;
				case 3:
					feature4.setImageResource(R.drawable.opciones_ecologico); 
					break;
				case 4:
					feature5.setImageResource(R.drawable.opciones_ecologico);
					break;
				case 5:
					feature6.setImageResource(R.drawable.opciones_ecologico);
					break;
				}				
			} else if( feature.equals( "mensajero" ) ) {
	    		switch (i) {
				case 0:
					feature1.setImageResource(R.drawable.opciones_mensajero); 
					break;
				case 1:
					feature2.setImageResource(R.drawable.opciones_mensajero); 
					break;
				case 2:
					feature3.setImageResource(R.drawable.opciones_mensajero); 
					break;
				case 3:
					feature4.setImageResource(R.drawable.opciones_mensajero); 
					break;
				case 4:
					feature5.setImageResource(R.drawable.opciones_mensajero);
					break;
				case 5:
					feature6.setImageResource(R.drawable.opciones_mensajero);
					break;
				}
			} else if( feature.equals( "discapacitado" ) ) {
	    		switch (i) {
				case 0:
					feature1.setImageResource(R.drawable.opciones_discapacitado); 
					break;
				case 1:
					feature2.setImageResource(R.drawable.opciones_discapacitado); 
					break;
				case 2:
					feature3.setImageResource(R.drawable.opciones_discapacitado); 
					break;
				case 3:
					feature4.setImageResource(R.drawable.opciones_discapacitado); 
					break;
				case 4:
					feature5.setImageResource(R.drawable.opciones_discapacitado);
					break;
				case 5:
					feature6.setImageResource(R.drawable.opciones_discapacitado);
					break;
				}				
			} else if( feature.equals( "tarjeta" ) ) {
	    		switch (i) {
				case 0:
					feature1.setImageResource(R.drawable.opciones_tarjeta); 
					break;
				case 1:
					feature2.setImageResource(R.drawable.opciones_tarjeta); 
					break;
				case 2:
					feature3.setImageResource(R.drawable.opciones_tarjeta); 
					break;
				case 3:
					feature4.setImageResource(R.drawable.opciones_tarjeta); 
					break;
				case 4:
					feature5.setImageResource(R.drawable.opciones_tarjeta);
					break;
				case 5:
					feature6.setImageResource(R.drawable.opciones_tarjeta);
					break;
				}				
			} else {
	    		switch (i) {
				case 0:
					feature1.setImageResource(R.drawable.opciones_generico); 
					break;
				case 1:
					feature2.setImageResource(R.drawable.opciones_generico); 
					break;
				case 2:
					feature3.setImageResource(R.drawable.opciones_generico); 
					break;
				case 3:
					feature4.setImageResource(R.drawable.opciones_generico); 
					break;
				case 4:
					feature5.setImageResource(R.drawable.opciones_generico);
					break;
				case 5:
					feature6.setImageResource(R.drawable.opciones_generico);
					break;
				}
			}
		}
		
    	// The listener captures this row's driver, so a tap passes that same object to
    	// taxistaElegido.
    	final LinearLayout botonElegirTaxista = (LinearLayout) rowView.findViewById(R.id.botonElegirTaxista);
    	botonElegirTaxista.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View v) {
    	        taxistaElegido(driver);
    	    }
    	});    	
    } catch (JSONException e) {
    	e.printStackTrace();
    }
    
    return rowView;
  }

  @Override
  public int getCount() {
    return values.length();
  }
  
  @Override
  public Object getItem(int position) {
	  // Returns null when the element at position is missing or is not an object.
	  JSONObject jsonObject = null;
	try {
		jsonObject = values.getJSONObject(position);
	} catch (JSONException e) {
		e.printStackTrace();
	}
    return jsonObject;
  }

  @Override
  public long getItemId(int position) {
      // Uses the driver's driver_id as the row id, or 0 when it cannot be read, so unreadable rows
      // all share id 0.
      long driverId = 0;
	try {
		driverId = values.getJSONObject(position).getLong("driver_id");
	} catch (JSONException e) {
		e.printStackTrace();
	}
      return driverId;
  }
  
  /**
   * Returns the array the adapter reads from, not a copy.
   */
  public JSONArray getValues() {
	  return values;
  }
}
