/*
 * Builds a top-ten screen for one category, chosen by the type extra. It picks a layout and fills
 * the header with the category's title, icon and background. It asks the matching handler for its
 * stored list, puts the first item into the large header slot and puts the rest into tagged slots
 * of the items container. Each filled slot gets a click listener: music items go to
 * ConfirmActivity, and other items open their link through a wrapper package or a browser. A usage
 * statistic is logged when the screen opens and on each non-music click, with a code derived from
 * two widget flags in the "preferences" file. The marker extra that opened the screen decides how
 * Back and leaving behave.
 */
package com.draralor.widget.tops.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draralor.widget.tops.R;
import com.draralor.widget.tops.io.AppsHandler;
import com.draralor.widget.tops.io.GamesHandler;
import com.draralor.widget.tops.io.MusicHandler;
import com.draralor.widget.tops.model.StatisticLog;
import com.draralor.widget.tops.model.TopItem;
import com.draralor.widget.tops.model.UserPreferences;
import com.draralor.widget.tops.util.BitmapUtils;
import com.draralor.widget.tops.util.Constants;

import java.util.List;

/**
 * Shows the top ten of one category (music, games or apps), chosen by the
 * "com.draralor.widget.tops.type" extra, using the lists the handlers keep in the local table.
 */
public class Top10ListActivity extends Activity {

    /**
     * Static, so it outlives each activity instance. onCreate overwrites it only for the three
     * known types; any other type leaves the list from the previous onCreate in place.
     */
    private static List<TopItem> topItems;
    /**
     * Set by checkWrapperInstall when the wrapper package is found, together with pinfo,
     * versionWrapper and versionNameWrapper.
     */
    ApplicationInfo info;
    PackageInfo pinfo;
    String versionNameWrapper;
    int versionWrapper;
    /**
     * 0 when the screen was opened with the marker extra, 1 otherwise; onUserLeaveHint and
     * onBackPressed branch on it.
     */
    int comeFrom;
    /**
     * A code from "1" to "4" derived in onCreate from the two widget flags and sent with every
     * StatisticLog entry of this screen.
     */
    String widgetPreferences;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = getSharedPreferences(
                "preferences", Context.MODE_PRIVATE);

        // Both flags default to "0" when absent. Worked: widgetChico "1" with widgetGrande "1"
        // gives "4", "0" with "1" gives "3", and "1" with "0" gives "2". Any other pair, including
        // both flags absent, falls to "1".
        if (preferences.getString("widgetChico", "0").equals("1") && preferences.getString("widgetGrande", "0").equals("1")) {
            widgetPreferences = "4";
        } else if (preferences.getString("widgetChico", "0").equals("0") && preferences.getString("widgetGrande", "0").equals("1")) {
            widgetPreferences = "3";
        } else if (preferences.getString("widgetChico", "0").equals("1") && preferences.getString("widgetGrande", "0").equals("0")) {
            widgetPreferences = "2";
        } else {
            widgetPreferences = "1";
        }

        final Intent intent = getIntent();
        // -1 when the extra is missing; no category branch below matches it, so the header keeps
        // the layout's defaults.
        final int type = intent.getIntExtra("com.draralor.widget.tops.type", -1);

        String telcelTopsApp = intent.getStringExtra("telceltopsapp");

        // The constant is on the left of equals, so a missing extra (null) compares false and
        // gives comeFrom 1.
        if ("telceltopsapp".equals(telcelTopsApp)) {
            comeFrom = 0;

        } else {
            comeFrom = 1;
        }

        // Both layouts must provide every view looked up below, since none of the lookups
        // is checked for null.
        if (type == Constants.APPS_STORE) {
            setContentView(R.layout.top_ten_list_apps);
        } else {
            setContentView(R.layout.top_ten_list);
        }


        // topTitle, topPrice and topIcon form the large slot for the first item; the other items
        // are placed by tag further down.
        TextView title = (TextView) findViewById(R.id.title);
        ImageView titleIcon = (ImageView) findViewById(R.id.titleIcon);
        View titleBackground = findViewById(R.id.titleBar);
        TextView topItemTitle = (TextView) findViewById(R.id.topTitle);
        TextView topItemPrice = (TextView) findViewById(R.id.topPrice);
        ImageView topItemIcon = (ImageView) findViewById(R.id.topIcon);

