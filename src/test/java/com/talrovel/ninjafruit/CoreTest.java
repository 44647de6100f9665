package com.talrovel.ninjafruit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	@Test
	public void launchShowsOpeningScreen() {
		Core core = Robolectric.buildActivity(Core.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ninja Fruit", ((TextView) core.findViewById(R.id.opening_title_tv)).getText().toString());
		assertEquals(View.VISIBLE, core.findViewById(R.id.openingPanelLL).getVisibility());
		assertEquals(64, Core.target_bitmap_list.get(0).getWidth());
	}
}
