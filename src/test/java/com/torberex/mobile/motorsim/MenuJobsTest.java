/*
 * Exercises the menu end to end through AppTestBase. Each test starts a fresh menu, taps drawn
 * buttons or calls menu methods, follows the activities and intents they start, and checks stored
 * settings, preferences and intents. The tests rely on the first start writing the default
 * preferences and the preset rows, and on Robolectric giving every test a fresh application,
 * preferences and database.
 */
package com.torberex.mobile.motorsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The menu's own jobs: start, preferences, share and store links, promotion, upgrade, locale. */
public class MenuJobsTest extends AppTestBase {

    @Test
    public void startOpensMenuOnFirstPresetWithUsUnitsAndAnimatedLight() {
        startMenu();

        // The first start makes the first preset the current setting.
        assertEquals(1, menu.mCarSetting.mID);
        assertEquals("125hp Sedan Car", menu.mCarSetting.mName);
        Cursor presets = menu.mDataSource.getCarsettings();
        // Six preset rows exist after the first start; the upgrade test expects the user row to
        // come after them.
        assertEquals(6, presets.getCount());
        SharedPreferences units = PreferenceManager.getDefaultSharedPreferences(menu);
        for (String key : new String[] {"speedUnits", "torqueUnits", "massUnits", "areaUnits"}) {
            // "1" is the imperial choice, so a fresh install sets every unit to imperial.
            assertEquals("1", units.getString(key, null));
        }

        View menuView = menu.findViewById(R.id.drawingBackground);
        // Clears the flag left by start-up, so only a redraw from the menu's own timer within the
        // next 100 ms sets it again.
        shadowOf(menuView).clearWasInvalidated();
        idle(100);
        assertTrue(shadowOf(menuView).wasInvalidated());
    }

