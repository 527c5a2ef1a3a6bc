package garsario.spb.melody.songs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * The application context, handed in once by AudioCacheService.onCreate.
     */
    static Context context;

    /**
     * True when Android's ConnectivityManager has a connected active network.
     */
    public static boolean isOnline() {
        // Calling this before AudioCacheService.onCreate sets context throws NullPointerException.
        ConnectivityManager manager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No manager or no active network counts as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
