/*
 * Supplies the four pages of the tabbed screen: Card, Location, Profile and More at positions 0 to
 * 3, with titles read from string resources for the same positions. Fragments are created on first
 * request and kept in fields, so repeated getItem calls for a position return the same instance
 * for the adapter's lifetime. getCount limits which positions the pager asks for, so it and both
 * switches must change together.
 */
package com.dorvezo.android;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dorvezo.android.views.Card;
import com.dorvezo.android.views.Location;
import com.dorvezo.android.views.More;
import com.dorvezo.android.views.Profile;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private Card card_fragment;
    private Location location_fragment;
    private Profile profile_fragment;
    private More more_fragment;

    public ViewPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f;

        switch (position) {
            case 0:
                if (card_fragment == null) {
                    card_fragment = new Card();
                }
                f = card_fragment;
                break;
            case 1:
                if (location_fragment == null) {
                    location_fragment = new Location();
                }
                f = location_fragment;
                break;
            case 2:
                if (profile_fragment == null) {
                    profile_fragment = new Profile();
                }
                f = profile_fragment;
                break;
            case 3:
                if (more_fragment == null) {
                    more_fragment = new More();
                }
                f = more_fragment;
                break;
            default:
                f = new Fragment();    // Blank fragment, should never be used
                break;
        }

        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;

        switch (position) {
            case 0:
                title = context.getString(R.string.label_card);
                break;
            case 1:
                title = context.getString(R.string.label_location);
                break;
            case 2:
                title = context.getString(R.string.label_profile);
                break;
            case 3:
                title = context.getString(R.string.label_more);
                break;
            default:
                // Should never reach this point.
                title = "";
                break;
        }

        return title;
    }

    @Override
    public int getCount() {
        return 4;
    }
}
