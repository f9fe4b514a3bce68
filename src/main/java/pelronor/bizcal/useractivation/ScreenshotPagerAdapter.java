/*
 * Supplies the four screenshot pages, creating a fresh ScreenshotPageFragment for each position
 * with that position stored in its arguments.
 */
package pelronor.bizcal.useractivation;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class ScreenshotPagerAdapter extends FragmentPagerAdapter {

    public ScreenshotPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new ScreenshotPageFragment();
        Bundle args = new Bundle();
        args.putInt("sreenshot.page.fragment.pageradapter.position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // Fixed at 4 to match the screenshot image array and the four indicators in
        // UpgradeDialogActivity.
        return 4;
    }

}
