/*
 * Finds stores near a zip code, or near the newest last known location, by sending Store.Search
 * with params built from them. The request runs on a background thread. The reply's "stores" list
 * becomes GeoSearchResultEntry objects, and either the list or an error message is posted to the
 * callback on the main thread. getInstance creates the single instance on first use.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Finds the stores nearest to a zip code or to the device's last known location (server call Store.Search). */
public class GeoSearchManager
{
    private static final String TAG = "GeoSearchManager";
    private static GeoSearchManager instance;

    /** Gets the results or the error on the main thread. */
    public interface Callback
    {
        void onResults(ArrayList<GeoSearchResultEntry> entries);

        /** The server's message, or the reason the search could not run. */
        void onError(String message);
    }

    /** One store; distance in miles. */
    public static class GeoSearchResultEntry implements Serializable
    {
        /**
         * Read from the store's "id" value through its string form, so a number or a numeric
         * string both parse.
         */
        public long relatedEntityId;
        public String name, address1, address2, city, state, country;
        public double distance;
    }

    public static synchronized GeoSearchManager getInstance()
    {
        if (instance == null)
            instance = new GeoSearchManager();
        return instance;
    }

    public void searchByZipcode(String zipcode, Callback callback)
    {
        search(CommunicationManager.params("zip", zipcode), callback);
    }

    /** Searches around the newest last known location of any enabled provider; none is an error. */
    public void searchByLocation(Callback callback)
    {
        Location best = null;
        try
        {
            // getProviders(true) lists only enabled providers, and any of them may have no last
            // known location, which comes back as null.
            LocationManager lm = (LocationManager) MainManager.getContext().getSystemService(Context.LOCATION_SERVICE);
            for (String provider : lm.getProviders(true))
            {
                Location location = lm.getLastKnownLocation(provider);
                // Keeps the location with the largest time. For example, of locations stamped 1000
                // and 5000, the 5000 one wins.
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
        }
        catch (SecurityException e)
        {
            // A denied permission is only logged. A location found before the exception is still
            // used, and if there is none the error below follows.
            Logger.log(TAG, "no location permission", e);
        }
        if (best == null)
        {
            // This error reaches the callback at once, on the calling thread, and is not posted to
            // the main thread.
            callback.onError(MainManager.getContext().getString(R.string.location_unavailable));
            return;
        }
        search(CommunicationManager.params("latitude", best.getLatitude(), "longitude", best.getLongitude()), callback);
    }

    /**
     * Any IOException or RuntimeException, such as a reply of the wrong shape, a missing key or an
     * unparsable id, ends in onError instead of a partial result.
     */
    private void search(final Map<String, Object> params, final Callback callback)
    {
        Utils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final ArrayList<GeoSearchResultEntry> entries = new ArrayList<>();
                    // Expects the reply to be a map whose "stores" value is a list of maps. A
                    // missing list throws NullPointerException, which the catch below turns into
                    // an error.
                    for (Object o : (List<?>) ((Map<?, ?>) CommunicationManager.request("Store.Search", params)).get("stores"))
                    {
                        Map<?, ?> store = (Map<?, ?>) o;
                        GeoSearchResultEntry entry = new GeoSearchResultEntry();
                        // An id such as 42 or "42" parses. A value printed as "42.0" throws
                        // NumberFormatException and fails the whole search.
                        entry.relatedEntityId = Long.parseLong(String.valueOf(store.get("id")));
                        entry.name = (String) store.get("name");
                        entry.address1 = (String) store.get("address1");
                        entry.address2 = (String) store.get("address2");
                        entry.city = (String) store.get("city");
                        entry.state = (String) store.get("state");
                        entry.country = (String) store.get("country");
                        // A missing or non-numeric distance throws, so one bad store fails the
                        // whole search rather than being skipped.
                        entry.distance = ((Number) store.get("distance")).doubleValue();
                        entries.add(entry);
                    }
                    // The list is complete before it is posted, and the background thread does not
                    // touch it afterwards.
                    Utils.runOnMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.onResults(entries);
                        }
                    });
                }
                catch (final IOException | RuntimeException e)
                {
                    Logger.log(TAG, "store search failed", e);
                    Utils.runOnMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // getMessage can be null for exceptions that carry no message, and the
                            // callback then gets null.
                            callback.onError(e.getMessage());
                        }
                    });
                }
            }
        });
    }
}
