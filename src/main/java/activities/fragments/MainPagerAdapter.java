package activities.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

// SKELETON (issue 8): replaced by the real class
public class MainPagerAdapter extends FragmentPagerAdapter {
    public ViewPager page;
    public MainPagerAdapter(FragmentManager fm) { super(fm); }
    public void setPager(ViewPager pager) { page = pager; }
    @Override public int getCount() { return 0; }
    @Override public Fragment getItem(int position) { return null; }
    public static void setCenter(double lat, double lon) { }
}
