/*
 * Drives sign-up against the server. Each request broadcasts a show-progress message, calls
 * CommunicationManager.callAsync with three result actions, and broadcasts hide-progress when the
 * answer reaches the handler. postForm adds a handler that stores the session and username on
 * success, which isLoggedIn then reads. syncTime separately measures the offset between the server
 * and device clocks, and UI code listens for the SignupMessages actions through getSignupFilter.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.PCPSet;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import org.json.simple.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Sign-up and sign-in: the server's forms, the device registration, forgotten passwords, the clock. */
public class SignupManager
{
    private static final String TAG = "SignupManager";
    /**
     * Made lazily by the synchronized getInstance.
     */
    private static SignupManager instance;

    /**
     * Each pair joins an id with its action name from Utils.message; intents use the name.
     */
    public static final class SignupMessages
    {
        private static Pair<Integer, String> m(int id, String name)
        {
            return Utils.message(id, "SignupManager", name);
        }

        public static final Pair<Integer, String> MESSAGE_PARTNER_INFO_RESPONSE = m(1101, "MESSAGE_PARTNER_INFO_RESPONSE");
        public static final Pair<Integer, String> MESSAGE_PARTNER_INFO_RESPONSE_ERROR = m(1102, "MESSAGE_PARTNER_INFO_RESPONSE_ERROR");
        public static final Pair<Integer, String> MESSAGE_PARTNER_INFO_CONNECTION_ERROR = m(1103, "MESSAGE_PARTNER_INFO_CONNECTION_ERROR");
        public static final Pair<Integer, String> MESSAGE_CONSUMER_DEVICE_RESPONSE = m(1104, "MESSAGE_CONSUMER_DEVICE_RESPONSE");
        public static final Pair<Integer, String> MESSAGE_CONSUMER_DEVICE_RESPONSE_ERROR = m(1105, "MESSAGE_CONSUMER_DEVICE_RESPONSE_ERROR");
        public static final Pair<Integer, String> MESSAGE_CONSUMER_DEVICE_CONNECTION_ERROR = m(1106, "MESSAGE_CONSUMER_DEVICE_CONNECTION_ERROR");
        public static final Pair<Integer, String> MESSAGE_FORGOT_PASSWORD_RESPONSE = m(1107, "MESSAGE_FORGOT_PASSWORD_RESPONSE");
        public static final Pair<Integer, String> MESSAGE_FORGOT_PASSWORD_RESPONSE_ERROR = m(1108, "MESSAGE_FORGOT_PASSWORD_RESPONSE_ERROR");
        public static final Pair<Integer, String> MESSAGE_FORGOT_PASSWORD_CONNECTION_ERROR = m(1109, "MESSAGE_FORGOT_PASSWORD_CONNECTION_ERROR");
        public static final Pair<Integer, String> MESSAGE_DISPLAY_SPLASH_SCREEN = m(1110, "MESSAGE_DISPLAY_SPLASH_SCREEN");
        public static final Pair<Integer, String> MESSAGE_HIDE_SPLASH_SCREEN = m(1111, "MESSAGE_HIDE_SPLASH_SCREEN");
        public static final Pair<Integer, String> MESSAGE_DISPLAY_PROGRESS_DIALOG = m(1112, "MESSAGE_DISPLAY_PROGRESS_DIALOG");
        public static final Pair<Integer, String> MESSAGE_HIDE_PROGRESS_DIALOG = m(1113, "MESSAGE_HIDE_PROGRESS_DIALOG");
        public static final Pair<Integer, String> MESSAGE_USERNAME_REFRESH = m(1114, "MESSAGE_USERNAME_REFRESH");
    }

    public static synchronized SignupManager getInstance()
    {
        if (instance == null)
            instance = new SignupManager();
        return instance;
    }

    public boolean isLoggedIn()
    {
        // Signed in means a non-empty session id is stored; clearSession on sign-out makes this
        // false.
        return !TextUtils.isEmpty(PersistentConfiguration.getInstance().getSessionID());
    }

    /** A signed-in start shows the splash (the theme's image or the plain one) before going on. */
    public boolean forceSplashScreen()
    {
        return isLoggedIn();
    }

    public IntentFilter getSignupFilter()
    {
        return Utils.addActions(new IntentFilter(),
                SignupMessages.MESSAGE_PARTNER_INFO_RESPONSE, SignupMessages.MESSAGE_PARTNER_INFO_RESPONSE_ERROR,
                SignupMessages.MESSAGE_PARTNER_INFO_CONNECTION_ERROR, SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE,
                SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE_ERROR, SignupMessages.MESSAGE_CONSUMER_DEVICE_CONNECTION_ERROR,
                SignupMessages.MESSAGE_FORGOT_PASSWORD_RESPONSE, SignupMessages.MESSAGE_FORGOT_PASSWORD_RESPONSE_ERROR,
                SignupMessages.MESSAGE_FORGOT_PASSWORD_CONNECTION_ERROR, SignupMessages.MESSAGE_DISPLAY_SPLASH_SCREEN,
                SignupMessages.MESSAGE_HIDE_SPLASH_SCREEN, SignupMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG,
                SignupMessages.MESSAGE_HIDE_PROGRESS_DIALOG, SignupMessages.MESSAGE_USERNAME_REFRESH);
    }

