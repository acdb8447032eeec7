/*
 * Checks the share dialog for the track playing in MainActivity. The test starts row 0, waits
 * until no jingle is current and the share button is visible, and checks that the player buttons
 * and the share button fit on screen. share taps the share button, taps one choice in the newest
 * dialog, and returns the activity that choice started. The track's share link appears
 * percent-encoded in the web share links and plain in the text sent to an app.
 */
package com.obletec.creradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;

import com.obletec.host.ApiServerRule;
import com.obletec.host.Host;
import com.obletec.utils.Res;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Host host = new Host();
    private MainActivity main;

    /**
     * The dialog must be showing before a choice is tapped; getNextStartedActivity returns null if
     * the choice started nothing.
     */
    private Intent share(String button) {
        main.findViewById(Res.getId(main, "share")).performClick();
        Host.await(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(Res.getId(main, button)).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void theShareDialogOfThePlayingTrackBuildsEachChoicesIntent() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(Res.getId(main, "listview"));
        assertTrue(host.run(() -> list.getChildCount() > 0));
        list.getChildAt(0).performClick();
        assertTrue(host.play(Duration.ofSeconds(5), () -> App.getInstance().getCurrentJingle() == null
                && App.getMusicDownloadManager().isPlaying()
                && main.findViewById(Res.getId(main, "share")).getVisibility() == View.VISIBLE));
        for (String button : new String[] {"player_btn_first", "player_btn_play", "player_btn_last", "share"})
            assertTrue(button, Host.shownWhole(main.findViewById(Res.getId(main, button))));
        // The share URL percent-encoded as a query value, with ':' as %3A and '/' as %2F.
        String link = "http%3A%2F%2Fstream-host.example%2Fshare%2F120";

        Intent facebook = share("sharing_facebook");
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertTrue(facebook.getDataString().startsWith("https://www.facebook.com/dialog/share?href=" + link + "&"));
        assertEquals("http://vkontakte.ru/share.php?url=" + link, share("sharing_vk").getDataString());

        // The mail choice starts a mailto: SENDTO intent with the app name as subject and the
        // track title as body.
        Intent mail = share("sharing_email");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("CRE Radio", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Земля под склады", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        // While no WhatsApp package is installed its choice stays hidden. After one is installed
        // in the shadow package manager, the choice sends the plain link straight to that package.
        main.findViewById(Res.getId(main, "share")).performClick();
        Host.await(() -> true);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(Res.getId(main, "sharing_whatsapp")).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(main.getPackageManager()).installPackage(whatsapp);
        Intent send = share("sharing_whatsapp");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("http://stream-host.example/share/120", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
