package com.syterix.blazemusicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.syterix.blazemusicplayer.services.AudioService;

import org.jaudiotagger.audio.AudioFileIO;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import stubs.media.MediaStandIn;
import stubs.web.WebStandIn;

/**
 * The host's part that Robolectric leaves out (issue 5), shared by the start and the tests: the Music folder, the
 * media store and web stand-ins, the services the app starts or binds, and real durations for MediaPlayer. A test
 * class using it also takes the session service: {@code @Config(shadows = {SessionService.class,
 * SessionService.Controller.class})}, and {@link Player} where it seeks. Where songs play to their end, it also takes
 * {@code instrumentedPackages = "com.google.common.base"}, so that the Stopwatch AudioService times a play with runs on
 * the host's clock, as the media player does, and a play counts and scrobbles as on a device.
 */
public final class Host {
    private static final Logger jaudiotagger = Logger.getLogger("org.jaudiotagger");
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;
    private static WebStandIn web;

    /** Does the host's part; music is the device's Music folder (null: none, so the library is empty). */
    public static void start(File music) throws Exception {
        jaudiotagger.setLevel(Level.OFF);
        services.clear();
        Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
        if (music != null && !music.isDirectory()) throw new IllegalArgumentException("no such folder: " + music);
        if (music != null)
            Files.createSymbolicLink(storage.resolve(Environment.DIRECTORY_MUSIC), music.getAbsoluteFile().toPath());
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                duration(ReflectionHelpers.getField(source, "dataSource")), 0));
        Robolectric.setupContentProvider(MediaStandIn.class, "media");
        web = WebStandIn.start(new File("stubs/data"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(web.port()));
        Application app = RuntimeEnvironment.getApplication();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audio);
        effects();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    /**
     * Gives the service's audio effects the values a device's effect engine reports and Robolectric's effects leave
     * out (it answers every short-valued parameter with an int, which throws): five equaliser bands of -15..15 dB at
     * the usual centres, flat, no preset chosen; no bass boost; no reverb.
     */
    private static void effects() {
        if (AudioService.equalizer != null) {
            parameter(AudioService.equalizer, new int[]{Equalizer.PARAM_LEVEL_RANGE}, new short[]{-1500, 1500});
            parameter(AudioService.equalizer, new int[]{Equalizer.PARAM_CURRENT_PRESET}, new short[]{-1});
            int[] centres = {60000, 230000, 910000, 3600000, 14000000};
            for (short band = 0; band < AudioService.equalizer.getNumberOfBands(); band++) {
                parameter(AudioService.equalizer, new int[]{Equalizer.PARAM_CENTER_FREQ, band}, new int[]{centres[band % 5]});
                AudioService.equalizer.setBandLevel(band, (short) 0);
            }
        }
        if (AudioService.bassBoost != null) AudioService.bassBoost.setStrength((short) 0);
        if (AudioService.presetReverb != null) AudioService.presetReverb.setPreset(PresetReverb.PRESET_NONE);
    }

    private static void parameter(AudioEffect effect, int[] parameter, Object value) {
        ReflectionHelpers.callInstanceMethod(effect, "setParameter", ClassParameter.from(int[].class, parameter),
                ClassParameter.from(value.getClass(), value));
    }

    /**
     * Part of the host: MediaPlayer reports a pending seek's target as its position, as a device's player does.
     * Robolectric's keeps the old position until the seek completes, so the state published right after seekTo is stale.
     */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Implementation
        protected int getCurrentPosition() {
            return getPendingSeek() >= 0 ? getPendingSeek() : super.getCurrentPosition();
        }
    }

    /** Ends what start began, as when the app's process ends: the services are destroyed, the stand-in stopped. */
    public static void stop() {
        for (Service service : services.values()) service.onDestroy();
        services.clear();
        if (web != null) web.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static int duration(String path) {
        try {
            return (int) Math.round(AudioFileIO.read(new File(path)).getAudioHeader().getPreciseTrackLength() * 1000);
        } catch (Exception e) {
            throw new IllegalArgumentException("not an audio file: " + path, e);
        }
    }

    /** Runs the services started since the last call, each through its own onCreate and onStartCommand. */
    private static boolean runStartedServices() throws Exception {
        boolean any = false;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; any = true) {
            Class<? extends Service> type = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            Service service = services.get(type);
            if (service == null) services.put(type, service = Robolectric.buildService(type, i).create().get());
            service.onStartCommand(i, 0, ++startId);
        }
        return any;
    }

    /** A thread other than this one running the app's or its libraries' code, not waiting for work. */
    private static String busyThread() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement f : t.getValue()) {
                String c = f.getClassName(), m = f.getMethodName();
                if (m.equals("getTask") || m.equals("nativePollOnce") || c.equals("android.os.MessageQueue")) break;
                if (c.startsWith("com.syterix.") || c.startsWith("com.bumptech.") || c.startsWith("de.umass.")
                        || c.startsWith("android.") || c.startsWith("stubs."))
                    return t.getKey().getName() + " at " + f;
            }
        }
        return null;
    }

    /**
     * Lets the work the app started finish: runs the main looper (a display frame at a time while nothing else
     * runs), the started services and waits for background threads, until all are quiet; then a second of frames
     * passes for animations, and again until quiet.
     */
    public static void settle() throws Exception {
        quiet();
        for (int i = 0; i < 60; i++) frame();
        quiet();
    }

    /** A display frame: 16 ms pass on the main looper, then every window is drawn (which runs scrolls). */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        for (View root : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
            Picture picture = new Picture();
            root.draw(picture.beginRecording(Math.max(1, root.getWidth()), Math.max(1, root.getHeight())));
            picture.endRecording();
        }
    }

    private static void quiet() throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        for (int quiet = 0; quiet < 3; ) {
            String busy = busyThread();
            if (busy != null) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            } else
                frame();
            quiet = runStartedServices() || busy != null ? 0 : quiet + 1;
            if (System.currentTimeMillis() > end) throw new AssertionError("the app's work did not finish: " + busy);
        }
    }

    /** Prints what the screen shows: title, tabs, list rows and other shown texts. */
    public static void print(Activity activity) {
        for (String line : screen(activity)) System.out.println(line);
    }

    /** What the screen shows, a line each: title, tabs, list rows and other shown texts. */
    public static List<String> screen(Activity activity) {
        List<String> out = new ArrayList<>();
        screen(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void screen(View v, List<String> out) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof Toolbar) {
            out.add("title: " + ((Toolbar) v).getTitle());
        } else if (v instanceof TabLayout) {
            TabLayout tabs = (TabLayout) v;
            StringBuilder s = new StringBuilder("tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++)
                s.append(tabs.getTabAt(i).isSelected() ? " [" : "  ").append(tabs.getTabAt(i).getText())
                        .append(tabs.getTabAt(i).isSelected() ? "]" : "");
            out.add(s.toString());
        } else if (v instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) v;
            out.add("list " + name(list) + ", " + list.getAdapter().getItemCount() + " rows:");
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                texts(list.getChildAt(i), texts);
                if (!texts.isEmpty()) out.add("  " + String.join(" | ", texts));
            }
        } else if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text.length() > 0) out.add(name(v) + ": " + text);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) screen(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void texts(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private static String name(View v) {
        return v.getId() == View.NO_ID ? v.getClass().getSimpleName() : v.getResources().getResourceEntryName(v.getId());
    }

    /** Draws the window into a PNG (real pixels under Robolectric's native graphics mode). */
    public static void screenshot(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
