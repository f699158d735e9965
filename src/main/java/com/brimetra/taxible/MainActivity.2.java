package com.brimetra.taxible;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.brimetra.taxible.alerts.AlertConfirmacionHandler;
import com.brimetra.taxible.alerts.AlertHandler;
import com.brimetra.taxible.api.TaxibleAPIClient;
import com.brimetra.taxible.api.TaxibleJSONArrayResponseHandler;
import com.brimetra.taxible.api.TaxibleJSONResponseHandler;
import com.brimetra.taxible.api.TaxibleResponseHandler;
import com.brimetra.taxible.location.MiLocationManager;
import com.brimetra.taxible.location.TaxibleAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main passenger screen. It hosts the map, the bottom address panel, the slide sections (geo,
 * recent, favourites, places), the side menu with its four sub-screens, and the taxi request
 * flows.
 */
public class MainActivity extends FragmentActivity {
	
	private TaxibleAddress _currentAddress;
    
	/**
	 * Which slide section of the bottom panel is open. Clicking the button of the section already
	 * shown does nothing.
	 */
	public enum SlideSection { GEO, RECIENTES,FAVORITOS, LUGARES };
	
	private MapaLayer _mapaLayer;
	private MiLocationManager _locationManager;
	StreetAndNumberLayer _streetAndNumberLayer;
	private SearchResultsLayer _searchResultsLayer;
	private LugaresLayer _lugaresLayer;
	private RelativeLayout _bottomPanel;
	private LinearLayout _triangleLayer;
	private RelativeLayout _markerPanel;
	
	private LinearLayout _menu;
	private View _editarPerfil;
	private View _carrerasPasajero;
	private View _reservas;
	private View _ayuda;
	private ReservasExpandableListAdapter _adapterReservas;
	
	private float _distanciaRecorrida;
	private int _noticiasNuevas;
	
	private Typeface _font;
	private Typeface _fontBold;
	
	private Animation _showAnimation;
	private Animation _hideAnimation;
	
	LatLng _geoLocation;
	LatLng _currentLocation;
	/**
	 * When true, each location fix moves the camera. The first fix always turns it on.
	 */
	Boolean _movingMapAutomatically = false;
	private Marker _markerTaxi;
	
	/**
	 * Foursquare venue for the current pin. It is set when a place is picked and cleared as soon
	 * as the user touches the map, because the pin then no longer points at that venue.
	 */
	private String _foursquareVenue = "";
	
	private Boolean _midiendoDistancia = false;
	
	private String _prefijoSeleccionado;
	
    /**
     * Empty means the user has no enterprise. The corporate code prompts are skipped even when a
     * corporate driver is available.
     */
    private String enterprise_id = "";

	private Boolean _showingMenu=false;
	
	/**
	 * True while a menu sub-screen covers the menu. The menu button then goes back to the menu
	 * instead of toggling it.
	 */
	private Boolean _backToMenu=false;
	/**
	 * Which menu sub-screen is open: 1 edit profile, 2 trips, 3 reservations, 4 help. It is only
	 * read while _backToMenu is true.
	 */
	private int _mostrandoPantalla;
	
	private SlideSection _showingSlideSection = SlideSection.GEO;
	
	/**
	 * TWO makes location updates frame two markers instead of centring on the user.
	 */
	public enum ShowingMarkers { NONE, TWO, DRIVER };
	ShowingMarkers _showingMarkers = ShowingMarkers.NONE;
	
	/**
	 * Set on the first touch of the map. This swaps the passenger marker to its "moving" image
	 * only once per drag.
	 */
	Boolean _markerMoviendose = false;
	
	GoogleCloudMessaging gcm;
    String regid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		LinearLayout wrapper = (LinearLayout)findViewById(R.id.wrapper);
		wrapper.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Log.d("map", "touch");
					
					// Touching the map closes the open side menu, but not while a sub-screen is
					// showing. There the menu is already hidden and the button shows "back".
					if (!_backToMenu && _showingMenu) {
						ImageView botonMenu = (ImageView)findViewById(R.id.botonMenuDriver);
						botonMenu.setImageDrawable(getResources().getDrawable(R.drawable.boton_abrir_menu_driver));
						
						Animation animaCerrar = AnimationUtils.loadAnimation(MainActivity.this, R.anim.cerrar_menu);
						
						_menu.startAnimation(animaCerrar);
						_menu.setVisibility(View.GONE);
						_showingMenu = false;
					}
	
					// Only the first touch of a drag does this work. The flag lets later move
					// events skip the image reload.
					if (!_markerMoviendose) {
						ImageView markerPasajero = (ImageView)findViewById(R.id.markerPasajero);
						markerPasajero.setImageResource(R.drawable.pasajero_moviendose);
						_markerMoviendose = true;
						_foursquareVenue = "";
					}
					
