/*
 * Returns the top apps stored through DatabaseHelper and, when that list is empty, forced or more
 * than MILIS_IN_DAY old and the device is online, refreshes it from the web service. The refresh
 * downloads the reply on the calling thread, parses it, clears the "app_tops" table, and inserts
 * the new items on a background thread, which then stamps the update time in the default shared
 * preferences. A static flag keeps a second refresh from starting while one runs, across all
 * instances.
 */
package com.draralor.widget.tops.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draralor.widget.tops.model.TopItem;
import com.draralor.widget.tops.util.Constants;

import java.net.SocketException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsHandler {

    private DatabaseHelper widgetDB;
    /**
     * Shared by all instances; set before a fetch and cleared on each path that ends it, including
     * the end of the insert thread.
     */
    private static boolean sAlreadyCalling = false;
    private WebServiceInvoker invoker = new WebServiceInvoker(
            "http://tops.example/aplicaciones/");
    String response = null;

    public List<TopItem> getTopApps(Context ctx, int number) {
        // Defaults: period 0, no forced reload, not called from the widget.
        return getTopApps(ctx, number, 0, false, false);
    }

    public List<TopItem> getTopApps(final Context ctx, int number, int period,
                                    boolean getAll, final boolean isFromWidget) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        widgetDB = DatabaseHelper.getInstance(ctx.getApplicationContext());
        // Read before any fetch and never reassigned, so the list returned is what the table held
        // at entry.
        List<TopItem> tops = this.widgetDB.getTops(Constants.APPS_STORE, number, period);
        long lastUpdate = prefs.getLong("lastAppsUpdate", 0L);
        boolean isOnlineAnswer = Server.isOnline(ctx);
        long lastTry = prefs.getLong("lastTry", 0L);
        // A fetch needs no fetch already running, the device online, and one of these: getAll, an
        // empty table, or lastUpdate older than MILIS_IN_DAY. With lastUpdate 0 (never stored) the
        // age test passes.
        if (!sAlreadyCalling
                && (getAll
                || tops.size() == 0
                || lastUpdate + Constants.MILIS_IN_DAY < new Date().getTime() || (isFromWidget
                && lastTry + Constants.MILIS_IN_FIFTEEN < new Date().getTime() && tops
                .size() == 0)) && isOnlineAnswer) {
            sAlreadyCalling = true;
            // The table is cleared only once a new product list has arrived, so a call that
            // starts a fetch, or one whose fetch fails, receives the stored list.

            try {
                // A SocketException is only logged and leaves response unchanged.
                response = invoker.webGet("obtener_aplicaciones/1.json", null);

            } catch (SocketException e) {
                e.printStackTrace();
            }

            try {
                if (response != null) {
                    JSONObject jsonObject = WebServiceInvoker
                            .parseObject(response);
                    // The reply must hold catalog.PRODUCTS.PRODUCT as an array; a missing key
                    // throws JSONException before the table is cleared, so the old rows stay.
                    JSONObject catalog = jsonObject.getJSONObject("catalog");

                    JSONObject obj = catalog.getJSONObject("PRODUCTS");
                    final JSONArray arr = obj.getJSONArray("PRODUCT");
                    this.widgetDB.deleteRecord("app_tops", null);

                    // store the fetched items in the background; the caller gets them on a later call
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject json = arr.getJSONObject(i);
                                    TopItem current = new TopItem();
                                    // Ids follow reply order, 0 to arr.length() - 1.
                                    current.setId(i);
                                    current.setTitle(json
                                            .getString("PRODUCT_NAME"));
                                    current.setLink(json.getString("PRODUCT_URL"));
                                    current.setPosterUrl(json
                                            .getString("THUMBNAIL_URL"));
                                    current.setPrice(json.getString("PRICE"));
                                    current.setPublisher(json.getString("AUTHOR"));
                                    AppsHandler.this.widgetDB.insertTopItem(
                                            current, Constants.APPS_STORE);

                                }
                                // The stamp holds off the day-based refetch; "lastTry" is the same
                                // key GamesHandler writes.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("lastAppsUpdate", new Date()
                                        .getTime());
                                if (isFromWidget)
                                    editor.putLong("lastTry", new Date().getTime());
                                editor.commit();

                            } catch (JSONException e) {
                                // A bad item stops the loop with the earlier items already
                                // inserted and still stamps the update time, so the next refetch
                                // waits a day unless the table is empty.
                                e.printStackTrace();
                                sAlreadyCalling = false;
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("lastAppsUpdate", new Date()
                                        .getTime());
                                if (isFromWidget)
                                    editor.putLong("lastTry", new Date()
                                            .getTime());
                                editor.commit();
                            }
                            sAlreadyCalling = false;

                        }
                    }).start();
                } else {
                    sAlreadyCalling = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sAlreadyCalling = false;
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                sAlreadyCalling = false;
            } catch (Exception exe) {
                sAlreadyCalling = false;
            }

        }
        return tops;
    }
}
