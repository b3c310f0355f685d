package com.syterix.blazemusicplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: mvn -q test -Dtest=Start -Dmusic=FOLDER. Does the host's part with FOLDER as the Music folder, launches
 * the manifest's launcher activity, lets its work finish, prints the screen and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionService.class, SessionService.Controller.class, Host.Player.class},
        instrumentedPackages = "com.google.common.base")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String music = System.getProperty("music", "");
        Host.start(music.isEmpty() ? null : new File(music));
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Host.settle();
        Host.print(activity);
        Host.screenshot(activity, new File("target/start.png"));
        System.out.println("screenshot: target/start.png");
    }

    @After
    public void stop() {
        Host.stop();
    }
}
