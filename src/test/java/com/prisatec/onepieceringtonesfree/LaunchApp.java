/*
 * Starts the app's launcher activity under Robolectric the way a person would, then reports what
 * came of it. launch() finds and starts the activity and replays the optional steps property
 * through findByText and the two choose overloads. It can also serve a wav file over a local HTTP
 * server to the audio cache. Finally it prints the view tree through dump, the toolbar menu, a PNG
 * of the window, any showing dialog, the sound settings, the last toast and the next started
 * activity. One Host is shared by all of this, and it is given a turn after every action.
 */
package com.prisatec.onepieceringtonesfree;


import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v7.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * "Starts the program" for a person: launches the launcher activity under Robolectric,
 * writes a PNG of its window and prints what the screen holds.
 * Not part of the normal test run; run it with:
 *   mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false [-Dscreenshot=path.png] [-Dsteps=...] [-Ddownload=file]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // the phone's part: the app's services, and their intents delivered
        Host host = new Host();

        // resolve the launcher activity from the manifest, as a launcher would
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // A launcher resolves the activity this same way; the result is null when no activity
        // declares MAIN with LAUNCHER, and the next line rejects that case.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        // The class name is taken from the resolved component, so no activity is named here;
        // asSubclass throws ClassCastException at once if that class is not an Activity.
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out before any step, dump or screenshot reads them.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Lets the Host handle whatever the activity handed to the services while starting, before
        // the first step looks at the screen.
        host.run();

        // optional: -Dsteps="click:Middle Tone;press:Low Tone/Track info;menu:Share;wait:1200" drives the app as a
        // person would: click the view showing (or described by) a text, long-press a row and choose an entry of its
        // context menu, choose an options menu entry (or a submenu's), or let time pass; a permission prompt is granted
        Toolbar bar = activity.findViewById(R.id.toolbar);
        // An unset property gives the empty string, and splitting it yields a single empty
        // element, which the next line skips.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isEmpty()) continue;
            // The limit of 2 keeps later colons in the argument, so "click:Time: 0:01" looks for
            // the text "Time: 0:01".
            String[] kv = step.split(":", 2);
            boolean done = false;
            if (kv[0].equals("click")) {
                // The search starts at the decor view, so it covers the toolbar as well as the
                // content; done stays false when no visible view matches or the click reaches no
                // listener.
                View target = findByText(activity.getWindow().getDecorView(), kv[1]);
                done = target != null && target.performClick();
            } else if (kv[0].equals("press")) {
                String[] rowAndEntry = kv[1].split("/", 2);
                View row = findByText(activity.getWindow().getDecorView(), rowAndEntry[0]);
                // The long press must open its context menu as a dialog, which is taken as the
                // latest dialog and searched for the entry after the slash; if the row is not
                // found, the dialog is never looked at.
                done = row != null && row.performLongClick() && choose((AlertDialog) ShadowDialog.getLatestDialog(), rowAndEntry[1]);
            } else if (kv[0].equals("menu")) {
                // Searches the toolbar menu and, recursively, its submenus, so a submenu entry can
                // be named without first opening its parent.
                done = choose(bar.getMenu(), kv[1]);
            } else if (kv[0].equals("wait")) {
                // Advances the main looper's clock by that many milliseconds, so messages posted
                // with a delay up to then are run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(kv[1])));
                done = true;
            }
            // Fifty rounds of about 10 ms give background work roughly half a second of real time.
            // Each round first answers any permission prompt the step raised and then lets the
            // Host handle what is pending.
            for (int i = 0; i < 50; i++) {
                host.answerPermissionPrompt(activity);
                host.run();
                Thread.sleep(10);
            }
            // The outcome is printed and not asserted, so a step that matched nothing is reported
            // and the later steps still run.
            System.out.println("[screen] " + step + ": " + done);
        }

        // optional: -Ddownload=low_tone.wav downloads that file into the audio cache from a server on this machine
        String download = System.getProperty("download");
        if (download != null && !download.isEmpty()) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Only the last path segment is kept by File.getName, so a request for
                // "/a/b/low_tone.wav" reads src/main/assets/low_tone.wav relative to the working
                // directory.
                byte[] body = Files.readAllBytes(new File("src/main/assets", new File(exchange.getRequestURI().getPath()).getName()).toPath());
                exchange.getResponseHeaders().add("Content-Type", "audio/x-wav");
                // The length is known up front, so the response is sent with a fixed
                // Content-Length rather than chunked.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + download;
            // The download request goes to AudioCacheService as an explicit intent through the
            // Host, and run() lets the request finish before the server is stopped.
            host.deliver(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
            host.run();
            // A delay of 0 stops at once without waiting for open exchanges; by now host.run() has
            // returned.
            server.stop(0);
            // The URL string serves as the key: the item and its path are looked up with exactly
            // the string that was requested.
            AudioCacheService cache = host.service(AudioCacheService.class);
            System.out.println("[cache] " + url + ": " + cache.getItem(url).state + " at " + cache.getItemPath(url)
                    + " (" + new File(cache.getItemPath(url)).length() + " bytes)");
        }

        // The size of the laid-out decor view sizes the bitmap below; xhdpi is a scale of 2, so
        // the configured 360x640 dp is 720x1280 px.
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth(), h = decor.getHeight();
        System.out.println("[screen] title: " + ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("[screen] window " + w + "x" + h + " px, activity " + activity.getClass().getName());
        dump(decor, 0);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        // Only top-level items are listed; an item with a submenu is shown with that submenu's
        // size.
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("[screen] menu item: " + menu.getItem(i).getTitle()
                    + (menu.getItem(i).hasSubMenu() ? " (submenu of " + menu.getItem(i).getSubMenu().size() + ")" : ""));
        }

        // The NATIVE graphics mode set on the class lets draw() put real pixels into this
        // ARGB_8888 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // getAbsoluteFile gives a bare name such as "shot.png" a parent directory; without it
        // getParentFile() would return null and the mkdirs call would fail.
        File out = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // A false result means no PNG was written, so the run stops instead of reporting an
            // empty file.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                throw new IllegalStateException("Bitmap.compress returned false");
            }
        }
        System.out.println("[screen] screenshot written to " + out + " (" + out.length() + " bytes)");

        // The latest dialog can be one that was already dismissed, such as a context menu a press
        // step answered, so only a dialog still showing is dumped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog]");
            dump(dialog.getWindow().getDecorView(), 1);
        }
        // Only settings that hold a value are printed, so a sound the app has set shows up here.
        for (String sound : new String[]{ Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT }) {
            String uri = Settings.System.getString(app.getContentResolver(), sound);
            if (uri != null) System.out.println("[settings] " + sound + " = " + uri);
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity takes the oldest intent from the activity's recorded starts, and
        // EXTRA_TEXT shows any text the intent carries.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) System.out.println("[started] " + started + " " + started.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Chooses the entry with that title, in a menu or in one of its submenus.
     */
    private static boolean choose(Menu menu, String title) {
        // Depth-first: each item's own title is compared before its submenu is searched, and
        // contentEquals also matches a styled CharSequence title.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) return menu.performIdentifierAction(item.getItemId(), 0);
            if (item.hasSubMenu() && choose(item.getSubMenu(), title)) return true;
        }
        return false;
    }

    /**
     * Clicks the entry with that text in a list dialog such as a context menu.
     */
    private static boolean choose(AlertDialog dialog, String entry) {
        // A null dialog, meaning the long press opened none, ends the loop at once and the method
        // returns false.
        for (int i = 0; dialog != null && i < dialog.getListView().getCount(); i++) {
            // Each list item is compared by its String.valueOf form, so entries of a list dialog
            // built from strings match their visible text.
            if (entry.equals(String.valueOf(dialog.getListView().getItemAtPosition(i)))) {
                shadowOf(dialog).clickOnItem(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search for the first visible view whose text or content description equals the
     * text; views that are not VISIBLE are skipped along with their whole subtree.
     */
    private static View findByText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // Matching on content description as well lets icon-only buttons, which have no text, be
        // found.
        if ((v instanceof TextView && text.contentEquals(((TextView) v).getText())) || text.contentEquals(String.valueOf(v.getContentDescription()))) {
            // The matched TextView is often not clickable itself, but its row or button is. The
            // loop climbs to the nearest clickable ancestor and stops at the top of the view tree,
            // and it falls back to the matched view if no ancestor is clickable.
            View c = v;
            while (c != null && !c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
            return c != null && c.isClickable() ? c : v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findByText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Prints one line per visible view with two spaces of indent for each level of depth, giving
     * its simple class name, id entry name, position and size, and any text; hidden subtrees are
     * left out.
     */
    private static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder("[screen] ");
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // getResourceEntryName throws for ids that do not come from resources, and the id is
            // then left out of the line.
            try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (Exception ignored) { }
        }
        // Left and top are measured relative to the parent view, not to the window.
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
          .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
