package com.brimetra.taxible;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.brimetra.taxible.alerts.AlertConfirmacionHandler;
import com.brimetra.taxible.alerts.AlertHandler;
import com.brimetra.taxible.api.TaxibleAPIClient;
import com.brimetra.taxible.api.TaxibleJSONResponseHandler;
import com.brimetra.taxible.api.TaxibleJourneyListenerHandler;
import com.brimetra.taxible.api.TaxibleResponseHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	
	Boolean _movingMapAutomatically = false;
	private Boolean _midiendoDistancia = false;
	private Animation _hideAnimation;
	private JSONObject _currentJourney;
	
	private ArrayList<JSONObject> _arrayReservas = new ArrayList<JSONObject>(); // Array de reservas (JSONObject)
	
	private Timer _timerPending;
	
	/**
	 * Fills up to six feature slots with icons, in order, for the features whose "selected" flag
	 * is true. Unselected features do not take a slot, so icons stay packed from the left. Beyond
	 * six selected features the rest are counted but not shown.
	 */
	public void updateFeatureImages(RelativeLayout nuevaSolicitud, List<JSONObject> values){
		ImageView feature1 = (ImageView) nuevaSolicitud.findViewById(R.id.feature1);
		ImageView feature2 = (ImageView) nuevaSolicitud.findViewById(R.id.feature2);
		ImageView feature3 = (ImageView) nuevaSolicitud.findViewById(R.id.feature3);
		ImageView feature4 = (ImageView) nuevaSolicitud.findViewById(R.id.feature4);
		ImageView feature5 = (ImageView) nuevaSolicitud.findViewById(R.id.feature5);
		ImageView feature6 = (ImageView) nuevaSolicitud.findViewById(R.id.feature6);
		
		// All slots are cleared first. A previous, longer selection would otherwise leave old
		// icons in the higher slots.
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
					// The slot index advances only after a selected feature is drawn. A feature
					// missing "type" throws before this line, so it takes no slot.
					images++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

	public void ocultarNuevaSolicitud(){
		// Acciones a realizar una vez cerrada la solicitud rápida
		RelativeLayout nuevaSolicitud = (RelativeLayout) findViewById(R.id.includeNuevaSolicitud);

		showBottomPanel();
		// The hide animation starts on the view and then the view is set to GONE at once.
		nuevaSolicitud.startAnimation(_hideAnimation);
		nuevaSolicitud.setVisibility(View.GONE);
	}
	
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
								// Everything after the first journey that is not reserved or
								// accepted is treated as a reservation, whatever its status. So
								// the first such journey becomes the current one, and the list
								// order from pendingJourneys decides which one that is.
								if (currentJourneyFound || status.equals("reserved") || status.equals("accepted")) {

									// Comprobamos si la reserva ya está en nuestro array (si lo está no la modificamos)
									Boolean exists = false;
									// Reservations are matched by their "id" string. A journey
									// that is already stored keeps its first JSONObject and is not
									// replaced, so later status changes from this refresh are not
									// copied into _arrayReservas.
									for (int a=0; a<_arrayReservas.size(); a++) {
										JSONObject reserva = _arrayReservas.get(a);
										if (reserva.getString("id").equals(journey.getString("id"))) {
											exists = true;
											break;
										}
									}

									// Si la reserva no está en el array, la añadimos y escuchamos sus cambios

									if (!exists) {
										// listenReservation is called only when a reservation is
										// first added, so repeated refreshes do not register a
										// second listener for the same id.
										_arrayReservas.add(journey);
										listenReservation(journey.getJSONObject("radio").getString("fb_ref"), journey.getString("id"));
									}
								} else {
									currentJourneyFound = true; // a partir de ahora el resto se tratan como reservas
									// newJourney stores the journey as _currentJourney and starts
									// listening to it again. Each refresh that returns a
									// non-reserved journey restarts tracking of that journey.
									newJourney(journey);
								}
							}
							// actualizarReservas runs after the whole list has been processed,
							// even when no new reservation was added. It does not run if parsing
							// throws partway through.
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
	
	public void newJourney(JSONObject carrera){
		/*
		 * Eventos para distintos estados en una nueva carrera
		 */
		_currentJourney = carrera;

		try {
			// Digital radios have three tracked states: pending, assigned or onway, and picked.
			// Traditional radios have only pending and assigned. Any other status leaves the UI
			// unchanged, but the listener below is still started.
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
			// The listener starts even if the status branch above threw, because it sits in its
			// own try. A journey without radio.fb_ref or id gets no listener.
			TaxibleAPIClient.startListeningCurrentJourney(carrera.getJSONObject("radio").getString("fb_ref"), carrera.getString("id"), new TaxibleJourneyListenerHandler() {
				
				@Override
				public void onDataChanged(HashMap journey) {
					Log.d("journey","Data changed: " + journey);
				    
					Set set = journey.keySet();	
					// If the change carries no "status" key, status stays empty. The empty string
					// differs from any stored status, so the change is handled by the final else
					// branch below.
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

						// A cancelation_request is treated the same as a full cancellation:
						// tracking stops and the user is told the journey was canceled.
						if (status.equals("canceled") || status.equals("cancelation_request")) {
							// sinCarreraActual already stops listening to the current journey, so
							// the next call repeats that step.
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
								// This tests the radio type of the carrera passed to newJourney,
								// not of _currentJourney. The rating prompt is tied to the journey
								// this listener was created for.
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
												// The rating bar value is truncated to an int before
												// it is sent, so 3.5 stars is sent as "3".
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
							// Any other status change, such as pending to assigned, reloads the
							// whole pending list. That list decides which screen to show next.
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
	 * Resets the screen to the no-journey state. It stops driver-location and journey listeners,
	 * hides both tracking panels, stops the digital timer and clears markers. It then re-centres
	 * the map and drops any pending-reservation timer. It is safe to call when no journey is
	 * active, since each step only hides or cancels.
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

    	hideMarkers();

		// Movemos el mapa
		_movingMapAutomatically = true;
		ImageView botonGeolocalizacion = (ImageView) findViewById(R.id.imagenBotonGeolocalizacion);
		botonGeolocalizacion.setImageResource(R.drawable.geo_activado);		
		moveCameraToCurrentPosition();
		
		// Borrar cualquier timer que hubiera sobre reservas pendientes
		if (_timerPending != null) {
			_timerPending.cancel();
			_timerPending = null;
		}		
	}
	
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
		// Listeners are replaced on every call, so each button acts on the carrera passed most
		// recently.
		botonAsistenciaTelefonica.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					String telefono = carrera.getJSONObject("radio").getString("phone");
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					// Intent.ACTION_CALL places the call directly and needs the CALL_PHONE
					// permission.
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
	
	public void tradicionalAsignado(JSONObject carrera) {
		// Mostrar el taxi pulsante de asignado
		final LinearLayout seguimientoTradicional = (LinearLayout) findViewById (R.id.includeSeguimientoTradicional);
		ImageView spinnerTradicional = (ImageView) seguimientoTradicional.findViewById(R.id.spinnerTradicional);
		spinnerTradicional.setVisibility(View.GONE);
		ImageView taxiAsignadoTradicional = (ImageView) seguimientoTradicional.findViewById(R.id.taxiAsignadoTradicional);
		taxiAsignadoTradicional.setVisibility(View.VISIBLE);
		// Hacer parpadear el taxi
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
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
		// Unlike the pending state, these texts are fixed strings and not string resources.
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
}
