package com.quavaren.wallaby;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Instagram job: the media of the feature's tags and of its users (found by the user search),
 * together and newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class InstagramTest {

    @Test
    public void listsTheMediaOfTheTagAndOfTheUserNewestFirst() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        ListView list = SocialHost.list(SocialHost.open("Instagram"));

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates a fresh row on each call, so the caption
            // and user name come from two separate views of the same item.
            TextView caption = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.instagramCaption);
            TextView user = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.instagramUserName);
            shown.add(user.getText() + ": " + caption.getText());
        }
        // The order of these four entries is the newest-first order of the combined tag and user
        // media.
        assertEquals("[nightowlsband: Thanks for having us #wallabyradio, "
                + "wallabyradiofan: Front row for the live session #wallabyradio #nightowls, "
                + "wallabyradio: Soundcheck with @nightowlsband, wallabyradio: Studio open day: thank you all!]", shown.toString());
    }

    @Test
    public void aLoadCutOffByStoppingTheScreenIsIssuedAgainOnStart() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.tapMenu(controller.get(), "Instagram");
        // The screen opens and starts loading; the user leaves the app and comes back at once.
        shadowOf(Looper.getMainLooper()).idle();
        // Goes through stop and straight back to resume without idling, so the load that was
        // started never gets to finish before onStop.
        controller.pause().stop().start().resume();
        assertEquals(4, SocialHost.list(controller.get()).getAdapter().getCount());
    }
}
