package activities.fragments;

import activities.fragments.styles.FMCFragment;
import activities.fragments.styles.FrequencyFragment;
import activities.fragments.styles.LogWindowFragment;
import activities.fragments.styles.RadarMapFragment;
import activities.fragments.styles.TransponderFragment;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The radio panel's pages in the order MainActivity.onPageSelected fixes: frequency, transponder,
 * log, radar, then the FMC. Each comes from its newInstance, which sets the fragment's static f.
 * The radar's f is made with the adapter, since a tablet's map draws through it from the start.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    public ViewPager page;

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
        RadarMapFragment.newInstance(this);
    }

    public void setPager(ViewPager pager) {
        page = pager;
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return FrequencyFragment.newInstance(null);
            case 1:
                return TransponderFragment.newInstance(null);
            case 2:
                return LogWindowFragment.newInstance(null);
            case 3:
                return RadarMapFragment.newInstance(this);
            default:
                return FMCFragment.newInstance(null);
        }
    }

    /**
     * A radar page that the FragmentManager kept or restored skips getItem, so it is handed this
     * adapter here.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (item instanceof RadarMapFragment)
            ((RadarMapFragment) item).setPager(this);
        return item;
    }

    public static void setCenter(double lat, double lon) {
        RadarMapFragment.setCenter(lat, lon);
    }
}
