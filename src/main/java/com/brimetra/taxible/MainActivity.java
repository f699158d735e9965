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

public class MainActivity extends FragmentActivity {

	LatLng _currentLocation;
	LatLng _geoLocation;
	private float _distanciaRecorrida;
	private Typeface _font;
	private Typeface _fontBold;
	private JSONObject _currentJourney;

	private String _foursquareVenue = "";
	private String _prefijoSeleccionado;

	private Timer _timerPending;

	private Timer _timerTiempo;

	private int _tiempo;
	
	private TaxibleAddress _currentAddress; 
	private LinearLayout _triangleLayer;
	private LinearLayout _menu;
	
	
	private RelativeLayout _bottomPanel;
	private Animation _showAnimation;
	private Animation _hideAnimation;

	private int _noticiasNuevas;

	
	private View _editarPerfil;

	public static final String PROPERTY_REG_ID = "registration_id";
	private static final float DEFAULT_ZOOM=16f;
	private View _reservas;
	private View _carrerasPasajero;
	private View _ayuda;
	
	private ReservasExpandableListAdapter _adapterReservas;
	/**
	 * Starts as null. It must be assigned before any code unboxes it in a condition, or that code
	 * throws NullPointerException.
	 */
	private Boolean _ahora;
	private RelativeLayout _markerPanel;

	private Boolean _elegido=false;
	
	public static final String EXTRA_MESSAGE = "message";

	/**
	 * 1800000 ms is 30 minutes, the gap between news refreshes.
	 */
	private static final int INTERVAL_NOTICIAS = 1800000;
	
	GoogleCloudMessaging gcm;
	String regid;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Starts at 0.
     */
    AtomicInteger msgId = new AtomicInteger();

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private int _numPasajeros;

	private int _mostrandoPantalla;

	/**
	 * Also null until assigned, with the same unboxing rule as _ahora.
	 */
	private Boolean _showingFeatures;

	private Boolean _midiendoDistancia = false;

	private String enterprise_id = "";

	private ArrayList<JSONObject> _arrayReservas = new ArrayList<>();

	private MiLocationManager _locationManager;

	private Marker _markerPasajero;
	private Marker _markerTaxi;

	Boolean _markerMoviendose = false;

	Runnable _cameraIdleRunnable;
	/**
	 * Created while the activity is constructed, so it posts to that thread's looper, normally the
	 * main thread.
	 */
	Handler _cameraIdleHandler = new Handler();
	Boolean _movingMapAutomatically = false;
	
	private SearchResultsLayer _searchResultsLayer;

	private MapaLayer _mapaLayer;

	private LugaresLayer _lugaresLayer;

	StreetAndNumberLayer _streetAndNumberLayer;

	public enum SlideSection {
		GEO,
		RECIENTES,
		FAVORITOS,
		LUGARES
	}
	
	public enum ShowingMarkers{
		NONE,
		TWO,
		DRIVER,
	}

	private Boolean _showingMarkerPanel=false;
	
	private Boolean _showingMenu=false;
	
	private Boolean _backToMenu = false;
	
	private SlideSection _showingSlideSection = SlideSection.GEO;
	
	/**
	 * NONE means no markers are shown until a state change sets TWO or DRIVER.
	 */
	ShowingMarkers _showingMarkers = ShowingMarkers.NONE;

	// Refreshes the news and reschedules itself every INTERVAL_NOTICIAS ms
	Runnable _noticiasRunnable = new Runnable() {
		public void run() {
			updateNews();		
			
			// A Handler built here binds to the looper of the thread running this callback, so the
			// next run stays on that same thread.
			Handler noticiasHandler = new Handler();
			// Reposting itself keeps the refresh running every 30 minutes until the callback is
			// removed. The first update runs immediately, then each later one waits a full
			// interval.
			noticiasHandler.postDelayed(_noticiasRunnable, INTERVAL_NOTICIAS);
		}
	};
}
