package com.brimetra.taxible;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brimetra.taxible.alerts.AlertConfirmacionHandler;
import com.brimetra.taxible.alerts.AlertHandler;
import com.brimetra.taxible.api.GoogleMapsDistanceMatrixHandler;
import com.brimetra.taxible.api.TaxibleAPIClient;
import com.brimetra.taxible.api.TaxibleJSONResponseHandler;
import com.brimetra.taxible.api.TaxibleJourneyListenerHandler;
import com.brimetra.taxible.api.TaxibleResponseHandler;
import com.brimetra.taxible.model.Iso2Phone;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	
	private String _prefijoSeleccionado;
	private Marker _markerTaxi;
	private Marker _markerPasajero;
	private View _editarPerfil; 
	
	private MapaLayer _mapaLayer;
    
    private Typeface _font;
    private LinearLayout _menu;
    private String enterprise_id = "";
    
    LatLng _currentLocation;
    LatLng _geoLocation;
    
    Boolean _movingMapAutomatically = false;
    
    private ArrayList<JSONObject> _arrayReservas = new ArrayList<JSONObject>();
	private ReservasExpandableListAdapter _adapterReservas;
    
    private Timer _timerTiempo;
    private int _tiempo;
    private String _foursquareVenue = "";
    

    
    private void startContadorTiempo() {
    	LinearLayout includeSeguimientoDigital = (LinearLayout)findViewById(R.id.includeSeguimientoDigital);
    	final TextView tiempo = (TextView)includeSeguimientoDigital.findViewById(R.id.tiempo);
    	tiempo.setTypeface(this._font);
    	
    	final android.os.Handler handler = new android.os.Handler();
    	// Cancelling any previous timer before scheduling keeps only one task incrementing
    	// _tiempo; two timers would make the clock advance two seconds per second.
    	if ( this._timerTiempo != null ) {
    		this._timerTiempo.cancel();
    		this._timerTiempo = null;
    	}
    	this._timerTiempo = new Timer();
    	// Delay 0 shows the first value at once, then one tick every 1000 ms.
    	this._timerTiempo.schedule(new TimerTask() {
    	              public void run() {
    	                  handler.post(new Runnable() {
    	                      public void run() {
    	                    	  // Runs on the handler's thread, so the TextView is touched only
    	                    	  // from the thread that created the handler, not from the Timer
    	                    	  // thread. Example: _tiempo = 125 shows "02:05".
    	                    	  final int min = _tiempo / 60;
    	                    	  final int seg = _tiempo % 60;
    	                    	  tiempo.setText(String.format("%02d:%02d", min, seg));
    	                    	  // _tiempo is never reset here, so a restarted counter continues
    	                    	  // from the last value unless the caller sets it to 0 first.
    	                    	  _tiempo++; 
    	                      }
    	                  });
    	              }
    	}, 0, 1000);
    }
    
    private void stopContadorTiempo() {
    	if ( this._timerTiempo != null ) {
    		this._timerTiempo.cancel();
    		this._timerTiempo = null;
    	}
    }
    
    public enum ShowingMarkers {
    	NONE,
    	TWO,
    	DRIVER
    }
    
    ShowingMarkers _showingMarkers = ShowingMarkers.NONE;
    
    /**
     * Replaces the fixed centre pin with two real markers, then frames both in the camera;
     * _showingMarkers records which mode the map is in.
     */
    public void showMarkers(final LatLng posPassenger, LatLng posDriver) {
    	_showingMarkers = ShowingMarkers.TWO;
    	ImageView markerPasajero = (ImageView)findViewById(R.id.markerPasajero);
    	markerPasajero.setVisibility(View.GONE);
    	RelativeLayout markerPanel = (RelativeLayout)findViewById(R.id.markerPanel);
    	markerPanel.setVisibility(View.GONE);
    	
    	// Conseguimos el GoogleMap
    	SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        GoogleMap googleMap = mapFragment.getMap();
        
        // The previous passenger marker is removed first so repeated calls don't leave stale
        // markers on the map.
        if ( _markerPasajero != null ) {
        	_markerPasajero.remove();
        }
        
        Bitmap icon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pasajero_pidiendo);
        
        MarkerOptions options2 = new MarkerOptions();
        options2.position(posPassenger);
        options2.icon(BitmapDescriptorFactory.fromBitmap(icon2)); 
        
        // Anchor (0.5, 1) puts the bottom centre of the passenger icon on the coordinate.
        options2.anchor(0.5f, 1f);
        
        _markerPasajero = googleMap.addMarker(options2);
    	
    	if ( _markerTaxi != null ) {
        	_markerTaxi.remove();
        }
    	
    	Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icono_taxi);
        
        MarkerOptions options = new MarkerOptions();
        options.position(posDriver);
        options.icon(BitmapDescriptorFactory.fromBitmap(icon)); 
        
        // Anchor x of 0.27 places the taxi icon's pin point left of centre, at the bottom edge.
        options.anchor(0.27f, 1f);
        
        _markerTaxi = googleMap.addMarker(options);
        
        moveCameraMostrarDosMarkers();
        
    }
    
    public void moveCameraMostrarDosMarkers() {
    	SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        GoogleMap googleMap = mapFragment.getMap();
        
    	// create bounds that will encompass both markers
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        
        // Both markers must already exist; this method is meant to run after showMarkers has added
        // them, otherwise getPosition is called on null.
        b.include(_markerPasajero.getPosition());
        b.include(_markerTaxi.getPosition());
        
        LatLngBounds bounds = b.build(); // The bounds

        Display display = getWindowManager().getDefaultDisplay();
    	int width = display.getWidth();  // deprecated
    	int height = display.getHeight();  // deprecated
    	
    	int menor = height;
    	if ( width < height ) {
    		menor = width;
    	}
    	
    	// The padding is a quarter of the shorter screen side, so the two markers stay clear of
    	// the edges in either orientation. Example: 720x1280 gives 180 px of padding.
    	int padding = menor / 4;
        
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        googleMap.animateCamera(cu);
    }
    
    /**
     * Shows only the taxi: any passenger marker is removed and the camera centres on the taxi at
     * zoom 16.
     */
    public void showMarkerTaxi(LatLng pos) {
    	_showingMarkers = ShowingMarkers.DRIVER;
    	ImageView markerPasajero = (ImageView)findViewById(R.id.markerPasajero);
    	markerPasajero.setVisibility(View.GONE);
    	RelativeLayout markerPanel = (RelativeLayout)findViewById(R.id.markerPanel);
    	markerPanel.setVisibility(View.GONE);
    	
    	if ( _markerTaxi != null ) {
        	_markerTaxi.remove();
        }
    	
    	if ( _markerPasajero != null ) {
        	_markerPasajero.remove();
        }
    	
    	Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icono_taxi);
        
        MarkerOptions options = new MarkerOptions();
        options.position(pos);
        options.icon(BitmapDescriptorFactory.fromBitmap(icon)); 
        
        options.anchor(0.27f, 1f);
        
    	
    	SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        GoogleMap googleMap = mapFragment.getMap();
        
        _markerTaxi = googleMap.addMarker(options);
        
        CameraPosition cameraPosition = new CameraPosition.Builder()
        .target(pos) // Sets the center of the map to the taxi
        .zoom(16)                   // Sets the zoom
        .build();                   // Creates a CameraPosition from the builder
        
		CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
		googleMap.animateCamera(cameraUpdate);
    }
    
    /**
     * Returns to the centre-pin mode. The removed markers are not set to null, so later calls may
     * call remove on them again.
     */
    public void hideMarkers() {
    	_showingMarkers = ShowingMarkers.NONE;
		
    	ImageView markerPasajero = (ImageView)findViewById(R.id.markerPasajero);
    	markerPasajero.setVisibility(View.VISIBLE);
        
        if ( _markerTaxi != null) {
        	_markerTaxi.remove();
        }
        if ( _markerPasajero != null) {
        	_markerPasajero.remove();
        }
    }
    
    /**
     * Asks for confirmation first; the cancellation request is only sent when the user accepts,
     * and the journey list is refreshed only on success.
     */
    public void requestCancelation(final String journeyId) {
    	mostrarAlertConfirmacion(getResources().getString(R.string.cancel_journey), 
    			getResources().getString(R.string.cancel_journey_text), 
    			getResources().getString(R.string.no), 
    			getResources().getString(R.string.yes), 
    			new AlertConfirmacionHandler() {
    		
    				@Override
    				public void onAccept() {
    					TaxibleAPIClient.cancelationRequest(journeyId, new TaxibleResponseHandler() {
    						public void onSuccess() {
    							mostrarAlert(getResources().getString(R.string.info), 
    			    	    			getResources().getString(R.string.journey_canceled), 
    			    	    			new AlertHandler() {		
    			    	    				@Override
    			    	    				public void onClose() {
    			    	    					
    			    	    				}
    			    	    			});
    							refreshPendingJourneys();
    						}
    						
    						 public void onError(String errorString) {
    							 mostrarAlert(getResources().getString(R.string.error), 
    			    	    			errorString, 
    			    	    			new AlertHandler() {
    			    	    				@Override
    			    	    				public void onClose() {
    			    	    					
    			    	    				}
    			    	    			});
    						 }
    					});
    				}
    				
    				public void onCancel() {
    					
    				}
    			}); // mostrarAlertConfirmacion()
    	
        
    }
    
    /**
     * Only onSuccess is overridden, so a network failure or a JSON parse failure never reaches
     * matrixHandler.
     */
    private void obtenerDistanceMatrix(LatLng posicionTaxi, LatLng posicionSolicitud, final GoogleMapsDistanceMatrixHandler matrixHandler) {
    	AsyncHttpClient client = new AsyncHttpClient();
    	String url = "http://maps.googleapis.com/maps/api/distancematrix/json?";
		url += "origins=" + posicionTaxi.latitude + "," + posicionTaxi.longitude;
		url += "&destinations=" + posicionSolicitud.latitude + "," + posicionSolicitud.longitude;
		url += "&mode=car&language=es-ES&sensor=true";
		client.get(url, new AsyncHttpResponseHandler() {

		    @Override
		    public void onSuccess(String response) {
		    	try {
		            // Create a JSON object hierarchy from the results
		            JSONObject jsonObj = new JSONObject(response);

		            // First element of the first row: taxi -> request
		            JSONArray filas = jsonObj.getJSONArray("rows");
		            // Assumes one origin and one destination, so only the first row and its first
		            // element matter. An empty rows or elements array makes get(0) throw
		            // JSONException, and the handler is then never called.
		            JSONObject filaUno = (JSONObject)filas.get(0);
		            JSONArray elementos = filaUno.getJSONArray("elements");
		            JSONObject elementoUno = (JSONObject)elementos.get(0);
		            
		            JSONObject distance = elementoUno.getJSONObject("distance");
		            JSONObject duration = elementoUno.getJSONObject("duration");
		            
		            // The "value" fields are metres and seconds; the "text" fields are for display
		            // only and are not used.
		            int distanciaEnMetros = Integer.valueOf( distance.get("value").toString() );
		            int tiempoEnSegundos = Integer.valueOf( duration.get("value").toString() );
		            
		            matrixHandler.onSuccess(distanciaEnMetros, tiempoEnSegundos);
		    		
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
		    	
		    	
		    }
		    
		});
    }
	
	public void listenReservation(final String radioUrl, final String journeyId) {
		Log.d("reservation", "Start listening reservation with ID: " + journeyId);
		
		TaxibleAPIClient.startListeningReservationWithId(
				radioUrl, 
				journeyId, 
				new TaxibleJourneyListenerHandler() {
					@SuppressWarnings("rawtypes")
					@Override
					public void onDataChanged(HashMap journey) {
						Log.d("reservation", "Reservation data changed: " + journey);
						
						String status = "";
						
						// Every key is scanned. A "relaunch" key means no driver was found: the
						// flag is cleared on the server right away so the prompt is not shown
						// again, and choosing "cancel" starts the normal cancellation request.
						Iterator it = journey.keySet().iterator();
						while (it.hasNext()) {
							String key = (String)it.next();
							
							if ( key.equals("status") ) {
								status = (String)journey.get(key);
							}
							else if( key.equals("relaunch") ) {
								TaxibleAPIClient.removeRelaunchForJourney(radioUrl, journeyId);
								mostrarAlertConfirmacion(
										getResources().getString(R.string.reservation_driver_not_found_title),
										getResources().getString(R.string.reservation_driver_not_found),
										getResources().getString(R.string.cancel), 
										getResources().getString(R.string.wait), 
										new AlertConfirmacionHandler() {
											@Override
											public void onAccept() {
												
											}
											@Override
											public void onCancel() {
												requestCancelation(journeyId);
								    		}
										});
							}
						}
						
						Log.d("reservation", "Status: " + status);
						
						// Reacts only when the journey is in _arrayReservas with a different
						// stored status. Unknown journeys and unchanged statuses are ignored, and
						// an empty status counts as a change.
						Boolean cambioEstado = false;
						int i = 0;
						for ( i = 0; i < _arrayReservas.size(); i++ ) {
							JSONObject reserva =  _arrayReservas.get(i);
							try {
								if ( reserva.getString("id").equals(journeyId) ) {
									if ( !status.equals(reserva.getString("status")) ) {
										cambioEstado = true;
									}
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
							if ( cambioEstado ) {
								Log.d("reservation", "Status has changed!");
								if( status.equals("canceled") ) {
									// Cancelada
									mostrarAlert(getResources().getString(R.string.info), 
			    	    	    			getResources().getString(R.string.reservation_canceled), 
			    	    	    			new AlertHandler() {		
			    	    	    				@Override
			    	    	    				public void onClose() {
			    	    	    					
			    	    	    				}
			    	    	    			});
									
									// The list is searched again by id because the index from the
									// first loop is not kept. Removing by index is followed by
									// break, so the loop never goes on over shifted indices.
									for ( i = 0; i < _arrayReservas.size(); i++ ) {
										final JSONObject reserva =  _arrayReservas.get(i);
										try {
											if ( reserva.getString("id").equals(journeyId) ) {
												_arrayReservas.remove(i);
												
										    		// The listener stops once the journey leaves the
										    		// local list, so no more updates arrive for it.
										    		TaxibleAPIClient.stopListeningReservationWithId(journeyId); 
												
												// En cualquier caso, hay que refrescar las reservas
												actualizarReservas();
												break;
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									
								}
								else if( status.equals("accepted") ) {
									// Aceptada
									for ( i = 0; i < _arrayReservas.size(); i++ ) {
										JSONObject reserva =  _arrayReservas.get(i);
										try {
											if ( reserva.getString("id").equals(journeyId) ) {
												// The accepted alert is shown only for the move out
												// of "reserved". Other earlier statuses still take
												// the journey out of the list without an alert.
												if ( reserva.getString("status").equals("reserved") ) { 
													mostrarAlert(getResources().getString(R.string.reservation_accepted_title), 
			    	    	    	    			getResources().getString(R.string.reservation_accepted), 
			    	    	    	    			new AlertHandler() {		
			    	    	    	    				@Override
			    	    	    	    				public void onClose() {
			    	    	    	    					
			    	    	    	    				}
			    	    	    	    			});
												}
												_arrayReservas.remove(i);
												
										    	TaxibleAPIClient.stopListeningReservationWithId(journeyId); 
												
												refreshPendingJourneys();
												break;
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
									}
								}
								else if (status.equals("onway")) {
									// En camino
									for ( i = 0; i < _arrayReservas.size(); i++ ) {
										final JSONObject reserva =  _arrayReservas.get(i);
										try {
											if ( reserva.getString("id").equals(journeyId) ) {
												_arrayReservas.remove(i);
												
										    	TaxibleAPIClient.stopListeningReservationWithId(journeyId);
										    	
										    	refreshPendingJourneys();
										    	break;
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}								
									}
								}
							}
						}
				});
	}
    
    public void actualizarReservas() throws JSONException {
    	int numPendientes = 0;
    	int numAceptadas = 0;
    	
    	// Actualizar lista de reservas pendientes
    	
    	_adapterReservas.refresh(_arrayReservas);
    	
    	Log.d("Reservas", "Array: " + _arrayReservas.toString());
    	
    	for ( int i = 0; i < _arrayReservas.size(); i++ ) {
    		JSONObject reserva = _arrayReservas.get(i);
    		// Only digital-radio reservations still in "reserved" count as pending; every other
    		// reservation counts as accepted. A missing status or radio field throws out of the
    		// method.
    		if ( reserva.getString("status").equals("reserved") && reserva.getJSONObject("radio").getString("type").equals("digital") ) {
    			numPendientes++;
    		}
    		else {
    			numAceptadas++;
    		}
    	}
    	TextView textoPendientes = (TextView) _menu.findViewById(R.id.textoPendientes);
    	textoPendientes.setTypeface(this._font);
    	textoPendientes.setText(String.valueOf(numPendientes));

    	TextView textoAceptadas = (TextView) _menu.findViewById(R.id.textoAceptadas);
    	textoAceptadas.setTypeface(this._font);
    	textoAceptadas.setText(String.valueOf(numAceptadas));
    }
    
    public void obtenerDatosPerfil() {
    	TaxibleAPIClient.getPassenger(new TaxibleJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				try {
					JSONObject data = json.getJSONObject("data");
					JSONObject passenger_profile = data.getJSONObject("passenger_profile");
					// enterprise_id is stored before the profile fields are filled in, so it is
					// set even if _editarPerfil is null.
					enterprise_id = passenger_profile.getString("enterprise_id");
					
					Log.d("api", "Enterprise ID: " + enterprise_id);
					
					JSONObject auth_profile = data.getJSONObject("auth_profile");
					setTextfieldsPerfil(auth_profile);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(String errorString) {
				mostrarAlert(getResources().getString(R.string.error), 
		    			errorString, 
		    			new AlertHandler() {
		    				@Override
		    				public void onClose() {
		    					
		    				}
		    			});
			}
    	});
    }
	
	public void setTextfieldsPerfil(JSONObject auth_profile) {
		// The profile view may not exist yet; the data is then dropped and is not cached for
		// later.
		if (_editarPerfil != null ) {
			EditText editTextNombre = (EditText)_editarPerfil.findViewById(R.id.editTextNombre);
			EditText editTextApellidos = (EditText)_editarPerfil.findViewById(R.id.editTextApellidos);
			EditText editTextMovil = (EditText)_editarPerfil.findViewById(R.id.editTextMovil);
			EditText editTextEmail = (EditText)_editarPerfil.findViewById(R.id.editTextEmail);
			EditText editTextPassword = (EditText)_editarPerfil.findViewById(R.id.editTextPassword);
			editTextPassword.setTypeface(this._font);
			try {
				editTextNombre.setText(auth_profile.getString("name"));
				editTextNombre.setTypeface(this._font);
				editTextApellidos.setText(auth_profile.getString("surname"));
				editTextApellidos.setTypeface(this._font);
				editTextMovil.setText(auth_profile.getString("phone"));
				editTextMovil.setTypeface(this._font);
				editTextEmail.setText(auth_profile.getString("email"));
				editTextEmail.setTypeface(this._font);
				
				_prefijoSeleccionado = auth_profile.getString("prefix");
				Map<String,String> todos = Iso2Phone.getAll();
				Set<String> keys = todos.keySet();
				Iterator<String> i = keys.iterator();
				String iso = null;
				while ( i.hasNext() ) {
					String candidato = i.next();
					// The stored prefix has no plus sign, so the plus is stripped from each table
					// entry before comparing. The first ISO code found wins when several countries
					// share a prefix.
					String telefono = Iso2Phone.getPhone(candidato).replace("+", "");
					if ( telefono.equals(_prefijoSeleccionado) ) {
						iso = candidato;
						Log.d("Prefijo", iso + telefono);
						break;
					}
				}
				
				// Sin país para el prefijo no se cambia la bandera
				if ( iso == null ) {
					return;
				}
				
				Resources res = getResources();
			    // Flag drawables are named after the lowercase ISO code; getIdentifier returns 0
			    // when there is none, and the current flag is then left unchanged.
			    String mDrawableName = iso.toLowerCase();
			    int resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());
			    if(resID != 0) {
			    	Drawable drawable = res.getDrawable(resID);
			    	
			    	ImageView iconoBandera = (ImageView)_editarPerfil.findViewById(R.id.bandera);
			    	iconoBandera.setImageDrawable(drawable);
			    }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public void moveCameraToCurrentPosition() {
		
		// Marks the camera move as app-driven so a later manual goToLocation can reset the
		// geolocation button icon.
		_movingMapAutomatically = true;
		_currentLocation = _geoLocation;
		GoogleMap googleMap = _mapaLayer.getGoogleMap();

		if ( googleMap != null && googleMap.getCameraPosition() != null && _currentLocation != null ) {
			float currentZoom = googleMap.getCameraPosition().zoom;
			
			// The current zoom is kept unless it is below 16, so the camera never zooms out.
			// Example: 18 stays 18, 12 becomes 16.
			if ( currentZoom < 16 ) {
				currentZoom = 16;
			}
			
			CameraPosition cameraPosition = new CameraPosition.Builder()
	        .target(_currentLocation) // Sets the center of the map to location user
	        .zoom(currentZoom)                   // Sets the zoom
	        .build();                   // Creates a CameraPosition from the builder
	        
			CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
			googleMap.animateCamera(cameraUpdate);
		}
		else if ( googleMap != null && _currentLocation != null ) {
			CameraPosition cameraPosition = new CameraPosition.Builder()
	        .target(_currentLocation) // Sets the center of the map to location user
	        .zoom(16)                   // Sets the zoom
	        .build();                   // Creates a CameraPosition from the builder
	        
			CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
			googleMap.animateCamera(cameraUpdate);
		}
	}
	
	/**
	 * Clears any selected venue, leaves the automatic-follow mode, then reverse-geocodes the
	 * target even if the map is not ready.
	 */
	public void goToLocation(double lat, double lng) {
		_foursquareVenue = "";
		
		if( _movingMapAutomatically ) {
			_movingMapAutomatically = false;
			ImageView imagenBotonGeolocalizacion = (ImageView)findViewById(R.id.imagenBotonGeolocalizacion);
			imagenBotonGeolocalizacion.setImageResource(R.drawable.geo);
		}
		
		LatLng targetLocation = new LatLng(lat, lng);
		
		GoogleMap googleMap = _mapaLayer.getGoogleMap();

		if ( googleMap != null && googleMap.getCameraPosition() != null && targetLocation != null ) {
			float currentZoom = googleMap.getCameraPosition().zoom;
			
			if ( currentZoom < 16 ) {
				currentZoom = 16;
			}
			
			CameraPosition cameraPosition = new CameraPosition.Builder()
	        .target(targetLocation) // Sets the center of the map to the target location
	        .zoom(currentZoom)                   // Sets the zoom
	        .build();                   // Creates a CameraPosition from the builder
	        
			CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
			googleMap.animateCamera(cameraUpdate);
		}
		else if ( googleMap != null && targetLocation != null ) {
			CameraPosition cameraPosition = new CameraPosition.Builder()
	        .target(targetLocation) // Sets the center of the map to the target location
	        .zoom(16)                   // Sets the zoom
	        .build();                   // Creates a CameraPosition from the builder
	        
			CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
			googleMap.animateCamera(cameraUpdate);
		}
		
		reverseGeocodeLocation(lat, lng);
	}
	
	

}
