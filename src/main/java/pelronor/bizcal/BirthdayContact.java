/*
 * Holds a contact's name and birthday as year, 0-based month and day, read either from
 * milliseconds or from a text date tried against Birthday.formats. samePerson matches name and
 * date, and compareTo orders by date alone.
 */
package pelronor.bizcal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/*
                A contact's name and birthday
                */
public class BirthdayContact implements Comparable<BirthdayContact> {
    final String name;
    String eventId = "";
    int day = -1;
    int month = -1;
    /**
     * Stays 1920 when the text matches the second format, since year is not read then.
     */
    int year = 1920;
    int contactId = -1;

    BirthdayContact(String name, long timeInMillis) {
        this.name = name;
        // Fields are read from the shared Birthday.calContact right after it is set.
        Birthday.calContact.setTimeInMillis(timeInMillis);
        year = Birthday.calContact.get(Calendar.YEAR);
        month = Birthday.calContact.get(Calendar.MONTH);
        day = Birthday.calContact.get(Calendar.DAY_OF_MONTH);
    }

    BirthdayContact(String name, String bDay) {
        this.name = name;
        Calendar cal = Calendar.getInstance();
        // Formats are tried in order and the first that parses wins; if none does, day and month
        // stay -1.
        for(int i=0; i<Birthday.formats.length;i++) {
            try {
                cal.setTimeInMillis((new SimpleDateFormat(Birthday.formats[i])).parse(bDay).getTime());
                day = cal.get(Calendar.DAY_OF_MONTH);
                month = cal.get(Calendar.MONTH);
                if(i != 1) year = cal.get(Calendar.YEAR);
                break;
            } catch (ParseException ignored) {}
        }
    }
    boolean samePerson (BirthdayContact i, boolean compareYear) {
        if(i.month == this.month && i.day == this.day && i.name.equals(this.name)) {
            if(compareYear) {
                return i.year == this.year;
            } else {
                return true;
            }
        }
        return false;
    }

    public int compareTo(BirthdayContact i) {
        // Earlier year gives -1; in the same year, month then day decide, so 1990-03-05 against
        // 1990-03-07 gives -1. Names are ignored, and equal dates give 0.
        if(this.year >= i.year) {
            if((this.year == i.year) && (this.month < i.month || (this.month == i.month) && this.day < i.day)) {
                return -1;
            }
            if(this.year == i.year && this.month == i.month && this.day == i.day) {
                return 0;
            }
            return 1;
        }
        return -1;
    }
}
