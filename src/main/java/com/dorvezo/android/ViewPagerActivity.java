/*
 * Builds a tabbed screen in which a ViewPager fed by ViewPagerAdapter and a TabLayout are kept in
 * step by two listeners, while the action-bar title follows the selected page. onCreate must look
 * up both views before calling setupListeners and the first pageSelected, since both read those
 * fields.
 */
package com.dorvezo.android;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.lib.logthisannotations.annotation.LogThis;

public class ViewPagerActivity extends BaseActivity {
    private ViewPager view_pager;
    private TabLayout tab_layout;

    @LogThis
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_and_view_pager);
        setupToolBar();

        view_pager = findViewById(R.id.viewpager);
        tab_layout = findViewById(R.id.tab_layout);

        ViewPagerAdapter view_pager_adapter = new ViewPagerAdapter(getSupportFragmentManager(), this);
        view_pager.setAdapter(view_pager_adapter);
        // With four pages, a limit of 3 keeps every other page in range from any current page, so
        // all four fragments stay alive once created.
        view_pager.setOffscreenPageLimit(3);

        setupListeners();

        // The page-change listener fires only on later changes, so the first page's title is set
        // here.
        pageSelected(0);
    }

    @LogThis
    public void pageSelected(int position) {
        final ActionBar action_bar = getSupportActionBar();
        if (action_bar != null) {
            action_bar.setTitle(view_pager.getAdapter().getPageTitle(position));
        }
    }

    @LogThis
    private void setupListeners() {
        view_pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tab_layout) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                pageSelected(position);
            }
        });

        // A tap moves the pager, which then fires onPageSelected above and updates the title.
        // Unselect and reselect need no action.
        tab_layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                view_pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }
}
