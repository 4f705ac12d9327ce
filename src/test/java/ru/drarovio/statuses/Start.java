/*
 * Runs as a program as well as a test: main hands the one test to JUnitCore, prints each failure's
 * trace and exits 0 on success or 1 otherwise, so a build script can see the outcome. The test
 * waits until MainActivity has filled and laid out its status list before printing and drawing,
 * since both read the live view tree.
 */
package ru.drarovio.statuses;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here: with the stand-in server running, opens MainActivity under Robolectric,
 * lets its loading finish, prints the texts on the screen and writes a PNG of it (-Dshot).
 * Run by: mvn -q test-compile exec:exec@start
 */
@RunWith(StubRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // runClasses honours @RunWith and @GraphicsMode, so the test still runs under StubRunner
        // with SiteServer answering and with native drawing.
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.statusList);
        // getCount turns positive once the adapter has data; getChildCount also needs a layout
        // pass, without which the printout and the picture would show no rows.
        StubRunner.waitFor(() -> list.getCount() > 0 && list.getChildCount() > 0);
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getSupportActionBar().getTitle() + " ===");
        print(root);
        // createBitmap throws on a zero width or height, so this relies on setup having laid the
        // window out; the native graphics mode makes the canvas draw real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("shot", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + System.getProperty("shot", "screen.png"));
    }

    private static void print(View view) {
        // Views that are gone or invisible are skipped with all their children; a TextView with
        // text prints it and is not walked further, and groups are walked depth-first in child
        // order, so lines follow the layout tree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
