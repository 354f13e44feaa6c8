/*
 * Reads quotes.json from the app's assets once, in the constructor, and keeps one language's
 * quotes as a list of Quote objects. That list then answers two questions: which quote id belongs
 * to a given day, and which Quote has a given id. The file is a JSON object keyed by language, and
 * each language holds an array of items with id, text and an optional roles object. Any read or
 * parse error surfaces as IllegalStateException, so a helper that was constructed always holds the
 * parsed list.
 */
package com.selrerex.weselezklasapl;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Loads the quotes of one language from assets/quotes.json. Both languages hold the same ids.
 */
public class QuotesHelper {
    private static final String QUOTES_FILE = "quotes.json";
    /**
     * Kept in file order, and the day rotation indexes into this order, so reordering the file
     * changes which quote a day gets.
     */
    private final List<Quote> quotes = new ArrayList<>();

    public QuotesHelper(Context context, String language) {
        try (InputStream in = context.getAssets().open(QUOTES_FILE)) {
            // The whole asset is read into memory and decoded as UTF-8 before parsing.
            JSONObject all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Any language the file lacks falls back to Polish.
            JSONArray list = all.has(language) ? all.getJSONArray(language) : all.getJSONArray("pl");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Map<String, String> roleTexts = new HashMap<>();
                // optJSONObject gives null when roles is absent or not an object, which leaves the
                // map empty so getText always returns the default text.
                JSONObject roles = item.optJSONObject("roles");
                if (roles != null) {
                    for (Iterator<String> it = roles.keys(); it.hasNext(); ) {
                        String role = it.next();
                        roleTexts.put(role, roles.getString(role));
                    }
                }
                quotes.add(new Quote(item.getInt("id"), item.getString("text"), roleTexts));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + QUOTES_FILE, e);
        }
    }

    /**
     * The quote for the given day: the quotes take turns day by day, so the same day always gets
     * the same one and the next day another. Never 0, which means no quote chosen.
     */
    public int getNextQuoteId(Date today, int daysToWedding) {
        // Shifts the UTC milliseconds by the default zone's offset at that instant, so days roll
        // over at local midnight: with an offset of +2h, 23:00 UTC already counts as the next day.
        long localMillis = today.getTime() + TimeZone.getDefault().getOffset(today.getTime());
        long day = TimeUnit.MILLISECONDS.toDays(localMillis);
        // floorMod keeps the index in range even for a negative day number: with 10 quotes, day
        // 19003 picks index 3 and day 19004 picks index 4.
        return quotes.get((int) Math.floorMod(day, (long) quotes.size())).getId();
    }

    public Quote getQuoteById(int id) {
        for (Quote quote : quotes) {
            if (quote.getId() == id) {
                return quote;
            }
        }
        // An id that matches no quote, such as 0, yields the first quote instead of null.
        return quotes.get(0);
    }
}
