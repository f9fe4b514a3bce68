/*
 * Stand-in for mobi.intuitit.android.widget.BoundRemoteViews of the "scrollable widget" launcher
 * API (no Maven artifact): a Parcelable item template for a launcher's list, that is a layout id
 * and, per view, which setter gets the value of which cursor column, and which click intent gets
 * a column as an extra. Written here from the calls WidgetListViewManager makes.
 */
package mobi.intuitit.android.widget;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BoundRemoteViews implements Parcelable {

    private static final int TYPE_INT = 1;
    private static final int TYPE_CHAR_SEQUENCE = 2;
    private static final int TYPE_FLOAT = 3;
    private static final int TYPE_ON_CLICK = 4;

    /** One mapping: the view, what is set on it, and the cursor column that gives the value. */
    private static class Binding {
        int type;
        int viewId;
        String methodOrExtra;
        int cursorIndex;
        int defaultResource;
        PendingIntent intent;
    }

    private final int layoutId;
    private final List<Binding> bindings = new ArrayList<Binding>();

    public BoundRemoteViews(int layoutId) {
        this.layoutId = layoutId;
    }

    private BoundRemoteViews(Parcel in) {
        layoutId = in.readInt();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            Binding b = new Binding();
            b.type = in.readInt();
            b.viewId = in.readInt();
            b.methodOrExtra = in.readString();
            b.cursorIndex = in.readInt();
            b.defaultResource = in.readInt();
            if (b.type == TYPE_ON_CLICK) {
                b.intent = PendingIntent.readPendingIntentOrNullFromParcel(in);
            }
            bindings.add(b);
        }
    }

    private void add(int type, int viewId, String methodOrExtra, int cursorIndex, int defaultResource, PendingIntent intent) {
        Binding b = new Binding();
        b.type = type;
        b.viewId = viewId;
        b.methodOrExtra = methodOrExtra;
        b.cursorIndex = cursorIndex;
        b.defaultResource = defaultResource;
        b.intent = intent;
        bindings.add(b);
    }

    /** A click on the view fires the intent with the row's cursor column as extra extraName. */
    public void SetBoundOnClickIntent(int viewId, PendingIntent intent, String extraName, int cursorIndex) {
        add(TYPE_ON_CLICK, viewId, extraName, cursorIndex, 0, intent);
    }

    public void setBoundInt(int viewId, String methodName, int cursorIndex) {
        add(TYPE_INT, viewId, methodName, cursorIndex, 0, null);
    }

    /** defaultResource: a string resource used when the column is empty (0 for none). */
    public void setBoundCharSequence(int viewId, String methodName, int cursorIndex, int defaultResource) {
        add(TYPE_CHAR_SEQUENCE, viewId, methodName, cursorIndex, defaultResource, null);
    }

    public void setBoundFloat(int viewId, String methodName, int cursorIndex) {
        add(TYPE_FLOAT, viewId, methodName, cursorIndex, 0, null);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(layoutId);
        dest.writeInt(bindings.size());
        for (Binding b : bindings) {
            dest.writeInt(b.type);
            dest.writeInt(b.viewId);
            dest.writeString(b.methodOrExtra);
            dest.writeInt(b.cursorIndex);
            dest.writeInt(b.defaultResource);
            if (b.type == TYPE_ON_CLICK) {
                PendingIntent.writePendingIntentOrNullToParcel(b.intent, dest);
            }
        }
    }

    public static final Parcelable.Creator<BoundRemoteViews> CREATOR = new Parcelable.Creator<BoundRemoteViews>() {
        public BoundRemoteViews createFromParcel(Parcel in) {
            return new BoundRemoteViews(in);
        }

        public BoundRemoteViews[] newArray(int size) {
            return new BoundRemoteViews[size];
        }
    };
}
