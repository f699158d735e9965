package com.brimetra.taxible;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;
import com.brimetra.taxible.alerts.AlertConfirmacionHandler;
import com.brimetra.taxible.alerts.AlertHandler;
import com.brimetra.taxible.api.TaxibleAPIClient;
import com.brimetra.taxible.api.TaxibleJSONResponseHandler;
import com.brimetra.taxible.api.TaxibleResponseHandler;
import com.brimetra.taxible.location.TaxibleAddress;
import com.brimetra.taxible.model.Iso2Phone;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity  {

	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	GoogleCloudMessaging gcm;
    String regid;

	private SlideSection _showingSlideSection = SlideSection.GEO;
	
	private Typeface _font;
	
	private String _prefijoSeleccionado;
	
	private TaxibleAddress _currentAddress;
	
	
	private RelativeLayout _bottomPanel;
	private LinearLayout _triangleLayer;
	private RelativeLayout _markerPanel;

	
	private Animation _hideAnimation;
	
	StreetAndNumberLayer _streetAndNumberLayer;
	
	private SearchResultsLayer _searchResultsLayer;
	
	
	private int _noticiasNuevas;
	
	private Boolean _showingMarkerPanel = false;
	
	/**
	 * Converts a coordinate to an address and shows it in the street layer, the marker panel and
	 * the current-address texts. The view updates go through runOnUiThread, so this may be called
	 * off the main thread; the blocking geocoder call can then stay off it.
	 */
	public void reverseGeocodeLocation(double latitude,double longitude) {
		
		Geocoder geocoder;
		try {
			
			if (Geocoder.isPresent()){
				   
				geocoder = new Geocoder(this);
				
				// Only the first match is used, so at most one result is requested.
				List<Address> direccion = geocoder.getFromLocation(latitude,longitude, 1);
				Log.d("Mapa","Direccion " + direccion);
				
				
		        // With no match, _currentAddress becomes null and every address text is cleared,
		        // so nothing stale stays on screen and showMarkerPanel refuses to open.
		        if (direccion.size() > 0) {
		        	_currentAddress = new TaxibleAddress(direccion.get(0));
		        	
		        	runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_streetAndNumberLayer.setAddress(_currentAddress.getStreet(), _currentAddress.getNumber());
						
				        	TextView markerPanelText1 = (TextView) findViewById(R.id.markerPanelText1);
				        	markerPanelText1.setText(_currentAddress.getStreetAndNumber());
				        	TextView markerPanelText2 = (TextView) findViewById(R.id.markerPanelText2);
				        	markerPanelText2.setText(_currentAddress.getPostalCodeAndLocality());	        	
				        	
				        	TextView textoDireccionActual = (TextView)findViewById(R.id.textoDireccionActual);
				        	TextView textoLocalidadActual = (TextView)findViewById(R.id.textoLocalidadActual);
				        	textoDireccionActual.setText(_currentAddress.getStreetAndNumber());
				        	textoLocalidadActual.setText(_currentAddress.getPostalCodeAndLocality());
						}
		        	});       	
		        }
		        else {

		        	_currentAddress = null;
		        	
		        	runOnUiThread(new Runnable() {
						@Override
						public void run() {
		        	
							_streetAndNumberLayer.setAddress("","");
		        	
							TextView markerPanelText1 = (TextView) findViewById(R.id.markerPanelText1);
							markerPanelText1.setText("");
							TextView markerPanelText2 = (TextView) findViewById(R.id.markerPanelText2);
							markerPanelText2.setText("");
		        	
							// The panel is hidden because it would otherwise keep showing an empty
							// address.
							hideMarkerPanel();

							TextView textoDireccionActual = (TextView)findViewById(R.id.textoDireccionActual);
							TextView textoLocalidadActual = (TextView)findViewById(R.id.textoLocalidadActual);
							textoDireccionActual.setText("");
							textoLocalidadActual.setText("");
						}
		        	});       	
		        }
			}
			else {
				
				// No geocoder backend on the device is reported to the user the same way as a
				// lookup I/O failure.
				mostrarAlert(getResources().getString(R.string.error), getResources().getString(R.string.unable_to_find_address), new AlertHandler() {
					@Override
					public void onClose() {
					}
				});
	        	
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();

			mostrarAlert(getResources().getString(R.string.error), getResources().getString(R.string.unable_to_find_address), new AlertHandler() {
				@Override
				public void onClose() {
				}
			});
			
		}
		
	}	
	
	
	/**
	 * Forward-geocodes free text and shows up to 100 matches in the results layer. The bottom
	 * panel is hidden first so the results are not covered.
	 */
	public void obtenerCoordenadasParaDireccion(String direccion) {
		
		Geocoder geocoder;
		try {
			
	
			if (Geocoder.isPresent()){
				   
				geocoder = new Geocoder(this);
				
				List<Address> resultados = geocoder.getFromLocationName(direccion,100);
				
				
				Log.d("MapaDriver","Resultados busqueda: " + resultados);
				
				hideBottomPanel();
				_searchResultsLayer.showSearchResults(resultados);

			}
			else {
				// Without a geocoder it falls back to reverse geocoding the last known position,
				// which shows the unable-to-find-address alert.
				reverseGeocodeLocation(_currentLocation.latitude, _currentLocation.longitude);				
			}
	    }
		catch (IOException ex) {
			ex.printStackTrace();
		} 
	}
	

	public enum ShowingMarkers {
		NONE,
		TWO,
		DRIVER
	}
	
	Boolean _movingMapAutomatically = false;
	ShowingMarkers _showingMarkers = ShowingMarkers.NONE;
	
	LatLng _currentLocation;
	 
	/**
	 * In the GEO section, a press turns on automatic camera following and recentres: on both
	 * markers when two are shown, otherwise on the current position. From another section, it only
	 * switches back to GEO and does not move the camera.
	 */
	public void geoButtonPressed() {
		
		if (_showingSlideSection == SlideSection.GEO) {
			if (!_movingMapAutomatically) {
				_movingMapAutomatically = true;
				
				ImageView imagenBotonGeolocalizacion = (ImageView)findViewById(R.id.imagenBotonGeolocalizacion);
				imagenBotonGeolocalizacion.setImageResource(R.drawable.geo_activado);			
			}
			
			if (_showingMarkers == ShowingMarkers.TWO) {
				moveCameraMostrarDosMarkers();
			}
			else {			
				moveCameraToCurrentPosition();
			}
		}
		else {

			hideSlideSections();
			_showingSlideSection = SlideSection.GEO;
			
			ImageView triangulo1 = (ImageView)findViewById(R.id.triangulo1);
			triangulo1.setVisibility(View.VISIBLE);
			
			// The button icon was reset by hideSlideSections, so the active icon is restored when
			// following was already on.
			if (_movingMapAutomatically) {
				ImageView imagenBotonGeolocalizacion = (ImageView)findViewById(R.id.imagenBotonGeolocalizacion);
				imagenBotonGeolocalizacion.setImageResource(R.drawable.geo_activado);							
			}
			
		}
	}
	
	/**
	 * oculta la sección deslizante que se está mostrando y restaura su botón
	 */
	public void hideSlideSections() {
		
		// Each case undoes the state of the section being left: its triangle is hidden, its button
		// image replaces its label, and its layer fades out. GEO has no layer of its own, so it
		// only resets the icon and triangle.
		switch (_showingSlideSection) {
		
		case GEO:
			ImageView triangulo1 = (ImageView)findViewById(R.id.triangulo1);
			triangulo1.setVisibility(View.GONE);
			
			ImageView imagenBotonGeolocalizacion = (ImageView)findViewById(R.id.imagenBotonGeolocalizacion);
			imagenBotonGeolocalizacion.setImageResource(R.drawable.geo);			
			break;
		
		
		case RECIENTES:
			ImageView triangulo2 = (ImageView)findViewById(R.id.triangulo2);
			triangulo2.setVisibility(View.GONE);
			
			TextView textoBotonRecientes = (TextView)findViewById(R.id.textoBotonRecientes);
			ImageView imagenBotonRecientes = (ImageView)findViewById(R.id.imagenBotonRecientes);
			textoBotonRecientes.setVisibility(View.GONE);
			imagenBotonRecientes.setVisibility(View.VISIBLE);

			
			RelativeLayout recientesLayer = (RelativeLayout)findViewById(R.id.includeRecientes);
			// The animation is started before setting GONE so the fade still plays while the view
			// is removed from layout.
			recientesLayer.startAnimation(_hideAnimation);
			recientesLayer.setVisibility(View.GONE);
			
			break;
			
		case FAVORITOS:

			ImageView triangulo3 = (ImageView)findViewById(R.id.triangulo3);
			triangulo3.setVisibility(View.GONE);
			
			TextView textoBotonFavoritos = (TextView)findViewById(R.id.textoBotonFavoritos);
			ImageView imagenBotonFavoritos = (ImageView)findViewById(R.id.imagenBotonFavoritos);
			textoBotonFavoritos.setVisibility(View.GONE);
			imagenBotonFavoritos.setVisibility(View.VISIBLE);

			RelativeLayout favoritosLayer = (RelativeLayout)findViewById(R.id.includeFavoritos);
			favoritosLayer.startAnimation(_hideAnimation);
			favoritosLayer.setVisibility(View.GONE);
			
			break;
			
		case LUGARES:

			ImageView triangulo4 = (ImageView)findViewById(R.id.triangulo4);
			triangulo4.setVisibility(View.GONE);
			
			TextView textoBotonLugares = (TextView)findViewById(R.id.textoBotonLugares);
			ImageView imagenBotonLugares = (ImageView)findViewById(R.id.imagenBotonLugares);
			textoBotonLugares.setVisibility(View.GONE);
			imagenBotonLugares.setVisibility(View.VISIBLE);
			
			RelativeLayout lugaresLayer = (RelativeLayout)findViewById(R.id.includeLugares);
			lugaresLayer.startAnimation(_hideAnimation);
			lugaresLayer.setVisibility(View.GONE);
			
			break;
		}
		
	}

	public void hideBottomPanel() {
		
		// The same Animation instance drives both views, so they fade in step.
		Animation slideInButtons = AnimationUtils.loadAnimation(MainActivity.this, R.anim.hide_alpha);
		
		_bottomPanel.startAnimation(slideInButtons);
		_bottomPanel.setVisibility(View.GONE);
		
		_triangleLayer.startAnimation(slideInButtons);
		_triangleLayer.setVisibility(View.GONE);
		
	}
	
	public void showBottomPanel() {
		
		Animation slideInButtons = AnimationUtils.loadAnimation(MainActivity.this, R.anim.show_alpha);
		
		_bottomPanel.startAnimation(slideInButtons);
		_bottomPanel.setVisibility(View.VISIBLE);
		
		_triangleLayer.startAnimation(slideInButtons);
		_triangleLayer.setVisibility(View.VISIBLE);
		
	}

	
	public void hideMarkerPanel() {
		// The flag guards against redundant work when the panel is already hidden.
		if (_showingMarkerPanel) {
			_markerPanel.setVisibility(View.GONE);
			
			_showingMarkerPanel = false;
		}
	}
	
	public void showMarkerPanel() {
		
		// The panel opens only when there is an address with a non-empty street-and-number or
		// postal-code-and-locality. Otherwise it would show two blank lines.
		if ((_currentAddress != null) && 
				(((_currentAddress.getStreetAndNumber() != null) && !(_currentAddress.getStreetAndNumber().equals(""))) ||
				((_currentAddress.getPostalCodeAndLocality() != null) && (!_currentAddress.getPostalCodeAndLocality().equals(""))))) {
			_markerPanel.setVisibility(View.VISIBLE);
			
			_showingMarkerPanel = true;
		}
	}
	
	
	/**
	 * Posts to the main looper so it can be called from network or background callbacks. Two text
	 * values are control codes, not messages: "not_logged" closes the activity, and
	 * "network_error" shows the network banner. For these the handler's onClose is never called.
	 */
	public void mostrarAlert(final String titulo,final String texto,final AlertHandler handler) {
		Handler mostrarAlert = new Handler(Looper.getMainLooper());
		mostrarAlert.post(new Runnable() {

			@Override
			public void run() {

				String text = texto;
				
				if (text.equals("not_logged")) {
					MainActivity.this.finish();
				}
				else if (text.equals("network_error")) {
						
						final LinearLayout alertaNetwork = (LinearLayout)findViewById(R.id.includeAlertaNetwork);
						alertaNetwork.setVisibility(View.VISIBLE);
						
						alertaNetwork.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertaNetwork.setVisibility(View.GONE);
							}
						});
						
					}
					else {
				
						// los textos con "_" pueden ser claves de recursos string
						if (text.contains("_")) {
							
							// For example, a text of "unable_to_find_address" resolves to that
							// string resource. An id of 0 means no such resource, and the raw text
							// is shown as is.
							int id = getResources().getIdentifier("string/" + text, null, getPackageName());
							
							if (id != 0) {
								try {
									text = getResources().getString(id);
								} catch (Exception e) {
									Log.d("alert", "Unable to load string resource");
								}
							}
							
							
						}
						
						
						final LinearLayout alert = (LinearLayout)findViewById(R.id.includeAlerta);
						alert.setVisibility(View.VISIBLE);
						
						TextView tituloView = (TextView)alert.findViewById(R.id.tituloAlerta);
						tituloView.setText(titulo);
						TextView textView = (TextView)alert.findViewById(R.id.textoAlerta);
						textView.setText(text);
						
						LinearLayout botonAceptar = (LinearLayout)alert.findViewById(R.id.botonAceptarAlerta);
						
						botonAceptar.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alert.setVisibility(View.GONE);
								handler.onClose();
							}
						});
						
						// A null listener still makes the overlay clickable, so taps on it don't
						// reach the map underneath. Only the accept button closes it.
						alert.setOnClickListener(null);
					}
			}
		});
		
	}	

	/**
	 * Must be called on the main thread, because it touches views directly, unlike mostrarAlert.
	 * The dialog stays open until one of the two buttons is pressed, and each button hides it
	 * before calling its handler.
	 */
	public void mostrarAlertConfirmacion(String titulo,String texto,String botonCancelar,String botonAceptar,final AlertConfirmacionHandler handler) {

		final LinearLayout alertConfirmacion = (LinearLayout)findViewById(R.id.includeAlertaConfirmacion);
		alertConfirmacion.setVisibility(View.VISIBLE);
		
		TextView tituloView = (TextView)alertConfirmacion.findViewById(R.id.tituloAlerta);
		tituloView.setText(titulo);
		TextView textView = (TextView)alertConfirmacion.findViewById(R.id.textoAlerta);
		textView.setText(texto);
		
		
		
		//configura el boton aceptar
		
		TextView textoAceptar = (TextView)alertConfirmacion.findViewById(R.id.textoBotonAceptarConfirmacion);
		textoAceptar.setText(botonAceptar);
		
		LinearLayout botonAceptarConfirmacion = (LinearLayout)alertConfirmacion.findViewById(R.id.botonAceptarConfirmacion);
		
		botonAceptarConfirmacion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertConfirmacion.setVisibility(View.GONE);
				handler.onAccept();
			}
		});
		
		//configura el boton cancelar
		
		TextView textoCancelar = (TextView)alertConfirmacion.findViewById(R.id.textoBotonCancelarConfirmacion);
		textoCancelar.setText(botonCancelar);
				
		LinearLayout botonCancelarConfirmacion = (LinearLayout)alertConfirmacion.findViewById(R.id.botonCancelarConfirmacion);
				
		botonCancelarConfirmacion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertConfirmacion.setVisibility(View.GONE);
				handler.onCancel();
			}
		});

		
		alertConfirmacion.setOnClickListener(null);
	}
	
	public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

	/**
	 * Reloads the favourites list from the server. The spinner is hidden whether the call succeeds
	 * or fails.
	 */
	public void updateFavoritos() {
		
		final ListView listViewFavoritos = (ListView)findViewById(R.id.listViewFavoritos);
		
		TaxibleAPIClient.listFavourites(new TaxibleJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject object) {
				
				ImageView spinnerFavoritos = (ImageView)findViewById(R.id.spinnerFavoritos);
				spinnerFavoritos.setVisibility(View.GONE);
				
				Log.d("lastJourneys","Favourites: " + object.toString());
				
				try {
					JSONArray journeys = object.getJSONObject("data").getJSONArray("favourites");
					
					List<JSONObject> listJourneys = new ArrayList<JSONObject>();
					
					for (int i=0;i<journeys.length();i++) {
						listJourneys.add(journeys.getJSONObject(i));
					}
									
					FavoritosAdapter adapterFavoritos = new FavoritosAdapter(MainActivity.this,MainActivity.this,listJourneys) {
						
						@Override
						public void onResultSelected(LatLng newLocation) {
							// Switching to the GEO section first makes the chosen favourite appear
							// on the map view.
							geoButtonPressed();
							goToLocation(newLocation.latitude,newLocation.longitude);
						}
	
						@Override
						public void onDelete(String id) {
							
							TaxibleAPIClient.deleteFavourite(id, new TaxibleResponseHandler() {
								
								@Override
								public void onSuccess() {
									
									// After a deletion the whole list is fetched again rather than
									// edited locally, so it always mirrors the server.
									updateFavoritos();
									
								}
								
								@Override
								public void onError(String errorString) {
									mostrarAlert("ERROR", errorString, new AlertHandler() {
										
										@Override
										public void onClose() {
										}
									});
									
								}
							});
							
						}
					};
									
					listViewFavoritos.setAdapter(adapterFavoritos);
				
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(String errorString) {
				ImageView spinnerFavoritos = (ImageView)findViewById(R.id.spinnerFavoritos);
				spinnerFavoritos.setVisibility(View.GONE);
				
				mostrarAlert("ERROR", errorString, new AlertHandler() {
					
					@Override
					public void onClose() {
					}
				});
			}
		});

		
	}
	
	public void actualizarHistoricoCarreras() {
		ExpandableListView epView = (ExpandableListView) findViewById(R.id.expandable);
        CarrerasExpandableListAdapter carrerasAdapter = new CarrerasExpandableListAdapter(this);
        epView.setAdapter(carrerasAdapter);
	}

	public void updateNews() {
	
		TaxibleAPIClient.getNews(this,new TaxibleJSONResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject object) {
				
				try {
					// "nuevas" counts news that is new since the previous call. It is added to the
					// running total, so the badge keeps growing until the total is reset
					// elsewhere.
					int numNoticiasNuevas = object.getInt("nuevas");
					
					_noticiasNuevas += numNoticiasNuevas;
					
					if (_noticiasNuevas > 0) {
						
						LinearLayout indicadorNoticias = (LinearLayout) findViewById(R.id.indicadorNoticias);
						TextView textoIndicadorNoticias = (TextView) findViewById(R.id.textoIndicadorNoticias);
						indicadorNoticias.setVisibility(View.VISIBLE);
						textoIndicadorNoticias.setText(String.valueOf(_noticiasNuevas));
						textoIndicadorNoticias.setTypeface(_font);
						
						// The sound plays only when this response brought new items, not on every
						// refresh while the badge is non-zero.
						if (numNoticiasNuevas > 0) {
							
							try {
							
								// Any failure to get or play the ringtone is caught, so a missing
								// notification sound doesn't break the badge update.
								Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
								Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
								r.play();
								
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onError(String errorString) {
			
				mostrarAlert("ERROR",errorString, new AlertHandler() {
					@Override
					public void onClose() {
					}
				});
				
			}
		});
		
	}

	/**
	 * Returns false when Play Services is unusable. A recoverable error shows the system dialog
	 * with request code 9000; otherwise the activity is closed.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
		    if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		        GooglePlayServicesUtil.getErrorDialog(resultCode, this,
		                9000).show();
		    } else {
		        Log.i("mapa", "This device is not supported.");
		        finish();
		    }
		    return false;
		}
		return true;
	}
	
    private void registerInBackground() {
	    new AsyncTask<Void, Void, String>() {
	        @Override
	        protected String doInBackground(Void... params) {
	            String msg = "";
	            try {
	                // GoogleCloudMessaging.register blocks on the network, which is why it runs in
	                // doInBackground.
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
	                }
	                
	                regid = gcm.register(SENDER_ID);
	                
	                msg = "Device registered, registration ID = " + regid;
	                
	            } catch (IOException ex) {
	                msg = "Error :" + ex.getMessage();
	            }
	            return msg;
	        }

	        @Override
	        protected void onPostExecute(String msg) {
	            // onPostExecute runs on the main thread after registration, and sends the token to
	            // the server.
	            Log.d("Push",msg);
	            
	            //registramos en la aplicacion el token obtenido por gcm
				TaxibleAPIClient.addTokenPush(regid);
	        }
	    }.execute(null, null, null);
	}
	
    public enum SlideSection {
    	GEO,
    	RECIENTES,
    	FAVORITOS,
    	LUGARES
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 700 returns the chosen country's ISO code in the "elegido" extra. It sets the
        // phone prefix, and the flag drawable is named after the lowercased code, e.g. "ES"
        // becomes "es".
        if (requestCode == 700) {
     
            if(resultCode == Activity.RESULT_OK){
                String codigo = data.getStringExtra("elegido");
                
                _prefijoSeleccionado = Iso2Phone.getPhone(codigo);
                System.out.println("Prefijo: " + _prefijoSeleccionado);
                
                ImageView iconoBandera = (ImageView)findViewById(R.id.bandera);
                
                Resources res = getResources();
                String mDrawableName = codigo.toLowerCase();
                int resID = res.getIdentifier(mDrawableName,"drawable", getPackageName());
                Drawable drawable = res.getDrawable(resID );
                iconoBandera.setImageDrawable(drawable);                
            }
        }
    }
	
	/**
	 * Downloads one image from urls[0] and sets it on the given ImageView. On any failure the
	 * bitmap is null, so the view is cleared.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView bmImage;
	
		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}
		
		@Override
		protected void onPreExecute() {
		}
	
		@Override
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
	
		@Override
		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
		}
	}

}
