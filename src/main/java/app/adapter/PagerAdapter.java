/*
 * Keeps three parallel lists indexed by page position. addFragment appends to all three together,
 * so index i in each list always belongs to the same page. createFragment, getTitle and getIcon
 * all read by that index.
 */
package app.adapter;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a ViewPager2: each added fragment with its tab icon (may be null) and title.
 */
public class PagerAdapter extends FragmentStateAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<Drawable> icons = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public PagerAdapter(@NonNull FragmentActivity activity) {
        super(activity);
    }

    /**
     * Signals no change to the pager, so pages are best added before the adapter is attached.
     */
    public void addFragment(Fragment fragment, Drawable icon, String title) {
        fragments.add(fragment);
        icons.add(icon);
        titles.add(title);
    }

    public CharSequence getTitle(int position) {
        return titles.get(position);
    }

    public Drawable getIcon(int position) {
        return icons.get(position);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the stored instance rather than creating a new fragment for the position.
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
