/*
 * Runs a repeating walk over views on the main thread and reports on each pass. Calling a() runs
 * one pass at once and then another every 200 ms, using two runnables that post each other; c()
 * stops this, and b() also drops all loggers and posts h.a() to the main thread. Each pass resets
 * a visited-view counter and a start time, then calls d() to build root JSON objects and hand them
 * to h with one timestamp. It then gives each registered TreeWalkerTimeLogger the count and the
 * elapsed time. The overridden a(View, a, JSONObject) handles one child: it skips filtered views,
 * attaches the child's JSON to its parent and counts it.
 */
package com.iab.omid.library.smartadserver.walking;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.iab.omid.library.smartadserver.c.a;
import com.iab.omid.library.smartadserver.d.d;
import com.iab.omid.library.smartadserver.d.f;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TreeWalker implements a.a_2 {

    public interface TreeWalkerTimeLogger {
        void onTreeProcessed(int visitedViewCount, long time);
    }

    private static TreeWalker a = new TreeWalker();

    private static Handler b_3 = new Handler(Looper.getMainLooper());
    private static Handler c_3 = null;

    private static final Runnable j = new Runnable() {
        @Override
        public void run() {
            getInstance().h();
        }
    };

    /**
     * Reposts itself only while c_3 is set, so setting c_3 to null in l() ends the 200 ms cycle
     * after the current post.
     */
    private static final Runnable k = new Runnable() {
        @Override
        public void run() {
            if (c_3 != null) {
                c_3.post(j);
                c_3.postDelayed(k, 200);
            }
        }
    };

    private double i;
    /**
     * Views handled in the current pass; i() resets it, each accepted child adds one, and loggers
     * receive it.
     */
    private int e;
    private List<TreeWalkerTimeLogger> d_3 = new ArrayList<>();
    private a_2 g = new a_2();
    private com.iab.omid.library.smartadserver.c.b f_3 = new com.iab.omid.library.smartadserver.c.b();
    private b h = new b(new com.iab.omid.library.smartadserver.walking.a.c());

    TreeWalker() {
    }

    private void a(long time) {
        if (d_3.size() > 0) {
            for (TreeWalkerTimeLogger logger : d_3) {
                logger.onTreeProcessed(e, time);
            }
        }
    }

    private void a(View child, a serializer, JSONObject childJSON, c walkingView) {
        serializer.a(child, childJSON, this, walkingView == c.PARENT_VIEW);
    }

    /**
     * Returns true when g.a yields a string for the child, after writing that string into the
     * child's JSON.
     */
    private boolean a(View child, JSONObject childJSON) {
        String trackedString = this.g.a(child);

        if (trackedString != null) {
            com.iab.omid.library.smartadserver.d.b.a(childJSON, trackedString);
            g.e();
            return true;
        } else {
            return false;
        }
    }

    private void b(View child, JSONObject childJSON) {
        ArrayList<String> friendlyObstructions = g.b(child);

        if (friendlyObstructions != null) {
            com.iab.omid.library.smartadserver.d.b.a(childJSON, friendlyObstructions);
        }
    }

    public static TreeWalker getInstance() {
        return a;
    }

    private void h() {
        i();
        d();
        j();
    }

    private void i() {
        e = 0;
        i = d.a();
    }

    private void j() {
        a((long) (d.a() - i));
    }

    /**
     * The null check keeps repeated a() calls from queuing a second 200 ms chain.
     */
    private void k() {
        if (c_3 == null) {
            c_3 = new Handler(Looper.getMainLooper());
            c_3.post(j);
            c_3.postDelayed(k, 200);
        }
    }

    private void l() {
        if (c_3 != null) {
            c_3.removeCallbacks(k);
            c_3 = null;
        }
    }

    @Override
    public void a(View child, a serializer, JSONObject childJSON) {
        if (!f.d(child)) {
            return;
        }

        c currentView = g.c(child);

        if (currentView == c.UNDERLYING_VIEW) {
            return;
        }

        JSONObject currentJSON = serializer.a(child);
        com.iab.omid.library.smartadserver.d.b.a(childJSON, currentJSON);

        // A view with a string stays a leaf; any other view gets its obstruction list and is
        // walked further, passing this walker as the callback.
        if (!a(child, currentJSON)) {
            b(child, currentJSON);
            a(child, serializer, currentJSON, currentView);
        }

        // Leaves are counted too, but views rejected by the two early returns are not.
        e++;
    }

    public void a() {
        k();
    }

    public void b() {
        c();
        d_3.clear();

        b_3.post(new Runnable() {
            public void run() {
                h.a();
            }
        });
    }

    public void c() {
        l();
    }

    /**
     * g.c() runs before the build and g.d() after it. Both h calls get the same timestamp, and
     * when g.a() is empty h.a() runs instead of building a tree.
     */
    void d() {
        g.c();
        double time = d.a();
        a serializer = f_3.a();

        if (g.b().size() > 0) {
            JSONObject rootViewJSON = serializer.a(null);
            h.b(rootViewJSON, g.b(), time);
        }

        if (g.a().size() > 0) {
            JSONObject rootViewJSON = serializer.a(null);
            a(null, serializer, rootViewJSON, c.PARENT_VIEW);
            com.iab.omid.library.smartadserver.d.b.a(rootViewJSON);
            h.a(rootViewJSON, g.a(), time);
        } else {
            h.a();
        }

        g.d();
    }
}