    public void updateWithUsernameFilter(IntentFilter filter)
    {
        // Adds only the username refresh action, for receivers that need nothing else.
        filter.addAction(SignupMessages.MESSAGE_USERNAME_REFRESH.second);
    }

    /** Asks for the form sets; answered as MESSAGE_PARTNER_INFO_* with callback type "PartnerInfo.ReadAll". */
    public void retrieveForm()
    {
        // An empty params map is sent and no handler is given, so the answer's action passes
        // through unchanged.
        request("PartnerInfo.ReadAll", new HashMap<String, Object>(), SignupMessages.MESSAGE_PARTNER_INFO_RESPONSE,
                SignupMessages.MESSAGE_PARTNER_INFO_RESPONSE_ERROR, SignupMessages.MESSAGE_PARTNER_INFO_CONNECTION_ERROR, null);
    }

    /** Registers this device with the set's entered values; on success the session is stored. */
    public void postForm(PCPSet set)
    {
        // The entered fields are copied into a new HashMap before being sent.
        HashMap<String, Object> params = CommunicationManager.params("set_id", set.getSetId(),
                "fields", new HashMap<String, String>(set.getResultFields()));
        request("ConsumerDevice.Create", params, SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE,
                SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE_ERROR, SignupMessages.MESSAGE_CONSUMER_DEVICE_CONNECTION_ERROR,
                new CommunicationManager.ResponseHandler()
                {
                    @Override
                    public String onResponse(String action, Map<String, Object> response)
                    {
                        // Too many devices is an error by code: the general error action takes it to the app's dialog.
                        if (Long.valueOf(598).equals(response.get(CommunicationManager.CODE)))
                            return SignupMessages.MESSAGE_PARTNER_INFO_RESPONSE_ERROR.second;
                        Object data = response.get(CommunicationManager.DATA);
                        // Any action other than the success one, or an answer without a
                        // session_id, is returned untouched and stores nothing.
                        if (!action.equals(SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE.second) || !(data instanceof Map)
                                || ((Map<?, ?>) data).get("session_id") == null)
                            return action;
                        Map<?, ?> d = (Map<?, ?>) data;
                        PersistentConfiguration config = PersistentConfiguration.getInstance();
                        // The session id is stored as text whatever type the server sent; a
                        // missing username is stored as "".
                        config.setSessionID(String.valueOf(d.get("session_id")));
                        config.setConsumerUsername(d.get("username") == null ? "" : String.valueOf(d.get("username")));
                        config.setFirstLogin(true);
                        // Sent after storing, so receivers read the new username.
                        Utils.broadcast(new Intent(SignupMessages.MESSAGE_USERNAME_REFRESH.second));
                        return action;
                    }
                });
    }

    /** Answered as MESSAGE_FORGOT_PASSWORD_* with callback type "ForgotPassword.Create". */
    public void submitEmailOnForgottenPassword(String email)
    {
        request("ForgotPassword.Create", CommunicationManager.params("email", email), SignupMessages.MESSAGE_FORGOT_PASSWORD_RESPONSE,
                SignupMessages.MESSAGE_FORGOT_PASSWORD_RESPONSE_ERROR, SignupMessages.MESSAGE_FORGOT_PASSWORD_CONNECTION_ERROR, null);
    }

    /** Reads the server's clock in the background and stores its offset from the device's clock. */
    public void syncTime()
    {
        Utils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The send and receive times bracket the server's reading, and their midpoint
                    // is taken as the device time that matches it.
                    long sent = System.currentTimeMillis();
                    JSONObject response = CommunicationManager.call("Time.Read", null);
                    Object data = response.get(CommunicationManager.DATA);
                    // A missing or non-numeric time leaves the stored offset as it was.
                    if (data instanceof Map && ((Map<?, ?>) data).get("time") instanceof Number)
                    {
                        long now = System.currentTimeMillis();
                        long serverTime = ((Number) ((Map<?, ?>) data).get("time")).longValue();
                        // E.g. sent 1000, received 1200 and server time 5000 give an offset of
                        // 5000 - 1100 = 3900.
                        PersistentConfiguration.getInstance().setServerTimeOffset(serverTime - (sent + now) / 2);
                    }
                }
                catch (IOException e)
                {
                    // Only IOException is caught; a failed sync is logged and the previous offset
                    // kept.
                    Logger.log(TAG, "syncTime: " + e.getMessage());
                }
            }
        });
    }

    /** A server call framed by the show and hide progress broadcasts. */
    private void request(String method, Map<String, ?> params, Pair<Integer, String> ok, Pair<Integer, String> error,
                         Pair<Integer, String> connError, final CommunicationManager.ResponseHandler handler)
    {
        // The show broadcast goes out before the call starts; the matching hide comes from the
        // wrapping handler below.
        Utils.broadcast(new Intent(SignupMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG.second));
        CommunicationManager.callAsync(method, params, ok.second, error.second, connError.second,
                new CommunicationManager.ResponseHandler()
                {
                    @Override
                    public String onResponse(String action, Map<String, Object> response)
                    {
                        // Hide is sent before the caller's handler runs, so a handler that
                        // broadcasts, like postForm's, follows it; the action returned is the
                        // handler's, or the original when there is none.
                        Utils.broadcast(new Intent(SignupMessages.MESSAGE_HIDE_PROGRESS_DIALOG.second));
                        return handler != null ? handler.onResponse(action, response) : action;
                    }
                });
    }
}
