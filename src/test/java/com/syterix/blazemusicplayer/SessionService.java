/*
 * Stands in for the system media session service under Robolectric. createSession builds a Record,
 * whose single invoke method answers two dynamic proxies: the ISession the MediaSession talks to,
 * and the ISessionController its controllers reach through getController. Session calls write a
 * shared state map and fan out to the callbacks that controllers registered. Controller getters
 * read that map back, and controller commands become ISessionCallback on... calls carrying this
 * process's pid and uid. A controller hears events only after registerCallback, and the generic
 * getters return null until the session has set that value.
 */
package com.syterix.blazemusicplayer;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the host: the device's media session service, which Robolectric leaves out (its sessions and controllers
 * reach no one). Each MediaSession gets a record that keeps what the session sets and tells its controllers, and
 * passes the controllers' commands to the session's callback, as the system does. Used by the start and the tests
 * through {@code @Config(shadows = {SessionService.class, SessionService.Controller.class})}.
 */
@Implements(MediaSessionManager.class)
public class SessionService extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
        // The CallbackStub becomes the ISessionCallback that every controller command is invoked
        // on; the session itself gets the record's ISession proxy.
        return new Record(callback, tag).session;
    }

    /** MediaController's own code, talking to its session through the record (Robolectric's default cuts it off). */
    @Implements(MediaController.class)
    public static class Controller {
    }

    private static final class Record implements InvocationHandler {
        private final ISessionCallback callback;
        private final String tag;
        /**
         * Keyed by setter name without set: setPlaybackState(s) stores s under PlaybackState,
         * which getPlaybackState reads back.
         */
        private final Map<String, Object> state = new HashMap<>();
        /**
         * Iteration runs over a snapshot, so a callback that registers or unregisters while an
         * event is being sent does not disturb the loop.
         */
        private final List<ISessionControllerCallback> controllers = new CopyOnWriteArrayList<>();
        /**
         * Separate binders let asBinder tell the session side from the controller side.
         */
        private final Binder sessionBinder = new Binder(), controllerBinder = new Binder();
        /**
         * Both proxies share this record as their handler; invoke tells them apart by comparing
         * the proxy with session.
         */
        final ISession session = (ISession) Proxy.newProxyInstance(ISession.class.getClassLoader(),
                new Class<?>[]{ISession.class}, this);
        private final ISessionController controller = (ISessionController) Proxy.newProxyInstance(
                ISessionController.class.getClassLoader(), new Class<?>[]{ISessionController.class}, this);

        Record(ISessionCallback callback, String tag) {
            this.callback = callback;
            this.tag = tag;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] a) throws Exception {
            String name = m.getName();
            // For Object methods, equals is identity, hashCode is the identity hash, and toString
            // returns the tag.
            if (m.getDeclaringClass() == Object.class)
                return name.equals("equals") ? proxy == a[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : tag;
            if (name.equals("asBinder")) return proxy == session ? sessionBinder : controllerBinder;
            if (proxy == session) {
                if (name.equals("getController")) return controller;
                if (name.equals("getBinderForSetQueue")) // setQueue sends the items through this binder
                    return new ParcelableListBinder<>(MediaSession.QueueItem.class, queue -> {
                        state.put("Queue", new ParceledListSlice<>(queue));
                        try {
                            for (ISessionControllerCallback c : controllers) c.onQueueChanged((ParceledListSlice) state.get("Queue"));
                        } catch (RemoteException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                // Every set call keeps its first argument, including calls that no controller
                // event follows, such as setFlags.
                if (name.startsWith("set")) state.put(name.substring(3), a[0]);
                // Session calls that controllers hear about, mapped to the matching
                // ISessionControllerCallback method; any other session call only updates state or
                // does nothing.
                String event = name.equals("sendEvent") ? "onEvent" : name.equals("destroySession") ? "onSessionDestroyed"
                        : name.equals("setMetadata") ? "onMetadataChanged" : name.equals("setPlaybackState")
                        ? "onPlaybackStateChanged" : name.equals("setExtras") ? "onExtrasChanged"
                        : name.equals("setQueueTitle") ? "onQueueTitleChanged" : null;
                if (event != null)
                    for (ISessionControllerCallback c : controllers)
                        for (Method e : ISessionControllerCallback.class.getMethods())
                            if (e.getName().equals(event)) e.invoke(c, name.equals("setMetadata") ? new Object[]{a[0]} : a);
                return null;
            }
            switch (name) {
                case "registerCallback":
                    // The callback is the second argument; the first is not read here.
                    controllers.add((ISessionControllerCallback) a[1]);
                    return null;
                case "unregisterCallback":
                    // Matched by binder rather than by object, so an object other than the
                    // registered one that has the same binder still removes it.
                    controllers.removeIf(c -> c.asBinder() == ((ISessionControllerCallback) a[0]).asBinder());
                    return null;
                case "getPackageName":
                    return RuntimeEnvironment.getApplication().getPackageName();
                case "getTag":
                    return tag;
                case "getLaunchPendingIntent":
                    return state.get("LaunchPendingIntent");
                case "getFlags":
                    // The stored value is cast as an Integer and widened to long; the result is 0
                    // when it was never set.
                    return state.containsKey("Flags") ? (long) (Integer) state.get("Flags") : 0L;
                case "getRatingType":
                    return state.containsKey("RatingType") ? state.get("RatingType") : 0;
                case "sendMediaButton":
                    // The key event reaches the session callback wrapped in an ACTION_MEDIA_BUTTON
                    // intent, with this process's pid and uid as the caller, and the call reports
                    // true.
                    callback.onMediaButtonFromController((String) a[0], Process.myPid(), Process.myUid(),
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) a[1]));
                    return true;
            }
            // Other getters read state by the name minus get, so getMetadata reads what
            // setMetadata stored.
            if (name.startsWith("get")) return state.get(name.substring(3));
            // For example, play becomes onPlay and seekTo becomes onSeekTo. Three names are mapped
            // by hand because their callbacks are named differently.
            String command = name.equals("sendCommand") ? "onCommand" : name.equals("sendCustomAction") ? "onCustomAction"
                    : name.equals("skipToQueueItem") ? "onSkipToTrack"
                    : "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Method c : ISessionCallback.class.getMethods())
                if (c.getName().equals(command) && c.getParameterCount() == a.length + 2) {
                    Object[] args = new Object[a.length + 2];
                    args[0] = a[0];
                    args[1] = Process.myPid();
                    args[2] = Process.myUid();
                    System.arraycopy(a, 1, args, 3, a.length - 1);
                    c.invoke(callback, args);
                }
            // Commands give no result: false for boolean methods, null otherwise.
            return m.getReturnType() == boolean.class ? false : null;
        }
    }
}
