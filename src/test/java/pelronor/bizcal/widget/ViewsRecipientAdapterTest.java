package pelronor.bizcal.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.util.Rfc822Tokenizer;

import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import host.provider.ContactsProviderStandIn;

/** Guests of a new event: the typed text suggests the e-mail addresses of matching contacts. */
@RunWith(RobolectricTestRunner.class)
public class ViewsRecipientAdapterTest {

    private static void addContact(ContentResolver cr, String name, String email) {
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, "me@example.org");
        raw.put(RawContacts.ACCOUNT_TYPE, "com.google");
        long rawId = Long.parseLong(cr.insert(RawContacts.CONTENT_URI, raw).getLastPathSegment());
        ContentValues row = new ContentValues();
        row.put(Data.RAW_CONTACT_ID, rawId);
        row.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        row.put(StructuredName.DISPLAY_NAME, name);
        cr.insert(Data.CONTENT_URI, row);
        row = new ContentValues();
        row.put(Data.RAW_CONTACT_ID, rawId);
        row.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        row.put(Email.ADDRESS, email);
        cr.insert(Data.CONTENT_URI, row);
    }

    private static List<String> suggestions(ChipsRecipientAdapter adapter, String typed) throws InterruptedException {
        adapter.getFilter().filter(typed);
        // the filter runs on its own thread and hands its results to the main thread
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            RecipientEntry entry = adapter.getItem(i);
            if (entry.getEntryType() == RecipientEntry.ENTRY_TYPE_PERSON) {
                found.add(entry.getDestination());
            }
        }
        return found;
    }

    @Test
    public void typedTextSuggestsMatchingAddresses() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        addContact(context.getContentResolver(), "Alice Smith", "alice@example.org");
        addContact(context.getContentResolver(), "Bob Jones", "bob@example.org");

        // the guests field of NewEditEventActivity, set up as the activity does
        RecipientEditTextView guests = new RecipientEditTextView(context, null);
        guests.setTokenizer(new Rfc822Tokenizer());
        ChipsRecipientAdapter adapter = new ChipsRecipientAdapter(context);
        guests.setAdapter(adapter);
        assertEquals(java.util.Arrays.asList("alice@example.org"), suggestions(adapter, "ali"));
        assertEquals(java.util.Arrays.asList("bob@example.org"), suggestions(adapter, "jon"));
    }
}
