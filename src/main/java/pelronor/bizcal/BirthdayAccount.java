package pelronor.bizcal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An account with its birthday contact count and selection state.
 */
public class BirthdayAccount implements Parcelable {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public BirthdayAccount createFromParcel(Parcel in) {
            return new BirthdayAccount(in);
        }

        @Override
        public BirthdayAccount[] newArray(int size) {
            return new BirthdayAccount[size];
        }
    };

    boolean isPhoneAccount = false;
    int birthdayContactCount = 0;
    final String name;
    boolean selected;
    /**
     * Written to the Parcel along with selected, so selectionChanged keeps its meaning for an
     * account recreated from a Parcel.
     */
    private boolean initialSelected;

    private BirthdayAccount(Parcel in) {
        // The read order must match writeToParcel: name, count, then the three booleans as selected,
        // isPhoneAccount and initialSelected.
        boolean[] array = new boolean[3];
        name = in.readString();
        birthdayContactCount = in.readInt();
        in.readBooleanArray(array);
        selected = array[0];
        isPhoneAccount = array[1];
        initialSelected = array[2];
    }

    public BirthdayAccount(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
        initialSelected = selected;
    }

    /**
     * True when the selection now differs from its value at construction.
     */
    public boolean selectionChanged()
    {
        return initialSelected != selected;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(birthdayContactCount);
        boolean[] array = {selected, isPhoneAccount, initialSelected};
        dest.writeBooleanArray(array);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
