/*
 * Sends each server call as a JSON POST to the "api" path, with the method name, the session and
 * device ids and the parameters, and parses the JSON reply. call returns the whole reply, and
 * request unwraps its data or throws on a non-200 code. callAsync runs call in the background and
 * chooses the ok, error or connection-error action. It then lets a handler change that action and
 * broadcasts it with the method and response. fileUrl turns relative paths into server URLs for
 * both the API and track files.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.Intent;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Talks to the content server: one JSON endpoint where each call names its method. */
public class CommunicationManager
{
    /**
     * Keys of the reply object: the payload, the numeric status and the error text.
     */
    public static final String DATA = "data";
    public static final String CODE = "code";
    public static final String MESSAGE = "message";
    public static final String EXTRA_CALLBACK_TYPE = "com.elveto.playanywhere_backend_v3.managers.callback_type";
    public static final String EXTRA_RESPONSE = "com.elveto.playanywhere_backend_v3.managers.response";

    /** Blocking; never on the main thread. Throws IOException when the server can't be reached. */
    @SuppressWarnings("unchecked")
    public static JSONObject call(String method, Map<String, ?> params) throws IOException
    {
        PersistentConfiguration config = PersistentConfiguration.getInstance();
        JSONObject request = new JSONObject();
        request.put("method", method);
        request.put("session_id", config.getSessionID());
        request.put("device_id", config.getDeviceID());
        // Null params become an empty object, so "params" is always present in the request.
        request.put("params", params == null ? new JSONObject() : new JSONObject(params));
        HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl("api")).openConnection();
        try
        {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("User-Agent", Configuration.getUserAgent());
            OutputStream out = connection.getOutputStream();
            out.write(request.toJSONString().getBytes("UTF-8"));
            out.close();
            // For statuses of 400 and above the error stream is read, so the server's JSON error
            // body still parses. When no error body exists, IOException is thrown.
            InputStream body = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (body == null)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + method);
            Reader in = new InputStreamReader(body, "UTF-8");
            try
            {
                // A reply whose top level is not an object causes a ClassCastException, which is
                // rethrown as IOException like a parse error.
                return (JSONObject) new JSONParser().parse(in);
            }
            catch (ParseException | ClassCastException e)
            {
                throw new IOException("bad response to " + method, e);
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /** The data of a server call; IOException with the server's message when its code is not 200. */
    public static Object request(String method, Map<String, ?> params) throws IOException
    {
        JSONObject response = call(method, params);
        // json-simple parses whole numbers as Long, so the code is compared with Long 200. A
        // missing code or a code of another type counts as an error.
        if (!Long.valueOf(200).equals(response.get(CODE)))
            throw new IOException(String.valueOf(response.get(MESSAGE)));
        return response.get(DATA);
    }

    /** Sees a response in the background before it is broadcast; returns the action to send, given the one chosen by code. */
    public interface ResponseHandler
    {
        String onResponse(String action, Map<String, Object> response);
    }

    /** A parameter map from key, value pairs. */
    public static HashMap<String, Object> params(Object... keysAndValues)
    {
        HashMap<String, Object> map = new HashMap<>();
        // Keys must be Strings, and an odd trailing key is ignored. For example, params("code",
        // "X1", "n") gives {code=X1}.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Runs call() in the background and broadcasts the outcome with the callback type and the response. */
    public static void callAsync(final String method, final Map<String, ?> params, final String okAction,
                                 final String errorAction, final String connErrorAction, final ResponseHandler handler)
    {
        Utils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                HashMap<String, Object> response;
                String action;
                try
                {
                    response = call(method, params);
                    // A reply that arrives with a non-200 code uses errorAction; only transport
                    // failures reach the catch.
                    action = Long.valueOf(200).equals(response.get(CODE)) ? okAction : errorAction;
                }
                catch (IOException e)
                {
                    // A connection failure is reported as code 0 with the exception's message.
                    response = new HashMap<>();
                    response.put(CODE, 0L);
                    response.put(MESSAGE, e.getMessage());
                    action = connErrorAction;
                }
                try
                {
                    // A handler that throws, including a null handler, is logged and leaves the
                    // code-chosen action in place.
                    action = handler.onResponse(action, response);
                }
                catch (RuntimeException e)
                {
                    Logger.log("CommunicationManager", "handler of " + method, e);
                }
                // The response map is attached as a Serializable extra, and the method name tells
                // receivers which call answered.
                Utils.broadcast(new Intent(action).putExtra(EXTRA_CALLBACK_TYPE, method).putExtra(EXTRA_RESPONSE, response));
            }
        });
    }

    /** The absolute URL of a path on the server, such as "files/track/12.wav". */
    public static String fileUrl(String path)
    {
        // Null and absolute URLs are returned unchanged. Other paths are appended to the server
        // URL with no separator added, so "api" joins directly onto the configured base.
        if (path == null || path.startsWith("http://") || path.startsWith("https://"))
            return path;
        return PersistentConfiguration.getInstance().getServerUrl() + path;
    }
}
