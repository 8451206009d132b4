package com.appyet.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;
import com.sales.deals.coupons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void appStartsWithItsLayout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof ApplicationContext);
        assertNotNull(activity.findViewById(R.id.main_content_frame));
        assertNotNull(activity.findViewById(R.id.home_tab_pager_tab));
    }
}
