/*
 * Shows one page of the upgrade screenshot pager, using the screenshot for the position passed in
 * its arguments. Tapping it starts the upgrade flow through MenuActions and closes the hosting
 * activity.
 */
package pelronor.bizcal.useractivation;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import pelronor.bizcal.MenuActions;
import pelronor.bizcal.R;

public class ScreenshotPageFragment extends Fragment {

    private Activity mActivity;
    private int mPosition;

    /**
     * The array is indexed by page position, so its length must match the adapter's count of 4; a
     * position outside 0 to 3 would throw.
     */
    private static final int [] IMAGES_IDS = new int [] {
            R.drawable.dialog_upgrade_screen1,
            R.drawable.dialog_upgrade_screen2,
            R.drawable.dialog_upgrade_screen3,
            R.drawable.dialog_upgrade_screen4
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The key must match the one ScreenshotPagerAdapter writes. With no arguments the
            // position stays 0, which shows the first image.
            mPosition = bundle.getInt("sreenshot.page.fragment.pageradapter.position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.upgradedialog_screenshot_fragment,container, false);

        ImageView screen = v.findViewById(R.id.screenshot_upgrade);
        screen.setImageResource(IMAGES_IDS[mPosition]);

        screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MenuActions.upgradeToBC2(mActivity);
                mActivity.finish();
            }
        });
        return v;
    }
}
