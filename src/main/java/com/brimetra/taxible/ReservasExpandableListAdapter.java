/*
 * Turns a list of reservation JSON objects into the groups and rows of an expandable list. refresh
 * sorts them by departure time, then fills two parallel lists: group titles in diasConReserva and
 * row data in reservas, where index i of one belongs to index i of the other. Pending digital
 * reservations form one leading group, and the rest are grouped by departure day, with today and
 * tomorrow shown by name. The adapter getters read those two lists, getGroupView draws each day
 * header, and getChildView draws each reservation with call and cancel buttons that hand work back
 * to the activity.
 */
package com.brimetra.taxible;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimetra.taxible.model.DatosCarrera;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ReservasExpandableListAdapter extends BaseExpandableListAdapter {

	private Activity activity;
	/**
	 * Group titles, one per group. Its size is the group count, so it must stay the same length as
	 * reservas.
	 */
	private ArrayList<String> diasConReserva = new ArrayList<String>();
	/**
	 * Rows for each group, in the same order as diasConReserva. Each inner list is filled in
	 * departure order.
	 */
	List<List<DatosCarrera>> reservas = new ArrayList<List<DatosCarrera>>();
	private final ReservasExpandableListAdapter adapter = this;

	public ReservasExpandableListAdapter(Activity a) {
		activity = a;
	}

	/**
	 * Sorts the given list in place, ascending by date_depart, and returns the same list. Elements
	 * must be JSONObject, since the comparator receives them as such. A missing key or a date not
	 * in yyyy-MM-dd HH:mm:ss form is caught and printed.
	 */
	public static ArrayList sortArray(ArrayList array){
	    //Sort the array
	    Collections.sort(array, new Comparator<JSONObject>() {
	        public int compare(JSONObject a, JSONObject b) {
	        	// A date that cannot be read counts as the epoch, so each reservation keeps one date
	        	Date datelid = new Date(0);
	    		Date daterid = new Date(0);
	    		try {
	    			
	    			String lid = a.getString("date_depart");
	    			String rid = b.getString("date_depart");
	    			
	    			datelid  = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(lid);
					daterid = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(rid);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
	            // Two unreadable dates compare as equal, and Collections.sort is stable, so they
	            // keep their relative order.
	            return datelid.compareTo(daterid);
	        }
	    });
	    return array;
	}
	
	/**
	 * Rebuilds both lists from scratch by assigning fresh lists, then notifies the list view. A
	 * reservation that lacks any key read below, or has an unreadable date, throws inside the try
	 * and is skipped alone.
	 */
	public void refresh(ArrayList arrayReservas) {

		diasConReserva = new ArrayList<String>();
		reservas = new ArrayList<List<DatosCarrera>>();
		
		arrayReservas = sortArray(arrayReservas);
		
		// Day of the last group opened by the second loop; starting empty means the first shown
		// reservation always opens a group. The array is sorted, so reservations of the same day
		// are adjacent and comparing with only the last day is enough.
		String fechaAnterior = "";

		// Makes sure the pending header is added at most once, and only when at least one pending
		// reservation exists.
		Boolean hayPendientes = false;
		//Primero procesamos todas las reservas pendientes
		for (int i = 0; i < arrayReservas.size(); i++) {
			
			try {

				JSONObject reserva = (JSONObject)arrayReservas.get(i);

				// Pending means status reserved on a digital radio. A reserved reservation on a
				// traditional radio is shown by the second loop instead, and any other status on a
				// digital radio appears in neither loop.
				if ( reserva.getString("status").equals("reserved") && reserva.getJSONObject("radio").getString("type").equals("digital") ) {
					
					if (!hayPendientes) {
						hayPendientes = true;
						diasConReserva.add(activity.getResources().getString(R.string.pending_reservations));
						reservas.add(new ArrayList<DatosCarrera>());
					}
					
					DatosCarrera datos = new DatosCarrera();
					datos.setCalle(reserva.getJSONObject("origin").getString("address"));
					datos.setLocalidad(reserva.getJSONObject("origin").getString("locality"));

					String fecha_reserva = reserva.getString("date_depart");

					Date date_reserva = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(fecha_reserva);
					
					String dia  = (new SimpleDateFormat("yyyy-MM-dd")).format(date_reserva);	    		
					String hora = (new SimpleDateFormat("HH:mm")).format(date_reserva);	    		

					// *** Agregar pedido a la lista:
					datos.setFecha(hora);
					datos.setDia(dia);
					datos.setIdentificador(reserva.getString("id"));
					datos.setPendiente(true);

					Log.d("reservas", "Add reserva pendiente: " + datos);
					// No day group exists yet during this loop, so the last group is the pending
					// one.
					reservas.get(reservas.size()-1).add(datos);

				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}


		//Agregamos todas las reservas NO pendientes
		for (int i = 0; i < arrayReservas.size(); i++) {
			
			try {

				JSONObject reserva = (JSONObject)arrayReservas.get(i);

				// Takes any accepted reservation, and any reservation on a traditional radio
				// whatever its status.
				if ( reserva.getString("status").equals("accepted") || reserva.getJSONObject("radio").getString("type").equals("traditional") ) {

					String fecha_reserva = reserva.getString("date_depart");

					Date date_reserva = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(fecha_reserva);
					
					String dia  = (new SimpleDateFormat("yyyy-MM-dd")).format(date_reserva);
					
					// For departures at 09:00 and 18:00 on one day and one more on the next day,
					// the first opens a group, the second joins it, and the third opens a second
					// group.
					if (!dia.equals(fechaAnterior)) {
						//Determinar si es hoy, mañana o en otro momento
						Date now = new Date();
						String hoy = (new SimpleDateFormat("yyyy-MM-dd")).format(now);

						Calendar c = Calendar.getInstance();
						c.setTime(now); 
						// Adding one day through Calendar rolls over month and year ends, so the
						// last day of a month yields the first day of the next.
						c.add(Calendar.DATE, 1);
						Date tomorrow = c.getTime();
						String manana = (new SimpleDateFormat("yyyy-MM-dd")).format(tomorrow);
						
						if (dia.equals(hoy)) {
							diasConReserva.add(activity.getResources().getString(R.string.today));
						} else if (dia.equals(manana)) {
							diasConReserva.add(activity.getResources().getString(R.string.tomorrow));
						} else {
							// Any day other than today or tomorrow is titled with its yyyy-MM-dd
							// string.
							diasConReserva.add(dia);
						}	
						fechaAnterior = dia;
						reservas.add(new ArrayList<DatosCarrera>());
					}
					
					String hora = (new SimpleDateFormat("HH:mm")).format(date_reserva);	    		

					DatosCarrera datos = new DatosCarrera();
					datos.setCalle(reserva.getJSONObject("origin").getString("address"));
					datos.setLocalidad(reserva.getJSONObject("origin").getString("locality"));

					datos.setFecha(hora);
					datos.setDia(dia);
					datos.setIdentificador(reserva.getString("id"));
					datos.setPendiente(false);
					// Digital reservations show the assigned driver's name and phone, so they need
					// a driver object. Traditional ones show the radio's own name and phone.
					if (reserva.getJSONObject("radio").getString("type").equals("digital")) {
						datos.setTaxista(reserva.getJSONObject("driver").getString("name"));
						datos.setTelefono(reserva.getJSONObject("driver").getString("phone"));
					} else {
						datos.setTaxista(reserva.getJSONObject("radio").getString("name"));
						datos.setTelefono(reserva.getJSONObject("radio").getString("phone"));						
					}
					
					//Si es distinto se agrega (sino se coloca a continuacion del ultimo)
					Log.d("reservas", "Add reserva: " + datos);
					// Adds the row to the group opened for this day, which is always the last
					// group.
					reservas.get(reservas.size()-1).add(datos);

				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		System.out.println("Dias con reserva -> " + diasConReserva);

		notifyDataSetChanged();

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Throws IndexOutOfBoundsException for positions outside the current lists.
		return reservas.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions, so hasStableIds() returns false.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int cantidad = 0;
		try {
			// An out-of-range group position yields 0 instead of an exception.
			cantidad = reservas.get(groupPosition).size();
		} catch (Exception e) {}

		return cantidad;
	}

	// Builds a plain white TextView row for a list.
	public TextView getGenericView() {
		// Full parent width and a fixed 64-pixel height. The 36 padding below is also in pixels.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 64);
		TextView textView = new TextView(activity);
		textView.setLayoutParams(layoutParams);
		// centre the text vertically
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		// set the text color
		textView.setTextColor(Color.parseColor("#FFFFFF"));
		// set the text padding
		textView.setPadding(36, 0, 0, 0);
		return textView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View rowview, ViewGroup parent) {
		
		// Inflates a new row on every call and ignores the recycled rowview, so no listener or
		// visibility carries over from an earlier row.
		View rowparent = View.inflate(activity, R.layout.item_reserva, null);
		
		TextView horaReserva = (TextView) rowparent.findViewById(R.id.textViewHoraReserva);
		horaReserva.setText(reservas.get(groupPosition).get(childPosition).getFecha());
		
		TextView diaReserva = (TextView) rowparent.findViewById(R.id.textViewFechaReserva);
		diaReserva.setText(reservas.get(groupPosition).get(childPosition).getDia());
		
		TextView direccion = (TextView) rowparent.findViewById(R.id.textViewDireccionReserva);
		direccion.setText(reservas.get(groupPosition).get(childPosition).getCalle());
		
		TextView localidad = (TextView) rowparent.findViewById(R.id.textViewLocalidadReserva);
		localidad.setText(reservas.get(groupPosition).get(childPosition).getLocalidad());
		
		// The row's reservation is kept, so a refresh before a tap cannot point the buttons at another one
		final DatosCarrera reserva = reservas.get(groupPosition).get(childPosition);
		LinearLayout taxistaReserva = (LinearLayout) rowparent.findViewById(R.id.taxistaReserva);
		// Pending rows have no driver yet, so the driver block is hidden and the call button gets
		// no listener.
		if (reservas.get(groupPosition).get(childPosition).getPendiente()) {

			taxistaReserva.setVisibility(View.GONE);
			
		} else {

			taxistaReserva.setVisibility(View.VISIBLE);

			TextView nombreTaxista = (TextView) rowparent.findViewById(R.id.nombreTaxista);
			nombreTaxista.setText(reservas.get(groupPosition).get(childPosition).getTaxista());

			LinearLayout botonLlamar = (LinearLayout) rowparent.findViewById(R.id.botonLlamar);
			botonLlamar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// ACTION_CALL dials directly, which the platform allows only with the
					// call-phone permission.
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + reserva.getTelefono()));
					activity.startActivity(callIntent);
				}
			});					

		}		
		

		// The cancel button is wired for both pending and confirmed rows.
		LinearLayout botonCancelar = (LinearLayout) rowparent.findViewById(R.id.botonItemCancelarReserva);
	    botonCancelar.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				// Cancellation goes to the hosting activity by id. The cast requires it to be a
				// MainActivity, and otherwise a ClassCastException is thrown at tap time.
				Log.d("reservations", "cancel reservation");
				((MainActivity)activity).requestCancelation( reserva.getIdentificador() );
	        }
	    });

		return rowparent;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return diasConReserva.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return diasConReserva.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		// Inflates a new header each time and ignores convertView.
		View rowparent = View.inflate(activity, R.layout.item_mes, null);
		
		TextView mes = (TextView) rowparent.findViewById(R.id.textViewMes);
		mes.setText(diasConReserva.get(groupPosition));

		ImageView flecha = (ImageView) rowparent.findViewById(R.id.flechaMes);
		// The arrow follows the expansion state the list passes in, so it changes as the group
		// opens and closes.
		if (isExpanded) {
			flecha.setImageDrawable(activity.getResources().getDrawable(R.drawable.flecha_cerrar));
		} else {
			flecha.setImageDrawable(activity.getResources().getDrawable(R.drawable.flecha_abajo_blanca));
		}
		
		return rowparent;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows are not selectable as a whole; the buttons inside each row handle taps.
		return false;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

}
