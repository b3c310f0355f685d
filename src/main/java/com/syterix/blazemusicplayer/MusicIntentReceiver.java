/*
 * Reacts to any broadcast it receives by asking the background work service to refresh artwork,
 * ignoring the intent's action and extras.
 */
package com.syterix.blazemusicplayer;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.syterix.blazemusicplayer.services.BackgroundWorkService;

public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        //refresh artwork
        BackgroundWorkService.startRefreshArtwork(ctx);
    }

    /**
     * Matches by fully qualified class name against the running services the system reports; on
     * newer Android versions that list covers only the caller's own services.
     */
    private boolean isServiceRunning(Context context, Class<? extends Service> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TextUtils.equals(serviceClass.getName(), info.service.getClassName()))
                return true;
        }
        return false;
    }
}
