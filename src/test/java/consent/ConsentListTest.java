/*
 * Checks the consent list that ConsentTracker places in a RecyclerView. It covers both the case
 * where the consent file comes from a local server and the case where the server cannot be reached
 * and the file shipped with the app is shown. showList builds a screen of the given height, starts
 * the tracker and waits for its ConsentAdapter. layout then measures and lays out the list so rows
 * exist for reading text and clicking. The chosen height decides whether the whole list fits, and
 * that decides when enableButton is called.
 */
package consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.syvano.core.LaunchTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.consent.ConsentPrefs;
import consent.ui.ConsentAdapter;
import network.ApiConfig;
import standin.ConsentServerStandIn;
import ui.FontSpan;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConsentListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Analytics event names in order, taken from the tracker's onEvent hook.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Callback names in order; the tests check when enableButton is added.
     */
    private final List<String> calls = new ArrayList<>();
    private ConsentServerStandIn server;

    private final ConsentCallbacks callbacks = new ConsentCallbacks() {
        @Override public void onInitialized() { calls.add("initialized"); }
        @Override public void enableButton() { calls.add("enableButton"); }
        @Override public void onError(String errorMessage, Throwable t) { calls.add("error"); }
        @Override public void onSetupComplete() { calls.add("complete"); }
    };

    @After
    public void tearDown() {
        // Stops the server if one was started and clears the redirect, so neither carries into the
        // next test.
        if (server != null) server.stop();
        System.clearProperty(ApiConfig.REDIRECT_PROPERTY);
    }

    private RecyclerView showList(int height) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        // Events are recorded by name only, and the "RemoteConfig" default is a supplier returning
        // false.
        ConsentTracker.create(list, callbacks)
                .onEvent((name, params) -> events.add(name))
                .withDefault("RemoteConfig", () -> false)
                .build()
                .send();
        // The adapter is set asynchronously once the file has loaded.
        LaunchTest.waitFor(() -> list.getAdapter() instanceof ConsentAdapter);
        layout(list, height);
        return list;
    }

    private static void layout(RecyclerView list, int height) {
        // Idling before measuring lets pending adapter updates land, and idling afterwards runs
        // any work the layout posted.
        ShadowLooper.idleMainLooper();
        // The width is fixed at 1080 and the height is exact, so how many rows fit depends only on
        // the height passed in.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        ShadowLooper.idleMainLooper();
    }

    private static CharSequence text(RecyclerView list, int row) {
        // Header rows keep their text in header_text, while plain rows either are a TextView or
        // contain item_text; the first of these that exists is read.
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        View header = item.findViewById(com.syvano.consentmodule.R.id.header_text);
        return ((TextView) (header != null ? header : item instanceof TextView ? item
                : item.findViewById(com.syvano.consentmodule.R.id.item_text))).getText();
    }

    @Test
    public void showsTheServedConsentFileExpandsAHeaderAndStoresAChoice() throws Exception {
        server = ConsentServerStandIn.start(app);
        RecyclerView list = showList(5000);

        // At least one request reached the server, and the collapsed list has four rows.
        assertTrue(server.requests() >= 1);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Your privacy", text(list, 0).toString());
        Spanned intro = (Spanned) text(list, 1);
        assertTrue(intro.toString().startsWith("HyperVPN uses the services below"));
        // The intro carries a link span over "Privacy Policy", and its first eight characters
        // carry one colour span and one FontSpan.
        URLSpan[] links = intro.getSpans(0, intro.length(), URLSpan.class);
        assertEquals("https://www.company.example/privacy/", links[0].getURL());
        assertEquals("Privacy Policy", intro.subSequence(intro.getSpanStart(links[0]), intro.getSpanEnd(links[0])).toString());
        assertEquals(0xFF7B61FF, intro.getSpans(0, 8, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(1, intro.getSpans(0, 8, FontSpan.class).length);
        assertEquals("Analytics", text(list, 2).toString());
        // In a 5000-pixel list every row fits, so the button is enabled straight after
        // initialization.
        assertEquals(List.of("initialized", "enableButton"), calls);

        // Clicking the header at row 2 expands the list from 4 to 8 rows, with its description at
        // row 3, the partner switch at row 4 and the settings note at row 6.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        layout(list, 5000);
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("To learn how HyperVPN is used and to fix its crashes, usage data goes to "
                + "Google Analytics for Firebase, Firebase Crashlytics, Facebook.", text(list, 3).toString());
        assertEquals("You can change this choice at any time in Settings.", text(list, 6).toString());
        SwitchCompat thirdParty = (SwitchCompat) list.findViewHolderForAdapterPosition(4).itemView;
        assertEquals("Share usage data with these partners", thirdParty.getText().toString());
        assertTrue(thirdParty.isChecked());

        // Turning the switch off stores the choice in ConsentPrefs and logs a third event after
        // the view and seen events.
        thirdParty.performClick();
        assertFalse(ConsentPrefs.isThirdPartySdksAllowed(app));
        assertEquals(List.of("Consent_list_view", "Consent_list_seen", "Consent_list_third_party_switch"), events);
    }

    @Test
    public void withTheServerDownTheShippedFileShowsAndAgreeWaitsForTheEndOfTheList() throws Exception {
        // Port 1 on the local host is used as the backend, so loading the consent file from it
        // fails and the shipped file is shown instead.
        System.setProperty(ApiConfig.REDIRECT_PROPERTY, "http://127.0.0.1:1");
        RecyclerView list = showList(120);

        assertEquals(4, list.getAdapter().getItemCount());
        // At only 120 pixels tall the list does not show its end, so enableButton waits until a
        // scroll reaches it.
        assertEquals(List.of("initialized"), calls);
        list.scrollBy(0, 10000);
        layout(list, 120);
        assertEquals(List.of("initialized", "enableButton"), calls);

        // The list is brought back to row 2 and laid out tall; clicking the header twice expands
        // it to 8 rows and collapses it back to 4, leaving Advertising at row 3.
        list.scrollToPosition(2);
        layout(list, 5000);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        layout(list, 5000);
        assertEquals(8, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        layout(list, 5000);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Advertising", text(list, 3).toString());
    }
}
