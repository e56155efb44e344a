/*
 * Parses a weather JSON object into a city, an icon code, a description and a temperature in both
 * Fahrenheit and Celsius, converted from the Kelvin value under main.temp.
 */
package com.quavaren.wallaby.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weather {
    public final long id;
    public final String city;
    public final String icon;
    public final String description;
    public final int temperature;
    public final int celsius;


    public Weather(JSONObject json) throws JSONException {
        id = json.getLong("id");
        city = json.getString("name");

        JSONArray weatherArray = json.getJSONArray("weather");
        // Only the first entry of the weather array is read; an empty array makes getJSONObject
        // throw JSONException.
        JSONObject weather = weatherArray.getJSONObject(0);

        icon = weather.getString("icon");
        description = weather.getString("description");

        JSONObject main = json.getJSONObject("main");
        float kelvin = (float) main.getDouble("temp");
        temperature = kelvinToFarenheit(kelvin);
        celsius = kelvinToCelsius(kelvin);
    }

    private static int kelvinToFarenheit(float kelvin) {
        // Example: 300 K gives 540 - 459.67 = 80.33, rounded to 80, and kelvinToCelsius gives
        // 26.85, rounded to 27.
        float degreesF = 9.0f * kelvin / 5.0f - 459.67f;
        return Math.round(degreesF);
    }

    private static int kelvinToCelsius(float kelvin) {
        return Math.round(kelvin - 273.15f);
    }


}
