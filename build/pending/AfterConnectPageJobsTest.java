package com.syvano.hypervpn.mobile.fragments.connectedview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.PaidStore;
import com.syvano.hypervpn.R;
import com.syvano.hypervpn.base.core.OpenVPNTimerService;
import com.syvano.hypervpn.mobile.activities.PremiumActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.activity.DrawerBaseActivity;
import app.consent.SharedPrefsStore;
import app.consent.VpnTimerHandler;
import standin.PromoLinksStandIn;

/**
 * Waiting in build/pending until the page's dependencies are in the build (VpnTimerHandler,
 * OpenVPNTimerService, DrawerBaseActivity, MainActivity, PremiumActivity, HyperVPN): the page's
 * five jobs through ConnectedRecyclerViewAdapter as ConnectedFragment builds it. Move it to
 * src/test/java/com/syvano/hypervpn/mobile/fragments/connectedview/ and fit Host to
 * DrawerBaseActivity's abstract members as they stand then.
 */
@RunWith(RobolectricTestRunner.class)
public class AfterConnectPageJobsTest {
    public static class Host extends DrawerBaseActivity {
        @Override
        protected int getLayoutId() {
            return R.layout.fragment_connected;
        }

        @Override
        protected void onContentReady() {
        }

        @Override
        protected Intent createResultIntent() {
            return null;
        }
    }

    private PromoLinksStandIn links;
    private org.robolectric.android.controller.ActivityController<Host> controller;
    private Host host;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        links = PromoLinksStandIn.start();
        SharedPrefsStore.Companion.initPrefs(RuntimeEnvironment.getApplication());
        VpnTimerHandler.INSTANCE.initPreferences(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(Host.class).setup();
        host = controller.get();
    }

    @After
    public void tearDown() {
        links.stop();
        OpenVPNTimerService.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private ConnectedRecyclerViewAdapter show(boolean connected) {
        List<Data> cards = new ArrayList<>();
        cards.add(DataLayout.createGamingVpnData(host, null));
        cards.add(DataLayout.createLauncherData(host));
        ConnectedRecyclerViewAdapter adapter = new ConnectedRecyclerViewAdapter(host,
                ConnectedRecyclerViewAdapter.ScreenState.fromConnected(connected),
                SharedPrefsStore.shouldShowRatingBar(), 0, null, cards);
        list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        host.setContentView(list, new FrameLayout.LayoutParams(1080, 6000));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        idle();
        return adapter;
    }

    private String text(int id) {
        return ((TextView) list.findViewById(id)).getText().toString();
    }

    /** Job 1: after a connect the header, the country and the running uptime; after a disconnect its header. */
    @Test
    public void connectedAndDisconnectedHeaders() throws Exception {
        show(true);
        assertEquals(host.getString(R.string.after_connect_title), text(R.id.connectedToolbarText));
        Robolectric.buildService(OpenVPNTimerService.class).get().sendRemainingTime(65_000L, 600_000L);
        idle();
        assertEquals("00:01:05", text(R.id.connectedTimeText));

        show(false);
        assertEquals(host.getString(R.string.after_disconnect_title), text(R.id.connectedToolbarText));
    }

    /** Job 2: a free user sees the time left and earns ten minutes with the rewarded ad; premium sees none of it. */
    @Test
    public void timeLeftAndAddTimeOnlyForFreeUsers() {
        show(true);
        long before = VpnTimerHandler.INSTANCE.getAllowedFreeTime(true);
        list.findViewById(R.id.ac_add_connected_time).performClick();
        idle();
        idle();
        assertEquals(before + 600_000L, VpnTimerHandler.INSTANCE.getAllowedFreeTime(true));

        PaidStore.addPaid("premium_monthly", "GPA.1");
        idle();
        show(true);
        assertEquals(null, list.findViewById(R.id.connected_layout_connect_left));
        PaidStore.clear();
    }

    /** Job 4: the trial card, while the trial is unused, opens the trial purchase. */
    @Test
    public void trialCardOpensTheTrialPurchase() {
        show(true);
        list.findViewById(R.id.trial_card).performClick();
        assertEquals(PremiumActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 5: a card opens the popup with the landing pages; its link opens the store; the app once installed grants 30 minutes. */
    @Test
    public void cardPopupOpensThePromotionAndGrantsFreeTimeOnInstall() {
        show(true);
        DataLayout card = (DataLayout) list.findViewById(R.id.action_button).getParent().getParent();
        String promoted = card.getPackageName();
        list.findViewById(R.id.action_button).performClick();
        idle();
        RecyclerView pages = host.getSupportFragmentManager().getFragments().get(0).getDialog().findViewById(R.id.pages);
        assertNotNull(pages);
        long end = System.currentTimeMillis() + 10_000;
        while (pages.getAdapter() == null && System.currentTimeMillis() < end) idle();
        assertEquals(PromoLinksStandIn.PAGE_COUNT, pages.getAdapter().getItemCount());

        long before = VpnTimerHandler.INSTANCE.getAllowedFreeTime(true);
        pages.getRootView().findViewById(R.id.action).performClick();
        end = System.currentTimeMillis() + 10_000;
        Intent store = null;
        while (store == null && System.currentTimeMillis() < end) {
            idle();
            store = shadowOf(host).getNextStartedActivity();
        }
        assertTrue(store.getDataString().startsWith("market://details?id=" + promoted));

        PackageInfo installed = new PackageInfo();
        installed.packageName = promoted;
        shadowOf(host.getPackageManager()).installPackage(installed);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(promoted);
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(launch, new android.content.pm.ResolveInfo());
        // The user comes back from the store: the grant runs on the host's next resume.
        controller.pause().resume();
        idle();
        assertEquals(before + 1_800_000L, VpnTimerHandler.INSTANCE.getAllowedFreeTime(true));
    }
}
