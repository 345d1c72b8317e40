/*
 * Sets up the launcher screen: a ViewPager whose adapter creates the Featured, Following and
 * Friends fragments by position and labels each page from TITLES.
 */
package com.brarono.steambroadcast.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.brarono.steambroadcast.R;
import com.brarono.steambroadcast.fragments.FeaturedFragment;
import com.brarono.steambroadcast.fragments.FollowerFragment;
import com.brarono.steambroadcast.fragments.FriendFragment;

/**
 * The launcher: three tabs in a pager, Featured first.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Order must match the switch in getItem: index 0 titles the FeaturedFragment page, 1 the
     * FollowerFragment page and 2 the FriendFragment page; the array's length is the page count.
     */
    private static final String[] TITLES = {"Featured", "Following", "Friends"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 2 falls to default, so any page past the titled three would also get a
                // FriendFragment; the pager starts on position 0.
                switch (position) {
                    case 0:
                        return new FeaturedFragment();
                    case 1:
                        return new FollowerFragment();
                    default:
                        return new FriendFragment();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
    }
}
