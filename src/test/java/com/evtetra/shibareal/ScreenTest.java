/*
 * Runs the screen tests under Robolectric, gives each test a fresh signed-in account, and wraps
 * activity launch, clicks, typing and database reads. Helpers that can trigger asynchronous work
 * drain the main looper afterwards, because Firebase callbacks and posted tasks run only when it
 * is idled. After each test the account is signed out and the whole database is wiped.
 */
package com.evtetra.shibareal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.evtetra.shibareal.Utils.DatabaseManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Starts the app's screens under Robolectric on the shared in-memory Firebase of the stubs. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    /**
     * Password given to every account signUp creates; LoginTest and RegisterTest type it as a
     * valid password.
     */
    protected static final String PASSWORD = "secret1";

    // Each test signs up its own account, so the listeners that earlier screens left on their own
    // records never see this reset: Robolectric drops its callbacks with the main looper's queue.
    @After
    public void clearAccountAndDatabase() {
        FirebaseAuth.getInstance().signOut();
        // Writing null at the root deletes every record, so no test sees data left by another.
        FirebaseDatabase.getInstance().getReference().setValue(null);
    }

    protected static void idle() {
        // Runs every task on the main looper that is due now; delayed tasks wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    protected static DatabaseReference ref(String... path) {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        for (String name : path) {
            reference = reference.child(name);
        }
        return reference;
    }

    protected static DataSnapshot read(String... path) {
        return read(ref(path));
    }

    protected static DataSnapshot read(Query query) {
        // A one-slot array lets the anonymous listener hand the snapshot back.
        DataSnapshot[] snapshot = new DataSnapshot[1];
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        // Null if onDataChange did not run during idle, including when the read is cancelled.
        return snapshot[0];
    }

    protected static Long number(String... path) {
        // Integers come back as Long; a missing node gives null.
        return read(path).getValue(Long.class);
    }

    protected static String string(String... path) {
        return read(path).getValue(String.class);
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key and value; keys must be Strings, an odd count throws on the last
        // key, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** A new signed-in account with its Users and Status records, as RegisterActivity writes them. */
    protected static FirebaseUser signUp(int coins, int spins) {
        // nanoTime gives each call a new address, so sign-up never hits an existing account.
        String email = "user" + System.nanoTime() + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, PASSWORD);
        // Account creation is asynchronous; idling lets it complete and sign the new user in
        // before getCurrentUser.
        idle();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Every account gets the same display name and zero rewards; the Status record below marks
        // it enabled.
        DatabaseManager.putUserData(email, "Ann Lee", user.getUid(), coins, spins, 0);
        ref("Status", user.getUid()).setValue(map("enabled", true, "reason", ""));
        idle();
        return user;
    }

    protected static <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() moves the activity through create, start and resume and makes it visible; idle
        // then lets its first database callbacks arrive.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the screen and returns its controller, to destroy it later as Android does. */
    protected static <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        idle();
        return controller;
    }

    protected static void click(Activity activity, int id) {
        // idle afterwards lets the click's asynchronous results, toasts and started screens settle
        // before assertions.
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * setText runs any TextWatchers at once, so no idle is needed.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String res(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next screen the activity started, checked to be of the given class. */
    protected static Intent started(Activity activity, Class<? extends Activity> expected) {
        // Each call removes the intent it returns, so repeated calls walk through started screens
        // in order; with none left, getComponent throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The activity opened the web page of the given link string. */
    protected static void assertOpensPage(Activity activity, int link) {
        // Consumes the next started intent the same way and expects a VIEW of exactly the parsed
        // link.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(res(link)), intent.getData());
    }

    /** Now moved by the given amount of a Calendar field, in the given pattern. */
    protected static String date(String pattern, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        // Example: date("dd/MM/yyyy", Calendar.DATE, -1) formats yesterday in the default time
        // zone; Locale.ENGLISH keeps locale-specific digits out of the result.
        calendar.add(field, amount);
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(calendar.getTime());
    }
}
