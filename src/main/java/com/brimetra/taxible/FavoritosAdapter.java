/*
 * Builds one list row per saved favorite, showing its address split into street and locality, and
 * turns horizontal gestures on a row into either a selection or showing or hiding that row's
 * delete button. One touch listener is shared by every row. It stores the press x and the latest
 * move x in adapter fields. On release it hands the row and its position, read from the view tag,
 * to calcuateDifference and then resets those fields. Subclasses supply onDelete, which gets the
 * favorite's id string, and onResultSelected, which gets its coordinates.
 */
package com.brimetra.taxible;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FavoritosAdapter extends BaseAdapter {
	
    private final Context context;
    private final List<JSONObject> values;
    private final Activity activity;
    private int action_down_x = 0;
    private int action_up_x = 0;
    /**
     * A single instance is attached to every row, so the gesture fields above are shared across
     * rows and describe only the touch in progress.
     */
    private MyTouchListener mOnTouchListener;
    private int difference = 0;
    
    public abstract void onDelete(String id);
    public abstract void onResultSelected(LatLng direccion);

    public FavoritosAdapter(Activity activity, Context context, List<JSONObject> values) {
      this.context = context;
      this.values = values;
      this.activity = activity;
      this.mOnTouchListener = new MyTouchListener();
    }
    
    // A near-zero horizontal movement is a tap; a longer swipe shows or hides the delete button
    private void calcuateDifference(final View view, final int position){
		  activity.runOnUiThread(new Runnable() {
	          @Override
	          public void run() {
	        	  // Difference is press x minus current x. Values from -4 to 4 count as a tap, so
	        	  // a release with no move event (difference still 0 after the last reset) selects
	        	  // the row. Magnitudes from 5 to 25 do nothing.
	        	  if ( (difference>-5) && (difference<5)) {
	        		  JSONObject direccion = values.get(position);
					try {
						onResultSelected(new LatLng(direccion.getDouble("latitude"),direccion.getDouble("longitude")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        	  } else {
	        		  // Example: press at 300 and move to 260 gives 40, a leftward swipe that
	        		  // reveals the button. A rightward swipe of the same length gives -40 and
	        		  // hides it.
	        		  if(difference>25) {
	        			  LinearLayout boton = (LinearLayout) view.findViewById(R.id.botonEliminar);
	        			  boton.setVisibility(View.VISIBLE);
	        			  boton.startAnimation(AnimationUtils.loadAnimation(activity,R.anim.aparece));
	        		  }
	        		  if(difference<-25) {
	        			  LinearLayout boton = (LinearLayout) view.findViewById(R.id.botonEliminar);
	        			  boton.setVisibility(View.GONE);
	        			  boton.startAnimation(AnimationUtils.loadAnimation(activity,R.anim.desaparece_r));
	        		  }
	        	  }
	          }
		  });
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Each call inflates a fresh row, so the delete button always starts in its layout default
      // state.
      final View rowView = inflater.inflate(R.layout.item_favorito, parent, false);
      final JSONObject favorito = values.get(position);
      TextView textoDireccionReciente = (TextView) rowView.findViewById(R.id.textoDireccionReciente);
      TextView textoLocalidadReciente = (TextView) rowView.findViewById(R.id.textoLocalidadReciente);
      try {
    	  String[] str_array;
    	  // The address holds the street and locality on separate lines; without a newline,
    	  // the locality is left empty.
    	  str_array = favorito.getString("address").split("\n");
          String calle = str_array[0];
          String localidad = str_array.length > 1 ? str_array[1] : "";
		  
		  textoDireccionReciente.setText(calle);
		  textoLocalidadReciente.setText(localidad);
      } catch (JSONException e) {
    	  e.printStackTrace();
      }
      LinearLayout boton = (LinearLayout) rowView.findViewById(R.id.botonEliminar);
      boton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The id is read when the button is clicked, from the JSON object captured for
					// this row.
					onDelete(favorito.getString("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
      // The position tag is read back by the touch listener to know which favorite was touched.
      rowView.setTag(position);
      rowView.setOnTouchListener(mOnTouchListener);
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
		// Returns 0 when the object has no numeric "id".
		long id = 0;
		try {
			id = values.get(position).getLong("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}
    
    class MyTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
		    int action = motionEvent.getAction();

		    // Relies on the Integer tag set in getView; unboxing fails if a view without that tag
		    // uses this listener.
		    final int position = (int) view.getTag();

		    switch (action) {
		        case MotionEvent.ACTION_DOWN:
		            action_down_x = (int) motionEvent.getX();
		            break;
		        case MotionEvent.ACTION_MOVE:
		            action_up_x = (int) motionEvent.getX();
		            // Only the last move event counts, so the result reflects where the finger
		            // ended, not the largest distance reached.
		            difference = action_down_x - action_up_x;
		            break;
		        case MotionEvent.ACTION_UP:
		            calcuateDifference(view, position);
		            // Reset after evaluation so the next gesture starts from a zero difference.
		            action_down_x = 0;
		            action_up_x = 0;
		            difference = 0;
		            break;
		        default:
		            break;
		   }

		   // Consuming every event keeps the move and up events of the same gesture coming to this
		   // row.
		   return true;
		}
    }
  }
