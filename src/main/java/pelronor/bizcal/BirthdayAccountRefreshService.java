package pelronor.bizcal;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Applies a changed birthday-account selection: saves the hidden accounts, deletes calendar
 * entries of contacts outside the active accounts, and adds entries for accounts that were hidden
 * before and are active now.
 */
public class BirthdayAccountRefreshService extends JobIntentService {

    /**
     * Names hidden before this run and not hidden after it. Filled in onHandleWork and read by
     * updateCalEntries.
     */
    private List newActivatedAccNames = new ArrayList<>();
    private Handler mHandler;
    private Birthday birthday;
    /** Set when a contacts query in getContactIds fails. */
    private static volatile boolean contactQueryFailed = false;

    /** Unique job ID for this service. */
    private static final int JOB_ID = 46;
    private boolean isStarted = false;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BirthdayAccountRefreshService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleWork runs on a worker thread, so the dialog and toast are posted through this
        // main-looper handler.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start command is passed on to JobIntentService. Later ones just return
        // START_NOT_STICKY.
        if (!isStarted) {
            super.onStartCommand(intent, flags, startId);
            isStarted = true;
        }
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleWork(Intent intent) {

        Settings settings = Settings.getInstance(this);
        birthday =  Birthday.getInstance(this);

        @SuppressWarnings("unchecked")
        ArrayList<BirthdayAccount> accountlist = intent.getParcelableArrayListExtra("accountList");
        String[] oldHidden = settings.getHiddenBdayAccounts();

        List hiddenNames = new ArrayList(); 	// accounts which are inactive after update
        List activeNames = new ArrayList(); // accounts which are active after update
        for (BirthdayAccount a1:accountlist) {
            if(!a1.selected) hiddenNames.add(a1.name);
            else activeNames.add(a1.name);
        }
        // Same names and order as hiddenNames. The array is saved to the settings and passed on
        // for deleting cancelled entries.
        String[] tmp = new String[hiddenNames.size()];
        for(int i1 = 0; i1< tmp.length; i1++) {
            tmp[i1] = (String) hiddenNames.get(i1);
        }

        // Check if an old (already hidden) account is now active
        newActivatedAccNames.clear();
        for (String s : oldHidden) {
            // Stays true when an old hidden name is absent from the new hidden list. With old
            // hidden {A, B} and new hidden {B}, A is newly activated.
            boolean changed = true;
            for (Object e : hiddenNames) {
                if (((String) e).equals(s)) changed = false;
            }
            if (changed) {
                newActivatedAccNames.add(s);
            }
        }

        mHandler.post(new Runnable() {
            public void run() {
                SettingsActivity.dialog.show();
            }
        });

        // The new selection of hidden accounts is saved in the settings
        settings.saveHiddenBdayAccounts(tmp);

        // all cal entries, which are not in the current activeNames list, are not active
        // all new active names are then new entries

        updateCalEntries(activeNames,tmp);

        // Posted to the main thread because toasts need a looper.
        mHandler.post(new Toastmessage(getString(R.string.birthday_update_account_finished)));
        // Set by the selection activity when the work was enqueued.
        BirthdayAccountSelectionActivity.isUpdating = false;
        SettingsActivity.dialog.dismiss();
    }
    /*
    Deletes the calendar entries of contacts which don't belong to the active accounts,
    deletes the cancelled entries of the hidden accounts and adds entries for newly activated accounts
     */
    private void updateCalEntries(List accountNames, String[] tmp) {
        Map<Integer, String> existingContactsMap;
        String selection = new String("_id IN (");
        int count;
        ContentResolver calResolver = getContentResolver();
        List addAccNames = new ArrayList();
        // Contacts of any active or newly activated account keep their entries. A name in both
        // lists only repeats a placeholder in the IN clause.
        addAccNames.addAll(accountNames);
        addAccNames.addAll(newActivatedAccNames);
        // Create a map with all contacts ids which are already in the IP

        existingContactsMap = birthday.getAllIdsFromBirthdayCalEntries();
        // Ids of contacts with a birthday that have a raw contact in one of these accounts.
        HashSet allContacts = getContactIds(addAccNames, this, true);
        if (contactQueryFailed) return;
        // All existing entries whose contacts have no birthday or do not belong to one of the active accounts
        // are added to a list for deletion of entries in the IP
        Iterator it = existingContactsMap.keySet().iterator();
        List entriesToBeDeleted = new ArrayList<>();
        List keysOfContactToBeReferenced = new ArrayList();
        int aEntry;
        while (it.hasNext()) {
            // Keys are contact ids and values are the calendar event ids that get deleted.
            aEntry = (int) it.next();
            if(!allContacts.contains(aEntry)) {
                entriesToBeDeleted.add(existingContactsMap.get(aEntry));
                keysOfContactToBeReferenced.add(aEntry);
            }
        }

        // Contacts whose entries are deleted are removed from the map, so that they can be added again
        for(int i= 0; i <keysOfContactToBeReferenced.size(); i++) existingContactsMap.remove(keysOfContactToBeReferenced.get(i));

        // Deletion is done in batches of at most 999 selection arguments,
        // the limit of bound variables in SQLite
        int batch = entriesToBeDeleted.size()/999;
        String[] selectionArgs;
        // With 2500 entries, batch is 2: rows 0..998 and 999..1997, then a last batch of 2500 %
        // 999 = 502 rows.
        for (int j1 = 0; j1 <= batch; j1++) {
            if(j1 == batch) {
                count = entriesToBeDeleted.size();
                selectionArgs = new String[entriesToBeDeleted.size() % 999];
            } else {
                count = (j1+1) * 999;
                selectionArgs = new String[999];
            }
            // With an exact multiple such as 1998 entries, the last batch has no rows and is
            // skipped.
            if(j1 * 999 < count) {
                int pos = 0;
                for (int i = j1 * 999; i < count; i++) {
                    selectionArgs[pos] = (String) entriesToBeDeleted.get(i);
                    pos++;
                    if (i == (count - 1)) {
                        selection = selection + "?)";
                    } else {
                        selection = selection + "?,";
                    }
                }
                try {
                    calResolver.delete(CalendarContract.Events.CONTENT_URI, selection, selectionArgs);
                } catch (Exception ignored) {}
            }
            // The placeholder list is rebuilt for each batch.
            selection = "_id IN (";
        }

        birthday.deleteCancelledEntries(tmp);

        // Only newly activated accounts are scanned. Contacts removed from the map above can get
        // an entry again if they belong to one of them.
        addEntries (this, existingContactsMap, newActivatedAccNames, true, false, null);
    }

