/*
 * Feeds an expandable list from a list of section titles and a map from each title to a JSON array
 * of question objects: group positions index the titles, and child positions index that title's
 * array. Both kinds of row are inflated fresh on every call, using the light and medium weight
 * fonts loaded once in the constructor. Each question row wires its own click listener that flips
 * the answer between shown and gone. That state lives only in the row view, and the answer's
 * visibility comes back from the layout whenever the list rebuilds the row.
 */
package com.brimetra.taxible;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Frequently asked questions: one group per section title, and as children the section's questions,
 * each a JSON object with "question" and "answer". Tapping a question shows or hides its answer.
 */
public class AyudaAdapter extends BaseExpandableListAdapter {

	private final Context context;
	private final List<String> titulos;
	/**
	 * Keyed by the exact strings held in titulos, so a title with no entry here gets zero
	 * children.
	 */
	private final HashMap<String, JSONArray> items;
	private final Typeface font;
	private final Typeface fontBold;

	public AyudaAdapter(Context context, List<String> titulos, HashMap<String, JSONArray> items) {
		this.context = context;
		this.titulos = titulos;
		this.items = items;
		this.font = Typeface.createFromAsset(context.getAssets(), "fonts/MuseoSans-300.ttf");
		this.fontBold = Typeface.createFromAsset(context.getAssets(), "fonts/MuseoSans-500.ttf");
	}

	@Override
	public Object getGroup(int groupPosition) {
		return titulos.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return titulos.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// optJSONObject yields null for a position past the array's end or for an element that is
		// not an object, and getChildView then shows empty texts.
		return items.get(titulos.get(groupPosition)).optJSONObject(childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		JSONArray preguntas = items.get(titulos.get(groupPosition));
		return (preguntas != null) ? preguntas.length() : 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View rowparent = View.inflate(context, R.layout.item_ayuda_seccion, null);

		TextView seccion = (TextView) rowparent.findViewById(R.id.textoSeccionAyuda);
		seccion.setText(titulos.get(groupPosition));
		seccion.setTypeface(font);

		ImageView flecha = (ImageView) rowparent.findViewById(R.id.flechaSeccionAyuda);
		// The arrow follows the expanded state the list passes in, so it switches drawable each
		// time the group is opened or closed.
		if (isExpanded)
			flecha.setImageDrawable(context.getResources().getDrawable(R.drawable.flecha_cerrar));
		else
			flecha.setImageDrawable(context.getResources().getDrawable(R.drawable.flecha_abajo_blanca));

		return rowparent;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View rowparent = View.inflate(context, R.layout.item_ayuda_pregunta, null);

		JSONObject item = (JSONObject) getChild(groupPosition, childPosition);

		TextView pregunta = (TextView) rowparent.findViewById(R.id.textoPreguntaAyuda);
		final TextView respuesta = (TextView) rowparent.findViewById(R.id.textoRespuestaAyuda);
		pregunta.setText(item != null ? item.optString("question") : "");
		respuesta.setText(item != null ? item.optString("answer") : "");
		pregunta.setTypeface(fontBold);
		respuesta.setTypeface(font);

		pregunta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between VISIBLE and GONE rather than INVISIBLE, so the row shrinks back
				// to the question's height when the answer is hidden.
				respuesta.setVisibility(respuesta.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		return rowparent;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
