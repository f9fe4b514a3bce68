package pelronor.bizcal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Brings the birthday calendar in line with the contacts' birthdays (daily through
 * UpdateBirthdaysReceiver, on "sync now" and when the calendar is created): an entry whose contact
 * now has another birthday is moved to it, and contacts of the accounts not hidden get an entry
 * unless they have one or it was deleted (cancelled) in the app. With the extra "dialog",
 * LocalCalendarActivity.birthdayDialog is shown meanwhile.
 */
public class BirthdayEntriesRefreshService extends JobIntentService {

    /** Unique job ID for this service. */
    private static final int JOB_ID = 44;
    private Handler mHandler;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BirthdayEntriesRefreshService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleWork runs on a worker thread, so the dialog is reached through this handler.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleWork(Intent intent) {
        boolean dialog = intent.getBooleanExtra("dialog", false) && LocalCalendarActivity.birthdayDialog != null;
        if (dialog) {
            mHandler.post(new Runnable() {
                public void run() {
                    LocalCalendarActivity.birthdayDialog.show();
                }
            });
        }

        Birthday birthday = Birthday.getInstance(this);
        List hiddenAccounts = Arrays.asList(Settings.getInstance(this).getHiddenBdayAccounts());
        // contact ids -> event ids of the entries that match a contact by name and date
        Map existingContactsMap = birthday.getAllIdsFromBirthdayCalEntries();
        HashSet activeContacts = BirthdayAccountRefreshService.getContactIds(hiddenAccounts, this, false);

        // A contact without a matching entry whose name has an unmatched entry changed its
        // birthday: that entry is moved instead of a second one being added.
        List entries = birthday.getAllEntriesFromBirthdayCal(true);
        for (Object o : birthday.getNamesAndBirthdays(new ArrayList())) {
            BirthdayContact contact = (BirthdayContact) o;
            if (existingContactsMap.containsKey(contact.contactId) || !activeContacts.contains(contact.contactId)) continue;
            for (Object e : entries) {
                BirthdayContact entry = (BirthdayContact) e;
                if (entry.name.equals(contact.name) && !existingContactsMap.containsValue(entry.eventId)) {
                    birthday.updateBirthday(contact.name, contact.year, contact.month, contact.day, Long.parseLong(entry.eventId));
                    existingContactsMap.put(contact.contactId, entry.eventId);
                    break;
                }
            }
        }

        BirthdayAccountRefreshService.addEntries(this, existingContactsMap, hiddenAccounts, false, true, null);

        if (dialog) {
            mHandler.post(new Runnable() {
                public void run() {
                    LocalCalendarActivity.birthdayDialog.dismiss();
                }
            });
        }
    }
}
