/*
 * Defines permission groups as string arrays and wraps requesting, checking and recovering from
 * denied permissions. requestPermissions asks the system under a request code. For codes 4000 and
 * 4001, handlePermissionResult reacts to a denial with a calendar dialog that either asks again
 * with code 4001 or opens the app's system settings page through openAppSettings. hasPermission
 * reports whether every permission in a group is granted.
 */
package pelronor.bizcal.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import pelronor.bizcal.R;

public abstract class PermissionUtils {

    /**
     * This is the union of the calendar, contact and storage groups; the notification permission
     * is not included.
     */
    public final static String[] ALL_PERMISSIONS = new String[] {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public final static String[] CALENDAR_PERMISSIONS = new String[] {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };
    public final static String[] CONTACT_PERMISSIONS = new String[] {
            Manifest.permission.READ_CONTACTS
    };
    public final static String[] STORAGE_PERMISSIONS = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public final static String[] NOTIFICATION_PERMISSIONS = new String[] {
            Manifest.permission.POST_NOTIFICATIONS
    };

    public static void requestPermissions(final Activity activity, String[] permissions, int permissionRequest) {
        // The system reports the outcome to the activity together with the same request code.
        ActivityCompat.requestPermissions(activity, permissions, permissionRequest);
    }

    private static Intent getAppSettingsIntent() {
        // NEW_TASK lets the intent start from any Context, not only an activity, and the data URI
        // fixes the package whose details page opens.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setData(Uri.parse("package:pelronor.bizcal"));
    }

    public static void openAppSettings(Context mContext) {
        // A null context does nothing.
        if (mContext != null) {
            mContext.startActivity(getAppSettingsIntent());
        }
    }

    public static void handlePermissionResult(final Activity activity, int requestCode, String[] permissions, @NonNull int[] grantResults) {

        // an interrupted permission request delivers no results
        if (grantResults.length == 0)
            return;

        // Only the first result is checked. With CALENDAR_PERMISSIONS that is READ_CALENDAR, so a
        // denial of WRITE_CALENDAR alone shows no dialog.
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {

            // Denials under any other request code are ignored.
            if(requestCode == 4000 ||
               requestCode == 4001) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                boolean neverAskAgain = false;
                // Right after a denial, a false rationale flag for READ_CALENDAR is taken to mean
                // the system prompt will not appear again, so the dialog sends the user to the
                // settings page instead.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CALENDAR)) {
                    neverAskAgain = true;
                }

                builder.setTitle(activity.getString(R.string.permission_calendar));
                if (neverAskAgain) {
                    builder.setMessage(activity.getString(R.string.permission_go_to_system_settings));
                } else {
                    builder.setMessage(activity.getString(R.string.permission_mandatory) + "\n\n" + activity.getString(R.string.permission_calendar_desc));
                }
                // A final copy is needed so the anonymous listener can capture it.
                final boolean finalNeverAskAgain = neverAskAgain;
                builder.setNeutralButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int arg1) {
                        if (finalNeverAskAgain) {
                            PermissionUtils.openAppSettings(activity);
                        } else {
                            // Asking again with 4001 routes the answer back into this method, so
                            // the dialog repeats until the permission is granted or the rationale
                            // flag turns false.
                            requestPermissions(activity, PermissionUtils.CALENDAR_PERMISSIONS, 4001);
                        }
                        // The dialog is closed after either action.
                        di.cancel();
                    }
                });
                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        }
    }

    public static boolean hasPermission(Context mContext, String[] permissions) {
        // The flag starts false, so an empty or failed check never reports access.
        boolean hasIt = false;

        if (mContext == null || permissions == null || permissions.length <= 0)
            return false;

        try {
            // Every permission must be granted. If READ_CALENDAR is granted but WRITE_CALENDAR is
            // denied, the loop stops with false.
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED) {
                    hasIt = true;
                } else {
                    hasIt = false;
                }
                if (!hasIt)
                    break;
            }

        } catch (Exception e) {
            // Any exception during the check counts as not granted.
            hasIt = false;
        }
        return hasIt;
    }
}
