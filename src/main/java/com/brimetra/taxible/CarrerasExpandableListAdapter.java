/*
 * Feeds an expandable list with a history of journeys grouped by month. refresh() clears both
 * lists and asks the API for the months that have history. For each month it adds one header and
 * one empty child list, then asks for that month's journeys and turns every JSON row into a
 * DatosCarrera with ready-made display strings. meses and carreras are parallel: group i's header
 * is meses.get(i) and its rows are carreras.get(i), and the view methods read both by position.
 * The constructor calls refresh(), so loading starts as soon as the adapter exists.
 */
package com.brimetra.taxible;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimetra.taxible.api.TaxibleAPIClient;
import com.brimetra.taxible.api.TaxibleJSONResponseHandler;
import com.brimetra.taxible.model.DatosCarrera;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarrerasExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Header texts, one per group, in the order the history response listed the months.
     */
    private ArrayList<String> meses = new ArrayList<String>();
    /**
     * Journey rows per group; its outer index must stay in step with meses, since both are read
     * with the same groupPosition.
     */
    List<List<DatosCarrera>> carreras = new ArrayList<List<DatosCarrera>>();
    /**
     * Lets the anonymous response handlers call notifyDataSetChanged on the adapter, because
     * inside them this refers to the handler.
     */
    private final CarrerasExpandableListAdapter adapter = this;
    private Activity activity;

    public CarrerasExpandableListAdapter(Activity activity) {
    	this.activity = activity;
    	refresh();
    }
    
	/**
	 * Reloads everything from the API asynchronously: callers get an empty list at once, and
	 * headers and rows appear as each response arrives.
	 */
	public void refresh() {
		
		Log.d("Carreras", "Refresh carreras");
		
		meses = new ArrayList<String>();
		carreras = new ArrayList<List<DatosCarrera>>();
		// Tells the view straight away that the old data is gone, so it stops drawing positions
		// that no longer exist in the new empty lists.
		notifyDataSetChanged();
		
		TaxibleAPIClient.obtenerHistorico(new TaxibleJSONResponseHandler() {
	        @Override public void onSuccess(JSONObject response) {
        	
        		try {
					JSONArray elementos = response.getJSONArray("data");
					
					for (int i = 0; i < elementos.length(); i++) {
						JSONObject row = elementos.getJSONObject(i);
						
						int month = row.getInt("month");
						int year = row.getInt("year");
						
						DateFormatSymbols symbols = new DateFormatSymbols();
				        String[] nombreMeses = symbols.getMonths();			
				        // month is 1-based while getMonths() is 0-based, so month 3 reads index 2;
				        // the name comes from the default locale and is upper-cased, then followed
				        // by a space and the year.
				        String nombreMes = nombreMeses[month-1];
				        meses.add(nombreMes.toUpperCase()+" "+year);
						
				        // Adds this group's empty child list before its request goes out, so
				        // getChildrenCount has an entry for the month while it is still loading.
				        carreras.add(new ArrayList<DatosCarrera>());
						// Copies the loop index into a final local so the inner handler adds its
						// rows to this month's group and no other.
						final int num = i;
						
						TaxibleAPIClient.obtenerHistoricoMonthYear(month, year, new TaxibleJSONResponseHandler() {
				            @Override public void onSuccess(JSONObject response) {
				            	try {
				    				JSONArray elementos = response.getJSONArray("data");
				    				
				    				Log.d("Journeys", elementos.toString());
				    				
									for (int i = 0; i < elementos.length(); i++) {
										JSONObject row = elementos.getJSONObject(i);
										
										DatosCarrera datos = new DatosCarrera();
										
										datos.setCalle(row.getString("origin"));
										// Distance arrives in metres and is shown in kilometres
										// with two decimals, padded to six characters in the
										// default locale, so 1234 gives 1.23 km. with two leading
										// spaces; zero or a negative value gives an empty string.
										if (row.getDouble("distance")>0)
											datos.setDistancia(String.format("%6.2f km.", row.getDouble("distance") / 1000));
										else
											datos.setDistancia("");
										
										String ts = row.getString("date_depart");
										
										// date_depart is parsed as year-month-day
										// hour:minute:second and rewritten as the day of the month
										// and 24-hour time; if parsing fails, the stack trace is
										// printed and setFecha is not called for this row.
										SimpleDateFormat sdf_in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										SimpleDateFormat sdf_out;
										try {
											Date d = sdf_in.parse(ts);
											sdf_out = new SimpleDateFormat("d");
											String dia = sdf_out.format(d);
											sdf_out = new SimpleDateFormat("HH:mm");
											String hora = sdf_out.format(d);
											datos.setFecha("Día "+dia+" a las "+hora);
										} catch (ParseException e) {
											e.printStackTrace();
										}

										// duration is in seconds and split into whole minutes and
										// leftover seconds, with no wrap into hours: 125 gives
										// 02:05 and 3725 gives 62:05. Zero gives an empty string,
										// which getChildView uses to leave out the clock part.
										int total = row.getInt("duration");
										int seconds = total % 60;
										int minutes = total / 60;
										if (minutes > 0 || seconds > 0)
											datos.setTiempo(String.format("%02d:%02d", minutes, seconds));
										else
											datos.setTiempo("");
										
										datos.setTaxista("Taxista: "+row.getString("driver"));
										// The price line, with the currency appended, is stored
										// through setTelefono and is what getChildView shows in
										// textViewDetalle2; a zero or negative price gives an
										// empty string.
										if (row.getDouble("price")>0)
											datos.setTelefono("Importe: "+String.format("%6.2f ", row.getDouble("price"))+row.getString("currency"));
										else
											datos.setTelefono("");
										datos.setEsResumen(false);
										
										carreras.get(num).add(datos);
									}
									
									// Redraws once per month response, after all of that month's
									// rows are in. A JSONException partway keeps the rows added
									// before it and skips this redraw.
									adapter.notifyDataSetChanged();
											
								} catch (JSONException e) {
									e.printStackTrace();
								}
				            }
				            @Override public void onError(String text) {
				            	Log.e("Carreras", "Error: " + text);        
				            }
				        });						
					}
				    // Shows the month headers once the loop has added them; their rows fill in
				    // later as each month's request answers. A bad row in the history response
				    // keeps the months added before it and skips this call.
				    adapter.notifyDataSetChanged();
							
				} catch (JSONException e) {
					e.printStackTrace();
				}        	
        	
	        }
	        @Override public void onError(String text) {
	        	Log.e("Carreras", "Error: " + text);
	        }
		});
	}
	
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return carreras.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Returns 0 instead of throwing when groupPosition has no child list, for example a position
     * asked for just after refresh() emptied the data.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
    	try {
    		return carreras.get(groupPosition).size();
    	}
    	catch(Exception e) {
    		return 0;
    	}
    }

    /**
     * Builds a plain full-width row 64 px high, with white text and a 36 px left inset.
     */
    public TextView getGenericView() {
        // Layout parameters for the ExpandableListView
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 64);
        TextView textView = new TextView(activity);
        textView.setLayoutParams(lp);
        // Center the text vertically
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.parseColor("#FFFFFF"));
        // Set the text starting position
        textView.setPadding(36, 0, 0, 0);
        return textView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
           boolean isLastChild, View convertView, ViewGroup parent) {
    	       	

    	// Inflates a new row on every call instead of reusing convertView, so each click listener
    	// below only ever sees the views of its own row.
    	View rowparent = View.inflate(activity, R.layout.item_carrera, null);
    	
    	TextView numero = (TextView) rowparent.findViewById(R.id.textViewNumero);
    	// Numbers rows from 1 within their month with at least two digits: position 0 shows #01
    	// and position 11 shows #12.
    	numero.setText("#"+String.format("%02d", childPosition+1));
    	
    	final LinearLayout carrera = (LinearLayout) rowparent.findViewById(R.id.linearItemCarrera);
		final LinearLayout detalle = (LinearLayout) rowparent.findViewById(R.id.linearItemDetalle);
		final ImageView flechaCarrera = (ImageView) rowparent.findViewById(R.id.flechaCarrera);
    	
    	TextView textViewCarrera1 = (TextView) rowparent.findViewById(R.id.textViewCarrera1);
    	// The clock symbol and the duration are appended only when getTiempo is non-empty, which
    	// means the journey had a positive duration.
    	if (!carreras.get(groupPosition).get(childPosition).getTiempo().equals(""))
    		textViewCarrera1.setText(carreras.get(groupPosition).get(childPosition).getFecha() + " " + carreras.get(groupPosition).get(childPosition).getDistancia() + "  ⌚ " + carreras.get(groupPosition).get(childPosition).getTiempo());
    	else 
    		textViewCarrera1.setText(carreras.get(groupPosition).get(childPosition).getFecha() + " " + carreras.get(groupPosition).get(childPosition).getDistancia());
    	
    	TextView textViewCarrera2 = (TextView) rowparent.findViewById(R.id.textViewCarrera2);
    	textViewCarrera2.setText(carreras.get(groupPosition).get(childPosition).getCalle());
    	
    	TextView textViewDetalle1 = (TextView) rowparent.findViewById(R.id.textViewDetalle1);
    	textViewDetalle1.setText(carreras.get(groupPosition).get(childPosition).getTaxista());

    	TextView textViewDetalle2 = (TextView) rowparent.findViewById(R.id.textViewDetalle2);
    	textViewDetalle2.setText(carreras.get(groupPosition).get(childPosition).getTelefono());

    	// Tapping the summary toggles the detail block between VISIBLE and GONE and swaps the
    	// arrow to match. The state lives only in this row's views, so a later getChildView call
    	// starts again from the layout's own state.
    	carrera.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View v) {
    	        if (detalle.getVisibility() == View.VISIBLE) {
    	        	detalle.setVisibility(View.GONE);
    	        	flechaCarrera.setImageDrawable(activity.getResources().getDrawable(R.drawable.flecha_abajo_gris));
    	        } else {
    	        	detalle.setVisibility(View.VISIBLE);
    	        	flechaCarrera.setImageDrawable(activity.getResources().getDrawable(R.drawable.flecha_cerrar_gris));
    	        }
    	    }
    	});
    	    	
        return rowparent;
    }

    @Override
    public Object getGroup(int groupPosition) {
      return meses.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
      return meses.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
    	
    	View rowparent = View.inflate(activity, R.layout.item_mes, null);
    	
    	TextView mes = (TextView ) rowparent.findViewById(R.id.textViewMes);
    	mes.setText(meses.get(groupPosition));
    	// Loads the typeface from assets on every header view, so the font file must exist under
    	// assets/fonts.
    	mes.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/MuseoSans-300.ttf"));
    	
		final ImageView flecha = (ImageView) rowparent.findViewById(R.id.flechaMes);
    	
    	// The arrow follows the expanded state that the list passes in on each redraw.
    	if (isExpanded)
    		flecha.setImageDrawable(activity.getResources().getDrawable(R.drawable.flecha_cerrar));
    	else
    		flecha.setImageDrawable(activity.getResources().getDrawable(R.drawable.flecha_abajo_blanca));
    	
        return rowparent;
    }

    /**
     * Ids are just positions, and refresh() swaps all the data, so they are not stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
}
