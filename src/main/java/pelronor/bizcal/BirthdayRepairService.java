/*
 * Removes duplicated birthday entries from the device calendar when the service receives an
 * intent. onHandleIntent loads the event store into a shared static field. repairDuplicates then
 * scans the store's birthday events for entries with equal titles and equal or adjacent sequence
 * numbers. deleteEvents removes every event in each matched group through the calendar content
 * provider, in batches, and the account refresh is then started with the deleted events.
 */
package pelronor.bizcal;

import android.app.IntentService;
import android.content.Intent;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class BirthdayRepairService extends IntentService {
    /**
     * Reassigned on every handled intent, so it holds the store fetched for the current run.
     */
    private static CalendarEventStore eventStore;

    public BirthdayRepairService() {
        super("Repairing birthday calendar");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Tells the system not to restart the service if its process is killed before pending work
        // is handled.
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        eventStore = CalendarEventStore.get(this);
        // Repair runs only when the store reports a non-negative version.
        if (eventStore.getVersion() >= 0) {
            repairDuplicates();
        }
    }

    private void repairDuplicates() {
        try {
            List<BirthdayEvent> completeList = eventStore.getBirthdayEvents(true);
            List<BirthdayEvent> duplicates = new ArrayList<>();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Each event is compared with all later events. A match marks both the later event and
            // this one, so every copy in a group is deleted, including the first.
            for (int pos = 0; pos < completeList.size(); pos++) {
                BirthdayEvent event = completeList.get(pos);
                boolean isDuplicate = false;
                for (int i = pos + 1; i < completeList.size(); i++) {
                    BirthdayEvent match = completeList.get(i);
                    if (((event.sequence == match.sequence) ||
                            (event.sequence == match.sequence - 1)) &&
                            event.title.equals(match.title)) {

                        if (!duplicates.contains(match))
                            duplicates.add(match);

                        isDuplicate = true;
                    }
                    else if (event.sequence < match.sequence - 1) {
                        break;
                    }
                }
                if (isDuplicate && !duplicates.contains(event))
                    duplicates.add(event);
            }
            deleteEvents(duplicates);

            List<String> accounts = Arrays.asList(CalendarAccountSettings.get(this).getAccounts());

            // The refresh receives the removed events together with the configured account names.
            BirthdayAccountRefreshService.refresh(this, eventStore.getAccountName(), accounts,
                    false, false, duplicates);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void deleteEvents(List<BirthdayEvent> toBeDeleted) {
        try {
            // Limit to below 3000 events
            if (toBeDeleted.size() > 0 && toBeDeleted.size() < 3000) {
                String where;
                int selectSize = 490;
                // Splits the ids into groups of 490 placeholders. For 1000 ids, batchSize is 3,
                // giving ranges 0 to 490, 490 to 980, and 980 to 1000 with a 20-slot array.
                int batchSize = ((toBeDeleted.size() / selectSize) + 1);
                String params[];

                for (int pos = 0; pos < batchSize; pos++) {
                    int x = 0;
                    int start = (pos * selectSize);
                    int end;

                    if (pos + 1 == batchSize) {
                        end = toBeDeleted.size();
                        params = new String[toBeDeleted.size() % selectSize];
                    } else {
                        end = ((pos + 1) * selectSize);
                        params = new String[selectSize];
                    }

                    // When the count is an exact multiple of 490, such as 980, the last batch has
                    // start equal to end and a zero-length array, so it is skipped here.
                    if (start < end) {

                        // Construct "where" clause for selecting events
                        where = CalendarContract.Events._ID + " IN (";
                        for (int i = start; i < end; i++, x++) {
                            BirthdayEvent event = toBeDeleted.get(i);
                            if (i < end - 1)
                                where += "?, ";
                            else
                                where += "?)";
                            params[x] = event.id;
                        }
                        getContentResolver().delete(CalendarContract.Events.CONTENT_URI, where, params);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Rethrown so that repairDuplicates skips the refresh after a failed delete.
            throw new RuntimeException(ex);
        }
    }
}