    /**
     * siblingList and isAddAllowed go to getContactIds as accountNames and isAccount. A null
     * allowedBirthdays skips the name filter. checkCancelled skips contact ids found in the
     * cancelled entries table.
     */
    public static void addEntries(Context context, Map existingContactsMap, List siblingList, boolean isAddAllowed, boolean checkCancelled, List<BirthdayContact> allowedBirthdays) {
        Birthday birthday = Birthday.getInstance (context);
        int contactId;
        // All contacts with birthdays of the given accounts which have no birthday entry in IP get an entry created
        // Optionally entries that have once been deleted are checked against the cancelled entries table of IP
        HashSet allContacts = getContactIds(siblingList, context, isAddAllowed);
        Iterator it1 = allContacts.iterator();
        List<BirthdayContact> addEntries = new ArrayList<>();
        BirthdayContact aContact;
        // Stays empty when checkCancelled is false, so no contact is skipped for being cancelled.
        Map<Integer, Integer> cancelledEntries = new HashMap<>(0);
        if(checkCancelled) {
            cancelledEntries = birthday.getCancelledEntriesIds();
        }
        while (it1.hasNext()) {
            contactId = (int) it1.next();
            // Contacts that already have an entry in the map are never added twice.
            if(!existingContactsMap.containsKey(contactId)) {
                aContact = birthday.getBirthdayContact(contactId);
                if(allowedBirthdays!= null) { // check is needed
                    if(!isBirthDayAllowed(aContact, allowedBirthdays)) aContact = null;
                }
                if(aContact != null) {
                    if(checkCancelled) {
                        if(!cancelledEntries.containsKey(contactId)) addEntries.add(aContact);
                    } else {
                        addEntries.add(aContact);
                    }
                }
            }
        }

        birthday.bulkInsert(addEntries);
    }

    /**
     * Matches on name only; the date is not compared.
     */
    private static boolean isBirthDayAllowed(BirthdayContact contact, List<BirthdayContact> allowedBirthdays) {

        for(BirthdayContact b:allowedBirthdays) {
            if(contact.name.equals(b.name)) return true;
        }
        return false;
    }

