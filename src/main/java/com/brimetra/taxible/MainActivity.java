/*
 * Runs the passenger's main map screen. The map centre is reverse-geocoded into _currentAddress,
 * and bottom-panel tabs move the map to recent, favourite or nearby places. A side menu opens four
 * full-screen views, including profile editing and help. Two request flows send a journey either
 * to a company picked from a list or to a chosen nearby driver. onCreate wires nearly every
 * listener and starts location updates, push registration, a periodic news poll and the first
 * refreshPendingJourneys. That call splits the server's pending journeys into one current journey,
 * which newJourney renders and watches, and reservations kept in _arrayReservas, which
 * listenReservation watches.
 */
package com.brimetra.taxible;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.brimetra.taxible.location.MiLocationManager;
import com.brimetra.taxible.location.TaxibleAddress;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.brimetra.taxible.alerts.AlertConfirmacionHandler;
import com.brimetra.taxible.alerts.AlertHandler;
import com.brimetra.taxible.api.TaxibleAPIClient;
import com.brimetra.taxible.api.TaxibleJSONArrayResponseHandler;
import com.brimetra.taxible.api.TaxibleJSONResponseHandler;
import com.brimetra.taxible.api.TaxibleResponseHandler;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import java.io.InputStream;
import java.net.URL;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import android.net.Uri;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.RatingBar;
import com.brimetra.taxible.api.TaxibleJourneyListenerHandler;
import java.util.Iterator;
import java.util.Set;
import com.brimetra.taxible.api.GoogleMapsDistanceMatrixHandler;
import java.text.ParseException;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Display;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brimetra.taxible.model.Iso2Phone;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import java.util.Locale;
import java.util.Map;
import android.app.Activity;
import android.location.Geocoder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends FragmentActivity {

	
	// Globals
	LatLng _currentLocation;

	/**
	 * Latest raw position from the location manager, replaced on every update. It is separate from
	 * _currentLocation, which moveCameraToCurrentPosition sets from it and which the request,
	 * favourite and search code read as the chosen pick-up point.
	 */
	LatLng _geoLocation;

	/**
	 * Metres travelled during the ride. digitalMontado resets it to 0. While _midiendoDistancia is
	 * true, each location update adds the straight-line step from the previous position, and the
	 * panel shows the total divided by 1000 as kilometres.
	 */
	private float _distanciaRecorrida;

	
	// Resources
	private Typeface _font;

	private Typeface _fontBold;

	/**
	 * Journey most recently passed to newJourney. The live listener compares each incoming status
	 * with this object's status to decide whether the journey changed. The object is replaced on
	 * the next refresh rather than edited in place.
	 */
	private JSONObject _currentJourney;

	
	/**
	 * Name of a venue picked in the places tab, used to prefill the indications field of the
	 * request form. It is cleared by the map touch that switches the pin to moving and by any call
	 * to goToLocation.
	 */
	private String _foursquareVenue = "";

	/**
	 * Phone prefix sent by the profile save button. setTextfieldsPerfil loads it from the
	 * profile's 'prefix' value, and onActivityResult replaces it with Iso2Phone.getPhone of the
	 * country picked in the prefix screen.
	 */
	private String _prefijoSeleccionado;

 // Array de reservas (JSONObject)
	private Timer _timerPending;


	/**
	 * Background Timer driving the once-per-second ride clock. startContadorTiempo cancels any
	 * existing timer before creating a new one, so at most one clock runs, and stopContadorTiempo
	 * cancels it when the journey ends.
	 */
	private Timer _timerTiempo;


	/**
	 * Seconds shown by the ride clock. digitalMontado seeds it with the gap between the server's
	 * pick-up time and local time. Each tick displays the value before adding one, so the first
	 * tick shows the seed itself.
	 */
	private int _tiempo;

	
	/**
	 * Address of the map centre from the most recent reverse geocode, or null when the geocoder
	 * returned no result. The request, nearby-drivers and add-favourite buttons each check it
	 * before calling the server. The request form reads it directly, so it must be non-null
	 * whenever that form is open.
	 */
	private TaxibleAddress _currentAddress;
 
	private LinearLayout _triangleLayer;

	/**
	 * Side menu panel. It starts GONE and _showingMenu tracks whether it is open.
	 * actualizarReservas writes the pending and accepted counts into text views inside it, so it
	 * must be assigned before the first reservations refresh, which onCreate ensures.
	 */
	private LinearLayout _menu;

	
	
	/**
	 * Bottom tab bar. showBottomPanel and hideBottomPanel always show and hide it together with
	 * _triangleLayer whenever a full-screen layer opens or closes, such as a menu screen, the
	 * search results or the request form.
	 */
	private RelativeLayout _bottomPanel;

	/**
	 * Fade used when a tab overlay or the request form appears. It is loaded near the end of
	 * onCreate, after the listeners that use it are registered; those listeners only run on later
	 * taps, by which time it is set.
	 */
	private Animation _showAnimation;

	private Animation _hideAnimation;


	/**
	 * Running total of unread news items. onCreate sets it to 0 before the first poll, each news
	 * reply adds its 'nuevas' count, and the badge shows the total whenever it is above zero.
	 */
	private int _noticiasNuevas;


	
	/**
	 * The four menu screens are included layouts that are toggled visible, not separate
	 * activities. _mostrandoPantalla records which one is open so the menu button knows which one
	 * to close.
	 */
	private View _editarPerfil;


	public static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Zoom used whenever the camera is centred on a single point. moveCameraToCurrentPosition and
	 * goToLocation treat it as a floor and keep any closer zoom the user chose, while
	 * showMarkerTaxi always applies exactly this value.
	 */
	private static final float DEFAULT_ZOOM=16f;

	private View _reservas;

	private View _carrerasPasajero;

	private View _ayuda;

	
	/**
	 * Adapter of the reservations screen's expandable list. It starts empty in onCreate, and
	 * actualizarReservas refreshes it from _arrayReservas after every change.
	 */
	private ReservasExpandableListAdapter _adapterReservas;

	/**
	 * True for an immediate request, false for a scheduled one. Every build of the request form
	 * resets it to true and hides the pickers, and the now and later buttons toggle it. The submit
	 * listener reads it to choose between 'now' and a formatted date.
	 */
	private Boolean _ahora;

	private RelativeLayout _markerPanel;


	/**
	 * One-shot flag set when a journey with a chosen driver has just been created. The next
	 * digitalPendiente shows the connecting_with_driver text instead of searching_taxi and then
	 * clears the flag, so later pending panels show the searching text again.
	 */
	private Boolean _elegido=false;

	
	public static final String EXTRA_MESSAGE = "message";


	/**
	 * Delay in milliseconds between news polls; _noticiasRunnable reposts itself with this delay
	 * after each poll.
	 */
	private static final int INTERVAL_NOTICIAS = 1800000;

	
	/**
	 * Push messaging client. onCreate creates it only when Play services are available, and the
	 * background registration task also creates it if it is still null.
	 */
	GoogleCloudMessaging gcm;

	/**
	 * Push registration id. The background task writes it, onPostExecute then sends it to the
	 * server on the main thread, and logout deletes the token using it. It stays null until a
	 * registration succeeds.
	 */
	String regid;

	String SENDER_ID = "YOUR_GCM_SENDER_ID";

    AtomicInteger msgId = new AtomicInteger();


    /**
     * Request code given to the Play services error dialog. onActivityResult acts only on code
     * 700, so a result arriving with this code is ignored.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    /**
     * Passenger count of the request form. Each form build resets it to 1. The minus button never
     * goes below 1, and the plus button never goes above the company's max_passengers, which
     * defaults to 4 when the company lacks that field.
     */
    private int _numPasajeros;

	/**
	 * Which menu screen is open: 1 for _editarPerfil, 2 for _carrerasPasajero, 3 for _reservas and
	 * 4 for _ayuda. It is only read while _backToMenu is true, so a stale value left after closing
	 * a screen is never used.
	 */
	private int _mostrandoPantalla;


	/**
	 * Whether the features list in the request form is expanded. Each form build resets it to
	 * false and collapses the list.
	 */
	private Boolean _showingFeatures;


	/**
	 * True from pick-up until sinCarreraActual. While it is set, every location update adds its
	 * step to _distanciaRecorrida and rewrites the distance text in the digital tracking panel.
	 */
	private Boolean _midiendoDistancia = false;

	
	/**
	 * Enterprise id from the passenger profile, empty until the profile reply arrives. The
	 * corporate-code prompts appear only when it is non-empty. Before the reply, or for a
	 * passenger with an empty id, corporate offers are skipped and requests go out with corporate
	 * false.
	 */
	private String enterprise_id = "";


	/**
	 * Reservations being watched, stored as journey JSON objects. refreshPendingJourneys appends
	 * only ids not yet present, so each entry keeps the status it had when first added.
	 * listenReservation removes an entry when its status turns canceled, accepted or onway.
	 */
	private ArrayList<JSONObject> _arrayReservas = new ArrayList<>();


	/**
	 * Source of position updates for the listener registered in onCreate. Its updates are removed
	 * both on logout and in onDestroy.
	 */
	private MiLocationManager _locationManager;


	/**
	 * Pick-up marker drawn while a driver is tracked. showMarkers removes the previous marker
	 * before adding a new one, so at most one exists. moveCameraMostrarDosMarkers reads its
	 * position together with _markerTaxi's.
	 */
	private Marker _markerPasajero;

	private Marker _markerTaxi;

	
	/**
	 * Set by the first touch on the map wrapper, which switches the centre pin to its moving image
	 * and clears the picked venue. While it stays true, further touches leave the pin alone.
	 */
	Boolean _markerMoviendose = false;


	Runnable _cameraIdleRunnable;

	Handler _cameraIdleHandler = new Handler();

	/**
	 * Whether the map follows position updates. goToLocation turns it off when the user chooses a
	 * place; geoButtonPressed, moveCameraToCurrentPosition and sinCarreraActual turn it on. The
	 * geolocation button image reflects its state.
	 */
	Boolean _movingMapAutomatically = false;

	
	/**
	 * Overlay listing geocoder matches for an address typed into _streetAndNumberLayer. Both of
	 * its callbacks bring the bottom panel back.
	 */
	private SearchResultsLayer _searchResultsLayer;


	/**
	 * Layer that owns the GoogleMap, built as a CameraChangeLayer. The centring helpers take the
	 * map from it, while the marker methods look up the map fragment directly.
	 */
	private MapaLayer _mapaLayer;


	/**
	 * Places tab. Its selection callback switches back to the geolocation tab, moves the map and
	 * stores the venue name.
	 */
	private LugaresLayer _lugaresLayer;


	/**
	 * Street and number editor. A changed address triggers a forward geocode, and the keyboard
	 * appearing hides the marker panel.
	 */
	StreetAndNumberLayer _streetAndNumberLayer;

    
	/**
	 * Which bottom-panel tab is open. Exactly one is open at a time, because each tab listener
	 * calls hideSlideSections to close the current one before setting the next.
	 */
	public enum SlideSection {
		GEO,
		RECIENTES,
		FAVORITOS,
		LUGARES
	}

	
	/**
	 * Which map markers are drawn. NONE leaves the fixed centre pin, TWO shows the pick-up point
	 * and the driver, and DRIVER shows only the taxi after pick-up. Position updates and the
	 * geolocation button use it to choose how to move the camera.
	 */
	public enum ShowingMarkers{
		NONE,
		TWO,
		DRIVER,
	}


	/**
	 * Whether the address panel above the centre pin is visible. showMarkerPanel sets it, and
	 * hideMarkerPanel only acts when it is true.
	 */
	private Boolean _showingMarkerPanel=false;

	
	/**
	 * Whether the side menu is open. The menu button flips it, and a touch on the map clears it
	 * unless a menu screen is showing.
	 */
	private Boolean _showingMenu=false;

	
	/**
	 * True while one of the four menu screens covers the map. The menu button then acts as a back
	 * button, closing that screen and reopening the menu, and map touches leave the menu state
	 * alone.
	 */
	private Boolean _backToMenu = false;

	
	/**
	 * Starts on GEO, so the first tap on another tab closes the GEO indicator before opening that
	 * tab.
	 */
	private SlideSection _showingSlideSection = SlideSection.GEO;

	
	/**
	 * Starts at NONE, so position updates centre the map on the user until a driver is being
	 * tracked.
	 */
	ShowingMarkers _showingMarkers = ShowingMarkers.NONE;


	/**
	 * Handler created with the activity, so it runs the news refresh on the thread that built the
	 * activity. onDestroy removes its pending callback.
	 */
	Handler _noticiasHandler = new Handler();

	// Refreshes the news and reschedules itself every INTERVAL_NOTICIAS ms
	Runnable _noticiasRunnable = new Runnable() {
		public void run() {
			updateNews();		
			
			// Reposting itself keeps the refresh running every 30 minutes until onDestroy removes
			// the callback. The first update runs immediately, then each later one waits a full
			// interval.
			_noticiasHandler.postDelayed(_noticiasRunnable, INTERVAL_NOTICIAS);
		}
	};


	/**
	 * Builds the whole screen. Every tab, menu screen and request flow gets its listeners here.
	 * Several server calls (profile, FAQs, ticket count, pending journeys) and the first news poll
	 * start before it returns, and their replies can arrive in any order. Listeners may therefore
	 * run while shared fields such as enterprise_id or _currentAddress still hold their initial
	 * values.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		LinearLayout wrapper = (LinearLayout)findViewById(R.id.wrapper);
		// Touches on the map area close an open side menu and mark the centre pin as moving.
		// Returning false leaves the event unconsumed.
		wrapper.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Log.d("map", "touch");
					
					// Skipped while a menu screen is open. In that state the button shows the back
					// image and must keep it, and _showingMenu has to stay true so that going back
					// reopens the menu in its open state.
					if (!_backToMenu && _showingMenu) {
						ImageView botonMenu = (ImageView)findViewById(R.id.botonMenuDriver);
						botonMenu.setImageDrawable(getResources().getDrawable(R.drawable.boton_abrir_menu_driver));
						
						Animation animaCerrar = AnimationUtils.loadAnimation(MainActivity.this, R.anim.cerrar_menu);
						
						_menu.startAnimation(animaCerrar);
						_menu.setVisibility(View.GONE);
						_showingMenu = false;
					}
	
					// Only the first touch switches the pin image and forgets the venue picked in
					// the places tab, since the map may now be moved away from that venue.
					if (!_markerMoviendose) {
						ImageView markerPasajero = (ImageView)findViewById(R.id.markerPasajero);
						markerPasajero.setImageResource(R.drawable.pasajero_moviendose);
						_markerMoviendose = true;
						_foursquareVenue = "";
					}
					
					return false;
				}
		});
		
		// Push registration needs Play services. When they are missing, checkPlayServices has
		// already shown a resolution dialog or finished the activity, and onCreate continues
		// without a push token.
		if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            registerInBackground();
        } else {
            Log.i("Map", "No valid Google Play Services APK found.");
        }
		
		// Fonts are loaded before any typeface call below and before any server reply that styles
		// text with _font or _fontBold.
		_fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-700.ttf");
		_font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-500.ttf");
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// One InputMethodManager is shared by the map, address, search and places layers built
		// here.
		_mapaLayer = new CameraChangeLayer(this, this, imm);
		
		_locationManager = new MiLocationManager(this);
		_locationManager.setOnLocationChangeListener(new MiLocationManager.OnLocationChangeListener() {
			@Override
			public void onChange(Location location) {
				
				// On the first update _currentLocation is still null, so following is turned on
				// and the camera jumps to the user once, even if the geolocation button was never
				// pressed.
				if (_currentLocation == null) _movingMapAutomatically = true;
				
				// The previous position is kept before _geoLocation is overwritten, because the
				// distance step below is measured from it.
				LatLng fixAnterior = _geoLocation;
				// Actualizo mis coordenadas
				_geoLocation = new LatLng(location.getLatitude(), location.getLongitude());
				
				// Muevo la camara del mapa si lo indicamos
				if (_movingMapAutomatically) {
					Log.d("map", "Showing markers: "+_showingMarkers);
					// During a tracked journey the camera keeps both markers in frame instead of
					// centring on the user.
					if (_showingMarkers == ShowingMarkers.TWO) {
		    			moveCameraMostrarDosMarkers();
		    		}
					else moveCameraToCurrentPosition();
				}
				
				// Incremento la distancia total recorrida si estoy midiendo la distancia
				if (_midiendoDistancia) {
					// Distance is measured from the previous fix to the new one.
					Location locationAnterior = new Location("");
					locationAnterior.setLatitude(fixAnterior.latitude);
					locationAnterior.setLongitude(fixAnterior.longitude);
					
					// distanceTo returns metres. Updates 40 m, 35 m and 25 m apart add up to 100
					// m, which the format below prints as '  0.10' kilometres.
					float distancia = locationAnterior.distanceTo(location);
					_distanciaRecorrida += distancia;
					
					LinearLayout includeSeguimientoDigital = (LinearLayout)findViewById(R.id.includeSeguimientoDigital);
					TextView textViewDistancia = (TextView)includeSeguimientoDigital.findViewById(R.id.distancia);
					// %6.2f pads to six characters with two decimals, so 12.3456 km prints as '
					// 12.35'; the km_traveled resource text follows.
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
		
		// Anonymous subclass wiring the editor into this screen. A changed street or number
		// forward-geocodes the text and lists the matches, and the keyboard appearing hides the
		// address panel.
		_streetAndNumberLayer = new StreetAndNumberLayer(this, imm) {
			@Override
			public void addressHasChanged(String street, String number) {
				// Street and number are joined with a comma and a space, so street 'Mayor' and
				// number '5' search for 'Mayor, 5'.
				String stringBusqueda = street + ", " + number;
				obtenerCoordenadasParaDireccion(stringBusqueda);
			}
			
			@Override
			public void keyboardDidAppear() {
				hideMarkerPanel();
			}
		};
		
		// Cancelling the search restores the bottom panel and re-reads the address of the current
		// centre, replacing the typed text. Picking a result moves the map there, and goToLocation
		// reverse-geocodes the new point.
		_searchResultsLayer = new SearchResultsLayer(this, imm) {
			@Override
			public void onCancel() {
				showBottomPanel();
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
		
		// Tapping the centre pin shows the address panel, but showMarkerPanel does nothing until
		// an address with some text is known.
		ImageView markerPasajero = (ImageView)findViewById(R.id.markerPasajero);
		markerPasajero.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showMarkerPanel();
				}
		});
		
		// The badge starts hidden and the counter at zero. The counter must be zeroed before the
		// first poll because each reply adds to it.
		LinearLayout indicadorNoticias = (LinearLayout)findViewById(R.id.indicadorNoticias);
		indicadorNoticias.setVisibility(View.GONE);
		_noticiasNuevas = 0;
		
		// Calling run directly, instead of posting it, starts the first poll from onCreate and
		// schedules the later ones.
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

		// The menu starts hidden, matching _showingMenu's initial false.
		_menu = (LinearLayout)findViewById(R.id.linearMenu);
		_menu.setVisibility(View.GONE);
		// Final so the menu-screen listeners below can swap it to the back image when their screen
		// opens.
		final ImageView botonMenu = (ImageView)findViewById(R.id.botonMenuDriver);
		
		TextView textoBotonMenu1 = (TextView)findViewById(R.id.textoBotonMenu1);
		textoBotonMenu1.setTypeface(_font);
		TextView textoBotonMenu2 = (TextView)findViewById(R.id.textoBotonMenu2);
		textoBotonMenu2.setTypeface(_font);
		TextView textoBotonMenu3 = (TextView)findViewById(R.id.textoBotonMenu3);
		textoBotonMenu3.setTypeface(_font);
		
		_editarPerfil = findViewById(R.id.includeEditarPerfil);
		ImageView botonMenu1 = (ImageView)findViewById(R.id.botonMenu1);
		// All four menu buttons follow one pattern: fade in their screen, hide the menu, switch
		// the menu button to its back image, record the screen number and hide the bottom panel.
		// This one also reloads the profile, so the fields show the server's values and unsaved
		// edits are discarded.
		botonMenu1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_editarPerfil.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.aparece));
					_menu.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.desaparece));
					_editarPerfil.setVisibility(View.VISIBLE);
					_menu.setVisibility(View.GONE);
					botonMenu.setImageDrawable(getResources().getDrawable(R.drawable.boton_volver_menu_driver));
					
					_mostrandoPantalla = 1;
					_backToMenu = true;
					
					hideBottomPanel();
					
					obtenerDatosPerfil();
				}
		});
		
		// The profile is also loaded at start, so enterprise_id can be known before the user
		// requests a taxi, and the fields are filled even if the screen is never opened.
		obtenerDatosPerfil();
		
		_carrerasPasajero = findViewById(R.id.includeCarrerasPasajero);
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
					
					// A new CarrerasExpandableListAdapter is set each time this screen opens.
					actualizarHistoricoCarreras();
				}
		});
		
		_reservas = findViewById(R.id.includeReservas);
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
					
					// No reload here: the reservation list is kept current by
					// refreshPendingJourneys and the reservation listeners through
					// actualizarReservas.
					hideBottomPanel();
				}
		});
		
		// Reservas: Creo el adapter para el expandable ListView
		ExpandableListView expandableViewReservas =( ExpandableListView)findViewById(R.id.expandableReservas);
		// The adapter starts empty; actualizarReservas fills it once pending journeys arrive.
		_adapterReservas =new ReservasExpandableListAdapter(this);
		expandableViewReservas.setAdapter(_adapterReservas);
		
		TextView textoTituloCarreras = (TextView)_carrerasPasajero.findViewById(R.id.textoTituloCarreras);
		textoTituloCarreras.setTypeface(_font);
		
		_ayuda = findViewById(R.id.includeAyuda);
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
		
		TextView textoTituloAyuda = (TextView)findViewById(R.id.textoTituloAyuda);
		textoTituloAyuda.setTypeface(_fontBold);

		LinearLayout botonSugerencia = (LinearLayout)findViewById(R.id.botonSugerencia);
		// Opens a chooser for apps that handle a plain-text send, prefilled with a fixed
		// recipient, subject and body.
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
		
		// Each FAQ section becomes a group titled by its 'section' string and mapped to its
		// 'questions' array. If parsing fails partway, the sections read so far are still shown. A
		// title that appears twice is listed twice but maps only to the later questions.
		TaxibleAPIClient.getFaqs(new TaxibleJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject object) {
				List<String> listadoTitulos = new ArrayList<String>(); 
				HashMap<String, JSONArray> items = new HashMap<String, JSONArray>();  
				
				try {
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
		
		// The 'data' value is the ticket count as a string. '3' shows the badge with 3, while '0'
		// hides the badge and resets its text.
		TaxibleAPIClient.ticketsNotifications(new TaxibleJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject object) {
				try {
					String numNotifications = object.getString("data");
					LinearLayout notificationTickets = (LinearLayout)_ayuda.findViewById(R.id.notificacionTickets);
					TextView textoNotificationTickets = (TextView)_ayuda.findViewById(R.id.textoNotificationTickets);
					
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
		// The incidents button opens the tickets activity with the same slide transition as the
		// other screens.
		botonIncidencias.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, TicketsActivity.class);
			    	startActivity(intent);
					MainActivity.this.overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
				}
		});
		
		// These two animations are loaded once and reused for every plain open and close of the
		// menu.
		final Animation animaCerrar = AnimationUtils.loadAnimation(this, R.anim.cerrar_menu);
		final Animation animaAbrir = AnimationUtils.loadAnimation(this, R.anim.abrir_menu);
		// Menu que se abre al pulsar el botón
		
		_backToMenu = false;
		
		// The menu button has two modes. With a menu screen open, it closes screen
		// _mostrandoPantalla, restores the bottom panel and shows the menu with the close image;
		// _showingMenu stays true, as it was when the screen was opened from the open menu.
		// Otherwise it opens or closes the menu and flips _showingMenu.
		botonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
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
					
					_menu.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.aparece_r));
					_menu.setVisibility(View.VISIBLE);
					botonMenu.setImageDrawable(getResources().getDrawable(R.drawable.boton_cerrar_menu_driver));
					_backToMenu = false;

				}
				else {
					if (_showingMenu) {
						// Cerramos menú y cambiamos imagen botón
						botonMenu.setImageDrawable(getResources().getDrawable(R.drawable.boton_abrir_menu_driver));
						_menu.startAnimation(animaCerrar);
						_menu.setVisibility(View.GONE);
					}
					else {
						// Abrimos menú y cambiamos imagen botón
						botonMenu.setImageDrawable(getResources().getDrawable(R.drawable.boton_cerrar_menu_driver));
						_menu.startAnimation(animaAbrir);
						_menu.setVisibility(View.VISIBLE);
					}
					_showingMenu = !_showingMenu;
				}
			}
		});
		
		_lugaresLayer = new LugaresLayer(this, imm) {
			@Override
			public void onResultSelected(LatLng newLocation, String venue) {
				// geoButtonPressed first closes the places tab and selects the geolocation tab. It
				// does not move the camera, because GEO was not the open tab.
				geoButtonPressed();
				goToLocation(newLocation.latitude, newLocation.longitude);
				
				Log.d("foursquare", venue);
				// The venue is stored after goToLocation because goToLocation clears
				// _foursquareVenue. In the other order the name would be lost before the request
				// form could prefill it.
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
		
		// The spinner is started at launch and only hidden when a recent-journeys reply arrives,
		// so it spins from the first opening of the tab until that first reply.
		final ImageView spinnerRecientes = (ImageView)findViewById(R.id.spinnerRecientes);
		spinnerRecientes.setVisibility(View.VISIBLE);
		AnimationDrawable recientesAnimation = (AnimationDrawable)spinnerRecientes.getBackground();
		recientesAnimation.start();
		
		botonRecientes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens when the tab is already open, so a second tap does not reload
				// the list.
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
					recientesLayer.startAnimation(_showAnimation);
					recientesLayer.setVisibility(View.VISIBLE);
					
					final ListView listViewRecientes = (ListView)findViewById(R.id.listViewRecientes);
					// The item listener and the request are set again on each opening. Items are
					// journey objects with 'latitude' and 'longitude'. Picking one returns to the
					// geolocation tab and moves the map there, which also geocodes the new
					// address.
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
		
		// Same pattern as the recent tab: nothing happens when it is already open; otherwise the
		// overlay appears, the list reloads and the add button is wired.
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
							// A favourite needs both address lines. A missing address, or an empty
							// street line or locality line, shows error_add_favourite without
							// calling the server.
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
								// The name is the two address lines joined by a newline, for
								// example 'Mayor 5' over '28013 Madrid', sent with
								// _currentLocation's coordinates as strings. A successful save
								// reloads the list.
								TaxibleAPIClient.addFavourite(_currentAddress.getStreetAndNumber()+"\n"+_currentAddress.getPostalCodeAndLocality(),
		                				String.valueOf(_currentLocation.latitude), String.valueOf(_currentLocation.longitude),
										new TaxibleResponseHandler() {
											@Override
											public void onSuccess() {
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
					
					// Venues are only fetched when a map position is known; otherwise the tab
					// opens without a reload.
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
		
		// _showAnimation and _hideAnimation are assigned here, after the tab listeners that start
		// them are registered. Those listeners only run on later taps.
		_showAnimation = AnimationUtils.loadAnimation(this, R.anim.show_alpha);
		_hideAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_alpha);
		
		// Botón para seleccionar prefijos
		ImageView bandera = (ImageView)_editarPerfil.findViewById(R.id.bandera);
		// The prefix picker is started with request code 700, which onActivityResult matches to
		// update the flag and _prefijoSeleccionado.
		bandera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, PrefijosActivity.class);
		    	startActivityForResult(intent, 700);
				MainActivity.this.overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
			}
		});
		
		// Botón Guardar de "Editar Perfil"
		LinearLayout botonPerfilGuardar = (LinearLayout)_editarPerfil.findViewById(R.id.botonPerfilGuardar);
		// Each of the four text fields is checked for emptiness in turn and marked with an ok or
		// error icon. The email format is checked only when all four are filled. The password is
		// not validated and is sent as typed. Only a form that passes both checks calls
		// editPassenger with _prefijoSeleccionado.
		botonPerfilGuardar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Boolean todoOk = true;
				
				EditText nombre = (EditText)_editarPerfil.findViewById(R.id.editTextNombre);
				ImageView imageNombre = (ImageView)_editarPerfil.findViewById(R.id.imageNombre);
				// The neutral icon is hidden first, so after validation exactly one of the ok or
				// error icons shows for this field.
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
				
				// Every empty field is flagged before the single alert, so the user sees all
				// problems at once.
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
					
					// A filled but malformed email gets its error icon back, replacing the ok icon
					// set above. A value with no dot after '@' is one such case.
					ImageView imageEmail2 = (ImageView)_editarPerfil.findViewById(R.id.imageEmail);
					imageEmail2.setVisibility(View.GONE);
					
					ImageView imageEmailOk2 = (ImageView)_editarPerfil.findViewById(R.id.imageEmailOk);
					imageEmailOk2.setVisibility(View.GONE);
					
					ImageView imageEmailError2 = (ImageView)_editarPerfil.findViewById(R.id.imageEmailError);
					imageEmailError2.setVisibility(View.VISIBLE);
				}
				else {
					// Server errors come back as strings shown through mostrarAlert, which turns
					// codes containing '_' into resource text when a matching string exists.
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
		// Logout needs confirmation. The push token is deleted first without waiting for a reply,
		// then the logout call runs. Only a successful logout clears the saved 'user' and 'pass'
		// preferences, stops location updates and finishes the activity.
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
						
						TaxibleAPIClient.deleteTokenPush(regid);
						
						TaxibleAPIClient.logout(new TaxibleResponseHandler() {
							@Override
							public void onSuccess() {
								// The saved credentials are overwritten with empty strings rather
								// than removed, and commit writes them synchronously.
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
		// Requesting from companies needs a country and a postal code in the address, because
		// listByLocation is queried with them. The button text is swapped for an animated spinner
		// until the reply arrives.
		botonSolicitar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("map", "Solicitar taxi");
				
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
					// Desaparece el texto del botón y aparece un spinner animado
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
	        						
	        						// Desaparece el spinner animado y aparece el texto al botón
	        						textoBotonSolicitar.setVisibility(View.VISIBLE);
	        						spinnerSolicitar.setVisibility(View.GONE);
	        						
	        						// Chequeamos si alguno de los taxistas disponibles tiene característica corporate
	        						try {
	        							// corporate_available is true if any company lists a
	        							// feature whose 'type' is 'corporate'. The break only
	        							// leaves the inner loop; the outer loop keeps scanning,
	        							// which cannot turn the flag back off. A company without a
	        							// features array is skipped because optJSONArray returns
	        							// null.
	        							Boolean corporate_available = false;
	        							JSONArray radios = object.getJSONObject("data").getJSONArray("radios");
	        							for (int i=0; i<radios.length(); i++) {
	        								JSONArray features = radios.getJSONObject(i).optJSONArray("features");
	        								for (int j=0; features != null && j<features.length(); j++) {
	        									if (features.getJSONObject(j).getString("type").equals("corporate")) {
	        										corporate_available = true;
	        										break;
	        									}
	        								}
	        							}
	        							
	        							// The corporate choice appears only when some company
	        							// supports it and the passenger has an enterprise id.
	        							// Otherwise the request form opens straight away with
	        							// corporate false.
	        							if (corporate_available && !enterprise_id.equals("")) {
	        								Log.d("Corporate", "Corporate available");
	        								
	        								// Mostrar alerta feature corporate
	        								final LinearLayout alertaCorporate = (LinearLayout)findViewById(R.id.includeAlertaCorporate);
	        								alertaCorporate.setVisibility(View.VISIBLE);
	        								
	        								LinearLayout botonSeguirBuscando = (LinearLayout)alertaCorporate.findViewById(R.id.botonSeguirBuscando);
	        								// botonSeguirBuscando leads to the employee-code
	        								// prompt. Only a code that checkCorporateCode accepts
	        								// opens the form with corporate true; declining opens
	        								// it with corporate false.
	        								botonSeguirBuscando.setOnClickListener(new OnClickListener() {
	        									@Override
	        									public void onClick(View v) {
	        										alertaCorporate.setVisibility(View.GONE);
	        										
	        										// Mostramos la parte de pedir el código de empleado
	        										final LinearLayout alertaCodigo = (LinearLayout)findViewById(R.id.includeAlertaCodigo);
	        										alertaCodigo.setVisibility(View.VISIBLE);
	        										
	        										Button recordarPin = (Button)alertaCodigo.findViewById(R.id.recordarPin);
	        										// Asks the server to send the corporate code to the
	        										// passenger. On success the prompt and keyboard
	        										// close, so entering the code means pressing the
	        										// request button again.
	        										recordarPin.setOnClickListener(new View.OnClickListener() {
	        											@Override
	        											public void onClick(View arg0) {
	        												Log.d("main", "Send corporate code");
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
	        			        									mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler () {
	        			        										@Override
	        			        										public void onClose() {
	        			        										}
	        			        									});
	        													}
	        												});
	        											}
	        										});
	        										
	        										// Focus y teclado en input code
	        										final EditText editTextCode = (EditText)alertaCodigo.findViewById(R.id.editTextCode);
	        										// Focus is requested before showSoftInput because
	        										// the keyboard is shown for the focused view.
	        										// SHOW_IMPLICIT is only a hint, which the system may
	        										// ignore.
	        										editTextCode.setFocusableInTouchMode(true);
	        										editTextCode.requestFocus();
	        										InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        										imm.showSoftInput(editTextCode, InputMethodManager.SHOW_IMPLICIT);
	        										
	        										// Botón NO
	        										LinearLayout botonCancelarConfirmacion = (LinearLayout)alertaCodigo.findViewById(R.id.botonCancelarConfirmacion);
	        										botonCancelarConfirmacion.setOnClickListener(new OnClickListener() {
	        											@Override
	        											public void onClick(View v) {
	        												alertaCodigo.setVisibility(View.GONE);
	        												InputMethodManager imm = (InputMethodManager)getSystemService(
	        														Context.INPUT_METHOD_SERVICE);
	        												imm.hideSoftInputFromWindow(editTextCode.getWindowToken(), 0);
	        												try {
																// The form is built from the companies list captured
																// in object, the same reply that decided corporate
																// availability.
																mostrarNuevaSolicitud(object.getJSONObject("data").getJSONArray("radios"), false);
															} catch (JSONException e) {
																e.printStackTrace();
															}
	        											}
	        										});
	        										
	        										// Botón sí
	        										LinearLayout botonAceptarConfirmacion = (LinearLayout)alertaCodigo.findViewById(R.id.botonAceptarConfirmacion);
	        										botonAceptarConfirmacion.setOnClickListener(new OnClickListener() {
	        											@Override
	        											public void onClick(View v) {
	        												alertaCodigo.setVisibility(View.GONE);
	        												InputMethodManager imm = (InputMethodManager)getSystemService(
	        														Context.INPUT_METHOD_SERVICE);
	        												imm.hideSoftInputFromWindow(editTextCode.getWindowToken(), 0);
	        												
	        												Log.d("api", "Check enterprise code");
	        												
	        												// A rejected code only shows the error. The prompt
	        												// is already hidden, so retrying means starting
	        												// again from the request button.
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

	        								
	        								// Opción: Invocar sin características
	        								LinearLayout botonSinCaracteristicas = (LinearLayout)alertaCorporate.findViewById(R.id.botonSinCaracteristicas);
	        								// Requesting without features skips the code prompt
	        								// and opens the form with corporate false.
	        								botonSinCaracteristicas.setOnClickListener(new OnClickListener() {
	        									@Override
	        									public void onClick(View v) {
	        										alertaCorporate.setVisibility(View.GONE);
	        										try {
														mostrarNuevaSolicitud(object.getJSONObject("data").getJSONArray("radios"), false);
													} catch (JSONException e) {
														e.printStackTrace();
													}
	        									}
	        								});
	        								
	        								// Botón Cancelar
	        								LinearLayout botonCancelar = (LinearLayout)alertaCorporate.findViewById(R.id.botonCancelar);
	        								// Cancel just closes the choice; no request is made.
	        								botonCancelar.setOnClickListener(new OnClickListener() {
	        									@Override
	        									public void onClick(View v) {
	        										alertaCorporate.setVisibility(View.GONE);
	        									}
	        								});
	        								
	        							} else {
	        								mostrarNuevaSolicitud(object.getJSONObject("data").getJSONArray("radios"), false);
	        							}
	        						} catch (JSONException e) {
										e.printStackTrace();
									}
	        					}
	        			 
	        					@Override
	        					public void onError(String errorString) {	        						
	        						// Desaparece el spinner animado y aparece el texto al botón
	        						textoBotonSolicitar.setVisibility(View.VISIBLE);
	        						spinnerSolicitar.setVisibility(View.GONE);

	        						// 'radios_not_found' gets a message naming the area. When the
	        						// city equals the postal code, only one of them is shown:
	        						// postal code 28013 with city Madrid gives not_available_in
	        						// followed by '28013 - Madrid', while a city of '28013' gives
	        						// just '28013'. Without a city, the generic
	        						// not_available_in_locality text is used.
	        						if (errorString.equals("radios_not_found")) {
	        							String texto = getResources().getString(R.string.not_available_in_locality);
	        							if (_currentAddress != null && _currentAddress.getCity() != null && !(_currentAddress.getCity().equals(""))) {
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
		
		// Restores any journey or reservations already in progress on the server when the screen
		// opens.
		refreshPendingJourneys();
		
		final TextView textoVerTaxistas = (TextView)findViewById(R.id.textoVerTaxistas);
		textoVerTaxistas.setTypeface(_fontBold);
		LinearLayout botonVerTaxistas = (LinearLayout)findViewById(R.id.botonVerTaxistas);
		// Lists drivers near the centre. Without an address and a position, the spinner is undone
		// and nothing else happens.
		botonVerTaxistas.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Desaparece el texto del botón y aparece un spinner animado
				textoVerTaxistas.setVisibility(View.GONE);
				final ImageView spinnerVerTaxistas = (ImageView)findViewById(R.id.spinnerVerTaxistas);
				spinnerVerTaxistas.setVisibility(View.VISIBLE);

				// Si tenemos los datos necesarios, obtenemos los drivers cercanos
				if (_currentAddress != null && _currentLocation != null) {
					TaxibleAPIClient.listByCoordinates(_currentAddress.getCountry(), _currentAddress.getPostalCode(), 
							String.valueOf(_currentLocation.latitude), String.valueOf(_currentLocation.longitude), 
							new TaxibleJSONArrayResponseHandler() {
						@Override
						public void onSuccess(final JSONArray drivers) {
							// Desaparece el spinner animado y aparece el texto al botón
							textoVerTaxistas.setVisibility(View.VISIBLE);
        					spinnerVerTaxistas.setVisibility(View.GONE);
							
	        				Log.d("main", "Drivers nearby: "+drivers.toString());
	        				final RelativeLayout includeTaxistasCercanos = (RelativeLayout)findViewById(R.id.includeTaxistasCercanos);
							includeTaxistasCercanos.setVisibility(View.VISIBLE);
							
							TextView textoTituloTaxistasCercanos = (TextView)includeTaxistasCercanos.findViewById(R.id.textoTituloTaxistasCercanos);
							// The title is the driver count followed by the drivers_near text, so
							// 3 drivers give '3 ' plus that text.
							textoTituloTaxistasCercanos.setText(drivers.length()+" "+getString(R.string.drivers_near));
							
							final ListView listViewTaxistasCercanos = (ListView)includeTaxistasCercanos.findViewById(R.id.listViewTaxistasCercanos);
							
							// Here each driver's 'features' is an array of plain strings, unlike
							// the companies list, where features are objects with a 'type'. The
							// labelled break leaves the only loop on the first 'corporate'.
							DriversAdapter adapter = new DriversAdapter(MainActivity.this, drivers) {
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
										find_corporate:
										for(int i=0; i<features.length(); i++) {
											if (features.getString(i).equals("corporate")) {
												corporate_available = true;
												break find_corporate;
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
									// Same rule as for companies: the code prompt appears only for
									// a corporate driver and a passenger with an enterprise id.
									if (corporate_available && !enterprise_id.equals("")) {
										mostrarAlertConfirmacion(getResources().getString(R.string.alert_corporate_title), 
												getResources().getString(R.string.alert_corporate_text),
												getResources().getString(R.string.alert_corporate_no),
												getResources().getString(R.string.alert_corporate_yes),
												new AlertConfirmacionHandler() {	
											@Override
											public void onCancel() {
												// Declining, or pressing NO in the code prompt,
												// continues with this driver and corporate false;
												// only an accepted code continues with corporate
												// true.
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
												
												// Botón NO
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
												
												// Botón sí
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
							// The close button hides the list without making any request.
							botonCerrarTaxistasCercanos.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									includeTaxistasCercanos.setVisibility(View.GONE);
								}
							});
						}
			 			 
						@Override
						public void onError(String errorString) {
							// Desaparece el spinner animado y aparece el texto al botón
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
					// Desaparece el spinner animado y aparece el texto al botón
					textoVerTaxistas.setVisibility(View.VISIBLE);
					// Reached when the address or the position is still unknown.
					spinnerVerTaxistas.setVisibility(View.GONE);
				}
			}
		});
		
		
    }


	/**
	 * AsyncTask that downloads one image URL off the main thread and sets the bitmap on the main
	 * thread in onPostExecute. The tag check drops a late result when the view has since been
	 * given to another task or set to the placeholder.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
			// The view shows only the download started last for it
			bmImage.setTag(this);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(String... urls) {

			// Only the first URL is used; any further arguments are ignored.
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			// Any failure, such as a malformed URL, a network error or undecodable data, leaves
			// bitmap null, and try-with-resources closes the stream whenever one was opened. A
			// null result clears the image when it is set.
			try (InputStream in = new URL(urldisplay).openStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (bmImage.getTag() == this) bmImage.setImageBitmap(result);
		}
	}

	
	//MOSTRAR TAXISTA
	public void mostrarTaxistaElegido(final JSONObject driver, final Boolean corporate){
		
		// Fills the driver sheet from the driver JSON: name, car, photo, 'rank' as 0 to 5 stars,
		// and up to six feature icons. Each field is read in its own try, so one missing key only
		// leaves that field as it was. The request button then sends a journey addressed to this
		// driver.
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
			// An empty photo URL shows the placeholder instead of downloading.
			if(!driver.getString("photo").equals("")){
				new DownloadImageTask(foto).execute(driver.getString("photo"));
			}else{
				// Clearing the tag makes any download still running for this view drop its result,
				// so it cannot overwrite the placeholder.
				foto.setTag(null);
				foto.setImageResource(R.drawable.sin_imagen);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		//ESTRELLAS
		int numstars = 0;
		
		// A missing or non-numeric rank leaves numstars at 0, so all stars show off.
		try {
			numstars = driver.getInt("rank");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}	
		
		// Star n is on when numstars is at least n. Rank 3 lights star1 to star3 and turns star4
		// and star5 off; any rank above 5 lights all five.
		ImageView star5 = (ImageView)includeIndicaciones.findViewById(R.id.star5);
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
			// A driver without a features array jumps to the catch before the slots are cleared,
			// so icons from a previously shown driver remain.
			features = driver.getJSONArray("features");
		
		ImageView feature1 = (ImageView)includeIndicaciones.findViewById(R.id.feature1);
		ImageView feature2 = (ImageView)includeIndicaciones.findViewById(R.id.feature2);
		ImageView feature3 = (ImageView)includeIndicaciones.findViewById(R.id.feature3);
		ImageView feature4 = (ImageView)includeIndicaciones.findViewById(R.id.feature4);
		ImageView feature5 = (ImageView)includeIndicaciones.findViewById(R.id.feature5);
		ImageView feature6 = (ImageView)includeIndicaciones.findViewById(R.id.feature6);
		
		
		
		// The sheet is reused between drivers, so all six slots are cleared before filling.
		feature1.setImageResource(0);
		feature2.setImageResource(0);
		feature3.setImageResource(0);
		feature4.setImageResource(0);
		feature5.setImageResource(0);
		feature6.setImageResource(0);
		
		// A feature's icon goes into the slot matching its position in the array, so a seventh or
		// later feature has no slot and is skipped. Unknown names get the generic icon:
		// ['tarjeta', 'wifi'] puts opciones_tarjeta in slot 1 and opciones_generico in slot 2.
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
		
		// Cancel only hides the sheet; no journey is created.
		LinearLayout botonCancelarNuevaSolicitud = (LinearLayout)includeIndicaciones.findViewById(R.id.botonCancelarNuevaSolicitud);
		botonCancelarNuevaSolicitud.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				includeIndicaciones.setVisibility(View.GONE);
			}
		});
		
		final EditText editTextIndicaciones = (EditText)includeIndicaciones.findViewById(R.id.editTextIndicaciones);
		
		
		final TextView textoBotonSolicitar = (TextView)includeIndicaciones.findViewById(R.id.textoBotonSolicitar);
		textoBotonSolicitar.setTypeface(_fontBold);
		
		final LinearLayout botonRealizarNuevaSolicitud = (LinearLayout)includeIndicaciones.findViewById(R.id.botonRealizarNuevaSolicitud);
		// Creates a journey addressed to this driver. The button is disabled while the request
		// runs, and both replies re-enable it and restore its text. Only success closes the sheet,
		// sets _elegido and refreshes pending journeys, so the new journey gets its tracking
		// panel.
		botonRealizarNuevaSolicitud.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				
				final ImageView spinnerRealizarNuevaSolicitud = (ImageView)includeIndicaciones.findViewById(R.id.spinnerRealizarNuevaSolicitud);
				spinnerRealizarNuevaSolicitud.setVisibility(View.VISIBLE);
				
				botonRealizarNuevaSolicitud.setClickable(false);
				textoBotonSolicitar.setVisibility(View.GONE);
				
				try {
					
					// Device description sent with the request, including the app version when available
					String version = "Android Device";
					
					try {
		    			// versionName is appended to a fixed prefix. If the package cannot be
		    			// found, the plain 'Android Device' text is sent.
		    			version = "Android Device Taxible " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		    		    } catch (PackageManager.NameNotFoundException e) {
		    			e.printStackTrace();
		    			}
					
					// The position and address come from _currentLocation and _currentAddress as
					// they are when the button is pressed.
					TaxibleAPIClient.addJourneyWithDriver(driver.getString("driver_id"),
							_currentAddress.getCountry(),
							_currentAddress.getPostalCode(),
							String.valueOf(_currentLocation.latitude), 
							String.valueOf(_currentLocation.longitude), 
							editTextIndicaciones.getText().toString(), 
							_currentAddress.getStreetAndNumber(), 
							version,
							corporate,
							new TaxibleResponseHandler() {
						
								@Override
								public void onSuccess() {
									spinnerRealizarNuevaSolicitud.setVisibility(View.GONE);
									botonRealizarNuevaSolicitud.setClickable(true);
									textoBotonSolicitar.setVisibility(View.VISIBLE);
									includeIndicaciones.setVisibility(View.GONE);
									_elegido = true;
									refreshPendingJourneys();
								}
							
								@Override
								public void onError(String errorString) {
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
					e.printStackTrace();
				}
				
				
			}
		});
	}


	/**
	 * Entry point of the company request form. It hides the bottom panel, fades the form in and
	 * builds it for the first company. Only this overload animates; the three-argument one is
	 * re-run on every company switch.
	 */
	public void mostrarNuevaSolicitud(final JSONArray radios, final Boolean corporate){
		
		//ABRIR NUEVA PANTALLA DE TAXISTA
		hideBottomPanel();
						
		final RelativeLayout newRequest = (RelativeLayout)findViewById(R.id.includeNuevaSolicitud);
		newRequest.startAnimation(_showAnimation);
		newRequest.setVisibility(View.VISIBLE);
		mostrarNuevaSolicitud(radios, corporate, 0);

	}


	/**
	 * Builds the request form for company index radioSelected (0 or 1). Every call rebinds all
	 * listeners and resets the passenger count, the now or later choice, the pickers, the
	 * indications and the features list. Switching company therefore discards choices made for the
	 * other company. Only the first two entries of radios can be shown.
	 */
	public void mostrarNuevaSolicitud(final JSONArray radios, final Boolean corporate, final int radioSelected) {
		
		
		final RelativeLayout nuevaSolicitud = (RelativeLayout) findViewById(R.id.includeNuevaSolicitud);
		
		// The second company slot appears only when radios has more than one entry. The selected
		// slot is drawn in white and the other in grey.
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
					// Tapping the already selected company does nothing, so the form is not
					// rebuilt and the current choices are kept.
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
		
		final LinearLayout botonSolicitar = (LinearLayout) nuevaSolicitud.findViewById(R.id.botonRealizarNuevaSolicitud);
		// Submit listener. It builds the departure time, indications, company id and selected
		// feature ids, then calls addJourney. Validation failures return before the spinner
		// starts.
		botonSolicitar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("solicitud", "new request");
				
				String countryCode = _currentAddress.getCountry();
				String dateDepart;
				
				// 'now' is sent for immediate requests; scheduled ones use 'yyyy-MM-dd HH:mm:00'.
				if (_ahora) {
					dateDepart = "now";
				} else {
					// Obtenemos la fecha
					DatePicker datePicker = (DatePicker) nuevaSolicitud.findViewById(R.id.datePicker);
					Date selectedDate = getDateFromDatePicker(datePicker);
					
					// Obtenemos la hora
					TimePicker timePicker = (TimePicker) nuevaSolicitud.findViewById(R.id.timePicker);
					// getDateFromDatePicker keeps the time of day of the tap. Hours and minutes
					// are overwritten here, while seconds and milliseconds stay those of the tap.
					selectedDate.setHours(timePicker.getCurrentHour());
					selectedDate.setMinutes(timePicker.getCurrentMinute());
					
		        	Log.d("main", "Date selected: " + selectedDate.toString());
		        	// A time in the past fails first with previous_date, and the next check
		        	// rejects anything sooner than 30 minutes from now. Tapping at 10:00:20, a
		        	// picked 10:29 becomes 10:29:20 and fails the second check, while 10:31
		        	// passes.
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
					// Only the date part is formatted here; the time part is built by hand below.
					String date = df.format(selectedDate);
					
					// Hours and minutes are zero-padded to two digits, so 9:07 becomes '09:07' and
					// the final string ends in ' 09:07:00'.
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
					dateDepart = date + " "+sHour+":"+sMinute+":" + "00";		
				}

				
				EditText editTextIndicaciones = (EditText) nuevaSolicitud.findViewById(R.id.editTextIndicaciones);
				String indications = editTextIndicaciones.getText().toString();

				
				String radioId = "";
				try {
					// The company id stays empty if the selected entry has no 'id'.
					radioId = radios.getJSONObject(radioSelected).getString("id");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				// The adapter holds the same feature objects whose 'selected' flags the list
				// toggles.
				FeaturesAdapter featuresAdapter = (FeaturesAdapter) featuresListView.getAdapter();
				String features = getStringFromFeatures(featuresAdapter.getValues());				
				
				// Animamos el spinner
				ImageView spinnerRealizarNuevaSolicitud = (ImageView) nuevaSolicitud.findViewById(R.id.spinnerRealizarNuevaSolicitud); 
				spinnerRealizarNuevaSolicitud.setVisibility(LinearLayout.VISIBLE);
				AnimationDrawable frameAnimation = 
				        (AnimationDrawable) spinnerRealizarNuevaSolicitud.getBackground();
				frameAnimation.start();
				
				// Escondemos el texto
				TextView textoBotonSolicitar = (TextView) nuevaSolicitud.findViewById(R.id.textoBotonSolicitar);
				textoBotonSolicitar.setVisibility(LinearLayout.GONE);
				
				// App version
				String version = "Android device";
				// Unlike the chosen-driver request, only the bare versionName is sent here.
				// 'Android device' remains if the lookup fails.
				try {
					version = getPackageManager().getPackageInfo(
							getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
				
				// Disabling the button while the request is in flight keeps a second tap from sending
				// a duplicate journey; both callbacks re-enable it.
				botonSolicitar.setClickable(false);
				// The passenger count is sent as a string, for example '2'. The position and
				// address are read when the button is tapped.
				TaxibleAPIClient.addJourney(countryCode, dateDepart, features, indications, String.valueOf(_currentLocation.latitude), String.valueOf(_currentLocation.longitude), String.valueOf(_numPasajeros), _currentAddress.getStreetAndNumber(), _currentAddress.getPostalCode(), radioId, version, corporate, new TaxibleJSONResponseHandler() {
					
					@Override
					public void onSuccess(JSONObject object) {
						Log.d("journey","added");
						
						ImageView spinnerRealizarNuevaSolicitud = (ImageView) nuevaSolicitud.findViewById(R.id.spinnerRealizarNuevaSolicitud); 
						spinnerRealizarNuevaSolicitud.setVisibility(LinearLayout.GONE);
						botonSolicitar.setClickable(true);
						nuevaSolicitud.setVisibility(LinearLayout.GONE);
						
						TextView textoBotonSolicitar = (TextView) nuevaSolicitud.findViewById(R.id.textoBotonSolicitar);
						textoBotonSolicitar.setVisibility(LinearLayout.VISIBLE);
						
						showBottomPanel();
						
						// Only scheduled requests get a confirmation alert. In both cases
						// refreshPendingJourneys then reloads journeys from the server.
						if (!_ahora) {
		        			mostrarAlert( getResources().getString(R.string.reservation_request_title), getResources().getString(R.string.reservation_request_ok), new AlertHandler() {
		        				public void onClose() {
		        				}
		        			});
						}

						refreshPendingJourneys();
					}
					
					@Override
					public void onError(String errorString) {
						ImageView spinnerRealizarNuevaSolicitud = (ImageView) nuevaSolicitud.findViewById(R.id.spinnerRealizarNuevaSolicitud); 
						spinnerRealizarNuevaSolicitud.setVisibility(LinearLayout.GONE);
						botonSolicitar.setClickable(true);
						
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

		_numPasajeros = 1;
		final TextView textViewNumPasajeros = (TextView) nuevaSolicitud.findViewById(R.id.textViewNumPasajeros);
		textViewNumPasajeros.setText(String.valueOf(_numPasajeros));
		
		final ImageView botonPasajeroMenos = (ImageView) nuevaSolicitud.findViewById(R.id.botonPasajeroMenos);
		botonPasajeroMenos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The minus button stops at 1.
				if (_numPasajeros > 1) {
					_numPasajeros--;
					textViewNumPasajeros.setText(String.valueOf(_numPasajeros));
				}
			}
		});
        
        // max_passengers 6 lets the plus button reach 6; without the key the limit stays 4. The
        // limit is captured per build, so it changes with the selected company.
        int maxPassengers = 4;
        try {
        	JSONObject radio = radios.getJSONObject(radioSelected);
            maxPassengers = radio.getInt("max_passengers");
            Log.d("Api", "Max passengers: " + maxPassengers);
        } catch (JSONException e) {
        	e.printStackTrace();
        }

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
        // A venue from the places tab prefills the indications. Otherwise the field is cleared, so
        // text from an earlier request does not carry over.
        if (_foursquareVenue != null && !_foursquareVenue.equals("")) {
        	editTextIndicaciones.setText(_foursquareVenue);
        } else {
        	editTextIndicaciones.setText("");
        }

        final LinearLayout pickers = (LinearLayout) nuevaSolicitud.findViewById(R.id.pickers);
				
		// Every build starts in 'now' mode, with the pickers hidden and the 'now' option
		// highlighted.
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
		// The pickers are preset 31 minutes ahead: the check keeps the seconds of the moment of the
		// tap, so the preset passes it until the minute after this one ends. The date is taken
		// after the addition, so near midnight it rolls to the next day.
		c.add(Calendar.MINUTE, 31);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// init with a null listener sets the date without reacting to later changes; the submit
		// listener reads the pickers directly.
		datePicker.init(year, month, day, null);
		
		TimePicker timePicker = (TimePicker) nuevaSolicitud.findViewById(R.id.timePicker);
		int hour = c.get(Calendar.HOUR_OF_DAY);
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
		// _currentAddress must be non-null here; the request button checked it before calling
		// listByLocation.
		textoDireccion.setText(_currentAddress.getStreetAndNumber());
		textoLocalidad.setText(_currentAddress.getPostalCodeAndLocality());
		
		// Radio names
        try {
        	// Names come from entries 0 and 1 regardless of which one is selected.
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
        
        // The options row toggles the features list and its separator.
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
        
        // Features of type 'corporate' are left out of the list, since corporate use is passed
        // separately in the corporate argument. Each remaining feature gets 'selected' false,
        // written into the object inside radios itself, so the reset also applies when the same
        // company is shown again.
        try {
        	JSONObject radio = radios.getJSONObject(radioSelected);
			JSONArray featuresArray = radio.getJSONArray("features");
			
			
			for (int i = 0; i < featuresArray.length(); i++) {
				JSONObject feature = featuresArray.getJSONObject(i);
				if (!feature.getString("type").equals("corporate")) {
					feature.put("selected", false);
					caracteristicas.add(feature);
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        Log.d("Features", caracteristicas.toString());
        
        // The list is sized to show every row without scrolling, at 48 dp per row. Three features
        // on a screen of density 2.0 give 3 × 96 = 288 px, and no features give a height of 0.
        ViewGroup.LayoutParams params = featuresListView.getLayoutParams();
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
						// 'selected' always exists here because it was set when the list was
						// built. The tap flips it, and the icon row is redrawn from all the flags.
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
	 * Returns the picked day at the current time of day, because only year, month and day are set
	 * on a fresh Calendar. Month is zero-based in both DatePicker and Calendar, so it passes
	 * through unchanged.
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
	 * Joins the 'id' of every selected feature with commas, adding the separator only after the
	 * first match. Selected ids 2 and 5 give '2,5', and nothing selected gives ''. An entry
	 * missing either key is skipped.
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

	
	/**
	 * Draws the icons of the selected features. Unlike the driver sheet, slots are filled by a
	 * running count of selections (images), so the chosen features pack into the first slots in
	 * list order: selecting the second and fifth features fills feature1 and feature2. A seventh
	 * selection has no slot.
	 */
	public void updateFeatureImages(RelativeLayout nuevaSolicitud, List<JSONObject> values){
		ImageView feature1 = (ImageView) nuevaSolicitud.findViewById(R.id.feature1);
		ImageView feature2 = (ImageView) nuevaSolicitud.findViewById(R.id.feature2);
		ImageView feature3 = (ImageView) nuevaSolicitud.findViewById(R.id.feature3);
		ImageView feature4 = (ImageView) nuevaSolicitud.findViewById(R.id.feature4);
		ImageView feature5 = (ImageView) nuevaSolicitud.findViewById(R.id.feature5);
		ImageView feature6 = (ImageView) nuevaSolicitud.findViewById(R.id.feature6);
		
		// All six slots are cleared first, so a deselected feature's icon disappears.
		feature1.setImageResource(0);
		feature2.setImageResource(0);
		feature3.setImageResource(0);
		feature4.setImageResource(0);
		feature5.setImageResource(0);
		feature6.setImageResource(0);
		int images = 0;
		for (int i = 0; i < values.size(); i++) {
			JSONObject feature = values.get(i);
		
			try {
				if(feature.getBoolean("selected")){
					if(feature.getString("type").equals("aeropuerto")) {
						switch (images) {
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
							default:
								break;
						}
					} else if(feature.getString("type").equals("abonado")) {
						switch (images) {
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
							default:
								break;
						}
					} else if(feature.getString("type").equals("animales")) {
						switch (images) {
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
							default:
								break;
						}
					} else if(feature.getString("type").equals("ecologico")) {
						switch (images) {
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
							default:
								break;
						}					
					} else if(feature.getString("type").equals("mensajero")) {
						switch (images) {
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
							default:
								break;
						}					
					} else if(feature.getString("type").equals("discapacitado")) {
						switch (images) {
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
							default:
								break;
						}					
					} else if(feature.getString("type").equals("tarjeta")) {
						switch (images) {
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
							default:
								break;
						}					
					} else {
						switch (images) {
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
							default:
								break;
						}					
					}
					// Counted only for selected features whose keys could be read, which keeps the
					// filled slots contiguous.
					images++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}


	/**
	 * Closes the request form and brings the bottom panel back. The form's values stay in the
	 * views until the next build resets them.
	 */
	public void ocultarNuevaSolicitud(){
		// Acciones a realizar una vez cerrada la solicitud rápida
		RelativeLayout nuevaSolicitud = (RelativeLayout) findViewById(R.id.includeNuevaSolicitud);

		showBottomPanel();
		nuevaSolicitud.startAnimation(_hideAnimation);
		nuevaSolicitud.setVisibility(View.GONE);
	}

	
	/**
	 * Walks the server's pending journeys in order. Until a current journey is found, status
	 * 'reserved' or 'accepted' marks a reservation, and any other status becomes the current
	 * journey through newJourney. After that, every later journey counts as a reservation whatever
	 * its status. For example, [reserved, pending, pending] gives one reservation, the first
	 * pending as current, and the second pending as another reservation.
	 */
	public void refreshPendingJourneys(){
		/*
		 * Consultamos todas las reservas pendientes, las añadimos como tales en la lista de reservas y comenzamos a
		 * escuchar los cambios asíncronos de cada una.
		 */
				TaxibleAPIClient.pendingJourneys(new TaxibleJSONResponseHandler() {
					@Override
					public void onSuccess(JSONObject data) {
						Log.d("pending",data.toString());
						try {
							Boolean currentJourneyFound = false; // Una vez encontrada la carrera actual, las siguientes se tratan como reservas
							JSONArray journeys = data.getJSONObject("data").getJSONArray("journeys");
							for (int i = 0; i < journeys.length(); i++) {
								JSONObject journey = journeys.getJSONObject(i);
								String status = journey.getString("status");
								if (currentJourneyFound || status.equals("reserved") || status.equals("accepted")) {

									// Comprobamos si la reserva ya está en nuestro array (si lo está no la modificamos)
									Boolean exists = false;
									// A reservation already tracked is neither replaced nor
									// listened to twice. Its stored status therefore stays the one
									// first received, which listenReservation compares against.
									for (int a=0; a<_arrayReservas.size(); a++) {
										JSONObject reserva = _arrayReservas.get(a);
										if (reserva.getString("id").equals(journey.getString("id"))) {
											exists = true;
											break;
										}
									}

									// Si la reserva no está en el array, la añadimos y escuchamos sus cambios

									if (!exists) {
										// The journey's radio 'fb_ref' and its id identify what
										// listenReservation watches.
										_arrayReservas.add(journey);
										listenReservation(journey.getJSONObject("radio").getString("fb_ref"), journey.getString("id"));
									}
								} else {
									currentJourneyFound = true; // a partir de ahora el resto se tratan como reservas
									newJourney(journey);
								}
							}
							// Runs after the loop even when there are no reservations, which
							// resets the menu counts. A parse error earlier in the loop skips it.
							actualizarReservas();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					@Override
					public void onError(String errorString){
						mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler(){
							@Override
							public void onClose() {
			
					    }});
					}
				});
	}

	
	/**
	 * Shows the panel for the journey's company type and status, then watches the journey live.
	 * Digital companies: pending shows the searching panel with a one-minute timer, assigned or
	 * onway shows and tracks the driver, and picked starts the ride clock and distance. Other
	 * types handle only pending and assigned; any other status shows nothing but is still watched.
	 */
	public void newJourney(JSONObject carrera){
		/*
		 * Eventos para distintos estados en una nueva carrera
		 */
		_currentJourney = carrera;

		try {
			if (carrera.getJSONObject("radio").getString("type").equals("digital")) {
				if (carrera.getString("status").equals("pending")) {
					digitalPendiente(carrera);
				} else if (carrera.getString("status").equals("assigned") || carrera.getString("status").equals("onway")) {
					digitalAsignado(carrera);
				} else if (carrera.getString("status").equals("picked")) {
					digitalMontado(carrera);
				}
			} else {
				if (carrera.getString("status").equals("pending")) {
					tradicionalPendiente(carrera);
				} else if (carrera.getString("status").equals("assigned")) {
					tradicionalAsignado(carrera);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		/*
		 * Monitorizar el seguimiento de una carrera actual y realizar las animaciones pertinentes
		 */
		
		try {
			// Live updates arrive as a map, and only its 'status' entry is used.
			TaxibleAPIClient.startListeningCurrentJourney(carrera.getJSONObject("radio").getString("fb_ref"), carrera.getString("id"), new TaxibleJourneyListenerHandler() {
				
				@Override
				public void onDataChanged(HashMap journey) {
					Log.d("journey","Data changed: " + journey);
				    
					Set set = journey.keySet();	
					String status = "";
					Iterator iterator = set.iterator();
					while (iterator.hasNext()) {
						String key = (String) iterator.next();
						if (key.equals("status")) {
							status = (String) journey.get(key);
							break;
						}						
					}

					Log.d("journey", "Status: " + status);

					// The status is compared with _currentJourney as last loaded. An update
					// without a status key gives '', which always differs and triggers a reload.
					Boolean statusChanged = false;
					try {
						// Status changed (compare with _currentJourney status)

						if (!_currentJourney.getString("status").equals(status)) {
							statusChanged = true;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (statusChanged) {

						Log.d("journey", "Current journey status changed!");

						// A cancelation request ends the journey UI at once, just as a
						// cancellation does. sinCarreraActual also stops driver tracking and
						// recentres the map.
						if (status.equals("canceled") || status.equals("cancelation_request")) {
							sinCarreraActual();

							TaxibleAPIClient.stopListeningCurrentJourney();

							mostrarAlert(getResources().getString(R.string.info), getResources().getString(R.string.journey_canceled), new AlertHandler() {
								@Override
								public void onClose() {

								}
							});
						} else if (status.equals("completed")) {
							sinCarreraActual();

							TaxibleAPIClient.stopListeningCurrentJourney();

							// Mostrar alerta con valoración (solo reservas de radios digitales)
							try {
								// Only journeys of digital companies get the rating prompt. The
								// vote uses the driver_id from the journey as it was loaded.
								if (carrera.getJSONObject("radio").getString("type").equals("digital")) {
									final LinearLayout alertaGracias = (LinearLayout) findViewById (R.id.includeAlertaGracias);
									final LinearLayout alertaValorar = (LinearLayout) findViewById (R.id.includeAlertaValorar);
									alertaValorar.setVisibility(View.VISIBLE);

									LinearLayout botonCancelarConfirmacion = (LinearLayout) alertaValorar.findViewById(R.id.botonCancelarConfirmacion);
									botonCancelarConfirmacion.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											alertaValorar.setVisibility(View.GONE);
										}
									});

									LinearLayout botonAceptarConfirmacion = (LinearLayout) alertaValorar.findViewById(R.id.botonAceptarConfirmacion);
									botonAceptarConfirmacion.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											alertaValorar.setVisibility(View.GONE);

											// Voto del conductor
											RatingBar ratingBarStars = (RatingBar) alertaValorar.findViewById(R.id.ratingBarStars);

											try {
												// The rating is truncated to a whole number, so 3.5
												// stars is sent as '3'.
												int rating = (int) ratingBarStars.getRating();

												Log.d("api", "Vote driver " + rating);

												TaxibleAPIClient.voteDriver(carrera.getJSONObject("driver").getString("driver_id"), String.valueOf(rating), new TaxibleResponseHandler() {
													@Override
													public void onSuccess() {
														// Mostrar alerta de agradecimiento por la valoración
														alertaGracias.setVisibility(View.VISIBLE);

														LinearLayout botonAceptarAlerta = (LinearLayout) alertaGracias.findViewById(R.id.botonAceptarAlerta);
														botonAceptarAlerta.setOnClickListener(new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																alertaGracias.setVisibility(View.GONE);
															}
														});
													}

													@Override
													public void onError(String errorString) {
														mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler() {
															@Override
															public void onClose() {

															}
														});
													}
												});
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									});
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// Any other change, such as pending to assigned, reloads pending
							// journeys. The reload calls newJourney with the fresh data, which
							// updates _currentJourney.
							refreshPendingJourneys();
						}
					}
				}
			});	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	
	/**
	 * Clears every trace of a current journey: both live listeners, both tracking panels, the ride
	 * clock, distance measuring, the drawn markers and the pending-search timer. Following is
	 * turned back on and the camera recentres on the user.
	 */
	public void sinCarreraActual() {
    	// Cancelamos la observación de la localización del conductor, si la hubiera
    	TaxibleAPIClient.stopListeningDriverLocation();
		
		// Cancelamos también la escucha de los cambios de estado asíncronos de la carrera actual
    	TaxibleAPIClient.stopListeningCurrentJourney();
		
		// Cerrar las ventanas informativas de reserva (Si hubiera alguna) 
		final LinearLayout seguimientoTradicional = (LinearLayout) findViewById (R.id.includeSeguimientoTradicional);
		seguimientoTradicional.setVisibility(View.GONE);

		LinearLayout seguimientoDigital = (LinearLayout) findViewById (R.id.includeSeguimientoDigital);
		seguimientoDigital.setVisibility(View.GONE);

		// Paramos el contador del seguimiento digital
    	stopContadorTiempo();
    	_midiendoDistancia = false;

    	// Restores the centre pin so the map returns to address picking.
    	hideMarkers();

		// Movemos el mapa
		_movingMapAutomatically = true;
		// The button image is set by hand because following is switched on directly here rather
		// than through geoButtonPressed.
		ImageView botonGeolocalizacion = (ImageView) findViewById(R.id.imagenBotonGeolocalizacion);
		botonGeolocalizacion.setImageResource(R.drawable.geo_activado);		
		moveCameraToCurrentPosition();
		
		// Borrar cualquier timer que hubiera sobre reservas pendientes
		if (_timerPending != null) {
			// Cancelling the timer means the wait prompt of digitalPendiente no longer appears
			// once the journey has ended.
			_timerPending.cancel();
			_timerPending = null;
		}		
	}

	
	/**
	 * Panel for non-digital companies while no taxi is assigned. It shows a spinner and searching
	 * texts, a button that calls the company, and a button that, after confirmation, both calls
	 * and sends a cancelation request. The phone number is read from the journey on each tap.
	 */
	public void tradicionalPendiente(JSONObject carrera) {
		// Mostrar el spinner de búsqueda
		final LinearLayout seguimientoTradicional = (LinearLayout) findViewById (R.id.includeSeguimientoTradicional);
		ImageView spinnerTradicional = (ImageView) seguimientoTradicional.findViewById(R.id.spinnerTradicional);
		spinnerTradicional.setVisibility(View.VISIBLE);		
		// Start the spinning animation
		AnimationDrawable spinnerAnimation = (AnimationDrawable) spinnerTradicional.getBackground();
		spinnerAnimation.start();
		
		// Ocultar el taxi asignado
		ImageView taxiAsignadoTradicional = (ImageView) seguimientoTradicional.findViewById(R.id.taxiAsignadoTradicional);
		taxiAsignadoTradicional.setVisibility(View.GONE);
		
		// Abrir el seguimiento tradicional
		Animation animaAbrir = AnimationUtils.loadAnimation(MainActivity.this, R.anim.abrir);
		seguimientoTradicional.startAnimation(animaAbrir);
		seguimientoTradicional.setVisibility(View.VISIBLE);


		TextView textViewBuscandoTaxi = (TextView) seguimientoTradicional.findViewById(R.id.textViewBuscandoTaxi);
		textViewBuscandoTaxi.setText(getResources().getString(R.string.searching_taxi));
		TextView textViewEspere = (TextView) seguimientoTradicional.findViewById(R.id.textViewEspere);
		textViewEspere.setText(getResources().getString(R.string.wait_seconds));
		
		// Evento para el botón de asistencia telefónica
		LinearLayout botonAsistenciaTelefonica = (LinearLayout) seguimientoTradicional.findViewById(R.id.botonAsistenciaTelefonica);
		botonAsistenciaTelefonica.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					// ACTION_CALL places the call at once rather than opening the dialer, and it
					// needs the CALL_PHONE permission.
					String telefono = carrera.getJSONObject("radio").getString("phone");
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + telefono));
					startActivity(callIntent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// Evento para el botón de llamar para cancelar
		LinearLayout botonLlamarParaCancelar = (LinearLayout) seguimientoTradicional.findViewById(R.id.botonLLamarParaCancelar);
		botonLlamarParaCancelar.setOnClickListener(new View.OnClickListener() {



			public void onClick(View v) {
				mostrarAlertConfirmacion(getResources().getString(R.string.cancel_journey), getResources().getString(R.string.cancel_journey_text), getResources().getString(R.string.no), getResources().getString(R.string.yes), new AlertConfirmacionHandler(){
					@Override
					public void onCancel() {}
					@Override
					public void onAccept() {
						try {
							String telefono = carrera.getJSONObject("radio").getString("phone");

							// Realizar llamada telefónica
							Intent callIntent = new Intent(Intent.ACTION_CALL);
							callIntent.setData(Uri.parse("tel:" + telefono));
							// The call is started before the cancelation request is sent. The
							// panel only changes when the journey listener sees the new status.
							startActivity(callIntent);

							// Enviar cancellation request
							TaxibleAPIClient.cancelationRequest(carrera.getString("id"), new TaxibleResponseHandler() {
								@Override
								public void onSuccess() {
									Log.d("api", "ancelation request sended");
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
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	
	/**
	 * Same panel as tradicionalPendiente, with the spinner replaced by a blinking taxi and a fixed
	 * assigned text; the two buttons behave the same.
	 */
	public void tradicionalAsignado(JSONObject carrera) {
		// Mostrar el taxi pulsante de asignado
		final LinearLayout seguimientoTradicional = (LinearLayout) findViewById (R.id.includeSeguimientoTradicional);
		ImageView spinnerTradicional = (ImageView) seguimientoTradicional.findViewById(R.id.spinnerTradicional);
		spinnerTradicional.setVisibility(View.GONE);
		ImageView taxiAsignadoTradicional = (ImageView) seguimientoTradicional.findViewById(R.id.taxiAsignadoTradicional);
		taxiAsignadoTradicional.setVisibility(View.VISIBLE);
		// Hacer parpadear el taxi
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		// Alpha goes from 1 to 0 in 700 ms and reverses forever, so the taxi fades out and back in
		// every 1.4 seconds.
		anim.setDuration(700); //You can manage the blinking time with this parameter
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		taxiAsignadoTradicional.startAnimation(anim);		
		
		// Abrir el seguimiento tradicional
		Animation animaAbrir = AnimationUtils.loadAnimation(MainActivity.this, R.anim.abrir);
		seguimientoTradicional.startAnimation(animaAbrir);
		seguimientoTradicional.setVisibility(View.VISIBLE);


		TextView textViewBuscandoTaxi = (TextView) seguimientoTradicional.findViewById(R.id.textViewBuscandoTaxi);
		textViewBuscandoTaxi.setText("¡Taxi asignado!");
		TextView textViewEspere = (TextView) seguimientoTradicional.findViewById(R.id.textViewEspere);
		textViewEspere.setText("");
		
		// Evento para el botón de asistencia telefónica
		LinearLayout botonAsistenciaTelefonica = (LinearLayout) seguimientoTradicional.findViewById(R.id.botonAsistenciaTelefonica);
		botonAsistenciaTelefonica.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					String telefono = carrera.getJSONObject("radio").getString("phone");
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + telefono));
					startActivity(callIntent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// Evento para el botón de llamar para cancelar
		LinearLayout botonLlamarParaCancelar = (LinearLayout) seguimientoTradicional.findViewById(R.id.botonLLamarParaCancelar);
		botonLlamarParaCancelar.setOnClickListener(new View.OnClickListener() {


			public void onClick(View v) {
				mostrarAlertConfirmacion(getResources().getString(R.string.cancel_journey), getResources().getString(R.string.cancel_journey_text), getResources().getString(R.string.no), getResources().getString(R.string.yes), new AlertConfirmacionHandler(){
					@Override
					public void onCancel() {}
					@Override
					public void onAccept() {
						try {
							String telefono = carrera.getJSONObject("radio").getString("phone");

							// Realizar llamada telefónica
							Intent callIntent = new Intent(Intent.ACTION_CALL);
							callIntent.setData(Uri.parse("tel:" + telefono));
							startActivity(callIntent);

							// Enviar cancellation request
							TaxibleAPIClient.cancelationRequest(carrera.getString("id"), new TaxibleResponseHandler() {
								@Override
								public void onSuccess() {
									Log.d("api", "ancelation request sended");
								}

								@Override
								public void onError(String errorString) {
									mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler() {
										@Override
										public void onClose() {

										}
									});
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}


	/**
	 * Searching panel for a digital company, plus a one-shot timer. Unless a later render cancels
	 * the timer, after one minute it closes the journey UI and asks whether to keep searching, go
	 * on without optional features, or cancel.
	 */
	public void digitalPendiente(final JSONObject carrera) {
		// llega una carrera pendiente
		if (_timerPending != null) {
			// An earlier countdown is cancelled so only one runs; a re-render of the same pending
			// journey therefore restarts the minute.
			_timerPending.cancel();
			_timerPending = null;
		}
		// Created on the main thread, so the Timer's background thread can post UI work to it;
		// views may only be touched from the main thread.
		final Handler handler = new Handler();
		_timerPending = new Timer();
		// The countdown is also cancelled by digitalAsignado, digitalMontado and sinCarreraActual.
		// An assigned taxi, or a journey that ended before the minute is up, therefore prevents
		// the prompt.
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						// compruebo si la carrera tiene caracteristicas no
						// obligatorias.
						Boolean caracteristicasNoObligatorias = false;
						try {
							// The 'without features' option appears only if at least one feature
							// has 'required' false. A journey without a features array leaves the
							// option hidden.
							for (int i = 0; i < carrera.getJSONArray("features").length(); i++) {
								if (carrera.getJSONArray("features").getJSONObject(i).getBoolean("required") == false) {
									caracteristicasNoObligatorias = true;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						//mostrar linea para perguntar si quiere esperar o no.
						final LinearLayout alertaEsperar = (LinearLayout) findViewById(R.id.includeAlertaEsperar);
						alertaEsperar.setVisibility(LinearLayout.VISIBLE);
						// sinCarreraActual also cancels _timerPending, which is the timer that
						// just fired. A one-shot timer that has already run has nothing left to
						// cancel.
						sinCarreraActual();
						// asigno acción a los botones
						LinearLayout botonSeguirBuscando = (LinearLayout) alertaEsperar.findViewById(R.id.botonSeguirBuscando);
						botonSeguirBuscando.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertaEsperar.setVisibility(LinearLayout.GONE);
								try {
									// processDigital gets '1' for keep searching and '0' for going
									// without optional features, matching the log lines. Success
									// reloads pending journeys to show the resulting state.
									TaxibleAPIClient.processDigital(carrera.getString("id"), "1", new TaxibleResponseHandler() {
										@Override
										public void onSuccess() {
											Log.d("api", "process digital with features");
											refreshPendingJourneys();
										}

										@Override
										public void onError(String errorString) {
											mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler() {
												@Override
												public void onClose() {
												}
											});
										}
									});
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						LinearLayout botonSinCaracteristicas = (LinearLayout) alertaEsperar.findViewById(R.id.botonSinCaracteristicas);
						botonSinCaracteristicas.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertaEsperar.setVisibility(LinearLayout.GONE);
								try {
									TaxibleAPIClient.processDigital(carrera.getString("id"), "0", new TaxibleResponseHandler() {
										@Override
										public void onSuccess() {
											Log.d("api", "process digital without features");
											refreshPendingJourneys();
										}

										@Override
										public void onError(String errorString) {
											mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler() {
												@Override
												public void onClose() {
												}
											});
										}
									});
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						if (caracteristicasNoObligatorias) {
							botonSinCaracteristicas.setVisibility(LinearLayout.VISIBLE);
						} else {
							botonSinCaracteristicas.setVisibility(LinearLayout.GONE);
						}
						LinearLayout botonCancelar = (LinearLayout) alertaEsperar.findViewById(R.id.botonCancelar);
						botonCancelar.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertaEsperar.setVisibility(LinearLayout.GONE);
								// cancelar carrera pendiente
								try {
									// Here the cancelation request is followed by an alert and a
									// reload, because the journey UI is already closed and the
									// current-journey listener was stopped by sinCarreraActual.
									TaxibleAPIClient.cancelationRequest(carrera.getString("id"), new TaxibleResponseHandler() {
										@Override
										public void onSuccess() {
											mostrarAlert(getResources().getString(R.string.info), getResources().getString(R.string.journey_canceled), new AlertHandler() {
												@Override
												public void onClose() {
												}
											});
											refreshPendingJourneys();
										}

										@Override
										public void onError(String errorString) {
											mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler() {
												@Override
												public void onClose() {
												}
											});
										}
									});
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
				});
			}
		};
		_timerPending.schedule(doAsynchronousTask, 60000); // se ejecuta 1 minuto
															// después a menos
															// que se cancele
															// antes por la
															// llegada de un
															// taxi.
		LinearLayout seguimientoDigital = (LinearLayout) findViewById(R.id.includeSeguimientoDigital);
		Animation animaAbrir = AnimationUtils.loadAnimation(MainActivity.this, R.anim.abrir);
		seguimientoDigital.startAnimation(animaAbrir);
		seguimientoDigital.setVisibility(LinearLayout.VISIBLE);
		ImageView spinnerDigital = (ImageView) seguimientoDigital.findViewById(R.id.spinnerDigital);
		spinnerDigital.setVisibility(LinearLayout.VISIBLE);
		AnimationDrawable frameAnimation = (AnimationDrawable) spinnerDigital.getBackground();
		frameAnimation.start();
		TextView textViewBuscandoTaxi = (TextView) seguimientoDigital.findViewById(R.id.textViewBuscandoTaxi);
		textViewBuscandoTaxi.setVisibility(LinearLayout.VISIBLE);
		textViewBuscandoTaxi.setTypeface(_fontBold);
		// _elegido is consumed here, so only the first pending panel after a chosen-driver request
		// shows the connecting text.
		if (_elegido) {
			textViewBuscandoTaxi.setText(getResources().getString(R.string.connecting_with_driver));
			_elegido = false;
		} else {
			textViewBuscandoTaxi.setText(getResources().getString(R.string.searching_taxi));
		}
		TextView textViewEspere = (TextView) seguimientoDigital.findViewById(R.id.textViewEspere);
		textViewEspere.setVisibility(LinearLayout.VISIBLE);
		textViewEspere.setTypeface(_font);
		// Driver fields from an earlier journey are hidden and the photo is reset, because this
		// panel is shared with digitalAsignado and digitalMontado.
		TextView nombreTaxista = (TextView) seguimientoDigital.findViewById(R.id.nombreTaxista);
		nombreTaxista.setVisibility(LinearLayout.GONE);
		TextView modeloCoche = (TextView) seguimientoDigital.findViewById(R.id.modeloCoche);
		modeloCoche.setVisibility(LinearLayout.GONE);
		TextView licenciaMatricula = (TextView) seguimientoDigital.findViewById(R.id.licenciaMatricula);
		licenciaMatricula.setVisibility(LinearLayout.GONE);
		TextView distancia = (TextView) seguimientoDigital.findViewById(R.id.distancia);
		distancia.setVisibility(LinearLayout.GONE);
		TextView tiempo = (TextView) seguimientoDigital.findViewById(R.id.tiempo);
		tiempo.setVisibility(LinearLayout.GONE);
		ImageView iconoDistancia = (ImageView) seguimientoDigital.findViewById(R.id.iconoDistancia);
		iconoDistancia.setVisibility(LinearLayout.GONE);
		ImageView iconoTiempo = (ImageView) seguimientoDigital.findViewById(R.id.iconoTiempo);
		iconoTiempo.setVisibility(LinearLayout.GONE);
		ImageView fotoTaxista = (ImageView) seguimientoDigital.findViewById(R.id.fotoTaxista);
		fotoTaxista.setImageResource(R.drawable.sin_imagen);
		final LinearLayout botonCancelar = (LinearLayout) seguimientoDigital.findViewById(R.id.botonCancelar);
		botonCancelar.setVisibility(LinearLayout.VISIBLE);
		// Only sends the cancelation request. The journey listener treats cancelation_request as
		// cancelled and closes the panel.
		botonCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mostrarAlertConfirmacion(getResources().getString(R.string.cancel_journey), getResources().getString(R.string.cancel_journey_text), getResources().getString(R.string.no), getResources().getString(R.string.yes), new AlertConfirmacionHandler() {

					@Override
					public void onCancel() {
					}

					@Override
					public void onAccept() {
						try {
							TaxibleAPIClient.cancelationRequest(carrera.getString("id"), new TaxibleResponseHandler() {

								@Override
								public void onSuccess() {
									Log.d("api", "cancelation request sended");
								}

								@Override
								public void onError(String errorString) {
									mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler() {
										@Override
										public void onClose() {
										}
									});
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}


	/**
	 * Switches the digital panel to driver details and starts following the driver's reported
	 * position. Each position update asks the distance matrix service for the distance and time
	 * from the driver to the pick-up point, and redraws both markers.
	 */
	public void digitalAsignado(JSONObject carrera) {
		// llega una carrera asignada
		if (_timerPending != null) {
			_timerPending.cancel();
			_timerPending = null;
		}

		LinearLayout seguimientoDigital = (LinearLayout) findViewById(R.id.includeSeguimientoDigital);
		Animation animaAbrir = AnimationUtils.loadAnimation(MainActivity.this, R.anim.abrir);
		seguimientoDigital.startAnimation(animaAbrir);
		seguimientoDigital.setVisibility(LinearLayout.VISIBLE);

		ImageView spinnerDigital = (ImageView) seguimientoDigital.findViewById(R.id.spinnerDigital);
		spinnerDigital.setVisibility(LinearLayout.GONE);
		TextView textViewBuscandoTaxi = (TextView) seguimientoDigital.findViewById(R.id.textViewBuscandoTaxi);
		textViewBuscandoTaxi.setVisibility(LinearLayout.GONE);
		TextView textViewEspere = (TextView) seguimientoDigital.findViewById(R.id.textViewEspere);
		textViewEspere.setVisibility(LinearLayout.GONE);

		TextView nombreTaxista = (TextView) seguimientoDigital.findViewById(R.id.nombreTaxista);
		nombreTaxista.setVisibility(LinearLayout.VISIBLE);
		nombreTaxista.setTypeface(_fontBold);
		try {
			nombreTaxista.setText(carrera.getJSONObject("driver").getString("name").toUpperCase());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TextView modeloCoche = (TextView) seguimientoDigital.findViewById(R.id.modeloCoche);
		modeloCoche.setVisibility(LinearLayout.VISIBLE);
		modeloCoche.setTypeface(_font);
		try {
			modeloCoche.setText(carrera.getJSONObject("driver").getString("car").toUpperCase());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TextView licenciaMatricula = (TextView) seguimientoDigital.findViewById(R.id.licenciaMatricula);
		licenciaMatricula.setVisibility(LinearLayout.VISIBLE);
		licenciaMatricula.setTypeface(_font);
		try {
			licenciaMatricula.setText(getResources().getString(R.string.licence_and_plate1) + " " + carrera.getJSONObject("driver").getString("licence") + " "
					+ getResources().getString(R.string.licence_and_plate2) + " " + carrera.getJSONObject("driver").getString("num_plate"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TextView distancia = (TextView) seguimientoDigital.findViewById(R.id.distancia);
		distancia.setVisibility(LinearLayout.VISIBLE);
		distancia.setTypeface(_font);
		// Distance and time start blank until the first driver position is processed.
		distancia.setText("");
		TextView tiempo = (TextView) seguimientoDigital.findViewById(R.id.tiempo);
		tiempo.setVisibility(LinearLayout.VISIBLE);
		tiempo.setTypeface(_font);
		tiempo.setText("");
		ImageView iconoDistancia = (ImageView) seguimientoDigital.findViewById(R.id.iconoDistancia);
		iconoDistancia.setVisibility(LinearLayout.VISIBLE);
		ImageView iconoTiempo = (ImageView) seguimientoDigital.findViewById(R.id.iconoTiempo);
		iconoTiempo.setVisibility(LinearLayout.VISIBLE);
		ImageView fotoTaxista = (ImageView) seguimientoDigital.findViewById(R.id.fotoTaxista);
		fotoTaxista.setImageResource(R.drawable.sin_imagen);
		final LinearLayout botonCancelar = (LinearLayout) seguimientoDigital.findViewById(R.id.botonCancelar);
		botonCancelar.setVisibility(LinearLayout.VISIBLE);
		// asignar función de acción al pulsar el botón cancelar.
		botonCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mostrarAlertConfirmacion(getResources().getString(R.string.cancel_journey), getResources().getString(R.string.cancel_journey_text), getResources().getString(R.string.no), getResources().getString(R.string.yes), new AlertConfirmacionHandler() {

					@Override
					public void onCancel() {
					}

					@Override
					public void onAccept() {
						try {
							TaxibleAPIClient.cancelationRequest(carrera.getString("id"), new TaxibleResponseHandler() {
								@Override
								public void onSuccess() {
									Log.d("api", "ancelation request sended");
								}

								@Override
								public void onError(String errorString) {
									mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler() {
										@Override
										public void onClose() {
										}
									});
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});

		// coger la dirección url de la foto y cargar la foto en la vista
		try {
			// The photo is downloaded only for a non-empty URL; otherwise the placeholder set
			// above stays.
			if (!carrera.getJSONObject("driver").getString("photo").equals("")) {
				new DownloadImageTask(fotoTaxista).execute(carrera.getJSONObject("driver").getString("photo"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// The driver is identified by the company's 'fb_ref' and the driver's 'licence_id'.
			TaxibleAPIClient.startListeningDriverLocation(carrera.getJSONObject("radio").getString("fb_ref"), carrera.getJSONObject("driver").getString("licence_id"), new TaxibleJSONResponseHandler() {
				@Override
				public void onSuccess(JSONObject object) {
					String coordinates = "";
					try {
						coordinates = object.getString("coordinates");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.d("api", "Coordinates: " + coordinates);
					// Coordinates come as 'lat#lng', so '40.41#-3.70' splits into latitude 40.41
					// and longitude -3.70. An empty value, or a missing key, skips the update.
					if (!coordinates.equals("")) {
						// que hacer cuando tengo nuevo valor de geoposición
						String[] separated = coordinates.split("#");
						double driver_latitude = Double.parseDouble(separated[0]);
						double driver_longitude = Double.parseDouble(separated[1]);
						try {
							// distancia y tiempo del taxi hasta el origen
							obtenerDistanceMatrix(new LatLng(driver_latitude, driver_longitude), new LatLng(carrera.getJSONObject("origin").getDouble("lat_origin"), carrera.getJSONObject("origin")
									.getDouble("lon_origin")), new GoogleMapsDistanceMatrixHandler() {
								@Override
								public void onSuccess(int distance, int time) {
									// time is in seconds and distance in metres. 754 s shows
									// '12:34' (754 / 60 = 12, 754 % 60 = 34), and 2350 m shows '
									// 2.35' followed by the km_distance text.
									int min = time / 60;
									int seg = time % 60;
									tiempo.setText(String.format("%02d:%02d", min, seg));
									distancia.setText(String.format("%6.2f", ((float) distance / 1000)) + " " + getResources().getString(R.string.km_distance));
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							// Markers are re-created on every update, and showMarkers also
							// reframes the camera around both.
							showMarkers(new LatLng(carrera.getJSONObject("origin").getDouble("lat_origin"), carrera.getJSONObject("origin").getDouble("lon_origin")), new LatLng(driver_latitude,
									driver_longitude));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				// A failed position read is only logged, leaving the last values on screen.
				@Override
				public void onError(String errorString) {
					// si no recibimos las coordenadas no mostramos
					// un alerta
					Log.d("map", "No se ha podido obtener la posición del taxista");
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}


	/**
	 * Handles the journey after pick-up. It stops driver tracking, shows the taxi marker at the
	 * passenger's own position, and starts a ride clock seeded from the server times. Distance
	 * measuring starts from the next position update.
	 */
	public void digitalMontado(JSONObject carrera) {
		// se ha montado
		if (_timerPending != null) {
			_timerPending.cancel();
			_timerPending = null;
		}
		// Driver position updates stop here; from now on the passenger's own updates measure the
		// ride.
		TaxibleAPIClient.stopListeningDriverLocation();

		LinearLayout seguimientoDigital = (LinearLayout) findViewById(R.id.includeSeguimientoDigital);
		Animation animaAbrir = AnimationUtils.loadAnimation(MainActivity.this, R.anim.abrir);
		seguimientoDigital.startAnimation(animaAbrir);
		seguimientoDigital.setVisibility(LinearLayout.VISIBLE);

		ImageView spinnerDigital = (ImageView) seguimientoDigital.findViewById(R.id.spinnerDigital);
		spinnerDigital.setVisibility(LinearLayout.GONE);
		TextView textViewBuscandoTaxi = (TextView) seguimientoDigital.findViewById(R.id.textViewBuscandoTaxi);
		textViewBuscandoTaxi.setVisibility(LinearLayout.GONE);
		TextView textViewEspere = (TextView) seguimientoDigital.findViewById(R.id.textViewEspere);
		textViewEspere.setVisibility(LinearLayout.GONE);

		TextView nombreTaxista = (TextView) seguimientoDigital.findViewById(R.id.nombreTaxista);
		nombreTaxista.setVisibility(LinearLayout.VISIBLE);
		nombreTaxista.setTypeface(_fontBold);
		try {
			nombreTaxista.setText(carrera.getJSONObject("driver").getString("name").toUpperCase());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TextView modeloCoche = (TextView) seguimientoDigital.findViewById(R.id.modeloCoche);
		modeloCoche.setVisibility(LinearLayout.VISIBLE);
		modeloCoche.setTypeface(_font);
		try {
			modeloCoche.setText(carrera.getJSONObject("driver").getString("car").toUpperCase());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TextView licenciaMatricula = (TextView) seguimientoDigital.findViewById(R.id.licenciaMatricula);
		licenciaMatricula.setVisibility(LinearLayout.VISIBLE);
		licenciaMatricula.setTypeface(_font);
		try {
			licenciaMatricula.setText(getResources().getString(R.string.licence_and_plate1) + " " + carrera.getJSONObject("driver").getString("licence") + " "
					+ getResources().getString(R.string.licence_and_plate2) + " " + carrera.getJSONObject("driver").getString("num_plate"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		TextView distancia = (TextView) seguimientoDigital.findViewById(R.id.distancia);
		distancia.setVisibility(LinearLayout.VISIBLE);
		distancia.setTypeface(_font);
		// The distance starts as a fixed zero text until the next position update replaces it.
		distancia.setText("0,00 " + getResources().getString(R.string.km_traveled));
		TextView tiempo = (TextView) seguimientoDigital.findViewById(R.id.tiempo);
		tiempo.setVisibility(LinearLayout.VISIBLE);
		tiempo.setTypeface(_font);
		tiempo.setText("");
		ImageView iconoDistancia = (ImageView) seguimientoDigital.findViewById(R.id.iconoDistancia);
		iconoDistancia.setVisibility(LinearLayout.VISIBLE);
		ImageView iconoTiempo = (ImageView) seguimientoDigital.findViewById(R.id.iconoTiempo);
		iconoTiempo.setVisibility(LinearLayout.VISIBLE);
		ImageView fotoTaxista = (ImageView) seguimientoDigital.findViewById(R.id.fotoTaxista);
		fotoTaxista.setImageResource(R.drawable.sin_imagen);
		final LinearLayout botonCancelar = (LinearLayout) seguimientoDigital.findViewById(R.id.botonCancelar);
		// The cancel button is hidden, so a ride in progress cannot be cancelled from this panel.
		botonCancelar.setVisibility(LinearLayout.GONE);

		// coger la dirección url de la foto y cargar la foto en la vista
		try {
			if (!carrera.getJSONObject("driver").getString("photo").equals("")) {
				new DownloadImageTask(fotoTaxista).execute(carrera.getJSONObject("driver").getString("photo"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// _tiempo is seeded with date_local minus date_picked, both in 'yyyy-MM-dd HH:mm:ss'.
		// Picked at 10:15:00 with local 10:18:30 gives 210 s, so the first tick shows 03:30. A
		// missing key or an unparsable time skips both the clock and distance measuring.
		_tiempo = 0;
		try {
			String datePickedString = carrera.getString("date_picked");
			String dateLocalString = carrera.getString("date_local");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date datePicked = format.parse(datePickedString);
				Date dateLocal = format.parse(dateLocalString);
				if (datePicked != null && dateLocal != null) {
					long diffInMs = dateLocal.getTime() - datePicked.getTime();
					long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
					_tiempo = _tiempo + (int) diffInSec;
				}
				//empezar el contador. mostrará en el label tiempos
				startContadorTiempo();
				// ir obteniendo la distancia
				_midiendoDistancia = true;
				_distanciaRecorrida = 0;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Uses the passenger's own latest position. The marker is placed once and is not moved by
		// later updates.
		showMarkerTaxi(_geoLocation);
	}

    

    
    /**
     * Starts the ride clock. The Timer fires at once and then every 1000 ms, and each tick posts
     * to a handler made on the calling thread, which shows _tiempo as mm:ss and then adds one.
     * Minutes do not wrap into hours, so 3725 s shows '62:05'.
     */
    private void startContadorTiempo() {
    	LinearLayout includeSeguimientoDigital = (LinearLayout)findViewById(R.id.includeSeguimientoDigital);
    	final TextView tiempo = (TextView)includeSeguimientoDigital.findViewById(R.id.tiempo);
    	tiempo.setTypeface(this._font);
    	
    	final android.os.Handler handler = new android.os.Handler();
    	if ( this._timerTiempo != null ) {
    		this._timerTiempo.cancel();
    		this._timerTiempo = null;
    	}
    	this._timerTiempo = new Timer();
    	this._timerTiempo.schedule(new TimerTask() {
    	              public void run() {
    	                  handler.post(new Runnable() {
    	                      public void run() {
    	                    	  final int min = _tiempo / 60;
    	                    	  final int seg = _tiempo % 60;
    	                    	  tiempo.setText(String.format("%02d:%02d", min, seg));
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

    
    /**
     * Replaces the centre pin and address panel with two map markers, pick-up and taxi, then
     * frames both. Each call removes the previous markers first, so repeated driver updates move
     * the markers instead of adding more.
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
        
        if ( _markerPasajero != null ) {
        	_markerPasajero.remove();
        }
        
        Bitmap iconPasajero = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pasajero_pidiendo);
        
        MarkerOptions optionsPasajero = new MarkerOptions();
        optionsPasajero.position(posPassenger);
        optionsPasajero.icon(BitmapDescriptorFactory.fromBitmap(iconPasajero)); 
        
        // Anchor (0.5, 1) puts the bottom centre of the passenger icon on the point.
        optionsPasajero.anchor(0.5f, 1f);
        
        _markerPasajero = googleMap.addMarker(optionsPasajero);
    	
    	if ( _markerTaxi != null ) {
        	_markerTaxi.remove();
        }
    	
    	Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icono_taxi);
        
        MarkerOptions options = new MarkerOptions();
        options.position(posDriver);
        options.icon(BitmapDescriptorFactory.fromBitmap(icon)); 
        
        // Anchor (0.27, 1) puts the point 27% across the bottom edge of the taxi icon on the
        // position.
        options.anchor(0.27f, 1f);
        
        _markerTaxi = googleMap.addMarker(options);
        
        moveCameraMostrarDosMarkers();
        
    }

    
    /**
     * Frames both markers, so both _markerPasajero and _markerTaxi must exist. Callers only use it
     * while _showingMarkers is TWO.
     */
    public void moveCameraMostrarDosMarkers() {
    	SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        GoogleMap googleMap = mapFragment.getMap();
        
    	// create bounds that will encompass both markers
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        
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
    	
    	// Padding is a quarter of the shorter screen side, applied on every edge; a 1080 × 1920
    	// display gives 270 px.
    	int padding = menor / 4;
        
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        googleMap.animateCamera(cu);
    }

    
    /**
     * Shows only the taxi marker at pos, removing both earlier markers, and centres the map there
     * at exactly DEFAULT_ZOOM.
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
        .zoom(DEFAULT_ZOOM)                   // Sets the zoom
        .build();                   // Creates a CameraPosition from the builder
        
		CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
		googleMap.animateCamera(cameraUpdate);
    }

    
    /**
     * Returns to address picking: the centre pin reappears and both drawn markers are removed from
     * the map. The fields keep their references, and the show methods call remove on them again
     * before adding new markers.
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
     * Asks for confirmation and requests cancellation of a reservation. On success it confirms
     * with journey_canceled and reloads pending journeys.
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
     * Asks the distance matrix web service for the distance and time from the taxi to the request
     * point. Only the first element of the first row is read; its distance value in metres and
     * duration value in seconds go to the handler. A failed HTTP request, or a reply without those
     * fields, calls nothing, so the panel keeps its last values.
     */
    private void obtenerDistanceMatrix(LatLng posicionTaxi, LatLng posicionSolicitud, final GoogleMapsDistanceMatrixHandler matrixHandler) {
    	AsyncHttpClient client = new AsyncHttpClient();
    	// The base URL can be overridden with a system property. The default already ends with
    	// '?', so the parameters are appended directly.
    	String url = System.getProperty("taxible.distancematrix.url", "http://maps.googleapis.com/maps/api/distancematrix/json?");
		// Coordinates are appended unencoded: a taxi at 40.41,-3.70 and a request at 40.42,-3.69
		// give origins=40.41,-3.70&destinations=40.42,-3.69.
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
		            JSONObject filaUno = (JSONObject)filas.get(0);
		            JSONArray elementos = filaUno.getJSONArray("elements");
		            JSONObject elementoUno = (JSONObject)elementos.get(0);
		            
		            JSONObject distance = elementoUno.getJSONObject("distance");
		            JSONObject duration = elementoUno.getJSONObject("duration");
		            
		            // The value fields are whole numbers of metres and seconds, for example 2350
		            // and 754.
		            int distanciaEnMetros = Integer.valueOf( distance.get("value").toString() );
		            int tiempoEnSegundos = Integer.valueOf( duration.get("value").toString() );
		            
		            matrixHandler.onSuccess(distanciaEnMetros, tiempoEnSegundos);
		    		
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
		    	
		    	
		    }
		    
		});
    }

	
	/**
	 * Watches one reservation on the server by company reference and journey id. A relaunch notice
	 * asks the passenger whether to keep waiting. A status change removes the reservation from
	 * tracking when it becomes canceled, accepted or onway.
	 */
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
						
						// Keys are scanned in the map's order. 'status' is captured, and
						// 'relaunch' is removed on the server before the prompt is shown.
						Iterator it = journey.keySet().iterator();
						while (it.hasNext()) {
							String key = (String)it.next();
							
							if ( key.equals("status") ) {
								status = (String)journey.get(key);
							}
							else if( key.equals("relaunch") ) {
								TaxibleAPIClient.removeRelaunchForJourney(radioUrl, journeyId);
								// Pressing cancel runs onCancel, which asks for confirmation in
								// requestCancelation. Pressing wait runs onAccept, which does
								// nothing and leaves the reservation waiting.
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
						
						// Finds this reservation and compares statuses. An id that is no longer
						// tracked, or an unchanged status, does nothing. An update without
						// 'status' gives '', which differs but matches none of the branches below.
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
								// Cancelled: show an alert, stop listening and refresh the list
								// directly, since this branch does not reload from the server.
								if( status.equals("canceled") ) {
									// Cancelada
									mostrarAlert(getResources().getString(R.string.info), 
			    	    	    			getResources().getString(R.string.reservation_canceled), 
			    	    	    			new AlertHandler() {		
			    	    	    				@Override
			    	    	    				public void onClose() {
			    	    	    					
			    	    	    				}
			    	    	    			});
									
									for ( i = 0; i < _arrayReservas.size(); i++ ) {
										final JSONObject reserva =  _arrayReservas.get(i);
										try {
											if ( reserva.getString("id").equals(journeyId) ) {
												_arrayReservas.remove(i);
												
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
												// The acceptance alert appears only for a move from
												// reserved to accepted.
												if ( reserva.getString("status").equals("reserved") ) { 
													mostrarAlert(getResources().getString(R.string.reservation_accepted_title), 
			    	    	    	    			getResources().getString(R.string.reservation_accepted), 
			    	    	    	    			new AlertHandler() {		
			    	    	    	    				@Override
			    	    	    	    				public void onClose() {
			    	    	    	    					
			    	    	    	    				}
			    	    	    	    			});
												}
												// The entry leaves the local list and its listener
												// stops. If the server still lists it as accepted,
												// the reload re-adds it with 'accepted' stored and a
												// new listener.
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
												// onway is neither reserved nor accepted, so the
												// reload can pick the journey up as the current
												// journey if no other journey precedes it.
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

    
    /**
     * Refreshes the reservations adapter and the two menu counts. A reservation counts as pending
     * only when it is 'reserved' with a digital company; everything else counts as accepted. For
     * example, reserved/digital, reserved/other and accepted/digital give 1 pending and 2
     * accepted. A journey missing status or radio throws to the caller.
     */
    public void actualizarReservas() throws JSONException {
    	int numPendientes = 0;
    	int numAceptadas = 0;
    	
    	// Actualizar lista de reservas pendientes
    	
    	_adapterReservas.refresh(_arrayReservas);
    	
    	Log.d("Reservas", "Array: " + _arrayReservas.toString());
    	
    	for ( int i = 0; i < _arrayReservas.size(); i++ ) {
    		JSONObject reserva = _arrayReservas.get(i);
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

    
    /**
     * Loads the passenger profile: enterprise_id and the editable fields.
     */
    public void obtenerDatosPerfil() {
    	TaxibleAPIClient.getPassenger(new TaxibleJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				try {
					JSONObject data = json.getJSONObject("data");
					JSONObject passenger_profile = data.getJSONObject("passenger_profile");
					// A missing enterprise_id throws before the fields are filled, so both keep
					// their earlier values.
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

	
	/**
	 * Fills the profile fields and chooses the flag. It searches Iso2Phone for the first country
	 * whose phone code without '+' equals the stored prefix, so a stored '34' matches an entry
	 * '+34'. Map iteration order decides which country wins when several share a prefix. No match
	 * leaves the flag unchanged.
	 */
	public void setTextfieldsPerfil(JSONObject auth_profile) {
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
			    // The flag drawable is named after the lower-cased ISO code, so 'ES' looks up
			    // drawable 'es'. A resID of 0 means there is no such drawable, and the flag stays
			    // as it was.
			    String mDrawableName = iso.toLowerCase(Locale.ENGLISH);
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

	
	
	/**
	 * Turns following on, copies the latest position into _currentLocation and animates the camera
	 * there. The zoom is the current one but never below 16: at 12 it goes to 16, at 18 it stays
	 * 18. Without a camera position it uses 16; without a map or a position it only updates the
	 * two fields.
	 */
	public void moveCameraToCurrentPosition() {
		
		_movingMapAutomatically = true;
		_currentLocation = _geoLocation;
		GoogleMap googleMap = _mapaLayer.getGoogleMap();

		if ( googleMap != null && googleMap.getCameraPosition() != null && _currentLocation != null ) {
			float currentZoom = googleMap.getCameraPosition().zoom;
			
			if ( currentZoom < DEFAULT_ZOOM ) {
				currentZoom = DEFAULT_ZOOM;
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
	        .zoom(DEFAULT_ZOOM)                   // Sets the zoom
	        .build();                   // Creates a CameraPosition from the builder
	        
			CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
			googleMap.animateCamera(cameraUpdate);
		}
	}

	
	/**
	 * Moves the map to a chosen point. Following is turned off so the next position update does
	 * not pull the map back, and the point is reverse-geocoded to update the address.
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
			
			if ( currentZoom < DEFAULT_ZOOM ) {
				currentZoom = DEFAULT_ZOOM;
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
	        .zoom(DEFAULT_ZOOM)                   // Sets the zoom
	        .build();                   // Creates a CameraPosition from the builder
	        
			CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
			googleMap.animateCamera(cameraUpdate);
		}
		
		reverseGeocodeLocation(lat, lng);
	}

	
	/**
	 * Runs the geocoder synchronously on the calling thread and posts view updates with
	 * runOnUiThread. One result becomes _currentAddress and fills the pin panel, the bottom panel
	 * and the street editor; no result sets it to null and empties those texts. An IOException, or
	 * no geocoder on the device, shows unable_to_find_address and leaves _currentAddress as it
	 * was.
	 */
	public void reverseGeocodeLocation(double latitude,double longitude) {
		
		Geocoder geocoder;
		try {
			
			if (Geocoder.isPresent()){
				   
				geocoder = new Geocoder(this);
				
				// At most one result is asked for.
				List<Address> direccion = geocoder.getFromLocation(latitude,longitude, 1);
				Log.d("Mapa","Direccion " + direccion);
				
				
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
		        	
							// Without an address the pin panel is hidden, since showMarkerPanel
							// would not show it anyway.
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
	 * Forward-geocodes the typed text, asking for up to 100 matches, then hides the bottom panel
	 * and lists the matches; an empty list is passed on as well. Without a geocoder it re-reads
	 * the address of the current centre instead, replacing the typed text.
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
				reverseGeocodeLocation(_currentLocation.latitude, _currentLocation.longitude);				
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
	 * On the geolocation tab it turns following on and moves the camera: to both markers during a
	 * tracked journey, otherwise to the user. From another tab it only closes that tab and selects
	 * this one, without moving the camera. The button then shows the active image only if
	 * following was already on.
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
		
		// GEO has no overlay, so closing it only hides its triangle and resets the button to the
		// inactive image, even while following is on. geoButtonPressed sets the active image back
		// when GEO is selected again and following is on.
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


	/**
	 * One animation instance is shared by both views, so they fade together.
	 */
	public void hideBottomPanel() {
		
		Animation fadeOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.hide_alpha);
		
		_bottomPanel.startAnimation(fadeOut);
		_bottomPanel.setVisibility(View.GONE);
		
		_triangleLayer.startAnimation(fadeOut);
		_triangleLayer.setVisibility(View.GONE);
		
	}

	
	public void showBottomPanel() {
		
		Animation fadeIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.show_alpha);
		
		_bottomPanel.startAnimation(fadeIn);
		_bottomPanel.setVisibility(View.VISIBLE);
		
		_triangleLayer.startAnimation(fadeIn);
		_triangleLayer.setVisibility(View.VISIBLE);
		
	}


	
	public void hideMarkerPanel() {
		if (_showingMarkerPanel) {
			_markerPanel.setVisibility(View.GONE);
			
			_showingMarkerPanel = false;
		}
	}

	
	/**
	 * Shows the panel only when the address has a non-empty street line or locality line.
	 * Otherwise the tap is ignored and _showingMarkerPanel stays false.
	 */
	public void showMarkerPanel() {
		
		if ((_currentAddress != null) && 
				(((_currentAddress.getStreetAndNumber() != null) && !(_currentAddress.getStreetAndNumber().equals(""))) ||
				((_currentAddress.getPostalCodeAndLocality() != null) && (!_currentAddress.getPostalCodeAndLocality().equals(""))))) {
			_markerPanel.setVisibility(View.VISIBLE);
			
			_showingMarkerPanel = true;
		}
	}

	
	
	/**
	 * Shows a message overlay. The work is posted to the main looper, so it can be called from any
	 * thread, including geocoder and network callbacks. 'not_logged' finishes the activity, and
	 * 'network_error' shows the network overlay, which is dismissed by tapping it; neither calls
	 * the handler's onClose. Any other text containing '_' is tried as a string resource name, so
	 * 'email_wrong' would show the text of R.string.email_wrong.
	 */
	public void mostrarAlert(final String titulo,final String texto,final AlertHandler handler) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {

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
							
							int id = getResources().getIdentifier("string/" + text, null, getPackageName());
							
							if (id != 0) {
								try {
									text = getResources().getString(id);
								} catch (Exception e) {
									Log.d("alert", "Unable to load string resource");
								}
							}
							
							
						}
						
						
						// All alerts share one overlay, so a second alert shown before the first
						// is closed replaces its texts and its accept handler.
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
						
						// setOnClickListener(null) still makes the view clickable, so taps on the
						// overlay background are consumed instead of reaching the map behind it.
						alert.setOnClickListener(null);
					}
			}
		});
		
	}
	

	/**
	 * Shows the confirmation overlay. Unlike mostrarAlert, it touches views directly, so it must
	 * run on the main thread. Both buttons hide the overlay before calling the handler, which lets
	 * a handler open another confirmation. A second call before the first is answered replaces the
	 * texts and handlers.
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

		
		// As in mostrarAlert, the null listener leaves the overlay clickable, so background taps
		// do not fall through.
		alertConfirmacion.setOnClickListener(null);
	}

	
	/**
	 * Case-insensitive whole-string match: word characters, dots or dashes, then '@', then one or
	 * more labels each followed by a dot, and finally a label of two or more letters. A value with
	 * no dot after '@' fails, as does one whose last label has a single letter or contains digits.
	 */
	public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }


	/**
	 * Reloads the favourites list. Selecting a favourite returns to the geolocation tab and moves
	 * the map; deleting one calls the server and reloads the list on success. The spinner is
	 * hidden on either reply.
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
					JSONArray favoritos = object.getJSONObject("data").getJSONArray("favourites");
					
					List<JSONObject> listFavoritos = new ArrayList<JSONObject>();
					
					for (int i=0;i<favoritos.length();i++) {
						listFavoritos.add(favoritos.getJSONObject(i));
					}
									
					FavoritosAdapter adapterFavoritos = new FavoritosAdapter(MainActivity.this,MainActivity.this,listFavoritos) {
						
						@Override
						public void onResultSelected(LatLng newLocation) {
							geoButtonPressed();
							goToLocation(newLocation.latitude,newLocation.longitude);
						}
	
						@Override
						public void onDelete(String id) {
							
							TaxibleAPIClient.deleteFavourite(id, new TaxibleResponseHandler() {
								
								@Override
								public void onSuccess() {
									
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


	/**
	 * Polls for news and adds the reply's 'nuevas' count to the running total. The badge shows
	 * whenever the total is positive, and the notification sound plays only when this reply
	 * brought new items: replies of 2 and then 0 leave the badge at 2 with one sound.
	 */
	public void updateNews() {
	
		TaxibleAPIClient.getNews(this,new TaxibleJSONResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject object) {
				
				try {
					int numNoticiasNuevas = object.getInt("nuevas");
					
					_noticiasNuevas += numNoticiasNuevas;
					
					if (_noticiasNuevas > 0) {
						
						LinearLayout indicadorNoticias = (LinearLayout) findViewById(R.id.indicadorNoticias);
						TextView textoIndicadorNoticias = (TextView) findViewById(R.id.textoIndicadorNoticias);
						indicadorNoticias.setVisibility(View.VISIBLE);
						textoIndicadorNoticias.setText(String.valueOf(_noticiasNuevas));
						textoIndicadorNoticias.setTypeface(_font);
						
						if (numNoticiasNuevas > 0) {
							
							try {
							
								// A failure to get or play the default notification sound is only
								// logged.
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
	 * Returns true only when Play services are ready. A problem the user can resolve shows the
	 * platform's resolution dialog; any other problem finishes the activity. Both cases return
	 * false, so onCreate skips push registration.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
		    if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		        GooglePlayServicesUtil.getErrorDialog(resultCode, this,
		                PLAY_SERVICES_RESOLUTION_REQUEST).show();
		    } else {
		        Log.i("mapa", "This device is not supported.");
		        finish();
		    }
		    return false;
		}
		return true;
	}

	
    /**
     * gcm.register blocks, so it runs in doInBackground. onPostExecute runs on the main thread
     * afterwards and sends regid to the server. An IOException only changes the logged message.
     */
    private void registerInBackground() {
	    new AsyncTask<Void, Void, String>() {
	        @Override
	        protected String doInBackground(Void... params) {
	            String msg = "";
	            try {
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
	            Log.d("Push",msg);
	            
	            //registramos en la aplicacion el token obtenido por gcm
				TaxibleAPIClient.addTokenPush(regid);
	        }
	    }.execute(null, null, null);
	}

    
    
    @Override
    protected void onDestroy() {
        // The news refresh and the location fixes would otherwise outlive the screen
        _noticiasHandler.removeCallbacks(_noticiasRunnable);
        _locationManager.removeLocationUpdates();
        super.onDestroy();
    }


    /**
     * Handles only request 700 from the prefix picker, and only with RESULT_OK. The 'elegido'
     * extra is a country code, used to look up the phone prefix and, lower-cased, as the flag
     * drawable name, so 'FR' becomes drawable 'fr'. A code without a drawable leaves the flag as
     * it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 700) {
     
            if(resultCode == Activity.RESULT_OK){
                String codigo = data.getStringExtra("elegido");
                
                _prefijoSeleccionado = Iso2Phone.getPhone(codigo);
                System.out.println("Prefijo: " + _prefijoSeleccionado);
                
                ImageView iconoBandera = (ImageView)findViewById(R.id.bandera);
                
                Resources res = getResources();
                String mDrawableName = codigo.toLowerCase(Locale.ENGLISH);
                int resID = res.getIdentifier(mDrawableName,"drawable", getPackageName());
                if (resID != 0) {
                    Drawable drawable = res.getDrawable(resID );
                    iconoBandera.setImageDrawable(drawable);
                }
            }
        }
    }
}
