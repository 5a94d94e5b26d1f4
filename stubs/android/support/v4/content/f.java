package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the support library's obfuscated local broadcast registry, which no package
 * serves: the two maps of its registrations, as the app reads them.
 */
public final class f {
    /** Each receiver to its registration records. */
    public final HashMap<BroadcastReceiver, ArrayList<a>> a = new HashMap<>();
    /** Each action to the records that listen for it. */
    public final HashMap<String, ArrayList<a>> b = new HashMap<>();

    /** One registration: its filter, its receiver, and whether it is dead (unregistered). */
    public static final class a {
        public final IntentFilter a;
        public final BroadcastReceiver b;
        public boolean c;

        public a(IntentFilter filter, BroadcastReceiver receiver) {
            a = filter;
            b = receiver;
        }
    }
}
