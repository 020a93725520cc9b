/*
 * Starts the local radio and file server, then launches every launcher activity of this app in
 * turn, as a launcher would. For each screen it waits on Services until the list adapter holds
 * rows, then prints the title, the rows and the player bar. It then draws the window's decor view
 * into a bitmap and saves it as a PNG named after the activity. The server is closed after the
 * last screen.
 */
package com.miritix.bobmarley;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.RadioServer;

/**
 * The start: `mvn -Pstart test` does a phone's part under Robolectric. It starts the stand-in
 * radio and file server, starts each launcher entry of the app as a launcher would, prints what
 * each screen shows and writes a PNG of it to target/screens. It asserts nothing, so it is not
 * part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Test
    public void start() throws Exception {
        RadioServer server = Services.startServer();
        Services services = new Services();
        File folder = new File("target/screens");
        folder.mkdirs();
        // setPackage limits the query to this app's own entries. Each match is relaunched with an
        // explicit class name, so the activity receives a launcher-style intent.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        for (ResolveInfo entry : entries) {
            Intent launch = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            // setup() runs create, start, postCreate, resume and visible, so the views are
            // attached and laid out before the recycler is looked up and drawn.
            Activity screen = Robolectric.buildActivity(type, launch).setup().get();
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            try {
                // The AssertionError from runUntil is caught so that a screen whose list never
                // fills is still printed and drawn, and the loop goes on to the next entry.
                services.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            } catch (AssertionError e) {
                System.out.println("(its list did not arrive)");
            }
            print(screen, list);
            View decor = screen.getWindow().getDecorView();
            // The decor view has a size only because setup() made it visible; a zero width or
            // height would make createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The name is the part after the last dot, for example
            // com.miritix.bobmarley.Audio540958 gives Audio540958.png, and an existing file of
            // that name is overwritten.
            File png = new File(folder, entry.activityInfo.name.substring(entry.activityInfo.name.lastIndexOf('.') + 1) + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // The quality argument has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  written to " + png.getPath());
        }
        server.close();
    }

    private static void print(Activity screen, RecyclerView list) {
        System.out.println();
        System.out.println(screen.getClass().getSimpleName() + ": " + screen.getTitle());
        // The cast expects each screen's recycler to use a PlaylistAdapter; when the list never
        // arrived, a null adapter prints no rows.
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description);
        }
        System.out.println("  player bar: " + text(screen, R.id.track_title) + "  "
                + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
    }

    private static String text(Activity screen, int id) {
        TextView view = (TextView) screen.findViewById(id);
        // A missing view gives an empty string instead of a NullPointerException, so a screen
        // without a player bar still prints.
        return view != null ? view.getText().toString() : "";
    }
}