        // type: 0 = music, 1 = games, 2 = apps
        if (type == Constants.MUSIC_STORE) {
            // The three branches differ in title, header art, handler and the category code sent
            // to StatisticLog: "3" for music, "1" for games, "2" for apps.
            title.setText("TOP ideasmusik");
            titleIcon.setImageResource(R.drawable.ic_title_music);
            titleBackground.setBackgroundResource(R.drawable.bkg_title_top_music);
            final MusicHandler musicHandler = new MusicHandler();
            topItems = musicHandler.getTopMusic(this, Constants.TOP_TEN);
            // Only the music branch shows the price of the header item.
            topItemPrice.setVisibility(View.VISIBLE);
            StatisticLog.addLog("onMusic", UserPreferences.getInstance().getUserId(), "3", "0", "0", widgetPreferences);

        } else if (type == Constants.GAMES_STORE) {
            title.setText("TOP iJuegos");
            titleIcon.setImageResource(R.drawable.ic_title_games);
            titleBackground.setBackgroundResource(R.drawable.bkg_title_top_games);
            final GamesHandler gamesHandler = new GamesHandler();
            // With isViewTop10 true, the handler's fetch condition is always false, so this call
            // only reads games already stored in the table, and the null user agent is never used.
            topItems = gamesHandler.getTopGames(this, Constants.TOP_TEN, 0, false, false, null, true);
            topItemPrice.setVisibility(View.GONE);
            StatisticLog.addLog("onGames", UserPreferences.getInstance().getUserId(), "1", "0", "0", widgetPreferences);

        } else if (type == Constants.APPS_STORE) {
            title.setText("TOP iApps");
            titleIcon.setImageResource(R.drawable.ic_title_apps);
            titleBackground.setBackgroundResource(R.drawable.bkg_title_top_apps);
            final AppsHandler appHandler = new AppsHandler();
            // Through the short overload a fetch may start, but the table is refilled in the
            // background, so this call returns the list stored at entry, which is empty on a first
            // run.
            topItems = appHandler.getTopApps(this, Constants.TOP_TEN);
            topItemPrice.setVisibility(View.GONE);
            StatisticLog.addLog("onApps", UserPreferences.getInstance().getUserId(), "2", "0", "0", widgetPreferences);

        }
        LinearLayout container = (LinearLayout) findViewById(R.id.itemsContainer);
        // A null or empty list leaves every slot as the layout defines it and adds no click
        // listeners.
        if (topItems != null && topItems.size() > 0) {
            for (int i = 0; i < Constants.TOP_TEN; i++) {
                // Slots are found by tag: for i = 3 the label has tag "03" and the icon view has
                // tag "3". The loop runs TOP_TEN times but fills only the first topItems.size()
                // slots.
                TextView itemLabel = (TextView) container.findViewWithTag("0" + String.valueOf(i));
                View itemLayout = container.findViewWithTag(String.valueOf(i));
                if (i < topItems.size()) {
                    final TopItem item = topItems.get(i);
                    // The first item goes to the large header views instead of slot 0's icon and
                    // label, but slot 0's view still gets the click listener below.
                    if (i == 0) {
                        topItemTitle.setText(item.getTitle());
                        topItemPrice.setText(item.getPrice());
                        if (item.getBitmap() != null) {
                            // The bitmap is rounded with radius 8; without a bitmap the category's
                            // generic icon is shown.
                            topItemIcon.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(item.getBitmap(), 8));
                        } else {
                            if (type == Constants.APPS_STORE) {
                                topItemIcon.setImageResource(R.drawable.iconos_genericos_ia);
                            } else if (type == Constants.MUSIC_STORE) {
                                topItemIcon.setImageResource(R.drawable.iconos_genericos_im);
                            } else {
                                topItemIcon.setImageResource(R.drawable.iconos_genericos_ij);
                            }
                        }
                    } else {
                        Log.i("TAG ID Imagen", "" + itemLayout);
                        // Every later slot's tagged view is cast to ImageView, so both layouts
                        // must give it that type.
                        ImageView itemLayoutIcon = (ImageView) itemLayout;
                        try {
                            itemLayoutIcon.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(item.getBitmap(), 8));


                            String shortTitle = item.getTitle();

                            // Titles over 12 characters are cut to 12: "Super Racing Cars" (17)
                            // shows as "Super Racing".
                            if (shortTitle.length() > 12) {
                                shortTitle = item.getTitle().substring(0, 12);
                            }

                            itemLabel.setTextColor(Color.WHITE);
                            itemLabel.setTextSize(14);
                            itemLabel.setMaxLines(2);
                            itemLabel.setText(shortTitle);


                        } catch (Exception e) {
                            // no usable bitmap: fall back to the generic icon of the category
                            if (type == Constants.APPS_STORE) {
                                itemLayoutIcon.setImageResource(R.drawable.iconos_genericos_ia);
                                String shortTitle = item.getTitle();

                                if (shortTitle.length() > 12) {
                                    // On this path titles over 12 characters are cut to 10, so
                                    // "Super Racing Cars" shows as "Super Raci"; the music and
                                    // games branches below do the same.
                                    shortTitle = item.getTitle().substring(0, 10);
                                }

                                itemLabel.setTextColor(Color.WHITE);
                                itemLabel.setTextSize(14);
                                itemLabel.setMaxLines(2);
                                itemLabel.setText(shortTitle);
                            } else if (type == Constants.MUSIC_STORE) {
                                itemLayoutIcon.setImageResource(R.drawable.iconos_genericos_im);
                                String shortTitle = item.getTitle();

                                if (shortTitle.length() > 12) {
                                    shortTitle = item.getTitle().substring(0, 10);
                                }

                                itemLabel.setTextColor(Color.WHITE);
                                itemLabel.setTextSize(14);
                                itemLabel.setMaxLines(2);
                                itemLabel.setText(shortTitle);
                            } else {
                                itemLayoutIcon.setImageResource(R.drawable.iconos_genericos_ij);
                                String shortTitle = item.getTitle();

                                if (shortTitle.length() > 12) {
                                    shortTitle = item.getTitle().substring(0, 10);
                                }

                                itemLabel.setTextColor(Color.WHITE);
                                itemLabel.setTextSize(14);
                                itemLabel.setMaxLines(2);
                                itemLabel.setText(shortTitle);
                            }
                        }
                    }
                    // Registered for every slot that has an item, header item included; item and
                    // type are final, so each listener keeps the values of its own iteration.
                    itemLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (type == Constants.MUSIC_STORE) {
                                Intent confirmActivityIntent = new Intent(Top10ListActivity.this, ConfirmActivity.class);
                                confirmActivityIntent.putExtra("com.draralor.widget.tops.type", type);
                                confirmActivityIntent.putExtra("com.draralor.widget.tops.name", item.getTitle());
                                confirmActivityIntent.putExtra("com.draralor.widget.tops.price", item.getPrice());
                                confirmActivityIntent.putExtra("com.draralor.widget.tops.link", item.getLink());
                                // The action carries type and item id, for example
                                // "com.draralor.widget.tops t:0 i:4".
                                confirmActivityIntent.setAction("com.draralor.widget.tops t:" + type + " i:" + item.getId());
                                confirmActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(confirmActivityIntent);
                            } else {
                                // Below API level 14 the link always opens in a browser. From 14
                                // on, the wrapper package is used when it is installed.
                                if (version() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
                                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Spaces in the title become "+", so "Super Racing Cars" is
                                    // logged as "Super+Racing+Cars", with the type as the category
                                    // code.
                                    StatisticLog.addLog(item.getTitle().replace(" ", "+"), UserPreferences.getInstance().getUserId(), String.valueOf(type), "0", "0", widgetPreferences);
                                    startActivity(browserIntent);
                                } else {
                                    if (checkWrapperInstall("com.motorola.container40.telcel")) {
                                        // The wrapper is reached by an implicit action with the
                                        // link in the "uri" extra. Unlike the browser intents,
                                        // this one gets no NEW_TASK flag, and its statistic is
                                        // logged after the start.
                                        Intent intent = new Intent("com.motorola.container40.WRAPPER");
                                        intent.putExtra("uri", item.getLink());
                                        startActivity(intent);
                                        StatisticLog.addLog(item.getTitle().replace(" ", "+"), UserPreferences.getInstance().getUserId(), String.valueOf(type), "0", "0", widgetPreferences);
                                    } else {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
                                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        StatisticLog.addLog(item.getTitle().replace(" ", "+"), UserPreferences.getInstance().getUserId(), String.valueOf(type), "0", "0", widgetPreferences);
                                        startActivity(browserIntent);
                                    }

                                }

                            }
                        }

                    });
                }
            }
        }
    }

    /**
     * Called when the user leaves by, for example, pressing Home. Only a screen opened without the
     * marker extra finishes then.
     */
    protected void onUserLeaveHint() {
        if (comeFrom == 1) {
            super.onUserLeaveHint();
            finish();
        } else {
            super.onUserLeaveHint();
        }
    }

    /**
     * Parses the API level string, for example "10" into 10, for the check in the click listener.
     */
    public int version() {
        String versionAndroid = Build.VERSION.SDK;
        int version = Integer.parseInt(versionAndroid);
        return version;
    }


    @Override
    public void onBackPressed() {
        // Without the marker extra, Back starts the activity named in the intent with the option
        // action, NEW_TASK and CLEAR_TOP, instead of the default back handling.
        if (comeFrom == 1) {
            Intent in = new Intent(this, TelcelTopsApp.class);
            in.setAction("com.draralor.widget.tops.option");
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(in);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reports whether the named package is installed. getApplicationInfo throws
     * NameNotFoundException when it is not, which gives false. When it is installed, its version
     * code and name are kept in fields and logged.
     */
    private boolean checkWrapperInstall(String idPaquete) {
        try {
            //Obtenemos el objeto, por su package
            info = this.getPackageManager().getApplicationInfo(idPaquete, 0);
            pinfo = this.getPackageManager().getPackageInfo(idPaquete, 0);
            versionWrapper = (pinfo.versionCode);
            versionNameWrapper = (pinfo.versionName);
            Log.i("Version Wrapper", versionWrapper + "for: " + idPaquete);

            //Si hay alguna excepcion, retornamos false
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
