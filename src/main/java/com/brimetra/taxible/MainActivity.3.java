package com.brimetra.taxible;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.brimetra.taxible.alerts.AlertHandler;
import com.brimetra.taxible.api.TaxibleAPIClient;
import com.brimetra.taxible.api.TaxibleResponseHandler;
import com.brimetra.taxible.location.TaxibleAddress;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

	LatLng _currentLocation;
	
	private Animation _showAnimation;
	private Boolean _elegido = false;
	private TaxibleAddress _currentAddress;
	private Typeface _fontBold;
	private Typeface _font;
	
	
	/**
	 * Fetches one image off the UI thread and sets it on the given view afterwards; only urls[0]
	 * is used, extra arguments are ignored.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    private ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

	    protected void onPreExecute(){
	    	
	    }
	    
	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap mIcon11 = null;
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            mIcon11 = BitmapFactory.decodeStream(in);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return mIcon11;
	    }

	    protected void onPostExecute(Bitmap result) {
	        // A null result clears the image, so a failed download leaves the photo view blank
	        // rather than keeping an old picture.
	        bmImage.setImageBitmap(result);
	    }
	

	}
	
	//MOSTRAR TAXISTA
	public void mostrarTaxistaElegido(final JSONObject driver, final Boolean corporate){
		
		// The same panel is reused for every driver, so every field below must be overwritten each
		// time or the previous driver's values would show through.
		final LinearLayout includeIndicaciones = (LinearLayout)findViewById(R.id.includeIndicaciones);
		includeIndicaciones.setVisibility(View.VISIBLE);
		
		final TextView nombreTaxista = (TextView)includeIndicaciones.findViewById(R.id.nombreTaxista);
		try {
			nombreTaxista.setText(driver.getString("name"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		TextView cocheTaxista = (TextView)includeIndicaciones.findViewById(R.id.cocheTaxista);
		try {
			cocheTaxista.setText(driver.getString("car"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
		ImageView foto = (ImageView)includeIndicaciones.findViewById(R.id.foto);
		try {
			// An empty "photo" string shows the placeholder; a missing "photo" key throws and
			// leaves whatever image the view already had.
			if(!driver.getString("photo").equals("")){
				new DownloadImageTask(foto).execute(driver.getString("photo"));
			}else{
				foto.setImageResource(R.drawable.sin_imagen);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		//ESTRELLAS
		int numstars = 0;
		
		try {
			// A missing or non-numeric "rank" leaves numstars at 0, so all five stars show as off.
			numstars = driver.getInt("rank");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}	
		
		ImageView star5 = (ImageView)includeIndicaciones.findViewById(R.id.star5);
		// Each star is explicitly set on or off so that reusing the panel never keeps stars lit
		// from a previous driver; a rank of 3 lights stars 1 to 3 and turns 4 and 5 off.
		if (numstars >= 5) star5.setImageResource(R.drawable.star_on);
		else star5.setImageResource(R.drawable.star_off);
		
		ImageView star4 = (ImageView)includeIndicaciones.findViewById(R.id.star4);
		if (numstars >= 4) star4.setImageResource(R.drawable.star_on);
		else star4.setImageResource(R.drawable.star_off);
		
		ImageView star3 = (ImageView)includeIndicaciones.findViewById(R.id.star3);
		if (numstars >= 3) star3.setImageResource(R.drawable.star_on);
		else star3.setImageResource(R.drawable.star_off);
		
		ImageView star2 = (ImageView)includeIndicaciones.findViewById(R.id.star2);
		if (numstars >= 2) star2.setImageResource(R.drawable.star_on);
		else star2.setImageResource(R.drawable.star_off);
		
		ImageView star1 = (ImageView)includeIndicaciones.findViewById(R.id.star1);
		if (numstars >= 1) star1.setImageResource(R.drawable.star_on);
		else star1.setImageResource(R.drawable.star_off);
		
		//ICONOS DE OPCIONES
		JSONArray features;
		try {
			features = driver.getJSONArray("features");
		
		ImageView feature1 = (ImageView)includeIndicaciones.findViewById(R.id.feature1);
		ImageView feature2 = (ImageView)includeIndicaciones.findViewById(R.id.feature2);
		ImageView feature3 = (ImageView)includeIndicaciones.findViewById(R.id.feature3);
		ImageView feature4 = (ImageView)includeIndicaciones.findViewById(R.id.feature4);
		ImageView feature5 = (ImageView)includeIndicaciones.findViewById(R.id.feature5);
		ImageView feature6 = (ImageView)includeIndicaciones.findViewById(R.id.feature6);
		
		
		
		// Resource id 0 clears the icon, so slots beyond the number of features end up empty
		// instead of showing the previous driver's options.
		feature1.setImageResource(0);
		feature2.setImageResource(0);
		feature3.setImageResource(0);
		feature4.setImageResource(0);
		feature5.setImageResource(0);
		feature6.setImageResource(0);
		
		// The position in the array decides the slot: the first feature goes to feature1 and so
		// on, and anything past the sixth entry has no slot and is not shown.
		for(int i=0;i<features.length();i++){
			String feature = features.getString(i);
			if(feature.equals("aeropuerto")){	
				switch(i){
					case 0: feature1.setImageResource(R.drawable.opciones_aeropuerto); break;
					case 1: feature2.setImageResource(R.drawable.opciones_aeropuerto); break;
					case 2: feature3.setImageResource(R.drawable.opciones_aeropuerto); break;
					case 3: feature4.setImageResource(R.drawable.opciones_aeropuerto); break;
					case 4: feature5.setImageResource(R.drawable.opciones_aeropuerto); break;
					case 5: feature6.setImageResource(R.drawable.opciones_aeropuerto); break;
					default: break;
				}
			}else if(feature.equals("abonado")){
				switch(i){
					case 0: feature1.setImageResource(R.drawable.opciones_abonado); break;
					case 1: feature2.setImageResource(R.drawable.opciones_abonado); break;
					case 2: feature3.setImageResource(R.drawable.opciones_abonado); break;
					case 3: feature4.setImageResource(R.drawable.opciones_abonado); break;
					case 4: feature5.setImageResource(R.drawable.opciones_abonado); break;
					case 5: feature6.setImageResource(R.drawable.opciones_abonado); break;
					default: break;
				}
			}else if(feature.equals("animales")){
				switch(i){
					case 0: feature1.setImageResource(R.drawable.opciones_animales); break;
					case 1: feature2.setImageResource(R.drawable.opciones_animales); break;
					case 2: feature3.setImageResource(R.drawable.opciones_animales); break;
					case 3: feature4.setImageResource(R.drawable.opciones_animales); break;
					case 4: feature5.setImageResource(R.drawable.opciones_animales); break;
					case 5: feature6.setImageResource(R.drawable.opciones_animales); break;
					default: break;
				}
			}else if(feature.equals("ecologico")){
				switch(i){
					case 0: feature1.setImageResource(R.drawable.opciones_ecologico); break;
					case 1: feature2.setImageResource(R.drawable.opciones_ecologico); break;
					case 2: feature3.setImageResource(R.drawable.opciones_ecologico); break;
					case 3: feature4.setImageResource(R.drawable.opciones_ecologico); break;
					case 4: feature5.setImageResource(R.drawable.opciones_ecologico); break;
					case 5: feature6.setImageResource(R.drawable.opciones_ecologico); break;
					default: break;
				}
			}else if(feature.equals("mensajero")){
				switch(i){
					case 0: feature1.setImageResource(R.drawable.opciones_mensajero); break;
					case 1: feature2.setImageResource(R.drawable.opciones_mensajero); break;
					case 2: feature3.setImageResource(R.drawable.opciones_mensajero); break;
					case 3: feature4.setImageResource(R.drawable.opciones_mensajero); break;
					case 4: feature5.setImageResource(R.drawable.opciones_mensajero); break;
					case 5: feature6.setImageResource(R.drawable.opciones_mensajero); break;
					default: break;
				}
			}else if(feature.equals("discapacitado")){
				switch(i){
					case 0: feature1.setImageResource(R.drawable.opciones_discapacitado); break;
					case 1: feature2.setImageResource(R.drawable.opciones_discapacitado); break;
					case 2: feature3.setImageResource(R.drawable.opciones_discapacitado); break;
					case 3: feature4.setImageResource(R.drawable.opciones_discapacitado); break;
					case 4: feature5.setImageResource(R.drawable.opciones_discapacitado); break;
					case 5: feature6.setImageResource(R.drawable.opciones_discapacitado); break;
					default: break;
				}
			}else if(feature.equals("tarjeta")){
				switch(i){
					case 0: feature1.setImageResource(R.drawable.opciones_tarjeta); break;
					case 1: feature2.setImageResource(R.drawable.opciones_tarjeta); break;
					case 2: feature3.setImageResource(R.drawable.opciones_tarjeta); break;
					case 3: feature4.setImageResource(R.drawable.opciones_tarjeta); break;
					case 4: feature5.setImageResource(R.drawable.opciones_tarjeta); break;
					case 5: feature6.setImageResource(R.drawable.opciones_tarjeta); break;
					default: break;
				}
			}else{
				switch(i){
					case 0: feature1.setImageResource(R.drawable.opciones_generico); break;
					case 1: feature2.setImageResource(R.drawable.opciones_generico); break;
					case 2: feature3.setImageResource(R.drawable.opciones_generico); break;
					case 3: feature4.setImageResource(R.drawable.opciones_generico); break;
					case 4: feature5.setImageResource(R.drawable.opciones_generico); break;
					case 5: feature6.setImageResource(R.drawable.opciones_generico); break;
					default: break;
				}
			}
		}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		TextView textCancelButton = (TextView)includeIndicaciones.findViewById(R.id.textCancelButton);
		textCancelButton.setTypeface(_font);
		
		LinearLayout botonCancelarNuevaSolicitud = (LinearLayout)includeIndicaciones.findViewById(R.id.botonCancelarNuevaSolicitud);
		botonCancelarNuevaSolicitud.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Cancelling only hides the panel; no request is sent and the typed directions
				// stay in the text field for the next time it opens.
				includeIndicaciones.setVisibility(View.GONE);
			}
		});
		
		final EditText editTextIndicaciones = (EditText)includeIndicaciones.findViewById(R.id.editTextIndicaciones);
		
		
		final TextView textoBotonSolicitar = (TextView)includeIndicaciones.findViewById(R.id.textoBotonSolicitar);
		textoBotonSolicitar.setTypeface(_fontBold);
		
		final LinearLayout botonRealizarNuevaSolicitud = (LinearLayout)includeIndicaciones.findViewById(R.id.botonRealizarNuevaSolicitud);
		botonRealizarNuevaSolicitud.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				
				final ImageView spinnerRealizarNuevaSolicitud = (ImageView)includeIndicaciones.findViewById(R.id.spinnerRealizarNuevaSolicitud);
				spinnerRealizarNuevaSolicitud.setVisibility(View.VISIBLE);
				
				// Disabling the button while the spinner shows keeps a second tap from sending a
				// duplicate journey request; both callbacks re-enable it.
				botonRealizarNuevaSolicitud.setClickable(false);
				textoBotonSolicitar.setVisibility(View.GONE);
				
				try {
					
					// Device description sent with the request, including the app version when available
					String tokenFinal = "Android Device";
					
					try {
		    			// Falls back to the plain "Android Device" text when the package info
		    			// cannot be read.
		    			tokenFinal = "Android Device Taxible " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		    		    } catch (PackageManager.NameNotFoundException e) {
		    			e.printStackTrace();
		    			}
					
					// Uses the current address and location at the moment of the tap, not when the
					// panel was opened; _currentAddress and _currentLocation must be set by then.
					TaxibleAPIClient.addJourneyWithDriver(driver.getString("driver_id"),
							_currentAddress.getCountry(),
							_currentAddress.getPostalCode(),
							String.valueOf(_currentLocation.latitude), 
							String.valueOf(_currentLocation.longitude), 
							editTextIndicaciones.getText().toString(), 
							_currentAddress.getStreetAndNumber(), 
							tokenFinal,
							corporate,
							new TaxibleResponseHandler() {
						
								@Override
								public void onSuccess() {
									// Restores the button to its idle state before hiding the
									// panel, so the panel is ready if it is shown again.
									spinnerRealizarNuevaSolicitud.setVisibility(View.GONE);
									botonRealizarNuevaSolicitud.setClickable(true);
									textoBotonSolicitar.setVisibility(View.VISIBLE);
									includeIndicaciones.setVisibility(View.GONE);
									// Marks that a driver has been chosen before refreshing the
									// pending journeys.
									_elegido = true;
									refreshPendingJourneys();
								}
							
								@Override
								public void onError(String errorString) {
									// On error the panel stays open with the typed directions
									// kept, so the user can retry the same request.
									spinnerRealizarNuevaSolicitud.setVisibility(View.GONE);
									botonRealizarNuevaSolicitud.setClickable(true);
									textoBotonSolicitar.setVisibility(View.VISIBLE);
									
									mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler() {
										
										@Override
										public void onClose() {
										}
									});
								}
							});
				} catch (JSONException e) {
					// If "driver_id" is missing the request is never sent, and the spinner stays
					// visible with the button disabled because no callback runs.
					e.printStackTrace();
				}
				
				
			}
		});
	}

	/**
	 * Hides the bottom panel and animates in the new-request screen, then delegates to the
	 * three-argument overload starting at index 0.
	 */
	public void mostrarNuevaSolicitud(final JSONArray radios, final Boolean corporate){
		
		//ABRIR NUEVA PANTALLA DE TAXISTA
		hideBottomPanel();
						
		final RelativeLayout newRequest = (RelativeLayout)findViewById(R.id.includeNuevaSolicitud);
		// The animation is started before the view becomes visible so it plays as the panel
		// appears.
		newRequest.startAnimation(_showAnimation);
		newRequest.setVisibility(View.VISIBLE);
		mostrarNuevaSolicitud(radios, corporate, 0);

	}
}
