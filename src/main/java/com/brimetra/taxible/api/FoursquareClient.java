/*
 * Searches for venues near a point through the Foursquare API, and hands either the parsed JSON
 * answer or the code "network_error" to a TaxibleJSONResponseHandler. Every call goes through one
 * static AsyncHttpClient.
 */
package com.brimetra.taxible.api;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Foursquare venue search. The whole answer goes to the handler, whose response.venues lists the venues.
 * The address and the credentials are settings (system properties).
 */
public class FoursquareClient {

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void getFoursquareVenues(LatLng latLng, final TaxibleJSONResponseHandler taxibleJSONResponseHandler){
        RequestParams params=new RequestParams();
        // Java prints doubles with a dot whatever the device locale, so 40.4 and -3.7 are sent as
        // "40.4,-3.7".
        params.put("ll", latLng.latitude+","+latLng.longitude);
        params.put("client_id", System.getProperty("taxible.foursquare.client_id", ""));
        params.put("client_secret", System.getProperty("taxible.foursquare.client_secret", ""));
        // The API version is today's date as yyyyMMdd; Locale.US keeps the digits ASCII on any
        // device locale.
        params.put("v", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        client.get(System.getProperty("taxible.foursquare.url", "https://api.foursquare.com/v2/")+"venues/search", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                taxibleJSONResponseHandler.onSuccess(response);
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                Log.d("foursquare", String.valueOf(errorResponse));
                taxibleJSONResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleJSONResponseHandler.onError("network_error");
            }
        });
    }
}
