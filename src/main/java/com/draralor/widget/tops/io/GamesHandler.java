/*
 * Returns the top games stored through DatabaseHelper and may refresh them from a web service,
 * sending the SIM country and a user agent. The fetch runs on the calling thread; when a reply
 * parses as an array, it clears "games_tops", and a background thread inserts the items and stamps
 * preferences. Each failed fetch raises a per-instance attempt count, and each retry rewrites the
 * locale tag in the user agent to a different value. A static flag keeps fetches from overlapping
 * across instances.
 */
package com.draralor.widget.tops.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.draralor.widget.tops.model.TopItem;
import com.draralor.widget.tops.util.Constants;

import java.net.SocketException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamesHandler {

    private DatabaseHelper widgetDB = null;
    private static boolean sAlreadyCalling = false;
    private WebServiceInvoker invoker = new WebServiceInvoker("http://203.0.113.10:8080/Widgets/listDetails?metodo=getInfoProductos");
    /**
     * Counts failed fetches of this instance. It picks the locale rewrite below, and once it
     * reaches 5 this instance stops fetching.
     */
    int attempts = 0;

    public List<TopItem> getTopGames(Context ctx, int number) {
        // Short form with an empty user agent and isViewTop10 false, so it may fetch.
        return getTopGames(ctx, number, 0, false, false, "", false);
    }

    public List<TopItem> getTopGames(Context ctx, int number, int period, boolean getAll, final boolean isFromWidget, String userAgent, boolean isViewTop10) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        widgetDB = DatabaseHelper.getInstance(ctx.getApplicationContext());
        // Read before any fetch and never reassigned, so the caller gets the rows present at
        // entry.
        List<TopItem> tops = this.widgetDB.getTops(Constants.GAMES_STORE, number, period);
        long lastUpdate = prefs.getLong("lastGameUpdate", 0L);
        long lastTry = prefs.getLong("lastTry", 0L);
        boolean isOnlineAnswer = Server.isOnline(ctx);
        // Unlike the apps handler, staleness uses a fixed 604800000 ms window, and a fetch also
        // needs isViewTop10 false and fewer than 5 failed attempts. A call with isViewTop10 true
        // only reads the table.
        if (!sAlreadyCalling && (getAll || tops.size() == 0 || lastUpdate + 604800000 < new Date().getTime() || (isFromWidget && lastTry + Constants.MILIS_IN_FIFTEEN < new Date().getTime() && tops.size() == 0)) && isOnlineAnswer && !isViewTop10 && attempts < 5) {
            sAlreadyCalling = true;
            // The table is cleared only once a reply has parsed, so a fetching call returns the
            // stored list; the thread refills the table later.

            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // An empty ISO code and "mx" are both sent as "mexico"; any other code, such as "ar",
            // is sent as returned.
            String countryCode = tm.getSimCountryIso();

            if (countryCode.trim().equals("")) {
                Log.i("CountryCode_NotFound", countryCode);
                countryCode = "mexico";
            }

            if (countryCode.trim().equals("mx")) {
                Log.i("CountryCode_NotFound", countryCode);
                countryCode = "mexico";
            }

            // Keeps the agent up to and including "Build" (5 characters): "...GT-S5360
            // Build/GINGERBREAD" becomes "...GT-S5360 Build". An agent without "Build", such as
            // the empty one of the short overload, is kept whole.
            int cutuser = userAgent.indexOf("Build");
            String user = cutuser < 0 ? userAgent : userAgent.substring(0, cutuser + 5);

            // each retry swaps the locale in the user agent for another one
            switch (attempts) {
                // The first try sends the cut agent unchanged.
                case 0:

                    break;

                case 1:
                    String essa;

                    // From attempt 1 on, the 5 characters from an "es-" or "en-" tag, such as
                    // "es-mx", are taken, and "es-" is preferred. An agent with neither tag gives an
                    // empty tag and is sent as it is.
                    if (user.indexOf("es-") < 0) {
                        essa = user.indexOf("en-") < 0 ? "" : user.substring(user.indexOf("en-"), user.indexOf("en-") + 5);
                    } else {
                        essa = user.substring(user.indexOf("es-"), user.indexOf("es-") + 5);
                    }

                    Log.e("essa user", essa);


                    // Only these four tags are rewritten; "es-sa" itself or any other tag, such as
                    // "es-ar", is left as is. Example: "...; es-mx; ..." becomes "...; es-sa;
                    // ...".
                    if (essa.equals("es-mx") || essa.equals("es-es") || essa.equals("es-us") || essa.equals("en-us")) {
                        user = user.replace(essa, "es-sa");
                        Log.e("cambiando el user", essa);
                    }
                    break;
                case 2:
                    String esmx;

                    // Same tag extraction as attempt 1; attempt 2 rewrites the tag to "es-mx".
                    if (user.indexOf("es-") < 0) {
                        esmx = user.indexOf("en-") < 0 ? "" : user.substring(user.indexOf("en-"), user.indexOf("en-") + 5);
                    } else {
                        esmx = user.substring(user.indexOf("es-"), user.indexOf("es-") + 5);
                    }

                    if (esmx.equals("es-sa") || esmx.equals("es-es") || esmx.equals("es-us") || esmx.equals("en-us")) {
                        user = user.replace(esmx, "es-mx");
                    }
                    break;
                case 3:
                    String eses;

                    // Attempt 3 rewrites the tag to "es-es".
                    if (user.indexOf("es-") < 0) {
                        eses = user.indexOf("en-") < 0 ? "" : user.substring(user.indexOf("en-"), user.indexOf("en-") + 5);
                    } else {
                        eses = user.substring(user.indexOf("es-"), user.indexOf("es-") + 5);
                    }

                    if (eses.equals("es-mx") || eses.equals("es-sa") || eses.equals("es-us") || eses.equals("en-us")) {
                        user = user.replace(eses, "es-es");
                    }

                    break;

                case 4:

                    String esus;

                    // Attempt 4 rewrites the tag to "es-us". If this try fails too, attempts
                    // reaches 5 and the condition above blocks further fetches by this instance.
                    if (user.indexOf("es-") < 0) {
                        esus = user.indexOf("en-") < 0 ? "" : user.substring(user.indexOf("en-"), user.indexOf("en-") + 5);
                    } else {
                        esus = user.substring(user.indexOf("es-"), user.indexOf("es-") + 5);
                    }

                    if (esus.equals("es-mx") || esus.equals("es-es") || esus.equals("es-sa") || esus.equals("en-us")) {
                        user = user.replace(esus, "es-us");
                    }
                    break;
            }

            Log.i("substring", user + " " + attempts);


            Map<String, String> params = new HashMap<String, String>();

            // Only these two parameters vary between calls; webGet gets an empty path on the fixed
            // endpoint.
            params.put("pais", countryCode);
            params.put("userAgent", user);

            String response = null;
            Log.i("item", params + "");

            try {
                response = invoker.webGet("", params);
            } catch (SocketException e) {
                e.printStackTrace();
            }


            // A non-null reply starts the insert thread, but the table is cleared only when
            // parseArray returns an array.
            if (response != null) {
                Log.i("Response", response.trim());
                final JSONArray gamesArray = WebServiceInvoker.parseArray(response);
                if (gamesArray != null) {
                    this.widgetDB.deleteRecord("games_tops", null);
                }

                // With a null array, the first gamesArray.length() call throws
                // NullPointerException, which the second catch below handles.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (int i = 0; i < gamesArray.length(); i++) {
                                JSONObject gameJson = gamesArray.getJSONObject(i);
                                TopItem current = new TopItem();

                                // The reply carries no price or publisher, so both are stored as
                                // "-"; ids follow reply order.
                                current.setId(i);
                                current.setTitle(gameJson.getString("titulo"));
                                current.setLink(gameJson.getString("url_portal"));
                                current.setPosterUrl(gameJson.getString("url_imagen"));
                                current.setPrice("-");
                                current.setPublisher("-");
                                Log.d("com.draralor.widget.tops", "el TOP: " + current);
                                GamesHandler.this.widgetDB.insertTopItem(current, Constants.GAMES_STORE);
                            }

                            // firstLoad is set only on success; "lastTry" is the same key the apps
                            // handler writes.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong("lastGameUpdate", new Date().getTime());
                            editor.putBoolean("firstLoad", true);
                            if (isFromWidget) {
                                Log.i("Entramos desde el Widget", "Entramos desde el Widget");
                                editor.putLong("lastTry", new Date().getTime());
                            }
                            editor.commit();

                        } catch (JSONException e) {
                            // A parse failure sets "noanswer", still stamps lastGameUpdate so the
                            // 604800000 ms wait applies unless the table is empty, and counts one
                            // attempt.
                            e.printStackTrace();
                            SharedPreferences.Editor editor = prefs.edit();
                            prefs.edit().putBoolean("noanswer", true).commit();
                            editor.putLong("lastGameUpdate", new Date().getTime());
                            if (isFromWidget) {
                                Log.i("Entramos desde el Widget", "Entramos desde el Widget");
                                editor.putLong("lastTry", new Date().getTime());
                            }
                            editor.commit();
                            Log.i("No me regresa nada!!", "No me regresa nada!!" + prefs.getBoolean("noanswer", false));
                            sAlreadyCalling = false;
                            attempts = attempts + 1;
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong("lastGameUpdate", new Date().getTime());
                            if (isFromWidget) {
                                Log.i("Entramos desde el Widget", "Entramos desde el Widget");
                                editor.putLong("lastTry", new Date().getTime());
                            }
                            editor.commit();
                            prefs.edit().putBoolean("noanswer", true).commit();
                            Log.i("No me regresa nada!!", "No me regresa nada!!" + prefs.getBoolean("noanswer", false));
                            sAlreadyCalling = false;
                            attempts = attempts + 1;
                        } catch (Exception exe) {
                            // Any other exception stamps the times and counts an attempt but does
                            // not set "noanswer".
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong("lastGameUpdate", new Date().getTime());
                            if (isFromWidget) {
                                Log.i("Entramos desde el Widget", "Entramos desde el Widget");
                                editor.putLong("lastTry", new Date().getTime());
                            }
                            editor.commit();
                            sAlreadyCalling = false;
                            attempts = attempts + 1;
                        }
                        // Reached after every branch of the thread, so later calls may fetch
                        // again.
                        sAlreadyCalling = false;
                    }
                }).start();
            } else {
                // With no reply nothing is cleared or stamped, so the next call on this instance
                // may retry at once with the next locale rewrite, up to 5 attempts.
                sAlreadyCalling = false;
                attempts = attempts + 1;
            }
        }
        return tops;
    }
}
