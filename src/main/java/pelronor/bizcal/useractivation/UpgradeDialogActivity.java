/*
 * Shows the upgrade offer with a swipeable pager of four screenshots and four dot indicators that
 * track the current page. An int extra switches the dialog into a sale look: the sale color on the
 * button area, subtitle and dots, a visible sale image and sale texts. Tapping the title,
 * subtitle, description or upgrade button starts the upgrade through MenuActions and closes the
 * dialog. The cancel image only closes it.
 */
package pelronor.bizcal.useractivation;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import pelronor.bizcal.MenuActions;
import pelronor.bizcal.R;

public class UpgradeDialogActivity extends FragmentActivity implements OnClickListener, OnPageChangeListener {

    /**
     * There is one indicator per pager page, in order; onPageSelected maps positions 0 to 3 onto
     * them.
     */
    private ScreenshotPagerIndicator mPagerIndicator1;
    private ScreenshotPagerIndicator mPagerIndicator2;
    private ScreenshotPagerIndicator mPagerIndicator3;
    private ScreenshotPagerIndicator mPagerIndicator4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgradedialog_activity);

        // A missing extra gives -1, and only a value above 0 turns on the sale styling below; the
        // amount itself is not displayed.
        int salesAmount = getIntent().getIntExtra("intent.key.sale.amount", -1);

        LinearLayout buttonUpgradeLayout = findViewById(R.id.button_upgrade_layout);
        Button buttonMakePurchase = findViewById(R.id.button_upgrade);
        ImageView buttonCancelUpgradeDialog = findViewById(R.id.button_cancel);
        ImageView screenShotSale = findViewById(R.id.screenshot_sale);
        TextView headerTitle = findViewById(R.id.textview_header_title);
        TextView headerSubtitleSale = findViewById(R.id.textview_header_subtitle);
        TextView textviewDesc = findViewById(R.id.textview_desc);

        // Both font files must exist in the app's assets for these typefaces to load.
        Typeface medium = Typeface.createFromAsset(getAssets(), "RobotoCondensed-Regular.ttf");
        Typeface light = Typeface.createFromAsset(getAssets(), "RobotoCondensed-Light.ttf");
        buttonMakePurchase.setTypeface(medium);
        headerTitle.setTypeface(light);

        mPagerIndicator1 = findViewById(R.id.screenshot_pagerindicator_0);
        mPagerIndicator2 = findViewById(R.id.screenshot_pagerindicator_1);
        mPagerIndicator3 = findViewById(R.id.screenshot_pagerindicator_2);
        mPagerIndicator4 = findViewById(R.id.screenshot_pagerindicator_3);

        if (salesAmount > 0) {
            int colorSale = getResources().getColor(R.color.bizcal2_brand_red);
            buttonUpgradeLayout.setBackgroundColor(colorSale);
            headerSubtitleSale.setTextColor(colorSale);
            // Setting the sale color on all four dots keeps them consistent. They are still
            // disabled here, so each keeps its gray paint until it is enabled.
            mPagerIndicator1.setColorEnabled(colorSale);
            mPagerIndicator2.setColorEnabled(colorSale);
            mPagerIndicator3.setColorEnabled(colorSale);
            mPagerIndicator4.setColorEnabled(colorSale);
            screenShotSale.setVisibility(View.VISIBLE);
            headerSubtitleSale.setText(getString(R.string.upgrade_dialog_header_subtitle_sale));
            textviewDesc.setText(getString(R.string.bc1_upgrade_dialog_desc_sale));
        }

        // The first page is the one shown at start, so its dot is lit here; onPageSelected updates
        // the dots from then on.
        mPagerIndicator1.setEnabled(true);
        ScreenshotViewPager pager = findViewById(R.id.screenshot_pager);
        pager.setAdapter(new ScreenshotPagerAdapter(getSupportFragmentManager()));
        pager.setOnPageChangeListener(this);

        headerTitle.setOnClickListener(this);
        headerSubtitleSale.setOnClickListener(this);
        textviewDesc.setOnClickListener(this);
        buttonMakePurchase.setOnClickListener(this);
        buttonCancelUpgradeDialog.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.textview_header_title || id == R.id.textview_header_subtitle || id == R.id.textview_desc || id == R.id.button_upgrade) {
            MenuActions.upgradeToBC2(this);
            finish();
        } else if (id == R.id.button_cancel) {
            finish();
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {}

    @Override
    public void onPageSelected(int i0) {
        // All dots are cleared first so only one is lit. A position outside 0 to 3 leaves all of
        // them gray.
        mPagerIndicator1.setEnabled(false);
        mPagerIndicator2.setEnabled(false);
        mPagerIndicator3.setEnabled(false);
        mPagerIndicator4.setEnabled(false);

        switch (i0) {
            case 0:
                mPagerIndicator1.setEnabled(true);
                break;
            case 1:
                mPagerIndicator2.setEnabled(true);
                break;
            case 2:
                mPagerIndicator3.setEnabled(true);
                break;
            case 3:
                mPagerIndicator4.setEnabled(true);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {}
}
