package com.obletec.creradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obletec.creradio.data.TrackType;
import com.obletec.host.ApiServerRule;
import com.obletec.host.Host;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackTypesTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    @Test
    public void typesComeFromTheServerAfterTheStartRequest() {
        // Idles the main looper until the start-up answer is stored; await gives false after 15
        // seconds.
        assertTrue(Host.await(() -> App.getStoredStrVal(App.SETTINGS_TRACKTYPES, null) != null));

        List<TrackType> types = App.getTrackTypes(false);
        assertEquals(5, types.size());
        assertEquals("Новости рынка", types.get(0).getName());
        assertEquals("Интервью", types.get(1).getName());
        assertEquals(1, server.calls("/api/types/").size());
    }
}
