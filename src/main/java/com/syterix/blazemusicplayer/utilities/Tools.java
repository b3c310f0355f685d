package com.syterix.blazemusicplayer.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens and services.
 */
public class Tools {

    private static final Pattern LEADING_INT = Pattern.compile("^\\s*([+-]?\\d+)");

    /**
     * True when there is a connected network. Safe to call off the main thread.
     */
    public static boolean thereIsNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Opens the page in a browser. A missing URL is ignored, one without a scheme gets http://.
     */
    public static void openLinkInBrowser(Context context, String url) {
        if (TextUtils.isEmpty(url))
            return;
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null)
            uri = Uri.parse("http://" + url);
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Space below each row of a vertical list.
     */
    public static RecyclerView.ItemDecoration getSpaceItemDecorator(Context context) {
        final int space = dp(context.getResources(), 4);
        return new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(0, 0, 0, space);
            }
        };
    }

    /**
     * Space around each grid cell, in dp.
     */
    public static RecyclerView.ItemDecoration getGridSpaceItemDecorator(int space) {
        final int px = dp(Resources.getSystem(), space);
        return new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(px, px, px, px);
            }
        };
    }

    /**
     * Album-cover grid: one column for each 180dp of screen width, at least two.
     */
    public static GridLayoutManager getGridLayoutManager(Context context) {
        Resources resources = context.getResources();
        int widthDp = (int) (resources.getDisplayMetrics().widthPixels / resources.getDisplayMetrics().density);
        return new GridLayoutManager(context, Math.max(2, widthDp / 180));
    }

    /**
     * The leading integer of the text, e.g. 3 for "3/12"; 0 when there is none. Never throws.
     */
    public static int parseInt(String text) {
        if (text == null)
            return 0;
        Matcher matcher = LEADING_INT.matcher(text);
        try {
            return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The bitmap encoded as a JPEG file's bytes, which BitmapFactory.decodeByteArray reads back.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }

    private static int dp(Resources resources, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.getDisplayMetrics());
    }
}
