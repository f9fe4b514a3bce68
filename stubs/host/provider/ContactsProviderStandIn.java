/*
 * Serves contacts reads from SQLite tables whose triggers take the place of the platform's
 * aggregation, so each raw contact inserted without a contact_id gets a new contact of its own and
 * is never joined with a matching one, as the platform's provider may do.
 */
package host.provider;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Directory;
import android.provider.ContactsContract.DisplayNameSources;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts, ContactsContract),
 * with what the app reads: contacts (and contacts/<id>, contacts/<id>/photo), raw_contacts, data
 * with its MIMETYPE and data1..data15 columns joined with the raw contact's account and the
 * contact's display_name (and its source), lookup key and photo_thumb_uri, and the data/emails, data/phones and data/postals kinds
 * with data/emails/lookup/<address> and data/emails/filter/<typed text>, and directories, which
 * holds only the device's own two (the chips adapter asks for others to search). Inserting a raw contact
 * creates its contact; a StructuredName row's data1 becomes the contact's display name, and a
 * Photo row gives the contact its photo_thumb_uri, contacts/<id>/photo.
 */
public class ContactsProviderStandIn extends SqliteProviderStandIn {

    @Override
    protected List<String> tables() {
        return Arrays.asList("contacts", "raw_contacts", "data", "directories");
    }

    @Override
    protected String[] schema() {
        StringBuilder data = new StringBuilder();
        for (int i = 1; i < 15; i++) data.append(", data").append(i).append(" TEXT");
        // The name and photo triggers fire only on insert, so updating or deleting a
        // StructuredName or Photo row leaves the contact's display_name and photo_thumb_uri as
        // they were, unlike the platform's provider, which recomputes them.
        return new String[]{
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, display_name_source INTEGER NOT NULL DEFAULT 0,"
                + " lookup TEXT, photo_thumb_uri TEXT)",
            "CREATE TABLE directories (_id INTEGER PRIMARY KEY, accountName TEXT, accountType TEXT, displayName TEXT, packageName TEXT, typeResourceId INTEGER)",
            "INSERT INTO directories (_id) VALUES (" + Directory.DEFAULT + "), (" + Directory.LOCAL_INVISIBLE + ")",
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL" + data + ", data15 BLOB)",
            "CREATE VIEW data_view AS SELECT data.*, contact_id, account_name, account_type, display_name, display_name_source, lookup, photo_thumb_uri"
                + " FROM data JOIN raw_contacts ON raw_contact_id = raw_contacts._id JOIN contacts ON contact_id = contacts._id",
            "CREATE TRIGGER new_contact AFTER INSERT ON raw_contacts WHEN NEW.contact_id IS NULL BEGIN"
                + " INSERT INTO contacts (lookup) VALUES ('0r' || NEW._id); UPDATE raw_contacts SET contact_id = last_insert_rowid() WHERE _id = NEW._id; END",
            "CREATE TRIGGER contact_name AFTER INSERT ON data WHEN NEW.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' BEGIN"
                + " UPDATE contacts SET display_name = NEW.data1, display_name_source = " + DisplayNameSources.STRUCTURED_NAME
                + " WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = NEW.raw_contact_id); END",
            "CREATE TRIGGER contact_photo AFTER INSERT ON data WHEN NEW.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' BEGIN"
                + " UPDATE contacts SET photo_thumb_uri = '" + Contacts.CONTENT_URI + "/' || _id || '/" + Contacts.Photo.CONTENT_DIRECTORY + "'"
                + " WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = NEW.raw_contact_id); END",
        };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> seg = uri.getPathSegments();
        String table = table(uri);
        Where w = new Where(selection, selectionArgs);
        if (table.equals("contacts") && seg.size() == 3 && seg.get(2).equals(Contacts.Photo.CONTENT_DIRECTORY)) {
            return select(uri, "data_view", projection, w.and("contact_id=? AND mimetype=?", seg.get(1), Photo.CONTENT_ITEM_TYPE), sortOrder);
        }
        if (!table.equals("data") || seg.size() == 1 || TextUtils.isDigitsOnly(seg.get(1))) {
            if (seg.size() > 2) throw new IllegalArgumentException("Unknown URI " + uri);
            return select(uri, table.equals("data") ? "data_view" : table, projection, where(uri, selection, selectionArgs), sortOrder);
        }
        // data/emails, data/phones, data/postals, data/emails/lookup/<address>, data/emails/filter/<text>
        if (seg.size() == 4 && seg.get(2).equals("lookup")) {
            w.and("data1=? COLLATE NOCASE", seg.get(3));
        } else if (seg.size() == 4 && seg.get(2).equals("filter")) {
            w.and("display_name LIKE ? OR display_name LIKE ? OR data1 LIKE ?", seg.get(3) + "%", "% " + seg.get(3) + "%", seg.get(3) + "%");
        } else if (seg.size() != 2) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String kind = seg.get(1).equals("emails") ? Email.CONTENT_ITEM_TYPE : seg.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE
                : seg.get(1).equals("postals") ? StructuredPostal.CONTENT_ITEM_TYPE : null;
        if (kind == null) throw new IllegalArgumentException("Unknown URI " + uri);
        return select(uri, "data_view", projection, w.and("mimetype=?", kind), sortOrder);
    }
}