    @Test
    public void firstStartInitsRunOnlyOnce() {
        startMenu();
        // commit writes synchronously, so the value is stored before the menu is destroyed.
        PreferenceManager.getDefaultSharedPreferences(menu).edit().putString("speedUnits", "0").commit();
        menuController.pause().stop().destroy();

        startMenu();
        // The second start keeps the metric choice, so the first-start defaults are not written
        // again.
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(menu).getString("speedUnits", null));
    }

    @Test
    public void preferencesChoiceLabelsTheGraphs() {
        startMenu();
        tapMenu(PREFERENCES);
        PreferencesActivity prefs = follow(menu, PreferencesActivity.class).get();
        ListView list = prefs.getListView();
        // Clicking the first row of the preference list opens its choice dialog.
        list.performItemClick(null, 0, 0); // Speed units
        // Lets the dialog show before it is read.
        idle(0);
        ShadowAlertDialog choices = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("km/h", choices.getItems()[0]);
        choices.clickOnItem(0);
        idle(0);
        // "0" is the value stored for the first, metric, choice.
        assertEquals("0", ((ListPreference) prefs.findPreference("speedUnits")).getValue());

        tapMenu(LOAD);
        CarSettLoadActivity load = follow(menu, CarSettLoadActivity.class).get();
        // The load screen built afterwards labels its speed graph with the chosen unit, read from
        // the view's private field.
        assertEquals("km/h", ReflectionHelpers.getField(load.findViewById(R.id.speedGraph), "mSpeedUnitsLabel"));
    }

    @Test
    public void shareMoreAppsAndNewVersionStartTheirIntents() {
        startMenu();
        tapMenu(SHARE);
        // Sharing goes through a chooser that wraps the send intent, and the shared text ends with
        // the app's store-page query.
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.torberex.mobile.motorsim"));

        tapMenu(MORE_APPS);
        assertEquals("market://search?q=pub:TorbeRex", shadowOf(menu).getNextStartedActivity().getDataString());

        tapMenu(INSTALL_NEW_VERSION);
        // The new-version button points at a different package from this app's own.
        assertEquals("https://play.google.com/store/apps/details?id=com.torberex.mobile.motorsim2",
                shadowOf(menu).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeLinksFallBackToTheWebWithoutAStoreApp() {
        startMenu();
        // From here on, a start whose intent resolves to no activity is refused, so only intents
        // registered below can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:TorbeRex"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser for the web search link only; nothing handles the store scheme or
        // the new-version link.
        shadowOf(menu.getPackageManager()).addResolveInfoForIntent(web, browser);

        tapMenu(MORE_APPS);
        // With no store app, the more-apps button falls back to the web address of the same
        // search.
        assertEquals(web.getData(), shadowOf(menu).getNextStartedActivity().getData());
        tapMenu(INSTALL_NEW_VERSION); // nothing opens the link: ignored
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void noAdsPromotionOptionsReachTheMenu() {
        startMenu();
        // The promotion belongs to the years before 2016: today's start does not show it.
        assertNull(shadowOf(menu).getNextStartedActivity());

        // Called directly because a normal start does not show the promotion.
        menu.showOtherAppPromotion();
        NoAdsPromoActivity promo = follow(menu, NoAdsPromoActivity.class).get();
        clickButton(promo.getWindow().getDecorView(), promo.getString(R.string.NoAdsPromo_get));
        // Hands the promotion's result to the menu, which then opens the other app's store page
        // for the get choice.
        returnToMenu(promo);
        assertEquals("market://details?id=com.torberex.mobile.mygreatadventure",
                shadowOf(menu).getNextStartedActivity().getDataString());

        menu.showOtherAppPromotion();
        promo = follow(menu, NoAdsPromoActivity.class).get();
        clickButton(promo.getWindow().getDecorView(), promo.getString(R.string.NoAdsPromo_close));
        returnToMenu(promo);
        assertNull(shadowOf(menu).getNextStartedActivity());
        // Closing alone leaves the dont-remember flag unset, so the promotion can show again.
        assertFalse(menu.mSharedPref.getBoolean("NoAdsPromo_dontRemember", false));

        menu.showOtherAppPromotion();
        promo = follow(menu, NoAdsPromoActivity.class).get();
        clickButton(promo.getWindow().getDecorView(), promo.getString(R.string.NoAdsPromo_dontShow));
        returnToMenu(promo);
        // Only the dont-show choice sets the flag in the menu's shared preferences.
        assertTrue(menu.mSharedPref.getBoolean("NoAdsPromo_dontRemember", false));
    }

    @Test
    public void upgradeFromVersionOneMarksUserRows() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath(MotorSimDbHelper.DATABASE_NAME);
        // Creates the database directory so the file can exist before the app has ever run.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        new MotorSimDbHelper(RuntimeEnvironment.getApplication(),
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())).createDB(db);
        // Adds a copy of the first preset under another name, so it can be told apart from the
        // presets after the upgrade.
        db.execSQL(MotorSimDataSource.INSERT_CARSETTING_SCRIPT_1.replace("125hp Sedan Car\"", "Mine\""));
        // Marking the file as version 1 makes the helper upgrade it when the menu opens the
        // database.
        db.setVersion(1);
        db.close();

        startMenu();
        // After the upgrade, preset 6 is still owned by the app (0) and the added row, read back
        // as id 7, is marked as the user's (1).
        assertEquals(0, menu.mDataSource.getCarsetting(6, "").mOwner);
        assertEquals(1, menu.mDataSource.getCarsetting(7, "").mOwner);
        assertEquals("Mine", menu.mDataSource.getCarsetting(7, "").mName);
    }

    @Test
    @Config(qualifiers = "es")
    public void spanishLocaleShowsSpanishNames() {
        startMenu();
        // The es qualifier sets a Spanish locale, so the current setting's name comes from the
        // Spanish column.
        assertEquals("Berlina de 125hp", menu.mCarSetting.mName);

        tapMenu(LOAD);
        CarSettLoadActivity load = follow(menu, CarSettLoadActivity.class).get();
        ListView list = load.findViewById(R.id.carList);
        // The second visible row of the car list, whose texts come from the Spanish name and
        // description columns.
        View row = list.getChildAt(1);
        assertEquals("GTI de 220hp", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("GTI Preconfigurado con 220hp", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }
}
