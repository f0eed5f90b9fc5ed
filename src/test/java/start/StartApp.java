/*
 * Walks the app from its application object through up to six screens, printing what each one
 * shows and saving a picture of it. Start-up details are printed only when the application is a
 * HyperVPN. The launcher intent then starts a loop that, for each screen, builds the activity,
 * shows it and taps through the setup wizard. It presses back on screens opened by another, hands
 * any result back to the caller, and follows the next started activity. The loop ends after
 * MAX_SCREENS or when no started activity names a component.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.syvano.core.LaunchTest;
import com.syvano.hypervpn.HyperVPN;
import com.syvano.hypervpn.R;
import com.syvano.purchases.PurchasesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import app.consent.ConsentPrefs;

/**
 * The app's start under Robolectric: the application named in the manifest (what its start-up set
 * up is printed), then its launcher activity and each screen that it opens in turn. Each screen is
 * saved as target/screens/N-Name.png and the texts it shows are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Caps the walk; a caller shown again after a result also uses up a screen number.
     */
    private static final int MAX_SCREENS = 6;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application: " + app.getClass().getName());
        // Idling lets the application's posted start-up work run before it is inspected.
        ShadowLooper.idleMainLooper();
        if (app instanceof HyperVPN) printStartUp((HyperVPN) app);

        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Without a launcher activity there is nothing to walk.
        if (next == null) {
            System.out.println("[start] no launcher activity in the build yet");
            return;
        }
        Activity caller = null;
        for (int screen = 1; screen <= MAX_SCREENS && next != null; screen++) {
            // The component's class name is loaded and must name an Activity subclass.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // The starting intent is kept because a result is handed back against the intent that
            // started the screen.
            Intent started = next;
            Activity activity = Robolectric.buildActivity(type, started).setup().get();
            ShadowLooper.idleMainLooper();
            show(screen, activity);
            walkSetupWizard(activity);
            // A screen still open after the wizard and opened by another is closed with back; the
            // first screen has no caller and stays open.
            if (!activity.isFinishing() && caller != null) {
                // Marking the screen as not the task root makes back finish it, as for a screen
                // above another.
                shadowOf(activity).setIsTaskRoot(false);
                System.out.println("[start]   back");
                activity.onBackPressed();
                ShadowLooper.idleMainLooper();
            }
            // The counter advances for the caller's second showing, and the limit check keeps that
            // within MAX_SCREENS; for example, a result returned at screen 6 is not shown.
            if (activity.isFinishing() && caller != null && screen < MAX_SCREENS) {
                // A screen started for a result hands it back to the screen that asked, shown again.
                shadowOf(caller).receiveResult(started, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
                ShadowLooper.idleMainLooper();
                show(++screen, caller);
                activity = caller;
            }
            // The screen now in front becomes the caller of whatever it starts next.
            caller = activity;
            // Robolectric records started activities instead of launching them, and the next
            // recorded one is followed.
            next = shadowOf(app).getNextStartedActivity();
            // An intent without a component cannot be turned into a class here, so the walk stops.
            if (next != null && next.getComponent() == null) next = null;
        }
    }

    /** The first start's setup wizard is walked through as a user does: Get started, then Agree. */
    private static void walkSetupWizard(Activity activity) {
        // At most two taps, stopping early once the button is missing or the screen is finishing.
        View button = activity.findViewById(R.id.setupwizard_button);
        for (int i = 0; i < 2 && button instanceof TextView && !activity.isFinishing(); i++) {
            System.out.println("[start]   tap: " + ((TextView) button).getText());
            button.performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    private static void printStartUp(HyperVPN app) throws InterruptedException {
        // Each notification channel the start-up created is printed with its id, name and
        // importance.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (NotificationChannel channel : notifications.getNotificationChannels()) {
            System.out.println("[start] notification channel: " + channel.getId() + " \"" + channel.getName()
                    + "\", importance " + channel.getImportance());
        }
        FirebaseUser user = app.getFirebaseUser();
        // Prints the user's id when signed in, adding the users/ record path only when a user
        // reference exists.
        System.out.println("[start] signed-in user: " + (user == null ? "none yet" : user.getUid()
                + (app.getUserRef() != null ? ", record users/" + user.getUid() : "")));
        // Waits until the subscription state has left the UNKNOWN states before reporting premium
        // or free.
        LaunchTest.waitFor(() -> !PurchasesManager.getCurrentState().name().startsWith("UNKNOWN"));
        System.out.println("[start] subscription: " + (PurchasesManager.isPremiumActive() ? "premium" : "free")
                + " (billing client " + (PurchasesManager.getClient() != null && PurchasesManager.getClient().isReadyForPurchase()
                ? "connected" : "not connected") + ")");
        // Each native-ad loader is printed by class name or as "none", and ads are reported as
        // loading only once consent allows it.
        System.out.println("[start] ads: native loaders " + describe(HyperVPN.Companion.nativeLoaderFor(app))
                + " and " + describe(HyperVPN.Companion.nativeLoaderSecondFor(app)) + "; "
                + (ConsentPrefs.shouldLoadAds() ? "loading" : "waiting for the privacy consent"));
    }

    private static String describe(Object loader) {
        // null prints as "none"; otherwise only the simple class name is shown.
        return loader == null ? "none" : loader.getClass().getSimpleName();
    }

    private static void show(int screen, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        String name = activity.getClass().getSimpleName();
        System.out.println("[start] screen " + screen + ": " + activity.getClass().getName());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // A first content child with alpha 0 means the screen is hidden, and that is noted.
        if (content.getChildCount() > 0 && content.getChildAt(0).getAlpha() == 0f) {
            System.out.println("[start]   (hidden until the screen it opened returns)");
        }
        // Texts are printed from the view tree before it is measured and laid out here.
        printTexts(root);
        // A fixed 1080 by 1920 size, measured exactly, gives every saved picture the same
        // dimensions.
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The decor view draws into an ARGB_8888 bitmap; NATIVE graphics mode is what gives it
        // real pixels.
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs creates target/screens on first use; its result is ignored because it is false
        // when the folder already exists.
        dir.mkdirs();
        // The file name is the screen number and the simple class name, so screen 2 of a class Foo
        // becomes 2-Foo.png.
        File png = new File(dir, screen + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] saved " + png.getPath());
    }

    private static void printTexts(View view) {
        // Invisible or fully transparent views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Null and empty texts are not printed.
            if (text != null && text.length() > 0) System.out.println("[start]   text: " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
