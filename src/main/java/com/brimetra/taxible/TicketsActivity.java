/*
 * Runs the support-ticket screen: a form that sends a new ticket with a subject and description,
 * above a list of the user's existing tickets loaded from the API. onCreate sets up the fonts, the
 * back button and the submit button, then calls updateTickets to fill the list. Submitting checks
 * both fields, shows an ok or error icon beside each, and only sends when both have text; a
 * successful send clears the form and reloads the list. Tapping a ticket opens MessagesActivity,
 * and returning from it reloads the list through onActivityResult. All messages go through
 * mostrarAlerta, which shows either a network banner or a generic alert overlay.
 */
package com.brimetra.taxible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimetra.taxible.alerts.AlertHandler;
import com.brimetra.taxible.api.TaxibleAPIClient;
import com.brimetra.taxible.api.TaxibleJSONResponseHandler;
import com.brimetra.taxible.api.TaxibleResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity keeps no fields of its own; every view is looked up again by id wherever it is
 * needed, so the layout is the only shared state.
 */
public class TicketsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets);

        // Asignam fuentes al texto
        final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");
        final Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-700.ttf");

        TextView titulo = (TextView) findViewById(R.id.titulo);
        titulo.setTypeface(fontBold);
        ImageView botonVolver = (ImageView) findViewById(R.id.botonVolver);
        // The keyboard is hidden before finish, and the overridden finish plays the exit
        // animation.
        botonVolver.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
                finish();
            }
        });

        final EditText editAsunto = (EditText) findViewById(R.id.EditTextAsunto);
        editAsunto.setTypeface(font);

        final EditText editDescripcion = (EditText) findViewById(R.id.EditTextDescripcion);
        editDescripcion.setTypeface(font);


        LinearLayout botonEnviarIncidencia = (LinearLayout) findViewById(R.id.botonEnviarIncidencia);
        // Each field has three icons (neutral, ok, error), and every branch below leaves exactly
        // one of them visible.
        botonEnviarIncidencia.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final EditText editAsunto = (EditText) findViewById(R.id.EditTextAsunto);
                final EditText editDescripcion = (EditText) findViewById(R.id.EditTextDescripcion);
                // Both checks always run, even when the first one fails, so each field shows its
                // own icon; either empty field sets this flag to false.
                Boolean todoOk = true;

                // Only fully empty text counts as missing; a subject of "   " is not equal to ""
                // and passes.
                if (editAsunto.getText().toString().equals("")) {
                    todoOk = false;
                    ImageView imageAsunto = (ImageView) findViewById(R.id.imageAsunto);
                    imageAsunto.setVisibility(RelativeLayout.GONE);
                    ImageView imageAsuntoOk = (ImageView) findViewById(R.id.imageAsuntoOk);
                    imageAsuntoOk.setVisibility(RelativeLayout.GONE);
                    ImageView imageAsuntoError = (ImageView) findViewById(R.id.imageAsuntoError);
                    imageAsuntoError.setVisibility(RelativeLayout.VISIBLE);
                } else {
                    ImageView imageAsunto = (ImageView) findViewById(R.id.imageAsunto);
                    imageAsunto.setVisibility(RelativeLayout.GONE);
                    ImageView imageAsuntoOk = (ImageView) findViewById(R.id.imageAsuntoOk);
                    imageAsuntoOk.setVisibility(RelativeLayout.VISIBLE);
                    ImageView imageAsuntoError = (ImageView) findViewById(R.id.imageAsuntoError);
                    imageAsuntoError.setVisibility(RelativeLayout.GONE);
                }

                if (editDescripcion.getText().toString().equals("")) {
                    todoOk = false;
                    ImageView imageDescripcion = (ImageView) findViewById(R.id.imageDescripcion);
                    imageDescripcion.setVisibility(RelativeLayout.GONE);
                    ImageView imageDescripcionOk = (ImageView) findViewById(R.id.imageDescripcionOk);
                    imageDescripcionOk.setVisibility(RelativeLayout.GONE);
                    ImageView imageDescripcionError = (ImageView) findViewById(R.id.imageDescripcionError);
                    imageDescripcionError.setVisibility(RelativeLayout.VISIBLE);
                } else {
                    ImageView imageDescripcion = (ImageView) findViewById(R.id.imageDescripcion);
                    imageDescripcion.setVisibility(RelativeLayout.GONE);
                    ImageView imageDescripcionOk = (ImageView) findViewById(R.id.imageDescripcionOk);
                    imageDescripcionOk.setVisibility(RelativeLayout.VISIBLE);
                    ImageView imageDescripcionError = (ImageView) findViewById(R.id.imageDescripcionError);
                    imageDescripcionError.setVisibility(RelativeLayout.GONE);
                }

                // Both texts are read again here, at send time, for the request.
                if (todoOk) {
                    TaxibleAPIClient.addTicket(
                            "",
                            editAsunto.getText().toString(),
                            editDescripcion.getText().toString(),
                            new TaxibleResponseHandler() {

                                @Override
                                public void onSuccess() {
                                    // On success both fields go back to the neutral icon and are
                                    // cleared, so the next ticket starts from a blank form.
                                    hideKeyboard();

                                    ImageView imageDescripcion = (ImageView) findViewById(R.id.imageDescripcion);
                                    imageDescripcion.setVisibility(RelativeLayout.VISIBLE);
                                    ImageView imageDescripcionOk = (ImageView) findViewById(R.id.imageDescripcionOk);
                                    imageDescripcionOk.setVisibility(RelativeLayout.GONE);
                                    ImageView imageDescripcionError = (ImageView) findViewById(R.id.imageDescripcionError);
                                    imageDescripcionError.setVisibility(RelativeLayout.GONE);

                                    ImageView imageAsunto = (ImageView) findViewById(R.id.imageAsunto);
                                    imageAsunto.setVisibility(RelativeLayout.VISIBLE);
                                    ImageView imageAsuntoOk = (ImageView) findViewById(R.id.imageAsuntoOk);
                                    imageAsuntoOk.setVisibility(RelativeLayout.GONE);
                                    ImageView imageAsuntoError = (ImageView) findViewById(R.id.imageAsuntoError);
                                    imageAsuntoError.setVisibility(RelativeLayout.GONE);

                                    editAsunto.setText("");
                                    editDescripcion.setText("");

                                    mostrarAlerta(getResources().getString(R.string.info), getResources().getString(R.string.ticked_sended), new AlertHandler() {
                                        public void onClose() {
                                            // not used
                                        }
                                    });

                                    // Reloads the list so the ticket just sent appears in it.
                                    updateTickets();
                                }

                                @Override
                                public void onError(String errorString) {
                                    // On failure the typed text and icons are kept so the user can
                                    // retry; if the error text is exactly "network_error",
                                    // mostrarAlerta shows the network banner instead of this
                                    // titled alert.
                                    hideKeyboard();
                                    mostrarAlerta(getResources().getString(R.string.error), errorString, new AlertHandler() {
                                        public void onClose() {
                                            // not used
                                        }
                                    });
                                }
                            });
                } else {
                    // Reached when either field is empty; nothing is sent and the error icons set
                    // above stay visible.
                    mostrarAlerta(getResources().getString(R.string.error), getResources().getString(R.string.fields_missing), new AlertHandler() {
                        public void onClose() {
                            // not used
                        }
                    });
                }
            }
        });

        TextView textoEnviarIncidencia = (TextView) findViewById(R.id.textoEnviarIncidencia);
        textoEnviarIncidencia.setTypeface(fontBold);

        // The first load of the list runs in parallel with the user filling in the form.
        updateTickets();
    }

    /**
     * Shows one row per ticket object, with the row text taken from its "title" and the item id
     * taken from its "id".
     */
    public class TicketsArrayAdapter extends BaseAdapter {

        private final Context context;
        private final List<JSONObject> values;

        public TicketsArrayAdapter(Context context, List<JSONObject> values) {
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a new item_ticket row and fills in its title.
            View rowView = inflater.inflate(R.layout.item_ticket, parent, false);
            TextView titulo = (TextView) rowView.findViewById(R.id.tituloTicket);
            JSONObject object = values.get(position);
            // If "title" is missing, the error is printed and the row keeps the layout's default
            // text.
            try {
                titulo.setText(object.getString("title"));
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
            // Falls back to 0 when "id" is missing or not a number; for example {"id":7} gives 7,
            // while an object without "id" gives 0.
            long id = 0;
            try {
                id = values.get(position).getLong("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return id;
        }
    }

    /**
     * Fetches the tickets from the API and, when the callback arrives, builds a new adapter and
     * click listener each time, replacing the ones from any earlier load.
     */
    public void updateTickets() {
        TaxibleAPIClient.getTickets(new TaxibleJSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                try {
                    // Expects a response of the form {"data":{"tickets":[...]}}; if either key is
                    // missing, the whole update is abandoned and the list keeps its previous
                    // adapter.
                    final JSONArray ticketsArray = object.getJSONObject("data").getJSONArray("tickets");
                    Log.d("tickets", ticketsArray.toString());

                    final List<JSONObject> listTickets = new ArrayList<JSONObject>();
                    for (int i = 0; i < ticketsArray.length(); i++) {
                        try {
                            // Entries that are not objects are skipped, so the list can be shorter
                            // than the array; an array of three entries where one is a string
                            // gives two rows.
                            listTickets.add(ticketsArray.getJSONObject(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    TicketsArrayAdapter adapter = new TicketsArrayAdapter(TicketsActivity.this, listTickets);
                    ListView listview = (ListView) findViewById(R.id.listView);
                    listview.setAdapter(adapter);

                    // Añade la función onClick a cada Ticket cargado
                    listview.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            try {
                                // The click position indexes the adapter's list, which holds only
                                // the entries that parsed as objects.
                                final JSONObject selectedTicket = listTickets.get(position);

                                Log.d("tickets", "Selected ticket: " + selectedTicket.toString());

                                Intent intent = new Intent(TicketsActivity.this, MessagesActivity.class);
                                // getString turns a numeric id into text, so an id of 42 is passed
                                // as the string extra "42".
                                intent.putExtra("id", selectedTicket.getString("id"));
                                // The request code 200 is not checked on return; onActivityResult
                                // reloads for any code.
                                startActivityForResult(intent, 200);
                                // Called right after starting the activity so the enter animation
                                // replaces the default transition.
                                overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorString) {
                // Unlike the submit path, this alert uses a fixed "ERROR" title rather than a
                // string resource.
                mostrarAlerta("ERROR", errorString, new AlertHandler() {
                    public void onClose() {
                        // not used
                    }
                });
            }
        });
    }

    /**
     * Asks the input method to hide the keyboard for the window token of each form field, with no
     * flags.
     */
    public void hideKeyboard() {
        // Ocultar teclado
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText asunto = (EditText) findViewById(R.id.EditTextAsunto);
        imm.hideSoftInputFromWindow(asunto.getWindowToken(), 0);
        EditText descripcion = (EditText) findViewById(R.id.EditTextDescripcion);
        imm.hideSoftInputFromWindow(descripcion.getWindowToken(), 0);
    }

    /**
     * Chooses between two overlays; the handler is only ever called from the generic alert's close
     * button, never from the network banner.
     */
    public void mostrarAlerta(String tituloAlerta, String textoAlerta, final AlertHandler handler) {

        // textoAlerta must not be null, since equals is called on it; the exact text
        // "network_error" shows the banner, and the title and handler are then ignored.
        if (textoAlerta.equals("network_error")) {
            final LinearLayout alertaNetwork = (LinearLayout) findViewById(R.id.include_alerta_network);
            alertaNetwork.setVisibility(View.VISIBLE);

            // Tapping anywhere on the banner hides it; each call sets a new listener, replacing
            // the previous one.
            alertaNetwork.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alertaNetwork.setVisibility(View.GONE);
                }
            });
        } else {
            // The fonts are created again on every call, and the alert title uses the 500 weight
            // rather than the 700 used on the main screen.
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");
            Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-500.ttf");

            final LinearLayout alerta = (LinearLayout) findViewById(R.id.include_alerta);

            TextView titulo = (TextView) alerta.findViewById(R.id.tituloAlerta);
            TextView texto = (TextView) alerta.findViewById(R.id.textoAlerta);

            titulo.setText(tituloAlerta);
            titulo.setTypeface(fontBold);
            texto.setText(textoAlerta);
            texto.setTypeface(font);

            TextView textoBotonAceptar = (TextView) alerta.findViewById(R.id.textoBotonAceptar);
            textoBotonAceptar.setText(getResources().getString(R.string.close));
            textoBotonAceptar.setTypeface(fontBold);

            alerta.setVisibility(View.VISIBLE);

            LinearLayout botonAceptar = (LinearLayout) alerta.findViewById(R.id.botonAceptarAlerta);
            // The listener is replaced on each call, so only the handler from the latest alert
            // runs when the alert closes.
            botonAceptar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LinearLayout alerta = (LinearLayout) findViewById(R.id.include_alerta);
                    alerta.setVisibility(View.GONE);
                    // The overlay is hidden before onClose runs, so a handler that opens a new
                    // alert is not hidden straight away.
                    handler.onClose();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("tickets", "onActivityResult");
        updateTickets();
    }

    @Override
    public void finish() {
        super.finish();
        // Overriding finish means every exit, whether from the back button here or any other call
        // to finish, gets the same exit animation.
        overridePendingTransition(R.anim.animation_exit_enter, R.anim.animation_exit_leave);
    }
}
