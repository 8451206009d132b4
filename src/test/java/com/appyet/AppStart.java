package com.appyet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.common.AsyncLoader;
import app.core.service.ForumService;
import app.feeditem.FeedItemFragment;
import app.parser.feed.SampleServer;

import com.appyet.activity.MainActivity;
import com.appyet.data.Module;

import forumserver.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as its host does it: MainActivity under Robolectric with the real Application,
 * with the sample feeds and the forum server stand-in served on loopback. Pulls to refresh (a sync),
 * opens the module whose id -Dmodule= names, if any, then prints the texts the screen shows and
 * writes target/screen.png. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AsyncLoader.executor = Runnable::run;
        SampleServer.start();
        ForumServer forumServer = new ForumServer(Paths.get(ForumServer.DEFAULT_DATA));
        System.setProperty(ForumService.SERVER_URL_SETTING, "http://127.0.0.1:" + forumServer.start(0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        ((FeedItemFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment")).onRefresh();
        shadowOf(activity.getMainLooper()).idle();
        if (System.getProperty("module") != null) {
            Module module = activity.appContext.database.getModule(Long.parseLong(System.getProperty("module")));
            activity.openFeed(module.getType(), module.getModuleId(), module.getGuid(), true, true);
        }
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to target/screen.png");
        forumServer.stop();
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
