/*
 * Robolectric tests that drive SignupActivity against the HTTP server the base class provides,
 * changing that server's data, or pointing the app at other servers, before each start. start()
 * builds a fresh activity, and startToForm() then waits until the sign-in heading appears. The
 * form's inputs are found by the "name" entry of a Map tag, not by view ids, because the fields
 * come from the server. Stored state such as the session id is set in PersistentConfiguration
 * before start(), and the tests then read what the activity did through toasts, dialogs, started
 * intents and that configuration.
 */
package com.elveto.Jukebox_MnB_Prod;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.activities.IntermediateInventoryCheckActivity;
import com.elveto.Jukebox_MnB_Prod.activities.MainActivity;
import com.elveto.Jukebox_MnB_Prod.activities.SignupActivity;
import com.elveto.Jukebox_MnB_Prod.util.GlobalApplicationData;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.MainManager;
import com.elveto.playanywhere_backend_v3.managers.SignupManager;
import com.elveto.playanywhere_guisupport_v3.views.ProgressButton;
import com.sun.net.httpserver.HttpServer;

import org.acra.ACRA;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the version check, the server's forms, their checks and errors, and a signed-in start. */
public class SignupActivityTest extends AppTestBase
{
    /**
     * Heading text whose presence in the screen text shows the sign-in form has been built;
     * several helpers and tests wait for it.
     */
    private static final String SIGN_IN = "Sign in to your music library";
    /**
     * Kept between calls so start() can destroy the previous activity before it builds the next
     * one; it is null before the first start.
     */
    private ActivityController<SignupActivity> controller;
    private SignupActivity activity;
    /**
     * Decor view that screen text and field lookups search; start() replaces it so lookups never
     * hit a destroyed activity's views.
     */
    private View root;

    /** Starts the screen (a previous one is destroyed, as the system does once it finished). */
    private void start()
    {
        // Without this, setup stops at permission requests one at a time, which the first test
        // answers by hand.
        grantStartPermissions();
        if (controller != null)
            controller.destroy();
        // setup() runs create, start and resume and makes the window visible, so the views exist
        // when the next lines read them.
        controller = Robolectric.buildActivity(SignupActivity.class).setup();
        activity = controller.get();
        root = activity.getWindow().getDecorView();
    }

    private void startToForm()
    {
        start();
        // The form comes from the server's answer after setup returns, so this polls rather than
        // checking once.
        waitUntil("the form", () -> screenText(root).contains(SIGN_IN));
    }

    /**
     * Returns the first text view whose Map tag has this "name"; a match that is not an EditText
     * throws ClassCastException, and no match fails the test with the field's name.
     */
    private EditText field(String name)
    {
        for (TextView v : textViews(root))
            if (v.getTag() instanceof Map && name.equals(((Map<?, ?>) v.getTag()).get("name")))
                return (EditText) v;
        throw new AssertionError("no field " + name);
    }

    /**
     * Names are returned in the order textViews gives them, and the tests compare that order
     * exactly; a Map tag without "name" adds null.
     */
    private List<Object> fieldNames()
    {
        List<Object> names = new ArrayList<>();
        for (TextView v : textViews(root))
            if (v.getTag() instanceof Map)
                names.add(((Map<?, ?>) v.getTag()).get("name"));
        return names;
    }

    /**
     * Arguments alternate name and value, and an odd count throws on i + 1. Values are set in
     * order, so a later pair for the same field wins: theFormChecksRefuseBadValuesWithTheirToasts
     * appends the bad value last to override a valid one.
     */
    private void submit(String button, String... namesAndValues)
    {
        for (int i = 0; i < namesAndValues.length; i += 2)
            field(namesAndValues[i]).setText(namesAndValues[i + 1]);
        textView(root, button).performClick();
    }