					// Returning false leaves the touch unconsumed, so the map underneath still
					// receives the gesture.
					return false;
				}
		});
		
		// Push registration is attempted only when Play Services is usable. Otherwise gcm and
		// regid stay null.
		if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            registerInBackground();
        } else {
            Log.i("Map", "No valid Google Play Services APK found.");
        }
		
		_fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-700.ttf");
		_font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-500.ttf");
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		_mapaLayer = new MapaLayer(MainActivity.this, imm);
		
		_locationManager = new MiLocationManager(this);
		_locationManager.setOnLocationChangeListener(new MiLocationManager.OnLocationChangeListener() {
			@Override
			public void onChange(Location location) {
				
				// No position has been chosen yet, so the first fix recenters the map
				// automatically.
				if (_currentLocation == null) _movingMapAutomatically = true;
				
				// Actualizo mis coordenadas
				_geoLocation = new LatLng(location.getLatitude(), location.getLongitude());
				
				// Muevo la camara del mapa si lo indicamos
				if (_movingMapAutomatically) {
					Log.d("map", "Showing markers: "+_showingMarkers);
					// While two markers are shown, the camera keeps both in view instead of
					// jumping back to the user.
					if (_showingMarkers == ShowingMarkers.TWO) {
		    			moveCameraMostrarDosMarkers();
		    		}
					else moveCameraToCurrentPosition();
				}
				
				// Incremento la distancia total recorrida si estoy midiendo la distancia
				if (_midiendoDistancia) {
					// Distance is measured from the taxi marker's position to the new fix, not
					// from the previous fix. This assumes _markerTaxi is set whenever
					// _midiendoDistancia is true.
					Location locationAnterior = new Location("");
					locationAnterior.setLatitude(_markerTaxi.getPosition().latitude);
					locationAnterior.setLongitude(_markerTaxi.getPosition().longitude);
					
					float distancia = locationAnterior.distanceTo(location);
					// The running total is kept in metres. Location.distanceTo returns metres.
					_distanciaRecorrida += distancia;
					
					LinearLayout includeSeguimientoDigital = (LinearLayout)findViewById(R.id.includeSeguimientoDigital);
					TextView textViewDistancia = (TextView)includeSeguimientoDigital.findViewById(R.id.distancia);
					// Metres are divided by 1000 and padded to width 6 with two decimals. For
					// example, 1523.4 m shows as "  1.52" followed by the localized "km traveled"
					// text.
					textViewDistancia.setText(String.format("%6.2f %s", _distanciaRecorrida/1000, getResources().getString(R.string.km_traveled)));
				}
			}
			
			@Override
			synchronized public void onNoServices() {
				Toast.makeText(getApplicationContext(), 
						getResources().getString(R.string.geolocation_disabled), 
						Toast.LENGTH_LONG).show();
			}
		});
		
		_streetAndNumberLayer = new StreetAndNumberLayer(this, imm) {
			@Override
			public void addressHasChanged(String street, String number) {
				// The street and number are joined as "street, number" and sent to forward
				// geocoding.
				String stringBusqueda = street + ", " + number;
				obtenerCoordenadasParaDireccion(stringBusqueda);
			}
			
			@Override
			public void keyboardDidAppear() {
				// The marker panel is hidden while the keyboard is up so it does not overlap the
				// input.
				hideMarkerPanel();
			}
		};
		
		_searchResultsLayer = new SearchResultsLayer(this, imm) {
			@Override
			public void onCancel() {
				showBottomPanel();
				// Cancelling a search restores the address text for the position the pin still
				// points at.
				reverseGeocodeLocation(_currentLocation.latitude, _currentLocation.longitude);
			}
			
			@Override
			public void onResultSelected(Address address) {
				showBottomPanel();
				goToLocation(address.getLatitude(), address.getLongitude());
			}
		};
		
		_bottomPanel = (RelativeLayout)findViewById(R.id.bottomPanel);
		_triangleLayer = (LinearLayout)findViewById(R.id.layerTriangulo);
		_markerPanel = (RelativeLayout)findViewById(R.id.markerPanel);
		
		ImageView markerPasajero = (ImageView)findViewById(R.id.markerPasajero);
		markerPasajero.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showMarkerPanel();
				}
		});
		
		LinearLayout indicadorNoticias = (LinearLayout)findViewById(R.id.indicadorNoticias);
		indicadorNoticias.setVisibility(View.GONE);
		_noticiasNuevas = 0;
		
		// The first call happens immediately. Each run then schedules the next one.
		_noticiasRunnable.run();

		ImageView botonInfo = (ImageView)findViewById(R.id.botonInfo);
		botonInfo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, NoticiasActivity.class);
			    	startActivity(intent);
					MainActivity.this.overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
				}
		});

		_menu = (LinearLayout)findViewById(R.id.linearMenu);
		_menu.setVisibility(View.GONE);
		final ImageView botonMenu = (ImageView)findViewById(R.id.botonMenuDriver);
		
		TextView textoBotonMenu1 = (TextView)findViewById(R.id.textoBotonMenu1);
		textoBotonMenu1.setTypeface(_font);
		TextView textoBotonMenu2 = (TextView)findViewById(R.id.textoBotonMenu2);
		textoBotonMenu2.setTypeface(_font);
		TextView textoBotonMenu3 = (TextView)findViewById(R.id.textoBotonMenu3);
		textoBotonMenu3.setTypeface(_font);
		
		_editarPerfil = (View)findViewById(R.id.includeEditarPerfil);
		ImageView botonMenu1 = (ImageView)findViewById(R.id.botonMenu1);
		botonMenu1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_editarPerfil.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.aparece));
					_menu.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.desaparece));
					_editarPerfil.setVisibility(View.VISIBLE);
					_menu.setVisibility(View.GONE);
					botonMenu.setImageDrawable(getResources().getDrawable(R.drawable.boton_volver_menu_driver));
					
					// This records which sub-screen to hide when the menu button is pressed again.
					_mostrandoPantalla = 1;
					_backToMenu = true;
					
					hideBottomPanel();
					
					// Profile data is reloaded each time the screen opens, so edits made elsewhere
					// show up. It is also loaded once at startup below.
					obtenerDatosPerfil();
				}
		});
		
		obtenerDatosPerfil();
		
		_carrerasPasajero = (View)findViewById(R.id.includeCarrerasPasajero);
		ImageView botonMenu2 = (ImageView)findViewById(R.id.botonMenu2);
		botonMenu2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_carrerasPasajero.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.aparece));
					_menu.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.desaparece));
					_carrerasPasajero.setVisibility(View.VISIBLE);
					_menu.setVisibility(View.GONE);
					botonMenu.setImageDrawable(getResources().getDrawable(R.drawable.boton_volver_menu_driver));
					
					_mostrandoPantalla = 2;
					_backToMenu = true;
					
					hideBottomPanel();
					
					// The trip history is refreshed every time this screen is opened.
					actualizarHistoricoCarreras();
				}
		});
		
		_reservas = (View)findViewById(R.id.includeReservas);
		ImageView botonMenu3 = (ImageView)findViewById(R.id.botonMenu3);
		botonMenu3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_reservas.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.aparece));
					_menu.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.desaparece));
					_reservas.setVisibility(View.VISIBLE);
					_menu.setVisibility(View.GONE);
					botonMenu.setImageDrawable(getResources().getDrawable(R.drawable.boton_volver_menu_driver));

					_mostrandoPantalla = 3;
					_backToMenu = true;
					
					hideBottomPanel();
				}
		});
		
		// Reservas: Creo el adapter para el expandable ListView
		ExpandableListView expandableViewReservas =( ExpandableListView)findViewById(R.id.expandableReservas);
		_adapterReservas =new ReservasExpandableListAdapter(this);
		expandableViewReservas.setAdapter(_adapterReservas);
		
		TextView textoTituloCarreras = (TextView)_carrerasPasajero.findViewById(R.id.textoTituloCarreras);
		textoTituloCarreras.setTypeface(_font);
		
		_ayuda = (View)findViewById(R.id.includeAyuda);
		ImageView botonMenu4 = (ImageView)findViewById(R.id.botonMenu4);
		botonMenu4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_ayuda.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.aparece));
					_menu.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.desaparece));
					_ayuda.setVisibility(View.VISIBLE);
					_menu.setVisibility(View.GONE);
					botonMenu.setImageDrawable(getResources().getDrawable(R.drawable.boton_volver_menu_driver));

					_mostrandoPantalla = 4;
					_backToMenu = true;
					
					hideBottomPanel();
				}
		});
		
		TextView textoTituloNoticias = (TextView)findViewById(R.id.textoTituloAyuda);
		textoTituloNoticias.setTypeface(_fontBold);

		LinearLayout botonSugerencia = (LinearLayout)findViewById(R.id.botonSugerencia);
		botonSugerencia.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					String to = "info@company.example";
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sugerencia Taxible");
					emailIntent.putExtra(Intent.EXTRA_TEXT, "Describe tu sugerencia");
					
					startActivity(Intent.createChooser(emailIntent, "Send Email")); 
				}
		});
		
		final ExpandableListView listview = (ExpandableListView) findViewById(R.id.listView); 
		
		TaxibleAPIClient.getFaqs(new TaxibleJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject object) {
				List<String> listadoTitulos = new ArrayList<String>(); 
				HashMap<String, JSONArray> items = new HashMap<String, JSONArray>();  
				
				try {
					// If any section is malformed, parsing stops there. The adapter is still set
					// with the sections read so far, possibly none.
					JSONArray sections = object.getJSONObject("data").getJSONArray("sections");
					for (int i=0; i<sections.length(); i++) {
						JSONObject section = sections.getJSONObject(i);
						listadoTitulos.add(section.getString("section"));
						items.put(section.getString("section"), section.getJSONArray("questions"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AyudaAdapter adapter=new AyudaAdapter(MainActivity.this, listadoTitulos, items);
				listview.setAdapter(adapter);
			}
			
			@Override
			public void onError(String statusCode) {
			}
		});
		
		TaxibleAPIClient.ticketsNotifications(new TaxibleJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject object) {
				try {
					String numNotifications = object.getString("data");
					LinearLayout notificationTickets = (LinearLayout)_ayuda.findViewById(R.id.notificacionTickets);
					TextView textoNotificationTickets = (TextView)_ayuda.findViewById(R.id.textoNotificationTickets);
					
					// A badge is shown only for a positive count. Zero hides it and resets the
					// text.
					if (Integer.parseInt(numNotifications) > 0) {
						notificationTickets.setVisibility(View.VISIBLE);
						textoNotificationTickets.setText(numNotifications);
					}
					else {
						notificationTickets.setVisibility(View.GONE);
						textoNotificationTickets.setText("0");
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onError(String errorString) {
				mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler () {
					@Override
					public void onClose() {
						
					}
				});
			}
		});
		
		LinearLayout botonIncidencias = (LinearLayout)_ayuda.findViewById(R.id.botonIncidencias);
		botonIncidencias.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, TicketsActivity.class);
			    	startActivity(intent);
					MainActivity.this.overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
				}
		});
		
		// These animations are loaded once and reused for every menu toggle.
		final Animation animaCerrar = AnimationUtils.loadAnimation(this, R.anim.cerrar_menu);
		final Animation animaAbrir = AnimationUtils.loadAnimation(this, R.anim.abrir_menu);
		// Menu que se abre al pulsar el botÃ³n
		
		_backToMenu = false;
		
		botonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// In back mode the open sub-screen is hidden and the menu is shown again. The menu
				// stays logically open, so _showingMenu is not touched.
				if (_backToMenu) {
					if (_mostrandoPantalla == 1) {
						_editarPerfil.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.desaparece_r));
						_editarPerfil.setVisibility(View.GONE);
						showBottomPanel();
					}
					else if (_mostrandoPantalla == 2) {
						_carrerasPasajero.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.desaparece_r));
						_carrerasPasajero.setVisibility(View.GONE);
						showBottomPanel();
					}
					else if (_mostrandoPantalla == 3) {
						_reservas.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.desaparece_r));
						_reservas.setVisibility(View.GONE);
						showBottomPanel();
					}
					else if (_mostrandoPantalla == 4) {
						_ayuda.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.desaparece_r));
						_ayuda.setVisibility(View.GONE);
						showBottomPanel();
					}
					
					// The menu is made visible again, so the button switches to its "close" image.
					_menu.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.aparece_r));
					_menu.setVisibility(View.VISIBLE);
					botonMenu.setImageDrawable(getResources().getDrawable(R.drawable.boton_cerrar_menu_driver));
					_backToMenu = false;

				}
				else {
					if (_showingMenu) {
						// Cerramos menÃº y cambiamos imagen botÃ³n
						botonMenu.setImageDrawable(getResources().getDrawable(R.drawable.boton_abrir_menu_driver));
						_menu.startAnimation(animaCerrar);
						_menu.setVisibility(View.GONE);
					}
					else {
						// Abrimos menÃº y cambiamos imagen botÃ³n
						botonMenu.setImageDrawable(getResources().getDrawable(R.drawable.boton_cerrar_menu_driver));
						_menu.startAnimation(animaAbrir);
						_menu.setVisibility(View.VISIBLE);
					}
					// This toggles only in normal mode. It must stay in step with the visibility
					// set just above.
					_showingMenu = !_showingMenu;
				}
			}
		});
		
		_lugaresLayer = new LugaresLayer(this, imm) {
			@Override
			public void onResultSelected(LatLng newLocation, String venue) {
				// Picking a place first returns the panel to the geo section, then moves the pin.
				// The venue is stored after goToLocation.
				geoButtonPressed();
				goToLocation(newLocation.latitude, newLocation.longitude);
				
				Log.d("foursquare", venue);
				_foursquareVenue = venue;
			}
		};
		
		
		LinearLayout botonGeolocalizacion = (LinearLayout)findViewById(R.id.botonGeolocalizacion);
		LinearLayout botonRecientes = (LinearLayout)findViewById(R.id.botonRecientes);
		LinearLayout botonFavoritos = (LinearLayout)findViewById(R.id.botonFavoritos);
		LinearLayout botonLugares = (LinearLayout)findViewById(R.id.botonLugares);
		
		botonGeolocalizacion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				geoButtonPressed();
			}
		});
		
		// The spinners start visible at creation. They are hidden only when a response or error
		// for that section arrives.
		final ImageView spinnerRecientes = (ImageView)findViewById(R.id.spinnerRecientes);
		spinnerRecientes.setVisibility(View.VISIBLE);
		AnimationDrawable recientesAnimation = (AnimationDrawable)spinnerRecientes.getBackground();
		recientesAnimation.start();
		
		botonRecientes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same pattern applies to each section button. Close whatever section is
				// shown, mark this one, show its triangle and label, then fade its layer in.
				if (_showingSlideSection != SlideSection.RECIENTES) {
					hideSlideSections();
					_showingSlideSection = SlideSection.RECIENTES;
					ImageView triangulo2 = (ImageView)findViewById(R.id.triangulo2);
					triangulo2.setVisibility(View.VISIBLE);
					TextView textoBotonRecientes = (TextView)findViewById(R.id.textoBotonRecientes);
					ImageView imagenBotonRecientes = (ImageView)findViewById(R.id.imagenBotonRecientes);
					textoBotonRecientes.setVisibility(View.VISIBLE);
					imagenBotonRecientes.setVisibility(View.GONE);
					
					RelativeLayout recientesLayer = (RelativeLayout)findViewById(R.id.includeRecientes);
					// _showAnimation is assigned later in onCreate. That is fine because it is
					// only read when the user clicks.
					recientesLayer.startAnimation(_showAnimation);
					recientesLayer.setVisibility(View.VISIBLE);
					
					final ListView listViewRecientes = (ListView)findViewById(R.id.listViewRecientes);
					// The item listener is set again on every open. Items must be JSONObjects with
					// "latitude" and "longitude".
					listViewRecientes.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							JSONObject object = (JSONObject)listViewRecientes.getAdapter().getItem(position);
							double latitude;
							double longitude;
							try {
								latitude = object.getDouble("latitude");
								longitude = object.getDouble("longitude");
								geoButtonPressed();
								goToLocation(latitude, longitude);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					TaxibleAPIClient.getLastJourneys(new TaxibleJSONResponseHandler() {
						@Override
						public void onSuccess(JSONObject object) {
							spinnerRecientes.setVisibility(View.GONE);
							Log.d("lastJourneys", "Journeys: " + object.toString());
							try {
								// Recent journeys come from data.journeys. If parsing fails, the
								// list keeps its previous adapter.
								JSONArray journeys = object.getJSONObject("data").getJSONArray("journeys");
								
								List<JSONObject> listJourneys = new ArrayList<JSONObject>();
								for (int i = 0; i < journeys.length(); i++) {
									listJourneys.add(journeys.getJSONObject(i));
								}
								final RecientesAdapter adapterRecientes = new RecientesAdapter(MainActivity.this, listJourneys);
								listViewRecientes.setAdapter(adapterRecientes);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onError(String errorString) {
							spinnerRecientes.setVisibility(View.GONE);
							mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler () {
								@Override
								public void onClose() {
									
								}
							});
						}
					});
				}
			}
		});
		
		botonFavoritos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_showingSlideSection != SlideSection.FAVORITOS) {
					hideSlideSections();
					_showingSlideSection = SlideSection.FAVORITOS;
					ImageView triangulo3 = (ImageView)findViewById(R.id.triangulo3);
					triangulo3.setVisibility(View.VISIBLE);
					TextView textoBotonFavoritos = (TextView)findViewById(R.id.textoBotonFavoritos);
					ImageView imagenBotonFavoritos = (ImageView)findViewById(R.id.imagenBotonFavoritos);
					textoBotonFavoritos.setVisibility(View.VISIBLE);
					imagenBotonFavoritos.setVisibility(View.GONE);
					
					RelativeLayout favoritosLayer = (RelativeLayout)findViewById(R.id.includeFavoritos);
					favoritosLayer.startAnimation(_showAnimation);
					favoritosLayer.setVisibility(View.VISIBLE);
					
					updateFavoritos();
					
					LinearLayout botonNuevoFavorito = (LinearLayout)findViewById(R.id.botonNuevoFavorito);
					botonNuevoFavorito.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// A favourite needs both lines of the address. A null or empty one
							// shows an error instead of calling the API.
							if (_currentAddress == null || 
									_currentAddress.getStreetAndNumber().equals("") || 
									_currentAddress.getPostalCodeAndLocality().equals("")) {
								mostrarAlert(getResources().getString(R.string.error), 
										getResources().getString(R.string.error_add_favourite), new AlertHandler () {
									@Override
									public void onClose() {
										
									}
								});
							}
							else {
								// The label is stored as two lines joined by "\n". The coordinates
								// come from the pin position, not from the geocoded address.
								TaxibleAPIClient.addFavourite(_currentAddress.getStreetAndNumber()+"\n"+_currentAddress.getPostalCodeAndLocality(),
		                				String.valueOf(_currentLocation.latitude), String.valueOf(_currentLocation.longitude),
										new TaxibleResponseHandler() {
											@Override
											public void onSuccess() {
												// The list is reloaded after a successful add, so
												// the new entry appears.
												updateFavoritos();
											}

											@Override
											public void onError(String statusCode) {
												mostrarAlert(getResources().getString(R.string.error), 
														getResources().getString(R.string.error_add_favourite), new AlertHandler () {
													@Override
													public void onClose() {
														
													}
												});
											}
								});
							}
						}
					});
				}
			}
		});
		
		final ImageView spinnerLugares = (ImageView)findViewById(R.id.spinnerLugares);
		spinnerLugares.setVisibility(View.VISIBLE);
		AnimationDrawable lugaresAnimation = (AnimationDrawable)spinnerLugares.getBackground();
		lugaresAnimation.start();
		
		botonLugares.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_showingSlideSection != SlideSection.LUGARES) {
					hideSlideSections();
					_showingSlideSection = SlideSection.LUGARES;
					ImageView triangulo4 = (ImageView)findViewById(R.id.triangulo4);
					triangulo4.setVisibility(View.VISIBLE);
					TextView textoBotonLugares = (TextView)findViewById(R.id.textoBotonLugares);
					ImageView imagenBotonLugares = (ImageView)findViewById(R.id.imagenBotonLugares);
					textoBotonLugares.setVisibility(View.VISIBLE);
					imagenBotonLugares.setVisibility(View.GONE);
					
					RelativeLayout lugaresLayer = (RelativeLayout)findViewById(R.id.includeLugares);
					lugaresLayer.startAnimation(_showAnimation);
					lugaresLayer.setVisibility(View.VISIBLE);
					
					// Venues are only requested once a pin position exists.
					if (_currentLocation != null) {
						_lugaresLayer.updateFoursquareVenues(_currentLocation);
					}
				}
			}
		});
		
		TextView textoSuperior = (TextView)findViewById(R.id.textoSuperior);
		textoSuperior.setTypeface(_fontBold);
		TextView textoBotonSolicitar = (TextView)findViewById(R.id.textoBotonSolicitar);
		textoBotonSolicitar.setTypeface(_fontBold);
		
		TextView markerPanelText1 = (TextView)findViewById(R.id.markerPanelText1);
		markerPanelText1.setTypeface(_font);
		TextView markerPanelText2 = (TextView)findViewById(R.id.markerPanelText2);
		markerPanelText2.setTypeface(_font);
		
		_showAnimation = AnimationUtils.loadAnimation(this, R.anim.show_alpha);
		_hideAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_alpha);
		
		// BotÃ³n para seleccionar prefijos
		ImageView bandera = (ImageView)_editarPerfil.findViewById(R.id.bandera);
		bandera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, PrefijosActivity.class);
		    	// Request code 700 identifies the dialling prefix picker in the result callback.
		    	startActivityForResult(intent, 700);
				MainActivity.this.overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
			}
		});
		
		// BotÃ³n Guardar de "Editar Perfil"
		LinearLayout botonPerfilGuardar = (LinearLayout)_editarPerfil.findViewById(R.id.botonPerfilGuardar);
		botonPerfilGuardar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every field is checked without stopping at the first failure. This way each one
				// gets its OK or error icon updated in a single pass.
				Boolean todoOk = true;
				
				EditText nombre = (EditText)_editarPerfil.findViewById(R.id.editTextNombre);
				ImageView imageNombre = (ImageView)_editarPerfil.findViewById(R.id.imageNombre);
				imageNombre.setVisibility(View.GONE);
				if (nombre.getText().toString().equals("")) {
					todoOk = false;
					ImageView imageNombreError = (ImageView)_editarPerfil.findViewById(R.id.imageNombreError);
					imageNombreError.setVisibility(View.VISIBLE);
					ImageView imageNombreOk = (ImageView)_editarPerfil.findViewById(R.id.imageNombreOk);
					imageNombreOk.setVisibility(View.GONE);
				}
				else {
					ImageView imageNombreOk = (ImageView)_editarPerfil.findViewById(R.id.imageNombreOk);
					imageNombreOk.setVisibility(View.VISIBLE);
					ImageView imageNombreError = (ImageView)_editarPerfil.findViewById(R.id.imageNombreError);
					imageNombreError.setVisibility(View.GONE);
				}

				EditText apellidos = (EditText)_editarPerfil.findViewById(R.id.editTextApellidos);
				ImageView imageApellidos = (ImageView)_editarPerfil.findViewById(R.id.imageApellidos);
				imageApellidos.setVisibility(View.GONE);
				if (apellidos.getText().toString().equals("")) {
					todoOk = false;
					ImageView imageApellidosError = (ImageView)_editarPerfil.findViewById(R.id.imageApellidosError);
					imageApellidosError.setVisibility(View.VISIBLE);
					ImageView imageApellidosOk = (ImageView)_editarPerfil.findViewById(R.id.imageApellidosOk);
					imageApellidosOk.setVisibility(View.GONE);
				}
				else {
					ImageView imageApellidosOk = (ImageView)_editarPerfil.findViewById(R.id.imageApellidosOk);
					imageApellidosOk.setVisibility(View.VISIBLE);
					ImageView imageApellidosError = (ImageView)_editarPerfil.findViewById(R.id.imageApellidosError);
					imageApellidosError.setVisibility(View.GONE);
				}
				
				EditText movil = (EditText)_editarPerfil.findViewById(R.id.editTextMovil);
				ImageView imageMovil = (ImageView)_editarPerfil.findViewById(R.id.imageMovil);
				imageMovil.setVisibility(View.GONE);
				if (movil.getText().toString().equals("")) {
					todoOk = false;
					ImageView imageMovilError = (ImageView)_editarPerfil.findViewById(R.id.imageMovilError);
					imageMovilError.setVisibility(View.VISIBLE);
					ImageView imageMovilOk = (ImageView)_editarPerfil.findViewById(R.id.imageMovilOk);
					imageMovilOk.setVisibility(View.GONE);
				}
				else {
					ImageView imageMovilOk = (ImageView)_editarPerfil.findViewById(R.id.imageMovilOk);
					imageMovilOk.setVisibility(View.VISIBLE);
					ImageView imageMovilError = (ImageView)_editarPerfil.findViewById(R.id.imageMovilError);
					imageMovilError.setVisibility(View.GONE);
				}
				
				EditText email = (EditText)_editarPerfil.findViewById(R.id.editTextEmail);
				ImageView imageEmail = (ImageView)_editarPerfil.findViewById(R.id.imageEmail);
				imageEmail.setVisibility(View.GONE);
				if (email.getText().toString().equals("")) {
					todoOk = false;
					ImageView imageEmailError = (ImageView)_editarPerfil.findViewById(R.id.imageEmailError);
					imageEmailError.setVisibility(View.VISIBLE);
					ImageView imageEmailOk = (ImageView)_editarPerfil.findViewById(R.id.imageEmailOk);
					imageEmailOk.setVisibility(View.GONE);
				}
				else {
					ImageView imageEmailOk = (ImageView)_editarPerfil.findViewById(R.id.imageEmailOk);
					imageEmailOk.setVisibility(View.VISIBLE);
					ImageView imageEmailError = (ImageView)_editarPerfil.findViewById(R.id.imageEmailError);
					imageEmailError.setVisibility(View.GONE);
				}
				
				EditText password = (EditText)_editarPerfil.findViewById(R.id.editTextPassword);
				
				// Missing fields take priority. The email format is only checked when all four
				// fields are filled.
				if (!todoOk) {
					mostrarAlert(getResources().getString(R.string.error), 
			    			getResources().getString(R.string.fields_missing), new AlertHandler () {
						@Override
						public void onClose() {
						}
					});
				}
				else if (!isEmailValid(email.getText().toString())) {
					mostrarAlert(getResources().getString(R.string.error), 
			    			getResources().getString(R.string.email_wrong), new AlertHandler () {
						@Override
						public void onClose() {
						}
					});
					
					// Only the email error icon stays visible after a format error.
					ImageView imageEmail2 = (ImageView)_editarPerfil.findViewById(R.id.imageEmail);
					imageEmail2.setVisibility(View.GONE);
					
					ImageView imageEmailOk2 = (ImageView)_editarPerfil.findViewById(R.id.imageEmailOk);
					imageEmailOk2.setVisibility(View.GONE);
					
					ImageView imageEmailError2 = (ImageView)_editarPerfil.findViewById(R.id.imageEmailError);
					imageEmailError2.setVisibility(View.VISIBLE);
				}
				else {
					// The password is sent as typed and may be empty. _prefijoSeleccionado is
					// whatever the prefix picker last returned.
					TaxibleAPIClient.editPassenger(nombre.getText().toString(), apellidos.getText().toString(), 
							movil.getText().toString(), email.getText().toString(), password.getText().toString(), _prefijoSeleccionado, 
							new TaxibleResponseHandler() {
	        					@Override
	        					public void onSuccess() {
	        						mostrarAlert(getResources().getString(R.string.info), 
	        					    			getResources().getString(R.string.changes_saved), new AlertHandler () {
	        							@Override
	        							public void onClose() {
	        							}
	        						});
	        					}
	        			 
	        					@Override
	        					public void onError(String errorString) {
	        						mostrarAlert(getResources().getString(R.string.error), 
	        				    			errorString, new AlertHandler () {
	        							@Override
	        							public void onClose() {
	        							}
	        						});
	        					}
							}
					);
				}
			}
		});
		
		TextView textoBotonGuardar = (TextView)_editarPerfil.findViewById(R.id.textoPerfilTextoBotonGuardar);
		textoBotonGuardar.setTypeface(_fontBold);
		
		TextView textoBotonCerrar = (TextView)_editarPerfil.findViewById(R.id.textoPerfilTextoBotonCerrarSesion);
		textoBotonCerrar.setTypeface(_fontBold);
		
		LinearLayout botonPerfilCerrarSesion = (LinearLayout)_editarPerfil.findViewById(R.id.botonPerfilCerrarSesion);
		botonPerfilCerrarSesion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mostrarAlertConfirmacion(getResources().getString(R.string.logout), 
						getResources().getString(R.string.logout_text),
						getResources().getString(R.string.no),
						getResources().getString(R.string.yes),
						new AlertConfirmacionHandler() {	
					@Override
					public void onCancel() {
					}
					
					@Override
					public void onAccept() {
						
						// The push token is removed before logging out, while the session is still
						// valid.
						TaxibleAPIClient.deleteTokenPush(regid);
						
						TaxibleAPIClient.logout(new TaxibleResponseHandler() {
							@Override
							public void onSuccess() {
								// Stored credentials are blanked and location updates stopped only
								// after the server confirms the logout. On error the user stays
								// logged in.
								SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("user", "");
				    			editor.putString("pass", "");
				    			editor.commit();
								
				    			_locationManager.removeLocationUpdates();
								finish();
							}
	
							@Override
							public void onError(String errorString) {
								mostrarAlert(getResources().getString(R.string.error), 
						    			errorString, new AlertHandler () {
									@Override
									public void onClose() {	
									}
								});
							}
						});
					}
				});
			}
		});
		
		final LinearLayout botonSolicitar = (LinearLayout)findViewById(R.id.botonSolicitar);
		botonSolicitar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("map", "Solicitar taxi");
				
				// Requesting a taxi needs a country and a postal code, because listByLocation
				// looks drivers up by both.
				if (_currentAddress == null || 
						_currentAddress.getCountry() == null || _currentAddress.getCountry().equals("") ||
						_currentAddress.getPostalCode() == null || _currentAddress.getPostalCode().equals("")) {
					mostrarAlert(getResources().getString(R.string.error), 
			    			getResources().getString(R.string.unable_to_find_address), new AlertHandler () {
						@Override
						public void onClose() {
						}
					});
				}
				else {
					// Desaparece el texto del botÃ³n y aparece un spinner animado
					final TextView textoBotonSolicitar = (TextView)botonSolicitar.findViewById(R.id.textoBotonSolicitar);
					textoBotonSolicitar.setVisibility(View.GONE);
					final ImageView spinnerSolicitar = (ImageView)botonSolicitar.findViewById(R.id.spinnerSolicitar);
					AnimationDrawable frameAnimation = (AnimationDrawable)spinnerSolicitar.getBackground();
					frameAnimation.start();
					spinnerSolicitar.setVisibility(View.VISIBLE);
					
					TaxibleAPIClient.listByLocation(_currentAddress.getCountry(), _currentAddress.getPostalCode(), 
							new TaxibleJSONResponseHandler() {
	        					@Override
	        					public void onSuccess(final JSONObject object) {
	        						
	        						// Desaparece el spinner animado y aparece el texto al botÃ³n
	        						textoBotonSolicitar.setVisibility(View.VISIBLE);
	        						spinnerSolicitar.setVisibility(View.GONE);
	        						
	        						// Chequeamos si alguno de los taxistas disponibles tiene caracterÃ­stica corporate
	        						try {
	        							// Drivers come from data.radios. A single "corporate"
	        							// feature in any of them is enough. The inner break only
	        							// ends that driver's loop.
	        							Boolean corporate_available = false;
	        							JSONArray radios = object.getJSONObject("data").getJSONArray("radios");
	        							for (int i=0; i<radios.length(); i++) {
	        								JSONArray features = radios.getJSONObject(i).getJSONArray("features");
	        								for (int j=0; j<features.length(); j++) {
	        									if (features.getJSONObject(j).getString("type").equals("corporate")) {
	        										corporate_available = true;
	        										break;
	        									}
	        								}
	        							}
	        							
	        							// The corporate path is offered only to users who belong
	        							// to an enterprise.
	        							if (corporate_available && !enterprise_id.equals("")) {
	        								Log.d("Corporate", "Corporate available");
	        								
	        								// Mostrar alerta feature corporate
	        								final LinearLayout alertaEsperar = (LinearLayout)findViewById(R.id.includeAlertaCorporate);
	        								alertaEsperar.setVisibility(View.VISIBLE);
	        								
	        								LinearLayout botonSeguirBuscando = (LinearLayout)alertaEsperar.findViewById(R.id.botonSeguirBuscando);
	        								botonSeguirBuscando.setOnClickListener(new OnClickListener() {
	        									@Override
	        									public void onClick(View v) {
	        										alertaEsperar.setVisibility(View.GONE);
	        										
	        										// Mostramos la parte de pedir el cÃ³digo de empleado
	        										final LinearLayout alertaCodigo = (LinearLayout)findViewById(R.id.includeAlertaCodigo);
	        										alertaCodigo.setVisibility(View.VISIBLE);
	        										
	        										Button recordarPin = (Button)alertaCodigo.findViewById(R.id.recordarPin);
	        										recordarPin.setOnClickListener(new View.OnClickListener() {
	        											@Override
	        											public void onClick(View arg0) {
	        												Log.d("main", "Send corporate code");
	        												// This asks the server to email the user their code.
	        												// The prompt closes only on success.
	        												TaxibleAPIClient.sendCorporateCode(new TaxibleResponseHandler() {
	        													@Override
	        													public void onSuccess() {
	        														Log.d("main", "Corporate code sended");
	        														alertaCodigo.setVisibility(View.GONE);
	        														InputMethodManager imm = (InputMethodManager)getSystemService(
	        																Context.INPUT_METHOD_SERVICE);
	        														EditText editText = (EditText)alertaCodigo.findViewById(R.id.editTextCode);
	        														imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	        														mostrarAlert(getResources().getString(R.string.info), "Te hemos enviado el c\u00f3digo a tu email",
	        												    			new AlertHandler () {
	        															@Override
	        															public void onClose() {
	        															}
	        														});
	        													}
	      
	        			        								@Override
	        													public void onError(String errorString) {
	        			        									Log.d("Main", "Error sending corporate code: " + errorString);
	        													}
	        												});
	        											}
	        										});
	        										
	        										// Focus y teclado en input code
	        										final EditText editTextCode = (EditText)alertaCodigo.findViewById(R.id.editTextCode);
	        										editTextCode.setFocusableInTouchMode(true);
	        										editTextCode.requestFocus();
	        										InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        										imm.showSoftInput(editTextCode, InputMethodManager.SHOW_IMPLICIT);
	        										
	        										// BotÃ³n NO
	        										LinearLayout botonCancelarConfirmacion = (LinearLayout)alertaCodigo.findViewById(R.id.botonCancelarConfirmacion);
	        										botonCancelarConfirmacion.setOnClickListener(new OnClickListener() {
	        											@Override
	        											public void onClick(View v) {
	        												alertaCodigo.setVisibility(View.GONE);
	        												InputMethodManager imm = (InputMethodManager)getSystemService(
	        														Context.INPUT_METHOD_SERVICE);
	        												imm.hideSoftInputFromWindow(editTextCode.getWindowToken(), 0);
	        												try {
																// Declining the code continues with the same
																// drivers, without corporate.
																mostrarNuevaSolicitud(object.getJSONObject("data").getJSONArray("radios"), false);
															} catch (JSONException e) {
																e.printStackTrace();
															}
	        											}
	        										});
	        										
	        										// BotÃ³n sÃ­
	        										LinearLayout botonAceptarConfirmacion = (LinearLayout)alertaCodigo.findViewById(R.id.botonAceptarConfirmacion);
	        										botonAceptarConfirmacion.setOnClickListener(new OnClickListener() {
	        											@Override
	        											public void onClick(View v) {
	        												alertaCodigo.setVisibility(View.GONE);
	        												InputMethodManager imm = (InputMethodManager)getSystemService(
	        														Context.INPUT_METHOD_SERVICE);
	        												imm.hideSoftInputFromWindow(editTextCode.getWindowToken(), 0);
	        												
	        												Log.d("api", "Check enterprise code");
	        												
	        												// Whatever is typed is sent, including an empty
	        												// string. Only a server-confirmed code continues
	        												// with corporate.
	        												TaxibleAPIClient.checkCorporateCode(editTextCode.getText().toString(), 
	        														new TaxibleResponseHandler() {
	        													@Override
	        													public void onSuccess() {
	        														try {
																		mostrarNuevaSolicitud(object.getJSONObject("data").getJSONArray("radios"), true);
																	} catch (JSONException e) {
																		e.printStackTrace();
																	}
	        													}
	      
	        			        								@Override
	        													public void onError(String errorString) {
	        			        									mostrarAlert(getResources().getString(R.string.error), 
	        					        					    			errorString, new AlertHandler () {
	        			        											@Override
	        			        											public void onClose() {
	        			        											}
	        			        										});
	        													}
	        												});
	        											}
	        										});
	        									}
	        								});

	        								
	        								// OpciÃ³n: Invocar sin caracterÃ­sticas
	        								LinearLayout botonSinCaracteristicas = (LinearLayout)alertaEsperar.findViewById(R.id.botonSinCaracteristicas);
	        								botonSinCaracteristicas.setOnClickListener(new OnClickListener() {
	        									@Override
	        									public void onClick(View v) {
	        										alertaEsperar.setVisibility(View.GONE);
	        										try {
														mostrarNuevaSolicitud(object.getJSONObject("data").getJSONArray("radios"), false);
													} catch (JSONException e) {
														e.printStackTrace();
													}
	        									}
	        								});
	        								
	        								// BotÃ³n Cancelar
	        								LinearLayout botonCancelar = (LinearLayout)alertaEsperar.findViewById(R.id.botonCancelar);
	        								// Cancel only closes the alert. No request is started.
	        								botonCancelar.setOnClickListener(new OnClickListener() {
	        									@Override
	        									public void onClick(View v) {
	        										alertaEsperar.setVisibility(View.GONE);
	        									}
	        								});
	        								
	        							} else {
	        								// With no corporate option, the request flow starts
	        								// straight away.
	        								mostrarNuevaSolicitud(object.getJSONObject("data").getJSONArray("radios"), false);
	        							}
	        						} catch (JSONException e) {
										e.printStackTrace();
									}
	        					}
	        			 
	        					@Override
	        					public void onError(String errorString) {	        						
	        						// Desaparece el spinner animado y aparece el texto al botÃ³n
	        						textoBotonSolicitar.setVisibility(View.VISIBLE);
	        						spinnerSolicitar.setVisibility(View.GONE);

	        						// "radios_not_found" is the one error code given its own
	        						// message. It names the locality when a city is known.
	        						if (errorString.equals("radios_not_found")) {
	        							String texto = getResources().getString(R.string.not_available_in_locality);
	        							if (_currentAddress != null && _currentAddress.getCity() != null && !(_currentAddress.getCity().equals(""))) {
	        								// When the city equals the postal code, it is shown
	        								// once. Otherwise the message reads "postal code -
	        								// city".
	        								if ((_currentAddress.getCity()).equals(_currentAddress.getPostalCode()))
	        									texto = getResources().getString(R.string.not_available_in)+" "+_currentAddress.getCity();
	        								else 
	        									texto = getResources().getString(R.string.not_available_in)+" "
	        											+_currentAddress.getPostalCode()+" - "+_currentAddress.getCity();
	        							}
	        							mostrarAlert(getResources().getString(R.string.info), 
	        									texto, new AlertHandler () {
	        								@Override
	        								public void onClose() {
	        								}
	        							});
	        						}
	        						else {
	        							mostrarAlert(getResources().getString(R.string.error), 
	        					    			errorString, new AlertHandler () {
	        								@Override
	        								public void onClose() {
	        								}
	        							});
	        						}
	        					}
	        		});
				}
			}
		});
		
		refreshPendingJourneys();
		
		final TextView textoVerTaxistas = (TextView)findViewById(R.id.textoVerTaxistas);
		textoVerTaxistas.setTypeface(_fontBold);
		LinearLayout botonVerTaxistas = (LinearLayout)findViewById(R.id.botonVerTaxistas);
		botonVerTaxistas.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Desaparece el texto del botÃ³n y aparece un spinner animado
				textoVerTaxistas.setVisibility(View.GONE);
				final ImageView spinnerVerTaxistas = (ImageView)findViewById(R.id.spinnerVerTaxistas);
				spinnerVerTaxistas.setVisibility(View.VISIBLE);

				// Si tenemos los datos necesarios, obtenemos los drivers cercanos
				if (_currentAddress != null && _currentLocation != null) {
					TaxibleAPIClient.listByCoordinates(_currentAddress.getCountry(), _currentAddress.getPostalCode(), 
							String.valueOf(_currentLocation.latitude), String.valueOf(_currentLocation.longitude), 
							new TaxibleJSONArrayResponseHandler() {
						@Override
						public void onSuccess(final JSONArray object) {
							// Desaparece el spinner animado y aparece el texto al botÃ³n
							textoVerTaxistas.setVisibility(View.VISIBLE);
        					spinnerVerTaxistas.setVisibility(View.GONE);
							
	        				Log.d("main", "Drivers nearby: "+object.toString());
	        				final RelativeLayout includeTaxistasCercanos = (RelativeLayout)findViewById(R.id.includeTaxistasCercanos);
							includeTaxistasCercanos.setVisibility(View.VISIBLE);
							
							TextView textoTituloTaxistasCercanos = (TextView)includeTaxistasCercanos.findViewById(R.id.textoTituloTaxistasCercanos);
							// The title shows the number of drivers returned, e.g. "3" followed by
							// the localized "drivers near" text.
							textoTituloTaxistasCercanos.setText(object.length()+" "+getString(R.string.drivers_near));
							
							final ListView listViewTaxistasCercanos = (ListView)includeTaxistasCercanos.findViewById(R.id.listViewTaxistasCercanos);
							
							DriversAdapter adapter = new DriversAdapter(MainActivity.this, object) {
								@Override
								public void taxistaElegido(final JSONObject driver) {
									try {
										Log.d("map", "TAXISTA ELEGIDO "+driver.getString("driver_id"));
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
									
									
									// Check corporate and launch next step
		    						includeTaxistasCercanos.setVisibility(View.GONE);
									Boolean corporate_available = false;
									try {
										JSONArray features = driver.getJSONArray("features");
										// Looks for a "corporate" feature on the chosen driver.
										// Missing "features" counts as not corporate.
										find_corporate:
										for(int i=0; i<features.length(); i++) {
											if (features.getJSONObject(i).getString("type").equals("corporate")) {
												corporate_available = true;
												break find_corporate;
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
									// The same corporate gate as the request flow, but for one
									// driver. Declining, cancelling or a confirmed code all end in
									// mostrarTaxistaElegido.
									if (corporate_available && !enterprise_id.equals("")) {
										mostrarAlertConfirmacion(getResources().getString(R.string.alert_corporate_title), 
												getResources().getString(R.string.alert_corporate_text),
												getResources().getString(R.string.alert_corporate_no),
												getResources().getString(R.string.alert_corporate_yes),
												new AlertConfirmacionHandler() {	
											@Override
											public void onCancel() {
												mostrarTaxistaElegido(driver, false);
											}
											
											@Override
											public void onAccept() {
												final LinearLayout alertaCodigo = (LinearLayout)findViewById(R.id.includeAlertaCodigo);
												alertaCodigo.setVisibility(View.VISIBLE);

												final EditText editTextCode = (EditText)alertaCodigo.findViewById(R.id.editTextCode);
												editTextCode.setFocusableInTouchMode(true);
												editTextCode.requestFocus();
												InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
												imm.showSoftInput(editTextCode, InputMethodManager.SHOW_IMPLICIT);
												
												// BotÃ³n NO
												LinearLayout botonCancelarConfirmacion = (LinearLayout)alertaCodigo.findViewById(R.id.botonCancelarConfirmacion);
												botonCancelarConfirmacion.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(View v) {
														alertaCodigo.setVisibility(View.GONE);
														InputMethodManager imm = (InputMethodManager)getSystemService(
																Context.INPUT_METHOD_SERVICE);
														imm.hideSoftInputFromWindow(editTextCode.getWindowToken(), 0);
														mostrarTaxistaElegido(driver, false);
													}
												});
												
												// BotÃ³n sÃ­
												LinearLayout botonAceptarConfirmacion = (LinearLayout)alertaCodigo.findViewById(R.id.botonAceptarConfirmacion);
												botonAceptarConfirmacion.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(View v) {
														alertaCodigo.setVisibility(View.GONE);
														InputMethodManager imm = (InputMethodManager)getSystemService(
																Context.INPUT_METHOD_SERVICE);
														imm.hideSoftInputFromWindow(editTextCode.getWindowToken(), 0);
														
														Log.d("api", "Check enterprise code");
														
														TaxibleAPIClient.checkCorporateCode(editTextCode.getText().toString(), 
																new TaxibleResponseHandler() {
		        													@Override
		        													public void onSuccess() {
		        														mostrarTaxistaElegido(driver, true);
		        													}
		      
		        			        								@Override
		        													public void onError(String errorString) {
		        			        									mostrarAlert(getResources().getString(R.string.error), 
		        					        					    			errorString, new AlertHandler () {
		        			        											@Override
		        			        											public void onClose() {
		        			        											}
		        			        									});
		        													}
		        										});
													}
												});
											}
										});
									} else {
										mostrarTaxistaElegido(driver, false);
									}
								}
							};
							listViewTaxistasCercanos.setAdapter(adapter);
							
							RelativeLayout botonCerrarTaxistasCercanos = (RelativeLayout)findViewById(R.id.botonCerrarTaxistasCercanos);
							botonCerrarTaxistasCercanos.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									includeTaxistasCercanos.setVisibility(View.GONE);
								}
							});
						}
			 			 
						@Override
						public void onError(String errorString) {
							// Desaparece el spinner animado y aparece el texto al botÃ³n
							textoVerTaxistas.setVisibility(View.VISIBLE);
        					spinnerVerTaxistas.setVisibility(View.GONE);
							
        					mostrarAlert(getResources().getString(R.string.error), 
        			    			errorString, new AlertHandler () {
        						@Override
        						public void onClose() {
        						}
        					});
						}
					});
				}
				else {
					// Desaparece el spinner animado y aparece el texto al botÃ³n
					textoVerTaxistas.setVisibility(View.VISIBLE);
					spinnerVerTaxistas.setVisibility(View.GONE);
				}
			}
		});
		
		
    }
    
    /**
     * Refreshes the news and re-posts itself. Each run creates a Handler on the thread running it,
     * so the cycle stays on the main thread.
     */
    Runnable _noticiasRunnable = new Runnable() {
    	@Override
    	public void run() {
    		updateNews();
    		
    		Handler noticiasHandler = new Handler();
    		// 1800000 ms is 30 minutes between news refreshes.
    		noticiasHandler.postDelayed(_noticiasRunnable, 1800000);
    	}
    };
}
