package com.brimetra.taxible;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/**
 * List of the passenger's recent journeys. Each item is a journey object with "address"
 * ("street, number\npostal code locality"), "latitude" and "longitude"; getItem gives the object.
 */
public class RecientesAdapter extends ArrayAdapter<JSONObject> {

	private final Context context;
	private final Typeface font;

	/**
	 * values backs getItem. The adapter shows exactly these objects.
	 */
	public RecientesAdapter(Context context, List<JSONObject> values) {
		super(context, R.layout.item_reciente, values);
		this.context = context;
		this.font = Typeface.createFromAsset(context.getAssets(), "fonts/MuseoSans-300.ttf");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.item_reciente, parent, false);
		TextView textoDireccion = (TextView) rowView.findViewById(R.id.textoDireccionReciente);
		TextView textoLocalidad = (TextView) rowView.findViewById(R.id.textoLocalidadReciente);

		// La direccion lleva la calle y la localidad en lineas separadas
		String[] lineas = getItem(position).optString("address").split("\n", 2);
		textoDireccion.setText(lineas[0]);
		// An address without a newline leaves the locality empty.
		textoLocalidad.setText(lineas.length > 1 ? lineas[1] : "");

		textoDireccion.setTypeface(font);
		textoLocalidad.setTypeface(font);
		return rowView;
	}
}
