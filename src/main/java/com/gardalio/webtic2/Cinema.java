/*
 * Reads the bundled cinemas JSON array into Cinema objects, one per element, holding what the
 * cinema screens show, sort by distance and open. Each getAll call reads and parses the resource
 * again, so two calls give different objects.
 */
package com.gardalio.webtic2;

import android.content.Context;
import android.util.Log;

import com.gardalio.helper.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * A cinema of the data file res/raw/cinemas.json.
 */
public class Cinema {

    public String id;
    public String name;
    public String city;
    public String province;
    public double latitude;
    public double longitude;
    /**
     * The cinema's tickets page.
     */
    public String url;

    /**
     * Every cinema of the data file, in its order.
     */
    public static ArrayList<Cinema> getAll(Context context) {
        // Any failure below, such as a missing key or unparsable text, ends the loop and returns
        // the cinemas read so far. If the third element lacks "url", the first two come back, and
        // an empty resource gives an empty list.
        ArrayList<Cinema> cinemas = new ArrayList<Cinema>();
        try {
            InputStream in = context.getResources().openRawResource(R.raw.cinemas);
            // The "\\A" delimiter makes the whole stream one token, so next() returns the full
            // file text.
            JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                Cinema cinema = new Cinema();
                cinema.id = row.getString("id");
                cinema.name = row.getString("name");
                cinema.city = row.getString("city");
                cinema.province = row.getString("province");
                cinema.latitude = row.getDouble("latitude");
                cinema.longitude = row.getDouble("longitude");
                cinema.url = row.getString("url");
                cinemas.add(cinema);
            }
        }
        catch (Exception e) {
            if (Constants.DEBUG)
                Log.e("Cinema", e.toString());
        }
        return cinemas;
    }
}
