/*
 * Wraps the passenger side of a ride-booking backend. Static methods build RequestParams, send
 * them through one shared AsyncHttpClient to paths under BASE_URL, and turn each JSON reply into a
 * success or error callback on a handler the caller supplies. Almost every reply is judged the
 * same way: a status of success means success; otherwise the reply's response string becomes the
 * error code; a transport failure or a missing JSON key becomes network_error. A second group
 * attaches Firebase value listeners to journey and driver nodes and keeps them in static fields,
 * so logout can detach them. State is shared across calls: getPassenger records the user id that
 * sendCorporateCode later sends, and getNews caches the news array that get_noticias returns.
 */
package com.brimetra.taxible.api;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxibleAPIClient {
    /**
     * Passenger id, empty until getPassenger succeeds. sendCorporateCode sends whatever value this
     * holds at call time, so calling it before getPassenger sends an empty passenger_id.
     */
    static String _userId="";
    /**
     * Registry of reservation listeners. Each entry is a JSONObject with the keys firebase,
     * listener and id. startListeningReservationWithId adds entries and skips duplicate ids,
     * stopListeningReservationWithId removes one entry, and stopListeningAllReservations empties
     * the list.
     */
    static List<JSONObject>  _arrayFirebaseReservations=new ArrayList<JSONObject>();
    /**
     * News array from the last successful getNews, or null until one succeeds. get_noticias
     * returns it as is.
     */
    static JSONArray _noticias=null;

    /**
     * Read once at class load from the taxible.api.url system property, with a built-in default.
     * getAbsoluteUrl concatenates relative paths directly, so the base ends with a slash and the
     * paths start without one.
     */
    private static final String BASE_URL = System.getProperty("taxible.api.url", "https://api.cabapp.example/v2/");

    /**
     * One client instance sends every HTTP request this class makes, whether through get or post.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    static Firebase _firebaseReservationInvitations;
    static ValueEventListener _firebaseReservationInvitationsListener;
    /**
     * Reference and listener for the current journey node. startListeningCurrentJourney sets them
     * and stopListeningCurrentJourney reads them. Only the most recently started pair is kept.
     */
    static Firebase _firebaseCurrentJourney;
    static ValueEventListener _firebaseCurrentJourneyListener;
    /**
     * Reference and listener for the driver's coordinates node, kept in the same way as the
     * current journey pair and detached by stopListeningDriverLocation.
     */
    static Firebase _firebaseDriverLocation;
    static ValueEventListener _firebaseDriverLocationListener;

    /**
     * Sends params as a GET query on the absolute URL and returns at once. The handler's callbacks
     * fire later, when the reply arrives or the request fails.
     */
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Sends params as a POST body. Only login, addPassenger and editPassenger use this. Every
     * other call, including ones that create or delete data, goes through get.
     */
    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Plain string concatenation with no slash handling. For example, auth/login becomes BASE_URL
     * followed directly by auth/login.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    /**
     * Asks the server to restore the password for the given email. The handler gets onSuccess with
     * no data, or onError with the server's response code.
     */
    public static void restablecerPassword(String user, final TaxibleResponseHandler taxibleResponseHandler){
        RequestParams params=new RequestParams();
        params.put("email", user);
        get("auth/restorepass", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("api", response.toString());
                try {
                    // getString throws JSONException when status or response is missing. The catch
                    // turns that into network_error, so a malformed body reaches the caller
                    // looking like a connection failure.
                    if (response.getString("status").equals("success")){
                        taxibleResponseHandler.onSuccess();
                    }else{
                        taxibleResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    taxibleResponseHandler.onError("network_error");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                Log.d("api", String.valueOf(errorResponse));
                taxibleResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Logs in with email, password and device id. The handler learns the final outcome only after
     * any automatic logout-and-retry has run.
     */
    public static void login(final String user, final String password, final String deviceId, final TaxibleResponseHandler taxibleResponseHandler){
        RequestParams params=new RequestParams();
        params.put("email", user);
        params.put("password", password);
        params.put("device_id", deviceId);
        Log.d("api", "DEVICE_ID: "+deviceId);
        post("auth/login", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("api", response.toString());
                try {
                    if (response.getString("status").equals("success")){
                        // A success status alone is not enough: only the U_Passengers role is
                        // accepted. Any other role is reported through onError with the reply's
                        // response text, even though the server said success.
                        if (response.getJSONObject("data").getString("role").equals("U_Passengers")){
                            taxibleResponseHandler.onSuccess();
                        }else{
                            taxibleResponseHandler.onError(response.getString("response"));
                        }
                    }else if (response.getString("response").equals("logged_yet") || response.getString("response").equals("logged")){
                        //Logout and then new login
                        logout(new TaxibleResponseHandler(){
                            @Override
                            public void onSuccess() {
                                login(user, password, deviceId, taxibleResponseHandler);
                            }

                            @Override
                            public void onError(String errorString) {
                                Log.d("api", errorString);
                                taxibleResponseHandler.onError(errorString);
                            }
                        });
                    }else{
                        taxibleResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    taxibleResponseHandler.onError("network_error");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Ends the server session. On success it also detaches every Firebase listener this class
     * holds before it reports back.
     */
    public static void logout(final TaxibleResponseHandler taxibleResponseHandler){
        RequestParams params=new RequestParams();

        get("auth/logout", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("api", response.toString());
                try {
                    if (response.getString("status").equals("success")){
                        // Listeners are stopped before onSuccess, so code run from the callback,
                        // such as login's retry, starts with no listeners left over from the
                        // previous session.
                        stopListeningAllReservations();
                        stopListeningCurrentJourney();
                        stopListeningDriverLocation();
                        taxibleResponseHandler.onSuccess();
                    }else{
                        // not_logged counts as success so that login's logout-then-retry can go
                        // on. On this path the listeners are not stopped.
                        if (response.getString("response").equals("not_logged")) {
                            taxibleResponseHandler.onSuccess();
                        }else {
                            taxibleResponseHandler.onError(response.getString("response"));
                        }
                    }
                } catch (JSONException e) {
                    taxibleResponseHandler.onError("network_error");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Registers a new passenger by POST. Besides the profile fields it sends the device model, a
     * fixed os value and the device id. prefijo must be non-null because replace is called on it.
     */
    public static void addPassenger(String nombre, String apellidos, String movil, String email, String password, String prefijo, String deviceId, final TaxibleResponseHandler taxibleResponseHandler){
        RequestParams params=new RequestParams();
        params.put("name", nombre);
        params.put("surname", apellidos);
        params.put("phone", movil);
        params.put("email", email);
        params.put("password", password);
        // replace drops every plus sign, so a prefix of +44 is sent as 44.
        params.put("prefix", prefijo.replace("+", ""));
        params.put("device_model", getDeviceName());
        params.put("os", "android");
        params.put("device_id", deviceId);

        post("passengers/add", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("api", response.toString());
                try {
                    if (response.getString("status").equals("success")){
                        taxibleResponseHandler.onSuccess();
                    }else{
                        taxibleResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    taxibleResponseHandler.onError("network_error");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Updates the passenger profile with the same six fields as addPassenger, minus the device
     * fields. prefijo again has its plus signs stripped and must be non-null.
     */
    public static void editPassenger(String nombre, String apellidos, String movil, String email, String password, String prefijo, final TaxibleResponseHandler taxibleResponseHandler){
        RequestParams params=new RequestParams();
        params.put("name", nombre);
        params.put("surname", apellidos);
        params.put("phone", movil);
        params.put("email", email);
        params.put("password", password);
        params.put("prefix", prefijo.replace("+", ""));

        post("passengers/edit", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("api", response.toString());
                try {
                    if (response.getString("status").equals("success")){
                        taxibleResponseHandler.onSuccess();
                    }else{
                        taxibleResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    taxibleResponseHandler.onError("network_error");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Fetches the passenger profile. On success it stores the profile id in _userId and then hands
     * the whole reply to the caller.
     */
    public static void getPassenger(final TaxibleJSONResponseHandler taxibleJSONResponseHandler){
        RequestParams params=new RequestParams();
        get("passengers/get", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("api", response.toString());
                try {
                    if (response.getString("status").equals("success")){
                        // Reads data.passenger_profile.id. If any level is missing, JSONException
                        // leaves _userId unchanged and the caller gets network_error. _userId is
                        // set before the handler runs, so the callback already sees the new id.
                        _userId=response.getJSONObject("data").getJSONObject("passenger_profile").getString("id");
                        Log.d("API", "User ID "+_userId);
                        taxibleJSONResponseHandler.onSuccess(response);
                    }else{
                        taxibleJSONResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    taxibleJSONResponseHandler.onError("network_error");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleJSONResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleJSONResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Registers a push token with the backend. Nothing is reported back and the outcome is only
     * logged. device_type is always a.
     */
    public static void addTokenPush(String token){
        RequestParams params=new RequestParams();
        params.put("token", token);
        params.put("device_type", "a");
        Log.d("api", "addTokenPush "+params);

        get("auth/add_tokenpush", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        Log.d("api", "Token sended");
                    }else{
                        Log.d("api", "Token error: "+response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("api", "Token error: network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                Log.d("api", "Token error: network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                Log.d("api", "Token error: network_error");
            }
        });
    }

    /**
     * Removes a push token. Like addTokenPush, it only logs the outcome.
     */
    public static void deleteTokenPush(final String token){
        RequestParams params=new RequestParams();
        params.put("token", token);

        get("auth/del_tokenpush", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        Log.d("api", "Token deleted");
                    }else{
                        Log.d("api", "Token error: "+response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("api", "Token error: network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                Log.d("api", "Token error: network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                Log.d("api", "Token error: network_error");
            }
        });
    }

    /**
     * Fetches the passenger's last journeys. On success the whole reply object, status included,
     * goes to the handler.
     */
    public static void getLastJourneys(final TaxibleJSONResponseHandler taxibleJSONResponseHandler){
        RequestParams params=new RequestParams();

        get("passengers/last_journeys", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleJSONResponseHandler.onSuccess(response);
                    }else{
                        taxibleJSONResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleJSONResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleJSONResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleJSONResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Lists the saved favourite places and passes the full reply to the handler.
     */
    public static void listFavourites(final TaxibleJSONResponseHandler taxibleJSONResponseHandler){
        RequestParams params=new RequestParams();

        get("passengers/list_favourites", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleJSONResponseHandler.onSuccess(response);
                    }else{
                        taxibleJSONResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleJSONResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleJSONResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleJSONResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Saves a favourite with its address and coordinates, all sent as strings in the query of a
     * GET. The handler gets only success or an error code.
     */
    public static void addFavourite(final String address, String latitude, String longitude, final TaxibleResponseHandler taxibleResponseHandler){
        RequestParams params=new RequestParams();
        params.put("address", address);
        params.put("latitude", latitude);
        params.put("longitude", longitude);

        get("passengers/add_favourite", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleResponseHandler.onSuccess();
                    }else{
                        taxibleResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Deletes the favourite with the given id. Success carries no data.
     */
    public static void deleteFavourite(String id, final TaxibleResponseHandler taxibleResponseHandler){
        RequestParams params=new RequestParams();
        params.put("id", id);

        get("passengers/del_favourite", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleResponseHandler.onSuccess();
                    }else{
                        taxibleResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Fetches per-month journey counts. The request carries the device's whole-hour UTC offset
     * from getOffset.
     */
    public static void obtenerHistorico(final TaxibleJSONResponseHandler taxibleJSONResponseHandler){
        RequestParams params=new RequestParams();
        params.put("offset", getOffset());
        get("passengers/count_by_months", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleJSONResponseHandler.onSuccess(response);
                    }else{
                        taxibleJSONResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleJSONResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleJSONResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleJSONResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Fetches the journeys for one month. month and year are sent as decimal strings with no range
     * check, so invalid values reach the server as given.
     */
    public static void obtenerHistoricoMonthYear(int month, int year, final TaxibleJSONResponseHandler taxibleJSONResponseHandler){
        RequestParams params=new RequestParams();
        params.put("offset", getOffset());
        params.put("month", String.valueOf(month));
        params.put("year", String.valueOf(year));
        get("passengers/journeys_by_month", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleJSONResponseHandler.onSuccess(response);
                    }else{
                        taxibleJSONResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleJSONResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleJSONResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleJSONResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Opens a support ticket with a title and text, plus the UTC offset.
     */
    public static void addTicket(String email, String title, String text, final TaxibleResponseHandler taxibleResponseHandler){
        RequestParams params=new RequestParams();
        params.put("offset", getOffset());
        // An empty email is left out of the request entirely. email must be non-null, since equals
        // is called on it.
        if (!email.equals("")){
            params.put("email", email);
        }
        params.put("title", title);
        params.put("text", text);
        get("tickets/add", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleResponseHandler.onSuccess();
                    }else{
                        taxibleResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Fetches ticket notifications and passes the whole reply to the handler.
     */
    public static void ticketsNotifications(final TaxibleJSONResponseHandler taxibleJSONResponseHandler){
        RequestParams params=new RequestParams();
        get("tickets/notifications", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleJSONResponseHandler.onSuccess(response);
                    }else{
                        taxibleJSONResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleJSONResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleJSONResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleJSONResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Lists the passenger's open tickets from tickets/list_opened.
     */
    public static void getTickets(final TaxibleJSONResponseHandler taxibleJSONResponseHandler){
        RequestParams params=new RequestParams();
        get("tickets/list_opened", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleJSONResponseHandler.onSuccess(response);
                    }else{
                        taxibleJSONResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleJSONResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleJSONResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleJSONResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Closes a ticket. The id is sent under the name ticket_id.
     */
    public static void closeTicket(String id, final TaxibleResponseHandler taxibleResponseHandler){
        RequestParams params=new RequestParams();
        params.put("ticket_id", id);
        get("tickets/close", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleResponseHandler.onSuccess();
                    }else{
                        taxibleResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Adds a reply message to a ticket, sent with the ticket id, the text and the UTC offset.
     */
    public static void respondWithMessage(String id, String text, final TaxibleResponseHandler taxibleResponseHandler){
        RequestParams params=new RequestParams();
        params.put("ticket_id", id);
        params.put("text", text);
        params.put("offset", getOffset());
        get("tickets/respond", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleResponseHandler.onSuccess();
                    }else{
                        taxibleResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Lists the messages of one ticket, sent with its id and the UTC offset.
     */
    public static void getMessages(String id, final TaxibleJSONResponseHandler taxibleJSONResponseHandler){
        RequestParams params=new RequestParams();
        params.put("ticket_id", id);
        params.put("offset", getOffset());
        get("tickets/list_messages", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleJSONResponseHandler.onSuccess(response);
                    }else{
                        taxibleJSONResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleJSONResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleJSONResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleJSONResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Fetches every FAQ entry, sent with the UTC offset, and passes the full reply to the handler.
     */
    public static void getFaqs(final TaxibleJSONResponseHandler taxibleJSONResponseHandler){
        RequestParams params=new RequestParams();
        params.put("offset", getOffset());
        get("faqs/list_all", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleJSONResponseHandler.onSuccess(response);
                    }else{
                        taxibleJSONResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleJSONResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleJSONResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleJSONResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Downloads the news list, caches it, and reports how many items are newer than the last id
     * recorded in default SharedPreferences. The caller gets a count, not the news itself.
     */
    public static void getNews(final Context context, final TaxibleJSONResponseHandler taxibleJSONResponseHandler){
        RequestParams params=new RequestParams();
        params.put("offset", getOffset());
        get("news/list_news", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        // The array is cached before the counting loop, so get_noticias returns it
                        // even if a later lookup in the loop throws.
                        _noticias=response.getJSONObject("data").getJSONArray("news");//Guardo las noticias para mostrarlas posteriormente
                        String identifier="ultimaNoticia";

                        // -1 is the value used when no id has been stored yet, meaning this device
                        // has recorded no news before.
                        long idUltimaNoticiaLeida=PreferenceManager.getDefaultSharedPreferences(context).getLong(identifier, -1);
                        int numNoticiasNuevas=0;
                        long idUltimaNoticia=idUltimaNoticiaLeida;
                        for (int i = 0; i < _noticias.length(); i++) {
                            long idNoticia=_noticias.getJSONObject(i).getLong("id");
                            // On the first run nothing counts as new, though the highest id is
                            // still stored. For example, with nothing stored and ids 5 and 7, the
                            // count stays 0 and 7 is saved.
                            if (idUltimaNoticiaLeida!=-1 && idNoticia>idUltimaNoticiaLeida){
                                numNoticiasNuevas++;
                            }
                            // Tracks the maximum id whatever the order of the array, starting from
                            // the stored value so the saved id never goes down.
                            if (idNoticia>idUltimaNoticia){
                                idUltimaNoticia=idNoticia;
                            }
                        }
                        // commit writes at once, so the next call compares against the new
                        // maximum. With 10 stored and ids 9, 11 and 12, nuevas is 2 and 12 is
                        // saved; the same list again gives 0. An empty array writes the old value
                        // back.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(identifier, idUltimaNoticia).commit();
                        JSONObject noticiasNuevas=new JSONObject();
                        noticiasNuevas.put("nuevas", numNoticiasNuevas);

                        // The handler receives a new object whose only key is nuevas, not the
                        // server reply.
                        taxibleJSONResponseHandler.onSuccess(noticiasNuevas);

                    }else{
                        taxibleJSONResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleJSONResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleJSONResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleJSONResponseHandler.onError("network_error");
            }
        });
    }


    /**
     * Looks up radios for a country and postal code and passes the full reply to the handler.
     */
    public static void listByLocation(String countryCode, String postalCode, final TaxibleJSONResponseHandler taxibleJSONResponseHandler){
        RequestParams params=new RequestParams();
        params.put("country_code", countryCode);
        params.put("postal_code", postalCode);

        get("radios/list_by_location", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        Log.d("api", "List by location: "+response);
                        taxibleJSONResponseHandler.onSuccess(response);
                    }else{
                        taxibleJSONResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleJSONResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleJSONResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleJSONResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Requests a journey. Every value is sent as a string, along with the UTC offset. corporate
     * must be non-null, since the if unboxes it. The handler gets the full reply.
     */
    public static void addJourney(String countryCode, String dateDepart, String features, String indications, String latitude, String longitude,
                                  String numPassengers, String origin, String postalCode, String radioId, String source, Boolean corporate, final TaxibleJSONResponseHandler taxibleJSONResponseHandler){
        RequestParams params=new RequestParams();
        params.put("country_code", countryCode);
        params.put("date_depart", dateDepart);
        params.put("features", features);
        params.put("indications", indications);
        params.put("lat_origin", latitude);
        params.put("lon_origin", longitude);
        params.put("num_passengers", numPassengers);
        params.put("origin", origin);
        params.put("postal_code", postalCode);
        params.put("radio_id", radioId);
        params.put("offset", getOffset());
        params.put("source", source);
        // The corporate flag is sent as 1 only when true. When false, the key is left out rather
        // than sent as 0.
        if (corporate){
            params.put("corporate", "1");
        }

        Log.d("api", "Journeys add - Params: "+params.toString());

        get("journeys/add", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("api", "Journeys add - Response: "+response.toString());

                try {
                    if (response.getString("status").equals("success")){
                        taxibleJSONResponseHandler.onSuccess(response);
                    }else{
                        taxibleJSONResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleJSONResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleJSONResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleJSONResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Lists pending journeys, sent with the UTC offset, and passes the full reply to the handler.
     */
    public static void pendingJourneys(final TaxibleJSONResponseHandler taxibleJSONResponseHandler){
        RequestParams params=new RequestParams();
        params.put("offset", getOffset());
        get("passengers/pending_journeys", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleJSONResponseHandler.onSuccess(response);
                    }else{
                        taxibleJSONResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleJSONResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleJSONResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleJSONResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Subscribes to live updates of one journey node, unless a listener for that journey id is
     * already registered.
     */
    public static void startListeningReservationWithId(String radioUrl, String journeyId, final TaxibleJourneyListenerHandler taxibleJourneyListenerHandler){
        Boolean found=false;
        // Linear scan for an entry with the same journey id. When one is found, no listener is
        // added and the handler passed here is not used, so the first handler keeps getting the
        // updates.
        for (int i = 0; i < _arrayFirebaseReservations.size(); i++) {
            JSONObject object=_arrayFirebaseReservations.get(i);
            try {
                if (object.getString("id").equals(journeyId)){
                    found=true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!found){
            try {
                // The node path is journeys/ followed by the id, under the database root that
                // getFirebaseUrl builds from the radio name.
                Firebase firebase=new Firebase(getFirebaseUrl(radioUrl)+"/journeys/"+journeyId);
                ValueEventListener listener=new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A null value, which Firebase gives when the node doesn't exist, is
                        // skipped, so the handler only ever sees existing data.
                        if (dataSnapshot.getValue()!=null) {
                            Log.d("api", "Reservation changed: " + dataSnapshot.getValue());
                            // The cast expects the journey node to be an object, which this
                            // Firebase client delivers as a map.
                            HashMap<String, Object> result = (HashMap<String, Object>) dataSnapshot.getValue();

                            taxibleJourneyListenerHandler.onDataChanged(result);
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                };
                firebase.addValueEventListener(listener);

                // The Firebase reference and the listener are stored as JSONObject values, so the
                // stop methods can fetch them by key and cast them back before calling
                // removeEventListener.
                JSONObject object=new JSONObject();
                try {
                    object.put("firebase", firebase);
                    object.put("listener", listener);
                    object.put("id", journeyId);
                    _arrayFirebaseReservations.add(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Detaches and forgets the first registered listener with this journey id. An unknown id does
     * nothing.
     */
    public static void stopListeningReservationWithId(String journeyId){
        for (int i = 0; i < _arrayFirebaseReservations.size(); i++) {
            try {
                JSONObject object = _arrayFirebaseReservations.get(i);
                if (object.getString("id").equals(journeyId)) {
                    Firebase firebase = (Firebase) object.get("firebase");
                    ValueEventListener listener=(ValueEventListener) object.get("listener");
                    firebase.removeEventListener(listener);
                    // The loop breaks right after remove(i), so the index shift that removal
                    // causes never affects the iteration.
                    _arrayFirebaseReservations.remove(i);
                    break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Detaches every registered reservation listener. The list is cleared once, after the loop, so
     * no entry shifts position while the loop runs over it.
     */
    public static void stopListeningAllReservations(){
        for (int i = 0; i < _arrayFirebaseReservations.size(); i++) {
            try {
                JSONObject object = _arrayFirebaseReservations.get(i);
                Firebase firebase = (Firebase) object.get("firebase");
                ValueEventListener listener=(ValueEventListener) object.get("listener");
                firebase.removeEventListener(listener);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        _arrayFirebaseReservations.clear();
    }

    /**
     * Deletes the relaunch child of the journey node. Nothing is reported back, and only
     * exceptions raised while building the reference are caught and printed.
     */
    public static void removeRelaunchForJourney(String radioUrl, String journeyId){
        try {
            Firebase firebaseRelaunch=new Firebase(getFirebaseUrl(radioUrl)+"/journeys/"+journeyId+"/relaunch");

            firebaseRelaunch.removeValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes to one journey as the current journey. The reference and listener go into the
     * static fields, and each non-null change is passed to the handler as a map.
     */
    public static void startListeningCurrentJourney(String radioUrl, String journeyId, final TaxibleJourneyListenerHandler taxibleJourneyListenerHandler){
        try {
            _firebaseCurrentJourney=new Firebase(getFirebaseUrl(radioUrl)+"/journeys/"+journeyId);

            _firebaseCurrentJourneyListener =new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue()!=null){
                        Log.d("api", "Current journey: "+dataSnapshot.getValue());

                        HashMap<String, Object> result = (HashMap<String, Object>) dataSnapshot.getValue();

                        taxibleJourneyListenerHandler.onDataChanged(result);
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            };

            _firebaseCurrentJourney.addValueEventListener(_firebaseCurrentJourneyListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The null check covers the case where no current journey was ever started. The fields are not
     * cleared, so a second call removes the same listener again.
     */
    public static void stopListeningCurrentJourney(){
        if (_firebaseCurrentJourney!=null && _firebaseCurrentJourneyListener!=null) {
            _firebaseCurrentJourney.removeEventListener(_firebaseCurrentJourneyListener);
        }
    }

    /**
     * Subscribes to a driver's coordinates. The path puts an l before the licence, so licence 123
     * is read from drivers/l123/coordinates.
     */
    public static void startListeningDriverLocation(String radioUrl, String driverLicence, final TaxibleJSONResponseHandler taxibleJSONResponseHandler){
        try {
            _firebaseDriverLocation = new Firebase(getFirebaseUrl(radioUrl) + "/drivers/l" + driverLicence + "/coordinates");
            Log.d("api", "Listening driver location: "+getFirebaseUrl(radioUrl) + "/drivers/l" + driverLicence + "/coordinates");
            _firebaseDriverLocationListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("api", "Driver data change: "+dataSnapshot.toString());

                    if (dataSnapshot.getValue()!=null) {
                        Log.d("api", "Driver location: " + dataSnapshot.getValue());

                        // The raw snapshot value is wrapped under the coordinates key whatever its
                        // type, and onSuccess fires on every non-null change. This listener never
                        // calls onError.
                        JSONObject result=new JSONObject();
                        try {
                            result.put("coordinates", dataSnapshot.getValue());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        taxibleJSONResponseHandler.onSuccess(result);
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    // A cancelled listener is only logged, and the handler is not told.
                    Log.d("api", "Driver data canceled: "+firebaseError.toString());
                }
            };

            _firebaseDriverLocation.addValueEventListener(_firebaseDriverLocationListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches the driver location listener when one was started. Like
     * stopListeningCurrentJourney, it leaves both fields set.
     */
    public static void stopListeningDriverLocation(){
        if (_firebaseDriverLocation!=null && _firebaseDriverLocationListener!=null) {
            _firebaseDriverLocation.removeEventListener(_firebaseDriverLocationListener);
        }
    }

    /**
     * Asks the server to cancel the journey, whose id is sent as id. Success carries no data.
     */
    public static void cancelationRequest(String journeyId, final TaxibleResponseHandler taxibleResponseHandler){
        RequestParams params=new RequestParams();
        params.put("id", journeyId);

        get("journeys/cancelation_request", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleResponseHandler.onSuccess();
                    }else{
                        taxibleResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleResponseHandler.onError("network_error");
            }
        });
    }


    /**
     * Sends a rating for a driver. points is passed through as a string with no range check.
     */
    public static void voteDriver(String driverId, String points, final TaxibleResponseHandler taxibleResponseHandler){
        RequestParams params=new RequestParams();
        params.put("id", driverId);
        params.put("points", points);

        get("drivers/vote", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleResponseHandler.onSuccess();
                    }else{
                        taxibleResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Calls journeys/process_digital with the journey id and the with_features value exactly as
     * given. The handler gets only success or an error code.
     */
    public static void processDigital(String journeyId, String withFeatures, final TaxibleResponseHandler taxibleResponseHandler){
        RequestParams params=new RequestParams();
        params.put("id", journeyId);
        params.put("with_features", withFeatures);

        get("journeys/process_digital", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleResponseHandler.onSuccess();
                    }else{
                        taxibleResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Lists drivers near the given coordinates. The array handler gets only the data array, and a
     * data value that is not an array produces network_error.
     */
    public static void listByCoordinates(String countryCode, String postalCode, String latitude, String longitude, final TaxibleJSONArrayResponseHandler taxibleJSONArrayResponseHandler){
        RequestParams params=new RequestParams();
        params.put("country_code", countryCode);
        params.put("postal_code", postalCode);
        params.put("latitude", latitude);
        params.put("longitude", longitude);

        get("drivers/list_by_coordinates", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleJSONArrayResponseHandler.onSuccess(response.getJSONArray("data"));
                    }else{
                        taxibleJSONArrayResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleJSONArrayResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleJSONArrayResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleJSONArrayResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Requests a journey with a chosen driver. Unlike addJourney it sends no date, features or
     * passenger count, and the handler gets no reply body. corporate must be non-null.
     */
    public static void addJourneyWithDriver(String driverId, String countryCode, String postalCode, String latitude, String longitude, String indications, String origin,
                                            String source, Boolean corporate, final TaxibleResponseHandler taxibleResponseHandler){
        RequestParams params=new RequestParams();
        params.put("driver_id", driverId);
        params.put("country_code", countryCode);
        params.put("postal_code", postalCode);
        params.put("lat_origin", latitude);
        params.put("lon_origin", longitude);
        params.put("indications", indications);
        params.put("origin", origin);
        params.put("source", source);
        params.put("offset", getOffset());
        if (corporate){
            params.put("corporate", "1");
        }

        get("journeys/add_with_driver", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleResponseHandler.onSuccess();
                    }else{
                        taxibleResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Checks a corporate code with the server. Success carries no data.
     */
    public static void checkCorporateCode(String code, final TaxibleResponseHandler taxibleResponseHandler){
        RequestParams params=new RequestParams();
        params.put("code", code);

        get("passengers/check_corporate_code", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleResponseHandler.onSuccess();
                    }else{
                        taxibleResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Sends the stored _userId as passenger_id, so getPassenger must have succeeded first for the
     * id to be set.
     */
    public static void sendCorporateCode(final TaxibleResponseHandler taxibleResponseHandler){
        RequestParams params=new RequestParams();
        params.put("passenger_id", _userId);

        get("enterprises/send_corporate_code", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")){
                        taxibleResponseHandler.onSuccess();
                    }else{
                        taxibleResponseHandler.onError(response.getString("response"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    taxibleResponseHandler.onError("network_error");
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                taxibleResponseHandler.onError("network_error");
            }

            @Override
            public void onFailure(Throwable e) {
                taxibleResponseHandler.onError("network_error");
            }
        });
    }

    /**
     * Returns the device time zone's current offset from UTC in whole hours, as a decimal string.
     * Passing the current instant means daylight saving time in effect now is counted.
     */
    public static String getOffset(){
        TimeZone tz = TimeZone.getDefault();
        Date nowDate = new Date();
        // Integer division truncates toward zero. UTC+2 gives 7200000 / 3600000 = 2, UTC+5:30
        // gives 19800000 / 3600000 = 5, and UTC-3:30 gives -3, so half-hour zones lose their
        // minutes.
        int offsetFromUtc = tz.getOffset(nowDate.getTime()) / (60 * 60 * 1000);

        return String.format("%s", offsetFromUtc);
    }

    /**
     * Builds a readable device name from the build's manufacturer and model strings, and avoids
     * repeating the manufacturer when the model already starts with it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive. With manufacturer maker and model maker Z1 the result is
        // Maker Z1. With model Z1 it is Maker Z1, built from the two parts.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character and leaves the rest untouched. Null or empty input
     * gives an empty string, and a string that already starts in upper case is returned as is.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Returns the array cached by the last successful getNews, or null if none has succeeded yet.
     */
    public static JSONArray get_noticias(){
        return _noticias;
    }

    /**
     * Builds the database root by putting radioUrl as the subdomain in front of the firebaseio.com
     * host, over https. The throws clause makes callers wrap it in try/catch, though the body
     * itself throws nothing.
     */
    public static String getFirebaseUrl(String radioUrl) throws Exception {
        return "https://"+radioUrl+".firebaseio.com";
    }
}
