/*
 * Lets the user choose the country for a phone prefix. onCreate fills _paises with the ISO codes
 * known to Iso2Phone that have a drawable, and sorts them by country name before the adapter is
 * attached. The adapter and the item click read that same list by position, so a row maps to the
 * same code in both. A pick goes back to the caller as RESULT_OK, while the back arrow finishes
 * with no result set.
 */
package com.brimetra.taxible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimetra.taxible.model.Iso2Phone;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Picks the country of the phone prefix: returns RESULT_OK with the ISO code in the extra "elegido".
 */
public class PrefijosActivity extends Activity {

	List<String> _paises = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prefijos);

		Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-700.ttf");
		TextView titulo = (TextView) findViewById(R.id.titulo);
		titulo.setTypeface(fontBold);

		ImageView botonVolver = (ImageView) findViewById(R.id.botonVolver);
		botonVolver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Solo los paises con bandera: quien recibe el codigo muestra su bandera
		for (String iso : Iso2Phone.getAll().keySet()) {
			// bandera gives 0 when no drawable is named after the lowercased code, and such codes
			// stay out of the list.
			if (bandera(iso) != 0) _paises.add(iso);
		}
		// Collator orders names by the rules of the default locale, so accented names sort next to
		// their plain letters instead of after Z, where a raw String compare would put them.
		final Collator collator = Collator.getInstance();
		Collections.sort(_paises, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return collator.compare(nombre(a), nombre(b));
			}
		});

		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new PrefijosAdapter(this));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("elegido", _paises.get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	static String nombre(String iso) {
		// An empty language with the ISO code as region gives the country's name in the device's
		// language, e.g. "ES" on an English device gives "Spain".
		return new Locale("", iso).getDisplayCountry();
	}

	int bandera(String iso) {
		return getResources().getIdentifier(iso.toLowerCase(Locale.ENGLISH), "drawable", getPackageName());
	}

	public class PrefijosAdapter extends BaseAdapter {
		private final Context context;
		private final Typeface font;

		public PrefijosAdapter(Context context) {
			this.context = context;
			this.font = Typeface.createFromAsset(context.getAssets(), "fonts/MuseoSans-300.ttf");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.item_prefijo, parent, false);
			String iso = _paises.get(position);

			((ImageView) rowView.findViewById(R.id.banderaPais)).setImageResource(bandera(iso));
			TextView nombrePais = (TextView) rowView.findViewById(R.id.nombrePais);
			nombrePais.setText(nombre(iso));
			nombrePais.setTypeface(font);
			TextView prefijoPais = (TextView) rowView.findViewById(R.id.prefijoPais);
			prefijoPais.setText(Iso2Phone.getPhone(iso));
			prefijoPais.setTypeface(font);
			return rowView;
		}

		@Override
		public int getCount() {
			return _paises.size();
		}

		@Override
		public Object getItem(int position) {
			return _paises.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish, so the exit animation plays both for the back arrow and after a
		// pick, since both end here.
		overridePendingTransition(R.anim.animation_exit_enter, R.anim.animation_exit_leave);
	}
}
