/*
 * Exercises dialog and view fragments on a bare FragmentActivity, the way a caller would: set
 * options through setters, show or add the fragment, then read the resulting dialog or view. Each
 * dialog is found through ShadowDialog.getLatestDialog after shown gives the show transaction a
 * turn, so every read sees the dialog just opened. Listener callbacks append to the shared results
 * list, whose order and size the assertions check. The image test also calls the app's download
 * manager directly, to check that a second request for a URL joins the running download.
 */
package com.obletec.creradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obletec.creradio.fragments.DatePickerFragment;
import com.obletec.creradio.fragments.ImageViewFragment;
import com.obletec.creradio.fragments.NumPickerFragment;
import com.obletec.creradio.fragments.PagerIndicatorFragment;
import com.obletec.host.ApiServerRule;
import com.obletec.host.Host;
import com.obletec.utils.Res;
import com.obletec.utils.net.DownloadManagerListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The fragments that no screen of the app opens, used as a caller of theirs would. */
@RunWith(RobolectricTestRunner.class)
public class ReusableFragmentsTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private FragmentActivity activity;
    /**
     * Holds listener callbacks as strings in call order; JUnit makes a new test instance, and so a
     * new list, for each test method.
     */
    private final List<String> results = new ArrayList<String>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private int id(String name) {
        return Res.getId(activity, name);
    }

    /**
     * Waiting on an always-true condition lets the show transaction run before the newest dialog
     * is read.
     */
    private Dialog shown() {
        Host.await(() -> true);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theDatePickerReturnsThePickedDay() {
        DatePickerFragment picker = new DatePickerFragment();
        // The format pattern decides the string passed to onOk. Month 0 given to updateDate is
        // January, so the picked day comes back as 2027-01-15.
        picker.setDateFormat("yyyy-MM-dd");
        picker.setListener(new DatePickerFragment.DatePickerFragmentListener() {
            public void onOk(String date) { results.add(date); }
            public void onCancel() { results.add("cancel"); }
        });
        picker.show(activity.getSupportFragmentManager(), "date");
        Dialog dialog = shown();
        ((DatePicker) dialog.findViewById(id("datepicker"))).updateDate(2027, 0, 15);
        // The button row holds OK at index 0 and cancel at index 1; the cancel button is
        // identified by its label.
        ViewGroup buttons = (ViewGroup) dialog.findViewById(id("buttons"));
        assertEquals("Отмена", ((TextView) buttons.getChildAt(1)).getText().toString());
        buttons.getChildAt(0).performClick();
        assertEquals("2027-01-15", results.get(0));
    }

    @Test
    public void theNumberPickerReturnsThePickedCount() {
        NumPickerFragment picker = new NumPickerFragment();
        picker.setMinValue(1);
        picker.setMaxValue(12);
        // setCount chooses the value shown when the dialog opens, here 3 within the 1..12 range.
        picker.setCount(3);
        NumPickerFragment.NumberPickerFragmentListener listener = new NumPickerFragment.NumberPickerFragmentListener() {
            public void onOk(int count) { results.add("" + count); }
            public void onCancel() { results.add("cancel"); }
        };
        picker.setListener(listener);
        picker.show(activity.getSupportFragmentManager(), "num");
        Dialog dialog = shown();
        assertEquals(3, ((NumberPicker) dialog.findViewById(id("numpicker"))).getValue());
        // The cancel button must be fully on screen, not clipped by the dialog.
        assertTrue(Host.shownWhole(dialog.findViewById(id("numpicker_cancel"))));
        dialog.findViewById(id("numpicker_ok")).performClick();
        assertEquals("3", results.get(0));

        // Without setCount the fragment picks the shown value itself; the test only requires OK to
        // return exactly the value shown.
        NumPickerFragment unset = new NumPickerFragment();
        unset.setMinValue(1);
        unset.setMaxValue(10);
        unset.setListener(listener);
        unset.show(activity.getSupportFragmentManager(), "unset");
        dialog = shown();
        int shownValue = ((NumberPicker) dialog.findViewById(id("numpicker"))).getValue();
        dialog.findViewById(id("numpicker_ok")).performClick();
        assertEquals("" + shownValue, results.get(1));
    }

    @Test
    public void theProgressDialogShowsItsText() {
        PWLDialogFragment pwl = new PWLDialogFragment();
        pwl.show(activity.getSupportFragmentManager(), "pwl");
        Dialog dialog = shown();
        // The text is set after the dialog is already showing and must appear in its text view at
        // once.
        pwl.setText("Загрузка");
        assertEquals("Загрузка", ((TextView) dialog.findViewById(id("text"))).getText().toString());
    }

    @Test
    public void theImageViewShowsTheDownloadOrItsDefault() throws Exception {
        ImageViewFragment found = new ImageViewFragment();
        ImageViewFragment missing = new ImageViewFragment();
        // The first fragment is added before setUrl and the second after, so both orders must lead
        // to an image in the view.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, found).commit();
        Host.await(() -> found.getView() != null);
        found.setUrl("http://stream-host.example/files/banner.png");
        ImageView image = (ImageView) found.getView().findViewById(id("imageview"));
        // A BitmapDrawable marks a downloaded image, and once it is shown the imageview_pwl
        // progress view is gone.
        assertTrue(Host.await(() -> image.getDrawable() instanceof BitmapDrawable));
        assertEquals(View.GONE, found.getView().findViewById(id("imageview_pwl")).getVisibility());

        missing.setUrl("http://stream-host.example/files/none.png");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, missing).commit();
        Host.await(() -> missing.getView() != null);
        ImageView fallback = (ImageView) missing.getView().findViewById(id("imageview"));
        assertTrue(Host.await(() -> fallback.getDrawable() != null));
        // When the file is missing on the server, the view shows the imageview_default drawable.
        assertEquals(Res.getDrawableId(activity, "imageview_default"), shadowOf(fallback.getDrawable()).getCreatedFromResId());

        // a url asked for again after its only listener left joins the running download
        String url = "http://stream-host.example/files/company.png";
        DownloadManagerListener left = new DownloadManagerListener() {
            public void onDownload(String url, String filePath) { results.add("left"); }
            public void onDownloadError(String url) { results.add("left failed"); }
        };
        DownloadManagerListener kept = new DownloadManagerListener() {
            public void onDownload(String url, String filePath) { results.add("kept"); }
            public void onDownloadError(String url) { results.add("kept failed"); }
        };
        // The first call registers left for the URL, and removeListener drops it before the
        // request answers; the second call, for the same URL, adds kept.
        App.getDownloadManager().download(url, left);
        App.getDownloadManager().removeListener(left);
        App.getDownloadManager().download(url, kept);
        assertTrue(Host.await(() -> results.contains("kept")));
        // The sleep and extra await give any late callback time to arrive. A single result and a
        // single server call show that left was never told and the file was fetched once.
        Thread.sleep(300);
        Host.await(() -> true);
        assertEquals(1, results.size());
        assertEquals(1, server.calls("/files/company.png").size());
    }

    @Test
    public void thePagerIndicatorMarksTheCurrentPage() {
        PagerIndicatorFragment indicator = new PagerIndicatorFragment();
        indicator.setImageResId("radioswitch_off");
        indicator.setSelectedImageResId("radioswitch_on");
        // Three pages give three 10 by 10 dp image views. setPage counts from zero, so page 2
        // gives the third dot the selected image and the others the plain one.
        indicator.setIndicatorWidthDP(10);
        indicator.setIndicatorHeightDP(10);
        indicator.setPageCount(3);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, indicator).commit();
        Host.await(() -> indicator.getView() != null);
        indicator.setPage(2);
        ViewGroup dots = (ViewGroup) indicator.getView().findViewById(id("pageindicator_container"));
        assertEquals(3, dots.getChildCount());
        for (int i = 0; i < 3; i++)
            assertEquals(Res.getDrawableId(activity, i == 2 ? "radioswitch_on" : "radioswitch_off"),
                    shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
    }
}