    /**
     * Query for contact ids with birthdays and return those ids belonging to selected account names
     * If accountNames is empty and isAccount is false, the contacts with birthdays of all accounts are returned
     * @param accountNames			List of account names
     * @param isAccount             If true, the contacts which belong to the accountNames are returned
     *                              otherwise contacts, which don't belong to the accounts are returned
     * @param context				Android context needed for query resolver
     * @return						The ids of the contacts with birthdays selected by accountNames and isAccount
     */
    public static HashSet getContactIds(List accountNames, Context context, boolean isAccount) {
        contactQueryFailed = false;
        // An empty include list returns an empty set without querying.
        if(accountNames.size() == 0 && isAccount) { // No accounts to include
            return new HashSet();
        }
        Cursor c = null;
        String[] selectionArgs = new String[1];
        selectionArgs[0]= "vnd.android.cursor.item/contact_event";
        String[] projection = new String[1];
        projection[0] = "contact_id";
        // Event.TYPE 3 is TYPE_BIRTHDAY, so only birthday events are counted.
        String selection = ContactsContract.Data.MIMETYPE+"= ? AND "+ContactsContract.CommonDataKinds.Event.TYPE+"=3";
        String[] contactsWithBirthdays = new String[0];
        try {
            c= context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
            contactsWithBirthdays = new String[c.getCount()];
            int i= 0;
            while(c.moveToNext()) {
                contactsWithBirthdays[i] = c.getString(0);
                i++;
            }
        } catch (Exception e) { contactQueryFailed = true; }
        if (c != null) { c.close(); }
        // An empty exclude list means every contact with a birthday, with no account query.
        if(accountNames.size() == 0 && !isAccount) {
            HashSet<Integer> allContacts = new HashSet<>();
            for(String s:contactsWithBirthdays) {
                allContacts.add(Integer.parseInt(s));
            }
            return allContacts;
        }

        selection = isAccount? "account_name IN (" : "account_name NOT IN (";
        String[] accountArgs = new String[accountNames.size()];
        for(int i= 0; i< accountNames.size(); i++) {
            if(i==accountNames.size()-1) {
                selection = selection + "?)";
            } else {
                selection = selection + "?,";
            }
            accountArgs[i] = (String) accountNames.get(i);
        }
        selection = selection + " AND contact_id IN (";
        String baseSelection = selection;
        projection = new String[1];
        projection[0] = "contact_id";

        HashSet<Integer> allContacts = new HashSet<>();
        int count;
        // selectionArgs holds both the account names and the contact ids and is limited to 999 entries,
        // so in case there are more than 999-accountNames.size() contacts some calls are done
        int batch = contactsWithBirthdays.length/(999-accountNames.size());
        // Each query binds the account names plus at most 999 - n contact ids. With n = 3 and 2000
        // ids: two batches of 996, then 2000 % 996 = 8 ids in 3 + 8 = 11 arguments.
        for (int j1 = 0; j1 <= batch; j1++) {
            if(j1 == batch) {
                count = contactsWithBirthdays.length;
                selectionArgs = new String[accountNames.size() + (contactsWithBirthdays.length % (999 - accountNames.size()))];
            } else {
                count = (j1 + 1) * (999 - accountNames.size());
                // A full batch uses n + (999 - n) = 999 arguments.
                selectionArgs = new String[999];
            }
            // When the id count is an exact multiple of 999 - n, the last batch is empty and
            // skipped.
            if(j1 * (999 - accountNames.size()) < count) {
                // Position in array selectionArgs, where contact ids are added
                int pos= accountNames.size();
                // accountNames are copied first; pos contains next place where a contact id must be added
                System.arraycopy(accountArgs, 0, selectionArgs, 0, accountNames.size());
                for (int i = j1 * (999 - accountNames.size()); i < count; i++) {
                    if (i == (count - 1)) {
                        selection = selection + "?)";
                    } else {
                        selection = selection + "?,";
                    }
                    selectionArgs[pos] = contactsWithBirthdays[i];
                    pos++;
                }

                Cursor c2 = null;
                try {
                    // A contact can match through several raw contacts. The HashSet keeps each id
                    // once.
                    c2 = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, ContactsContract.RawContacts.CONTACT_ID + " ASC");
                    int idv = c2.getColumnIndex("contact_id");
                    while (c2.moveToNext()) {
                        allContacts.add(Integer.parseInt(c2.getString(idv)));
                    }
                } catch (Exception e) { contactQueryFailed = true; }
                if (c2 != null) { c2.close(); }
                // Restores the clause before the placeholders so the next batch starts clean.
                selection = baseSelection;
            }
        }

        return allContacts;
    }

    // ***************** Toastmessage (posted to the main thread handler)
    private class Toastmessage implements Runnable {
        private final String msg;
        public Toastmessage(String message) {
            msg= message;
        }

        public void run() {
            // Uses the application context because the toast is shown from a posted Runnable.
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    }
}
