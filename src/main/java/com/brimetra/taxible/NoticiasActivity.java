/*
 * Lists news items from TaxibleAPIClient's static news array, showing title, body and date in each
 * row. onCreate copies the JSON objects from that array into a list once and passes the list to
 * the adapter. No request is made here, so the screen shows what was loaded before it opened, or
 * an empty list when the array is null. The back image finishes with the exit animation.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimetra.taxible.api.TaxibleAPIClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticiasActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_noticias);

		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/MuseoSans-500.ttf");
		Typeface fontBold = Typeface.createFromAsset(getAssets(),
				"fonts/MuseoSans-700.ttf");

		TextView textoTituloNoticias = (TextView) findViewById(R.id.textoTituloNoticias);
		textoTituloNoticias.setTypeface(font);

		TextView textoTituloNoticiasDriver = (TextView) findViewById(R.id.textoTituloNoticiasDriver);
		textoTituloNoticiasDriver.setTypeface(font);

		ImageView botonVolver = (ImageView) findViewById(R.id.botonVolver);
		botonVolver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();

			}
		});

		List<JSONObject> listNoticias = new ArrayList<JSONObject>();

		// A null cache produces an empty list instead of an error; get_noticias is read again on
		// each step of the loop.
		if (TaxibleAPIClient.get_noticias() != null) {
			for (int i = 0; i < TaxibleAPIClient.get_noticias().length(); i++) {
				try {
					listNoticias.add(TaxibleAPIClient.get_noticias()
							.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// The adapter is given the copied list, so rows keep the cache's order minus any skipped
		// entries.
		NoticiasArrayAdapter adapter = new NoticiasArrayAdapter(this,
				listNoticias);
		final ListView listview = (ListView) findViewById(R.id.listView);
		listview.setAdapter(adapter);

	}

	/**
	 * Every method reads the list copied in onCreate, so later changes to the shared cache and its
	 * non-object entries do not reach the rows.
	 */
	public class NoticiasArrayAdapter extends BaseAdapter {

		private final Context context;
		private final List<JSONObject> values;

		public NoticiasArrayAdapter(Context context, List<JSONObject> values) {
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// No view recycling: every call inflates a new row, and convertView is ignored.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View rowView = inflater.inflate(R.layout.item_noticia, parent,
					false);
			TextView titulo = (TextView) rowView
					.findViewById(R.id.tituloNoticia);
			TextView cuerpo = (TextView) rowView
					.findViewById(R.id.cuerpoNoticia);
			TextView fecha = (TextView) rowView.findViewById(R.id.fechaNoticia);

			JSONObject noticia = values.get(position);
			Log.d("news", noticia.toString());
			// A missing key stops the remaining setters: a missing "body" leaves title and date
			// blank, while a missing "date" still shows body and title.
			try {

				cuerpo.setText(noticia.getString("body"));
				titulo.setText(noticia.getString("title"));
				fecha.setText(noticia.getString("date"));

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
			long returnValue = 0;
			try {
				// A missing id gives 0.
				returnValue = values.get(position).getLong("id");
			} catch (JSONException e) {
				e.printStackTrace();
				returnValue = 0;
			}
			return returnValue;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Applies the exit animation pair to every call to finish on this screen.
		overridePendingTransition(R.anim.animation_exit_enter,
				R.anim.animation_exit_leave);
	}
}