    /**
     * Waits until the latest AlertDialog is showing and contains the text. A retry can re-show the
     * same dialog, so this may return an object the test already has.
     */
    private static AlertDialog dialog(String text)
    {
        waitUntil("a dialog: " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && screenText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling the main looper runs work posted by the click, such as a dismiss or a retried
     * request, before the test checks its effects.
     */
    private static void click(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Without start permissions granted, the activity asks for three permissions in this order,
     * one per request. Each request is read as the last one, so the next must be issued only after
     * the previous denial.
     */
    @Test
    public void theAppStartsAndPermissionDenialsGoOnToTheForm()
    {
        assertSame(RuntimeEnvironment.getApplication(), MainManager.getContext());
        assertFalse(TextUtils.isEmpty(GlobalApplicationData.getUserAgent()));
        assertEquals("crash-reports@example.com", ACRA.getConfig().mailTo());
        activity = Robolectric.setupActivity(SignupActivity.class);
        root = activity.getWindow().getDecorView();
        for (String p : new String[]{"WRITE_EXTERNAL_STORAGE", "CAMERA", "ACCESS_COARSE_LOCATION"})
        {
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{"android.permission." + p}, request.requestedPermissions);
            // Delivers the denial the way the platform returns permission results to an activity,
            // through an activity result carrying the names and results extras.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                    new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        }
        waitUntil("the form", () -> screenText(root).contains(SIGN_IN));
    }

    /**
     * A min_version_code of 2 in the server's data must refuse this app. The stored session is
     * cleared, a toast is shown, the exit broadcast is sent, and no other screen starts.
     */
    @Test
    public void aRefusedAppVersionClearsTheSessionAndExits() throws Exception
    {
        restartServer(data -> data.put("min_version_code", 2L));
        PersistentConfiguration.getInstance().setSessionID("old-session");
        start();
        waitUntil("the exit", () -> activity.isFinishing());
        assertNull(PersistentConfiguration.getInstance().getSessionID());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no longer supported"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> GlobalApplicationData.EXIT_MESSAGE.equals(i.getAction())));
        // Moves time ahead by 2000 ms so that any delayed start would already have happened before
        // the check.
        advance(2000);
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    /**
     * The default set has email and password. The "Create an account" link swaps in a four-field
     * set whose hint and footer texts come from the same answer.
     */
    @Test
    public void theFormComesFromTheServersSetsAndTheFooterLinkSwitchesSets()
    {
        startToForm();
        assertEquals(Arrays.asList("email", "password"), fieldNames());
        // The exact sequence of texts, each ended by a newline, pins the order of button, links
        // and footer.
        assertTrue(screenText(root).contains("Sign in\nForgot password?\nNew here?\nCreate an account\n"));
        textView(root, "Create an account").performClick();
        assertEquals(Arrays.asList("name", "email", "age", "password"), fieldNames());
        assertEquals("Age", field("age").getHint().toString());
        assertTrue(screenText(root).endsWith("Sign up\nAlready have an account?\nSign in\n"));
    }

    /**
     * The spaces around name and email must not reach the stored username, which ends up as
     * "Carol". A successful sign-up starts the inventory check and finishes this screen.
     */
    @Test
    public void aSignUpCreatesTheDeviceAndGoesToTheFirstSync()
    {
        startToForm();
        textView(root, "Create an account").performClick();
        submit("Sign up", "name", " Carol ", "email", "carol@example.com ", "age", "13", "password", "carol-pass");
        assertEquals(IntermediateInventoryCheckActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("Carol", PersistentConfiguration.getInstance().getConsumerUsername());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFormChecksRefuseBadValuesWithTheirToasts()
    {
        startToForm();
        textView(root, "Create an account").performClick();
        // Each case is {field, bad value, expected toast}. Age 12 is refused as not greater than
        // 12, 120 as not less than 120, and an empty age as not a number.
        String[][] cases = {{"name", " A  ", "name must have at least 2 characters."},
                {"email", "carol@", "email is not a valid email address."},
                {"age", "12", "age must be greater than 12."}, {"age", "120", "age must be less than 120."},
                {"age", "", "age must be a number."}};
        for (String[] c : cases)
        {
            submit("Sign up", "name", "Carol", "email", "carol@example.com", "age", "30", "password", "carol-pass", c[0], c[1]);
            toast(c[2]);
        }
        // Builds 41 'x' characters by replacing the '\0' chars of a new char[41].
        String tooLong = new String(new char[41]).replace('\0', 'x');
        field("name").setText(tooLong);
        // The field's own input filter cuts the text to 40 characters.
        assertEquals(40, field("name").length());
        // Removing the filters lets all 41 characters in, so the next submit reaches the form's
        // own maximum-length check.
        field("name").setFilters(new InputFilter[0]);
        submit("Sign up", "email", "carol@example.com", "age", "30", "password", "carol-pass", "name", tooLong);
        toast("name must have at most 40 characters.");
        // None of the submits above may have signed in.
        assertFalse(SignupManager.getInstance().isLoggedIn());
    }

    /**
     * The forgot-password panel replaces the form. The email is checked locally first, and then
     * the server's message is shown for a known and an unknown address.
     */
    @Test
    public void forgotPasswordChecksTheEmailShowsTheServersMessageAndBackReturns()
    {
        startToForm();
        textView(root, "Forgot password?").performClick();
        assertFalse(screenText(root).contains(SIGN_IN));
        EditText email = activity.findViewById(R.id.edit_forgot_email);
        ProgressButton send = activity.findViewById(R.id.btn_submit_forgot);
        email.setText("alice@");
        send.performClick();
        toast("Please enter a valid email address.");
        email.setText(" alice@example.com ");
        send.performClick();
        // The message names the address without its surrounding spaces.
        toast("A link to reset your password was sent to alice@example.com");
        assertFalse("the send button still shows its progress", send.isLoading());
        email.setText("nobody@example.com");
        send.performClick();
        toast("No account uses nobody@example.com");
        // Back closes the panel and returns to the form instead of finishing the activity.
        activity.onBackPressed();
        assertTrue(screenText(root).contains(SIGN_IN));
        assertFalse(activity.isFinishing());
    }

    /**
     * A wrong password shows the server's message. An account at its device limit shows a dialog
     * whose positive button opens a view intent. A stopped server gives the connection toast.
     */
    @Test
    public void signInErrorsShowTheServersMessageOrTheTooManyDevicesDialog()
    {
        startToForm();
        submit("Sign in", "email", "alice@example.com", "password", "wrong-pass");
        toast("Wrong password for alice@example.com");
        submit("Sign in", "email", "bob@example.com", "password", "password1");
        click(dialog("This account is already used on the most devices allowed"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, nextStarted(activity).getAction());
        // With the server stopped, the sign-in can no longer connect, which gives the
        // connection-error toast.
        server.stop();
        submit("Sign in", "email", "alice@example.com", "password", "secret123");
        toast("Could not connect to the server.");
        assertFalse(SignupManager.getInstance().isLoggedIn());
    }

    @Test
    public void formLoadErrorsOfferRetryAndExit() throws Exception
    {
        // Every request gets HTTP 200 with code 500 in the body, so the error the app shows must
        // come from that body code.
        HttpServer failing = HttpServer.create(new InetSocketAddress(0), 0);
        failing.createContext("/", ex -> {
            byte[] body = "{\"code\":500,\"message\":\"down\",\"data\":null}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        failing.start();
        useServer(failing.getAddress().getPort());
        start();
        AlertDialog first = dialog("The server could not handle the request.");
        // The positive button retries, and the same error comes back; the negative button then
        // exits.
        click(first, AlertDialog.BUTTON_POSITIVE);
        click(dialog("The server could not handle the request."), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        failing.stop(0);
        // The app still points at the stopped server's port, so this start cannot connect at all.
        start();
        click(dialog("No connection."), AlertDialog.BUTTON_POSITIVE);
        AlertDialog noConnection = dialog("No connection.");
        // Pointing back at the working server before the second retry lets that retry load the
        // form.
        useServer(server.getPort());
        click(noConnection, AlertDialog.BUTTON_POSITIVE);
        waitUntil("the form", () -> screenText(root).contains(SIGN_IN));
    }

    @Test
    public void themeLoadErrorsOfferRetry() throws Exception
    {
        // With an empty theme object in the data, the theme load must fail with a retry dialog.
        restartServer(data -> data.put("theme", new JSONObject()));
        PersistentConfiguration.getInstance().setSessionID("session");
        start();
        waitUntil("the theme's dialog", () -> {
            // Each poll moves the clock 100 ms so delayed steps of the start can run.
            advance(100);
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        AlertDialog ask = dialog("The app settings could not be loaded.");
        // Restores unchanged data before retrying, so the retry succeeds and opens the main
        // screen.
        restartServer(data -> { });
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    /**
     * The first signed-in start's latest dialog has no splash image, and main gets
     * KEY_REFRESH_THEME false. The second start shows a splash whose image is loaded, and main
     * gets no such extra.
     */
    @Test
    public void aSignedInStartShowsTheSplashLoadsTheThemeAndOpensMain()
    {
        PersistentConfiguration.getInstance().setSessionID("session");
        start();
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.splashscreen_image));
        Intent main = nextStartedAdvancing();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(main.getBooleanExtra(MainActivity.KEY_REFRESH_THEME, true));
        start();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        ImageView image = splash.findViewById(R.id.splashscreen_image);
        waitUntil("the theme's splash image", () -> image.getDrawable() != null);
        main = nextStartedAdvancing();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(main.hasExtra(MainActivity.KEY_REFRESH_THEME));
    }

    /**
     * Polls with 100 ms steps until an activity start appears. getNextStartedActivity consumes the
     * intent, so it is kept in a one-element array that the lambda can assign.
     */
    private Intent nextStartedAdvancing()
    {
        Intent[] started = new Intent[1];
        waitUntil("the main screen", () -> {
            advance(100);
            return (started[0] = shadowOf(activity).getNextStartedActivity()) != null;
        });
        return started[0];
    }
}
