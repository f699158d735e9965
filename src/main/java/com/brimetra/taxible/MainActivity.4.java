package com.brimetra.taxible;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import com.google.android.gms.maps.model.LatLng;
import com.brimetra.taxible.alerts.AlertHandler;
import com.brimetra.taxible.api.TaxibleAPIClient;
import com.brimetra.taxible.api.TaxibleJSONResponseHandler;
import com.brimetra.taxible.location.TaxibleAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	
	private Boolean _ahora;
	private int _numPasajeros;
	private TaxibleAddress _currentAddress;
	private String _foursquareVenue = "";
	
	// Resources
    private Typeface _font;
    private Typeface _fontBold;
	
	// Globals
	LatLng _currentLocation;
	private Boolean _showingFeatures;

	/**
	 * Renders the request panel for the radio at index radioSelected in radios. It is called again
	 * with a new index when the user switches radio. Each call resets the passenger count to 1,
	 * the mode to "now", the features list (collapsed, all unselected) and the indications text.
	 * Any earlier choices are lost on a switch.
	 */
	public void mostrarNuevaSolicitud(final JSONArray radios, final Boolean corporate, final int radioSelected) {
		
		
		final RelativeLayout nuevaSolicitud = (RelativeLayout) findViewById(R.id.includeNuevaSolicitud);
		
		// A second radio option is shown only when more than one radio exists. Only indexes 0 and
		// 1 are ever selectable.
		if (radios.length() > 1) {
			LinearLayout radio2 = (LinearLayout) nuevaSolicitud.findViewById(R.id.radio2);
			radio2.setVisibility(LinearLayout.VISIBLE);
			TextView nombreRadio2 = (TextView) radio2.findViewById(R.id.nombreRadio2);
			TextView subtituloRadio2 = (TextView) radio2.findViewById(R.id.subtituloRadio2);
			if (radioSelected == 1) {
				Log.d("solicitud", "Radio 2 white");
				nombreRadio2.setTextColor(getResources().getColor(R.color.white_color));
				subtituloRadio2.setTextColor(getResources().getColor(R.color.white_color));
			} else {
				nombreRadio2.setTextColor(getResources().getColor(R.color.grey_color));
				subtituloRadio2.setTextColor(getResources().getColor(R.color.grey_color));
			}
			radio2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("solicitud", "Radio 2 selected");
					// Re-renders only when the tapped radio differs from the current one, so
					// tapping the active radio keeps the user's edits.
					if (radioSelected != 1) {
						mostrarNuevaSolicitud(radios, corporate, 1);
					}
				}
			});
			LinearLayout radio1 = (LinearLayout) nuevaSolicitud.findViewById(R.id.radio1);
			radio1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("solicitud", "Radio 1 selected");
					if (radioSelected != 0) {
						mostrarNuevaSolicitud(radios, corporate, 0);					
					}
				}
			});
			
		} else {
			// This lookup uses the activity rather than nuevaSolicitud, unlike the others in this
			// method.
			LinearLayout radio2 = (LinearLayout) findViewById(R.id.radio2);
			radio2.setVisibility(LinearLayout.GONE);
		}
		
		TextView nombreRadio = (TextView) nuevaSolicitud.findViewById(R.id.nombreRadio);
		TextView subtituloRadio = (TextView) nuevaSolicitud.findViewById(R.id.subtituloRadio);
		if (radioSelected == 0) {
			Log.d("solicitud", "Radio 1 white");
			nombreRadio.setTextColor(getResources().getColor(R.color.white_color));
			subtituloRadio.setTextColor(getResources().getColor(R.color.white_color));
		} else {
			nombreRadio.setTextColor(getResources().getColor(R.color.grey_color));
			subtituloRadio.setTextColor(getResources().getColor(R.color.grey_color));
		}
		
		LinearLayout botonCancelar = (LinearLayout) nuevaSolicitud.findViewById(R.id.botonCancelarNuevaSolicitud);
		botonCancelar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ocultarNuevaSolicitud();	
			}
		});
		
		final ListView featuresListView = (ListView) nuevaSolicitud.findViewById(R.id.featuresListView);
		
		LinearLayout botonSolicitar = (LinearLayout) nuevaSolicitud.findViewById(R.id.botonRealizarNuevaSolicitud);
		botonSolicitar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("solicitud", "new request");
				
				String countryCode = _currentAddress.getCountry();
				String dateDepart;
				
				if (_ahora) {
					// The literal "now" replaces a timestamp when the user did not pick a later
					// time.
					dateDepart = "now";
				} else {
					// Obtenemos la fecha
					DatePicker datePicker = (DatePicker) nuevaSolicitud.findViewById(R.id.datePicker);
					Date selectedDate = getDateFromDatePicker(datePicker);
					
					// Obtenemos la hora
					TimePicker timePicker = (TimePicker) nuevaSolicitud.findViewById(R.id.timePicker);
					// getDateFromDatePicker keeps the current time of day, so only hours and
					// minutes are overwritten here. Seconds and milliseconds stay from now, which
					// affects the comparisons below but not the text sent, since dateDepart always
					// ends in ":00".
					selectedDate.setHours(timePicker.getCurrentHour());
					selectedDate.setMinutes(timePicker.getCurrentMinute());
					
		        	Log.d("main", "Date selected: " + selectedDate.toString());
		        	// Past moments are checked first so they get their own message instead of the
		        	// too-early one.
		        	if (selectedDate.compareTo(new Date(System.currentTimeMillis())) < 0) {
		        		mostrarAlert(getResources().getString(R.string.error), getResources().getString(R.string.previous_date), new AlertHandler() {
		        			public void onClose() {
		        			}
		        		});
		        		return;
		        	}
					
		        	// Control de los 30 minutos de antelación
					if (selectedDate.compareTo(new Date(System.currentTimeMillis() + 1800000L)) < 0) {
						mostrarAlert(getResources().getString(R.string.error), getResources().getString(R.string.reservation_too_early), new AlertHandler() {
		        			public void onClose() {
		        			}
		        		});
						return;
					}
					
					// Formateamos la fecha
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					String date = df.format(selectedDate);
					
					int hour = timePicker.getCurrentHour();
					String sHour = "";
					if (hour < 10) {
						sHour = "0" + hour;
					} else {
						sHour = String.valueOf(hour);
					}
					int minute = timePicker.getCurrentMinute();
					String sMinute = "";
					if (minute < 10) {
						sMinute = "0" + minute;
					} else {
						sMinute = String.valueOf(minute);
					}
					// Builds "yyyy-MM-dd HH:mm:00". For example, hour 9 and minute 7 give "...
					// 09:07:00". The manual zero-padding keeps both fields two digits wide.
					dateDepart = date + " "+sHour+":"+sMinute+":" + "00";		
				}

				
				EditText editTextIndicaciones = (EditText) nuevaSolicitud.findViewById(R.id.editTextIndicaciones);
				String indications = editTextIndicaciones.getText().toString();

				
				String radioId = "";
				try {
					// If the radio entry or its "id" is missing, the request is still sent with
					// radioId as "".
					radioId = radios.getJSONObject(radioSelected).getString("id");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				// Selected features are read from the adapter's list at tap time, so toggles made
				// after rendering are included.
				FeaturesAdapter featuresAdapter = (FeaturesAdapter) featuresListView.getAdapter();
				String features = getStringFromFeatures(featuresAdapter.getValues());				
				
				// Animamos el spinner
				ImageView spinnerRealizarNuevaSolicitud = (ImageView) nuevaSolicitud.findViewById(R.id.spinnerRealizarNuevaSolicitud); 
				// The spinner replaces the button text while the request is in flight. Both
				// callbacks below restore the text and hide the spinner.
				spinnerRealizarNuevaSolicitud.setVisibility(LinearLayout.VISIBLE);
				AnimationDrawable frameAnimation = 
				        (AnimationDrawable) spinnerRealizarNuevaSolicitud.getBackground();
				frameAnimation.start();
				
				// Escondemos el texto
				TextView textoBotonSolicitar = (TextView) nuevaSolicitud.findViewById(R.id.textoBotonSolicitar);
				textoBotonSolicitar.setVisibility(LinearLayout.GONE);
				
				// App version
				String version = "Android device";
				// If the package lookup fails, "Android device" is sent as the version instead.
				try {
					version = getPackageManager().getPackageInfo(
							getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
				
				TaxibleAPIClient.addJourney(countryCode, dateDepart, features, indications, String.valueOf(_currentLocation.latitude), String.valueOf(_currentLocation.longitude), String.valueOf(_numPasajeros), _currentAddress.getStreetAndNumber(), _currentAddress.getPostalCode(), radioId, version, corporate, new TaxibleJSONResponseHandler() {
					
					@Override
					public void onSuccess(JSONObject object) {
						Log.d("journey","added");
						
						ImageView spinnerRealizarNuevaSolicitud = (ImageView) nuevaSolicitud.findViewById(R.id.spinnerRealizarNuevaSolicitud); 
						spinnerRealizarNuevaSolicitud.setVisibility(LinearLayout.GONE);
						// The panel is hidden only on success. On error it stays open with the
						// user's input intact.
						nuevaSolicitud.setVisibility(LinearLayout.GONE);
						
						TextView textoBotonSolicitar = (TextView) nuevaSolicitud.findViewById(R.id.textoBotonSolicitar);
						textoBotonSolicitar.setVisibility(LinearLayout.VISIBLE);
						
						showBottomPanel();
						
						// Immediate requests get no confirmation alert. Only reservations do.
						if (!_ahora) {
		        			mostrarAlert( getResources().getString(R.string.reservation_request_title), getResources().getString(R.string.reservation_request_ok), new AlertHandler() {
		        				public void onClose() {
		        				}
		        			});
						}

						// Refreshed after a successful add so the new journey appears among
						// pending ones.
						refreshPendingJourneys();
					}
					
					@Override
					public void onError(String errorString) {
						ImageView spinnerRealizarNuevaSolicitud = (ImageView) nuevaSolicitud.findViewById(R.id.spinnerRealizarNuevaSolicitud); 
						spinnerRealizarNuevaSolicitud.setVisibility(LinearLayout.GONE);
						
						TextView textoBotonSolicitar = (TextView) nuevaSolicitud.findViewById(R.id.textoBotonSolicitar);
						textoBotonSolicitar.setVisibility(LinearLayout.VISIBLE);
						
						mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler() {
		        			public void onClose() {
		        			}
		        		});
					}
				});
		        																						
			}
			
		});
        
        TextView textoBotonSolicitar = (TextView) nuevaSolicitud.findViewById(R.id.textoBotonSolicitar);
        textoBotonSolicitar.setTypeface(_fontBold);

		// Each render starts at one passenger. The minus button never goes below 1.
		_numPasajeros = 1;
		final TextView textViewNumPasajeros = (TextView) nuevaSolicitud.findViewById(R.id.textViewNumPasajeros);
		textViewNumPasajeros.setText(String.valueOf(_numPasajeros));
		
		final ImageView botonPasajeroMenos = (ImageView) nuevaSolicitud.findViewById(R.id.botonPasajeroMenos);
		botonPasajeroMenos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_numPasajeros > 1) {
					_numPasajeros--;
					textViewNumPasajeros.setText(String.valueOf(_numPasajeros));
				}
			}
		});
        
        // Falls back to 4 when the radio has no readable "max_passengers".
        int maxPassengers = 4;
        try {
        	JSONObject radio = radios.getJSONObject(radioSelected);
            maxPassengers = radio.getInt("max_passengers");
            Log.d("Api", "Max passengers: " + maxPassengers);
        } catch (JSONException e) {
        	e.printStackTrace();
        }

        // A final copy is needed so the plus-button listener can capture the limit.
        final int max = maxPassengers;
        
        final ImageView botonPasajeroMas = (ImageView) nuevaSolicitud.findViewById(R.id.botonPasajeroMas);
        botonPasajeroMas.setOnClickListener(new OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				if (_numPasajeros < max) {
					_numPasajeros++;
					textViewNumPasajeros.setText(String.valueOf(_numPasajeros));
				}
			}
		});

        EditText editTextIndicaciones = (EditText) nuevaSolicitud.findViewById(R.id.editTextIndicaciones);
        // Pre-fills the indications with the venue name when one is set. Otherwise the field is
        // cleared so text from an earlier render does not remain.
        if (_foursquareVenue != null && !_foursquareVenue.equals("")) {
        	editTextIndicaciones.setText(_foursquareVenue);
        } else {
        	editTextIndicaciones.setText("");
        }

        final LinearLayout pickers = (LinearLayout) nuevaSolicitud.findViewById(R.id.pickers);
				
		// Every render starts in "now" mode with the date and time pickers hidden.
		_ahora = true;
		pickers.setVisibility(LinearLayout.GONE);
		
		ImageView boloAhora = (ImageView) nuevaSolicitud.findViewById(R.id.boloAhora);
		ImageView boloMasTarde = (ImageView) nuevaSolicitud.findViewById(R.id.boloMasTarde);
		boloAhora.setImageResource(R.drawable.feature_on);
		boloMasTarde.setImageResource(R.drawable.feature_off);
		
		TextView textoAhora = (TextView) nuevaSolicitud.findViewById(R.id.textoAhora);
		TextView textoMasTarde = (TextView) nuevaSolicitud.findViewById(R.id.textoMasTarde);
		textoAhora.setTextColor(getResources().getColor(R.color.yellow_color_pressed));
		textoMasTarde.setTextColor(getResources().getColor(R.color.white_color));
		
		
		DatePicker datePicker = (DatePicker) nuevaSolicitud.findViewById(R.id.datePicker);
		Calendar c = Calendar.getInstance();
		// The pickers are preset 30 minutes ahead, the earliest time the reservation check allows.
		// The date is taken after the addition, so near midnight it rolls to the next day.
		c.add(Calendar.MINUTE, 30);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		datePicker.init(year, month, day, null);
		
		TimePicker timePicker = (TimePicker) nuevaSolicitud.findViewById(R.id.timePicker);
		int hour = c.get(Calendar.HOUR_OF_DAY);;
		int min = c.get(Calendar.MINUTE);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(min);
		
		LinearLayout botonAhora = (LinearLayout) nuevaSolicitud.findViewById(R.id.botonAhora);
		botonAhora.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_ahora = true;
				pickers.setVisibility(LinearLayout.GONE);
				ImageView boloAhora = (ImageView) nuevaSolicitud.findViewById(R.id.boloAhora);
				ImageView boloMasTarde = (ImageView) nuevaSolicitud.findViewById(R.id.boloMasTarde);
				boloAhora.setImageResource(R.drawable.feature_on);
				boloMasTarde.setImageResource(R.drawable.feature_off);
				TextView textoAhora = (TextView) nuevaSolicitud.findViewById(R.id.textoAhora);
				TextView textoMasTarde = (TextView) nuevaSolicitud.findViewById(R.id.textoMasTarde);
				textoAhora.setTextColor(getResources().getColor(R.color.yellow_color_pressed));
				textoMasTarde.setTextColor(getResources().getColor(R.color.white_color));
			}
		});
		
		LinearLayout botonMasTarde = (LinearLayout) nuevaSolicitud.findViewById(R.id.botonMasTarde);
		botonMasTarde.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_ahora = false;
				pickers.setVisibility(LinearLayout.VISIBLE);
				ImageView boloAhora = (ImageView) nuevaSolicitud.findViewById(R.id.boloAhora);
				ImageView boloMasTarde = (ImageView) nuevaSolicitud.findViewById(R.id.boloMasTarde);
				boloAhora.setImageResource(R.drawable.feature_off);
				boloMasTarde.setImageResource(R.drawable.feature_on);
				TextView textoAhora = (TextView) nuevaSolicitud.findViewById(R.id.textoAhora);
				TextView textoMasTarde = (TextView) nuevaSolicitud.findViewById(R.id.textoMasTarde);
				textoAhora.setTextColor(getResources().getColor(R.color.white_color));
				textoMasTarde.setTextColor(getResources().getColor(R.color.yellow_color_pressed));
			}
		});
		
		TextView textoDireccion = (TextView) nuevaSolicitud.findViewById(R.id.textoDireccionNuevaSolicitud);
		TextView textoLocalidad = (TextView) nuevaSolicitud.findViewById(R.id.textoLocalidadNuevaSolicitud);
		textoDireccion.setText(_currentAddress.getStreetAndNumber());
		textoLocalidad.setText(_currentAddress.getPostalCodeAndLocality());
		
		// Radio names
        try {
        	// The first label always shows radio 0 and the second radio 1, whichever one is
        	// selected. Only the text colours mark the selection.
        	JSONObject radio = radios.getJSONObject(radioSelected);
        	nombreRadio.setText(radios.getJSONObject(0).getString("name"));
        	
        	if (radios.length() > 1) {
        		TextView nombreRadio2 = (TextView) nuevaSolicitud.findViewById(R.id.nombreRadio2);
        		nombreRadio2.setText(radios.getJSONObject(1).getString("name"));
        	}
        } catch (JSONException e) {
        	e.printStackTrace();
        }
        
        RelativeLayout botonOpciones = (RelativeLayout) nuevaSolicitud.findViewById(R.id.botonOpciones);
        _showingFeatures = false;
        
        final ImageView separadorFeatures = (ImageView) nuevaSolicitud.findViewById(R.id.separadorFeatures);
        
        featuresListView.setVisibility(LinearLayout.GONE);
        separadorFeatures.setVisibility(ImageView.GONE);
        
        botonOpciones.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!_showingFeatures) {
					featuresListView.setVisibility(LinearLayout.VISIBLE);
					separadorFeatures.setVisibility(ImageView.VISIBLE);
					_showingFeatures = true;
				} else {
					featuresListView.setVisibility(LinearLayout.GONE);
					separadorFeatures.setVisibility(ImageView.GONE);
					_showingFeatures = false;
				}
			}
		});
        
        // Setup the features list, leaving out corporate features
        final List<JSONObject> caracteristicas = new ArrayList<JSONObject>();
        
        try {
        	JSONObject radio = radios.getJSONObject(radioSelected);
			JSONArray featuresArray = radio.getJSONArray("features");
			
			
			for (int i = 0; i < featuresArray.length(); i++) {
				JSONObject feature = featuresArray.getJSONObject(i);
				if (!feature.getString("type").equals("corporate")) {
					// This writes "selected" into the radio's own JSON objects, so re-rendering
					// clears earlier selections. It also means the list items and radios share the
					// same objects.
					feature.put("selected", false);
					caracteristicas.add(feature);
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        Log.d("Features", caracteristicas.toString());
        
        ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) featuresListView.getLayoutParams();
        // Each row is taken as 48dp converted to pixels. The list height is set to rows times
        // that, so all features show without scrolling inside the list. For example, 3 features
        // give 144dp. With no features the height is 0.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        params.height = caracteristicas.size()*px;
		featuresListView.setLayoutParams(params);
		featuresListView.requestLayout();
        
        final FeaturesAdapter adapter = new FeaturesAdapter(this, caracteristicas);
        featuresListView.setAdapter(adapter);
        
        featuresListView.setOnItemClickListener(new OnItemClickListener() {
        	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {	
        			JSONObject feature = (JSONObject) featuresListView.getItemAtPosition(arg2);
        			try {
						// Flips the item's "selected" flag. The adapter is then notified so the
						// row redraws, and the feature images are refreshed from the same values.
						if (feature.getBoolean("selected")) {
						 feature.put("selected", false);
						} else {
							feature.put("selected", true);
						}
						adapter.notifyDataSetChanged();
						
						FeaturesAdapter featuresAdapter = (FeaturesAdapter) featuresListView.getAdapter();
						updateFeatureImages(nuevaSolicitud, featuresAdapter.getValues());
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
        			
        	}
        });
		

        
		
		TextView textoDireccionNuevaSolicitud = (TextView) nuevaSolicitud.findViewById(R.id.textoDireccionNuevaSolicitud);
        textoDireccionNuevaSolicitud.setTypeface(_font);        
		TextView textoLocalidadNuevaSolicitud = (TextView) nuevaSolicitud.findViewById(R.id.textoLocalidadNuevaSolicitud);
		textoLocalidadNuevaSolicitud.setTypeface(_font);
		nombreRadio.setTypeface(_font);
		subtituloRadio.setTypeface(_font);
		TextView textoAhora1 = (TextView) nuevaSolicitud.findViewById(R.id.textoAhora);
		textoAhora1.setTypeface(_font);
		TextView textoMasTarde1 = (TextView) nuevaSolicitud.findViewById(R.id.textoMasTarde);
		textoMasTarde1.setTypeface(_font);
		TextView textoNumeroPasajeros = (TextView) nuevaSolicitud.findViewById(R.id.textoNumeroPasajeros);
		textoNumeroPasajeros.setTypeface(_font);
		TextView textoOpciones = (TextView) nuevaSolicitud.findViewById(R.id.textoOpciones);
		textoOpciones.setTypeface(_font);
		TextView textoOpciones1 = (TextView) nuevaSolicitud.findViewById(R.id.textoOpciones);
		textoOpciones1.setTypeface(_font);
		TextView textoIndicaciones = (TextView) nuevaSolicitud.findViewById(R.id.textoIndicaciones);
		textoIndicaciones.setTypeface(_font);
	}
	
	/**
	 * Only year, month and day come from the picker. Hour, minute, second and millisecond stay as
	 * they are at the moment of the call.
	 */
	public static Date getDateFromDatePicker(DatePicker datePicker){
	  int day = datePicker.getDayOfMonth();
	  int month = datePicker.getMonth();
	  int year =  datePicker.getYear();

	  Calendar calendar = Calendar.getInstance();
	  calendar.set(year, month, day);

	  return calendar.getTime();
	}

	/**
	 * Joins the "id" of every selected feature with commas, for example "3,7". It returns "" when
	 * none are selected. An item missing "selected" or "id" is skipped.
	 */
	public String getStringFromFeatures(List<JSONObject> values) {
		String result = "";
		for (int i=0; i<values.size(); i++) {
			JSONObject value = values.get(i);
			try {
				if (value.getBoolean("selected")) {
					if (result.equals("")) {
						result += value.getString("id");
					} else {
						result += "," + value.getString("id");	
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	
}
