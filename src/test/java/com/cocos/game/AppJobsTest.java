/*
 * Covers Utils' work on other apps: the sorted app list and its saved icons, checks for installed
 * and system apps, launching with and without parameters, and opening the review or store page.
 * Packages and intent resolutions are placed in Robolectric's package manager through Host.
 * Results are read from the script log or from the activities the app started.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.cocos.lib.CocosHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private AppActivity activity;

    @Before
    public void start() {
        activity = Host.start();
    }

    /**
     * getPKList answers asynchronously, so this polls the script log up to 100 times, 50 ms apart
     * (about 5 s), and returns the text after the AppListLoadSuccess: prefix. Host.script idles
     * the main looper on each pass so that results posted there arrive.
     */
    private String appList(String language) throws InterruptedException {
        Utils.getPKList(language);
        for (int i = 0; i < 100; i++) {
            for (String line : Host.script()) {
                if (line.startsWith("AppListLoadSuccess:")) {
                    return line.substring("AppListLoadSuccess:".length());
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no app list");
    }

    /**
     * Takes the next recorded started intent off the queue, or null when none was started; the
     * null checks rely on this.
     */
    private Intent nextScreen() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void appListLeavesOutDialersSystemAppsThisAppAndTheSpecialList() throws Exception {
        Host.install(activity, "com.zeta.notes", "Zeta", 0);
        Host.install(activity, "com.alpha.chat", "Alpha", 0);
        Host.install(activity, "com.phone", "Phone", 0);
        // Resolving ACTION_DIAL to com.phone marks it as a dialer, which the list must leave out.
        Host.resolve(activity, new Intent(Intent.ACTION_DIAL), "com.phone");
        Host.install(activity, "com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);
        Host.install(activity, "com.google.android.youtube", "YouTube", ApplicationInfo.FLAG_SYSTEM);
        Host.install(activity, "com.qihoo.magic", "Magic", 0);
        shadowOf(activity.getPackageManager()).setApplicationIcon("com.alpha.chat",
                new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

        // Entries are label:package joined by semicolons and sorted by label. Magic is left out
        // though it is not flagged system, and YouTube is kept though it is, so the system flag
        // alone does not decide.
        assertEquals("Alpha:com.alpha.chat;YouTube:com.google.android.youtube;Zeta:com.zeta.notes", appList("en"));
        // The icon file is the package name with dots turned to underscores, plus .png:
        // com.alpha.chat becomes com_alpha_chat.png.
        Bitmap icon = BitmapFactory.decodeFile(CocosHelper.getWritablePath() + "/com_alpha_chat.png");
        assertEquals(8, icon.getWidth());
    }

    @Test
    public void appListSortsForTheLanguage() throws Exception {
        Host.install(activity, "com.sh", "上海", 0);
        Host.install(activity, "com.bj", "北京", 0);
        // Chinese order puts 北京 (bei) before 上海 (shang); plain code-point order would put 上
        // (U+4E0A) before 北 (U+5317).
        assertEquals("北京:com.bj;上海:com.sh", appList("zh"));
    }

    @Test
    public void iconIsSavedAsPngUnderTheWritablePath() {
        shadowOf(activity.getPackageManager()).setApplicationIcon("com.alpha.chat",
                new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888)));
        Utils.getAppIconByPackageName("com.alpha.chat");
        File png = new File(CocosHelper.getWritablePath(), "com_alpha_chat.png");
        assertEquals(6, BitmapFactory.decodeFile(png.getPath()).getWidth());
    }

    @Test
    public void otherAppsAreFoundJudgedAndLaunched() {
        Host.install(activity, "com.alpha.chat", "Alpha", 0);
        Host.install(activity, "com.android.browser", "Browser", ApplicationInfo.FLAG_SYSTEM);
        Host.install(activity, "com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);
        assertTrue(Utils.checkAppExist("com.alpha.chat"));
        assertFalse(Utils.checkAppExist("com.missing"));
        assertTrue(Utils.isSystemApp("com.android.settings"));
        // The browser carries FLAG_SYSTEM too, yet is expected not to count, so isSystemApp is
        // decided by more than the flag.
        assertFalse(Utils.isSystemApp("com.android.browser"));
        assertFalse(Utils.isSystemApp("com.alpha.chat"));

        // Without this launcher resolution there is no launch intent. Settings has none, which is
        // why launching it below starts nothing.
        Host.resolve(activity, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.alpha.chat"), "com.alpha.chat");
        Utils.launchApp("com.alpha.chat");
        assertEquals("com.alpha.chat", nextScreen().getComponent().getPackageName());
        Utils.launchAppWithParams("com.alpha.chat", "room=7");
        assertEquals("room=7", nextScreen().getStringExtra("params"));
        // A missing package starts nothing and throws nothing.
        Utils.launchAppWithParams("com.missing", "x");
        assertNull(nextScreen());
        Utils.launchApp("com.android.settings");
        assertNull(nextScreen());
    }

    @Test
    public void reviewFallsBackToTheStorePage() {
        // With either flag true, no store page is started.
        Utils.requestReview(false, true);
        assertNull(nextScreen());
        Utils.requestReview(true, false);
        assertNull(nextScreen());

        Utils.requestReview(false, false);
        Intent page = nextScreen();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()), page.getData());

        // Once the store app resolves its market link, the review opens in that package instead of
        // the web page.
        Host.resolve(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()))
                .setPackage("com.android.vending"), "com.android.vending");
        Utils.requestReview(false, false);
        assertEquals("com.android.vending", nextScreen().getPackage());
    }

    @Test
    public void storeAppOrWebPageOpens() {
        String url = "https://play.google.com/store/apps/details?id=com.alpha.chat";
        Utils.openMarketApp("com.alpha.chat");
        Intent web = nextScreen();
        assertEquals(Uri.parse(url), web.getData());
        // With no store app, the web page opens with no package set, so any browser may take it.
        assertNull(web.getPackage());

        Host.install(activity, "com.android.vending", "Store", 0);
        Host.resolve(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.android.vending"), "com.android.vending");
        Utils.openMarketApp("com.alpha.chat");
        Intent store = nextScreen();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(Uri.parse(url), store.getData());

        Utils.openUrl("https://example.org/help");
        assertEquals(Uri.parse("https://example.org/help"), nextScreen().getData());
    }
}
