package com.brimetra.taxible;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.brimetra.taxible.alerts.AlertConfirmacionHandler;
import com.brimetra.taxible.alerts.AlertHandler;
import com.brimetra.taxible.api.GoogleMapsDistanceMatrixHandler;
import com.brimetra.taxible.api.TaxibleAPIClient;
import com.brimetra.taxible.api.TaxibleJSONResponseHandler;
import com.brimetra.taxible.api.TaxibleResponseHandler;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

	private float _distanciaRecorrida;
	private Typeface _font;
	private Typeface _fontBold;
	LatLng _geoLocation;
	private int _tiempo;
	private Timer _timerPending;
	private Boolean _midiendoDistancia = false;
	private Boolean _elegido = false;

	public void digitalPendiente(final JSONObject carrera) {
		// llega una carrera pendiente
		if (_timerPending != null) {
			_timerPending.cancel();
			_timerPending = null;
		}
		// The Handler is created on the calling thread and the TimerTask posts through it, so the
		// view changes in the task run on that thread and not on the Timer's own thread.
		final Handler handler = new Handler();
		_timerPending = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						// compruebo si la carrera tiene caracteristicas no
						// obligatorias.
						Boolean caracteristicasNoObligatorias = false;
						try {
							// The "Continue looking" choice passes "1" and the "without features"
							// choice passes "0"; the second button is only shown when at least one
							// feature has "required" false.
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
						// The tracking panel is cleared while the question is shown, so each
						// choice has to refresh the pending journeys to bring a state back.
						sinCarreraActual();
						// asigno acción a los botones
						LinearLayout botonSeguirBuscando = (LinearLayout) alertaEsperar.findViewById(R.id.botonSeguirBuscando);
						botonSeguirBuscando.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertaEsperar.setVisibility(LinearLayout.GONE);
								try {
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
		// The pending question only appears if a minute passes without a new state arriving,
		// because digitalAsignado and digitalMontado cancel this timer first.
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
		// _elegido is consumed here: it changes the text once to "connecting with driver" and is
		// reset so later pending updates show "searching taxi".
		if (_elegido) {
			textViewBuscandoTaxi.setText(getResources().getString(R.string.connecting_with_driver));
			_elegido = false;
		} else {
			textViewBuscandoTaxi.setText(getResources().getString(R.string.searching_taxi));
		}
		TextView textViewEspere = (TextView) seguimientoDigital.findViewById(R.id.textViewEspere);
		textViewEspere.setVisibility(LinearLayout.VISIBLE);
		textViewEspere.setTypeface(_font);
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
		// The cancel listener is replaced on every state change, so it always cancels the ride
		// passed in the most recent call.
		final LinearLayout botonCancelar = (LinearLayout) seguimientoDigital.findViewById(R.id.botonCancelar);
		botonCancelar.setVisibility(LinearLayout.VISIBLE);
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
		// Distance and time start empty and are filled only once the first driver position has
		// been received and the distance matrix has answered.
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
			// An empty photo URL keeps the default placeholder image; otherwise the download
			// replaces it when it finishes.
			if (!carrera.getJSONObject("driver").getString("photo").equals("")) {
				new DownloadImageTask(fotoTaxista).execute(carrera.getJSONObject("driver").getString("photo"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// The listener closes over the final text views of this call; digitalMontado stops it
			// so it no longer writes driver-to-origin distance into the same fields.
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
					// An empty string means the "coordinates" key was missing or unreadable, so no
					// distance request or marker update is made for that message.
					if (!coordinates.equals("")) {
						// que hacer cuando tengo nuevo valor de geoposición
						String[] separated = coordinates.split("#");
						// The driver position arrives as "lat#lon"; a value without '#' or with
						// non-numeric parts throws here and is not caught by the JSONException
						// handlers around it.
						double driver_latitude = Double.parseDouble(separated[0]);
						double driver_longitude = Double.parseDouble(separated[1]);
						try {
							// distancia y tiempo del taxi hasta el origen
							obtenerDistanceMatrix(new LatLng(driver_latitude, driver_longitude), new LatLng(carrera.getJSONObject("origin").getDouble("lat_origin"), carrera.getJSONObject("origin")
									.getDouble("lon_origin")), new GoogleMapsDistanceMatrixHandler() {
								@Override
								public void onSuccess(int distance, int time) {
									// Time comes from the distance matrix in seconds and is shown
									// as mm:ss, e.g. 125 s gives "02:05"; values of an hour or
									// more show minutes above 59, e.g. 3725 s gives "62:05".
									int min = time / 60;
									int seg = time % 60;
									tiempo.setText(String.format("%02d:%02d", min, seg));
									// Distance comes in metres and is shown in km with two
									// decimals in a six-character field, e.g. 1234 m gives "
									// 1,23" or "  1.23" depending on the default locale.
									distancia.setText(String.format("%6.2f", ((float) distance / 1000)) + " " + getResources().getString(R.string.km_distance));
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							showMarkers(new LatLng(carrera.getJSONObject("origin").getDouble("lat_origin"), carrera.getJSONObject("origin").getDouble("lon_origin")), new LatLng(driver_latitude,
									driver_longitude));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				// A failed position read is only logged, so the panel keeps the last distance and
				// time shown.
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
	 * Loads a bitmap from the first URL on a background thread and sets it on the given view; on
	 * any failure the result is null, so the view is set to show no bitmap.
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
				// The stream is not closed after decoding.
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

	/**
	 * Once the passenger is aboard, the pending timer is cancelled and driver-location listening
	 * stops before the panel switches to measuring the trip.
	 */
	public void digitalMontado(JSONObject carrera) {
		// se ha montado
		if (_timerPending != null) {
			_timerPending.cancel();
			_timerPending = null;
		}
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
		// Cancelling is not offered once the passenger is on board.
		botonCancelar.setVisibility(LinearLayout.GONE);

		// coger la dirección url de la foto y cargar la foto en la vista
		try {
			if (!carrera.getJSONObject("driver").getString("photo").equals("")) {
				new DownloadImageTask(fotoTaxista).execute(carrera.getJSONObject("driver").getString("photo"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// _tiempo starts at zero and is seeded with the seconds already elapsed between pick-up
		// and the server's local time, so the counter continues from there.
		_tiempo = 0;
		try {
			String datePickedString = carrera.getString("date_picked");
			String dateLocalString = carrera.getString("date_local");
			// Both dates are parsed with the device's default time zone, which cancels out in the
			// difference as long as both strings use the same zone.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date datePicked = format.parse(datePickedString);
				Date dateLocal = format.parse(dateLocalString);
				if (datePicked != null && dateLocal != null) {
					// Example: picked 10:00:00 and local 10:02:30 give 150000 ms, so the counter
					// starts at 150 s.
					long diffInMs = dateLocal.getTime() - datePicked.getTime();
					long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
					_tiempo = _tiempo + (int) diffInSec;
				}
				//empezar el contador. mostrará en el label tiempos
				startContadorTiempo();
				// ir obteniendo la distancia
				_midiendoDistancia = true;
				// The travelled distance restarts at zero each time this state arrives.
				_distanciaRecorrida = 0;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Uses the last stored device position; it may still be null if no location has been
		// received yet.
		showMarkerTaxi(_geoLocation);
	}

}
