/*
 * Shows the message thread of one ticket whose id arrives in the intent extra "id", and lets the
 * user reply to it or close it through TaxibleAPIClient. onCreate wires the back, resolve and send
 * buttons and loads the thread with updateMessages. That method rebuilds the list adapter from the
 * server's data.messages array and scrolls to the last entry, and each successful reply reloads
 * it. Errors appear in panels inside the layout: the text "network_error" shows a network panel,
 * and any other text shows a titled alert with an accept button.
 */
package com.brimetra.taxible;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brimetra.taxible.alerts.AlertConfirmacionHandler;
import com.brimetra.taxible.alerts.AlertHandler;
import com.brimetra.taxible.api.TaxibleAPIClient;
import com.brimetra.taxible.api.TaxibleJSONResponseHandler;
import com.brimetra.taxible.api.TaxibleResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

	public class MessagesActivity extends Activity {
	
		/**
		 * Ticket id passed to every API call; it stays empty when the intent has no extras, and
		 * becomes null when extras exist but lack "id".
		 */
		String _id = "";

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        Bundle b = getIntent().getExtras();
	        if (b!= null) {
	        	_id = b.getString("id");
			}
	        
			setContentView(R.layout.activity_messages);
			
			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");
			Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-700.ttf");
	
			TextView titulo = (TextView) findViewById(R.id.titulo);
			titulo.setTypeface(fontBold);
	 
			ImageView botonVolver = (ImageView) findViewById(R.id.botonVolver);
			botonVolver.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hides the keyboard tied to the message field before the screen closes.
					hideKeyboard();
					finish();
				}
			});
	
			updateMessages();
			
			ImageView botonResuelta = (ImageView) findViewById(R.id.botonResuelta);
			botonResuelta.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a success closes the screen; a failure shows an alert whose empty
					// onClose leaves the user here.
					TaxibleAPIClient.closeTicket(_id, new TaxibleResponseHandler() {
						
						@Override
						public void onSuccess() {
							hideKeyboard();
							finish();
						}
						
						@Override
						public void onError(String errorString) {
							mostrarAlerta(getResources().getString(R.string.error), errorString, new AlertHandler() {
								@Override
								public void onClose() {
								
								}
							});
						}
					});
					
				}
			});
	
			
			LinearLayout botonEnviarMensaje = (LinearLayout)findViewById(R.id.botonEnviarMensaje);
			botonEnviarMensaje.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					final EditText editTextMensaje = (EditText) findViewById(R.id.editTextMensaje);
					
					// Empty text sends nothing, but whitespace-only text is still sent because
					// nothing is trimmed.
					if (!editTextMensaje.getText().toString().equals("")) {
					
						TaxibleAPIClient.respondWithMessage(_id, 
							editTextMensaje.getText().toString(), new TaxibleResponseHandler() {
							
							@Override
							public void onSuccess() {
								
								// The field is cleared only after success, so the typed text is
								// kept for another try when sending fails.
								editTextMensaje.setText("");
								// Reloads the whole thread from the server instead of appending
								// the sent message locally.
								updateMessages();
								
							}
							
							@Override
							public void onError(String errorString) {
								mostrarAlerta(getResources().getString(R.string.error), errorString, new AlertHandler() {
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
	    
	    public void updateMessages() {
	    	TaxibleAPIClient.getMessages(_id, new TaxibleJSONResponseHandler() {
				
				@Override
				public void onSuccess(JSONObject response) {
					JSONArray messagesArray;
					try {
						// Expects {"data":{"messages":[...]}}; if either key is missing, the outer
						// catch logs the error and the list keeps its previous adapter.
						messagesArray = response.getJSONObject("data").getJSONArray("messages");
						Log.d("messages", messagesArray.toString());
						
						List<JSONObject> listMessages = new ArrayList<JSONObject>();
	
						for (int i = 0; i < messagesArray.length(); i++) {
							try {
								// A non-object entry is skipped, so list positions can differ from
								// array indexes.
								listMessages.add(messagesArray.getJSONObject(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
	
						// Each reload builds a new adapter and replaces the old one instead of
						// updating it.
						MessagesArrayAdapter adapter = new MessagesArrayAdapter(MessagesActivity.this, listMessages);
						ListView listview = (ListView) findViewById(R.id.listView);
						listview.setAdapter(adapter);
						// Moves the selection to the last row so the newest message is in view,
						// assuming the server lists messages oldest first.
						listview.setSelection(adapter.getCount() - 1);
	
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onError(String errorString) {
					
					// The title here is the literal "ERROR", while the other error alerts use
					// R.string.error.
					mostrarAlerta("ERROR", errorString, new AlertHandler() {
						
						@Override
						public void onClose() {
							
						}
					});
					
				}
			});
	    }
	    
	    /**
	     * Turns each message object into a row, choosing one of two row layouts by the
	     * "original_way" flag.
	     */
	    public class MessagesArrayAdapter extends BaseAdapter {
	
			private final Context context;
			private final List<JSONObject> values;
	
			public MessagesArrayAdapter(Context context, List<JSONObject> values) {
				this.context = context;
				this.values = values;
			}
	
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				JSONObject message = values.get(position);
				
				// A missing or non-boolean "original_way" keeps the default true, so the row uses
				// item_message1.
				Boolean originalWay = true;
				try {
					originalWay = message.getBoolean("original_way");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
	
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// convertView is ignored, so each call inflates a fresh row.
				View rowView;

				
				if (originalWay) {
					rowView = inflater.inflate(R.layout.item_message1, parent, false);
				} else {
					rowView = inflater.inflate(R.layout.item_message2, parent, false);
				}
				
				TextView mensaje = (TextView) rowView.findViewById(R.id.mensaje);
				TextView fecha = (TextView) rowView.findViewById(R.id.fecha);
	
				// If "text" is missing, the exception also skips "date", leaving both fields
				// blank.
				try {
				
					mensaje.setText(message.getString("text"));
					fecha.setText(message.getString("date"));
						
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
				return rowView;
			}
			
			@Override
			public int getCount() {
				return values.size();
			}
			@Override
			public Object getItem(int position) {
				return values.get(position);
			}
			@Override
			public long getItemId(int position) {
				// A missing or non-numeric id gives 0, so several rows can share id 0.
				long id = 0;
				try {
					id = values.get(position).getLong("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				return id;
			}
		}
	    
	    public void hideKeyboard() {
			
			// Uses the message field's window token, so the keyboard is hidden no matter which
			// view has focus.
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			EditText editTextMensaje = (EditText) findViewById(R.id.editTextMensaje);
			imm.hideSoftInputFromWindow(editTextMensaje.getWindowToken(), 0);

		}
	    
	    public void mostrarAlerta(final String tituloAlerta, final String textoAlerta,
				final AlertHandler handler) {

			// Only the exact text "network_error" takes this path; the title and handler are
			// ignored here, so onClose never runs for it.
			if (textoAlerta.equals("network_error")) {
				
				final LinearLayout alertaNetwork = (LinearLayout)findViewById(R.id.include_alerta_network);
				
				alertaNetwork.setVisibility(View.VISIBLE);
				
				// A tap anywhere on the network panel hides it again.
				alertaNetwork.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertaNetwork.setVisibility(View.GONE);
					}
				});
			}
			else {
				
				final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");
				final Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-500.ttf");
				
				// The same include_alerta panel is reused, so a second alert overwrites the text
				// and the accept handler of one still showing.
				final LinearLayout alerta = (LinearLayout) findViewById(R.id.include_alerta);
				
				TextView titulo = (TextView)alerta.findViewById(R.id.tituloAlerta);
				TextView texto = (TextView)alerta.findViewById(R.id.textoAlerta);
				
				titulo.setText(tituloAlerta);
				titulo.setTypeface(fontBold);
				texto.setText(textoAlerta);
				texto.setTypeface(font);
				
				TextView textoBotonAceptar = (TextView)alerta.findViewById(R.id.textoBotonAceptar);
				textoBotonAceptar.setText(getResources().getString(R.string.accept));
				textoBotonAceptar.setTypeface(fontBold);
				
				alerta.setVisibility(View.VISIBLE);
				
				LinearLayout botonAceptar = (LinearLayout)alerta.findViewById(R.id.botonAceptarAlerta);
				botonAceptar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The panel is hidden before onClose runs, so a handler that opens another
					// alert shows it on the now-hidden panel again.
					alerta.setVisibility(View.GONE);
					handler.onClose();
					
				}
				});
			}
		}
	    
	    /**
	     * Two-button form of the alert that reuses the include_alerta_confirmation panel. Accept
	     * or cancel hides it and then calls onAccept or onCancel; there is no network-error
	     * special case.
	     */
	    public void mostrarAlertaConfirmacion(final String tituloAlerta, final String textoAlerta,
				final String textoAceptar, final String textoCancelar, 
				final AlertConfirmacionHandler handler)
		{
			
				final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");
				final Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-500.ttf");
				
				final LinearLayout alerta = (LinearLayout)findViewById(R.id.include_alerta_confirmacion);
				
				TextView titulo = (TextView)alerta.findViewById(R.id.tituloAlerta);
				TextView texto = (TextView)alerta.findViewById(R.id.textoAlerta);
				
				titulo.setText(tituloAlerta);
				titulo.setTypeface(fontBold);
				texto.setText(textoAlerta);
				texto.setTypeface(font);
				
				TextView textoBotonAceptar = (TextView)alerta.findViewById(R.id.textoBotonAceptarConfirmacion);
				textoBotonAceptar.setText(textoAceptar);
				textoBotonAceptar.setTypeface(fontBold);
				
				TextView textoBotonCancelar = (TextView)alerta.findViewById(R.id.textoBotonCancelarConfirmacion);
				textoBotonCancelar.setText(textoCancelar);
				textoBotonCancelar.setTypeface(fontBold);
				
				alerta.setVisibility(View.VISIBLE);
				
				LinearLayout botonAceptar = (LinearLayout)alerta.findViewById(R.id.botonAceptarConfirmacion);
				botonAceptar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					alerta.setVisibility(View.GONE);
					handler.onAccept();
					
				}
				});
				
				LinearLayout botonCancelar = (LinearLayout)alerta.findViewById(R.id.botonCancelarConfirmacion);
				botonCancelar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					alerta.setVisibility(View.GONE);
					handler.onCancel();
					
				}
				});
			
		}
	    
	    @Override 
		public void finish() 
		{
		    super.finish(); 
		    // Runs after super.finish, so the back image and a closed ticket both leave with the
		    // exit animation pair.
		    overridePendingTransition (R.anim.animation_exit_enter, R.anim.animation_exit_leave);
		}
	}
