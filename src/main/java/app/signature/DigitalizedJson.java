/*
 * Turns a captured signature into a JSON document. buildJson takes the default display when it has
 * a Context and always asks for the newest format, and buildJsonForFormat sends the oldest format
 * to buildLegacyJson and every other format to buildStandardJson. Both builders fill nested maps
 * from SignatureData and the build constants, serialize them with Gson, then splice stroke text
 * onto the end of the string by hand. The standard builder first rewrites the raw nested-array
 * stroke text into point objects through toStrokesJson, while the legacy builder inserts it
 * unchanged.
 */
package app.signature;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;

import app.signature.model.SignatureData;
import app.signature.model.sample.SamplePoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigitalizedJson {

    /**
     * Only ISO_197947_V1_1 selects the legacy layout; the other three produce the same standard
     * layout.
     */
    public enum Format {
        ISO_197947_V1_3,
        ISO_197947_V1_2,
        ISO_197947_V1_1,
        JSON_V1
    }

    /**
     * Any exception during conversion is logged and yields an empty string instead of propagating,
     * for example input with no brackets or a point with fewer than eight numbers.
     */
    public static String toStrokesJson(String origin) {

        String result = "";

        try {
            result = convertStrokes(origin, 0);
        } catch (Exception e) {
            Log.e("DigitalizedUtil", e.getLocalizedMessage(), e);
        }

        return result;
    }

    /**
     * Recursive descent with one regex level per depth: depth 0 strips the outer brackets, 1
     * splits strokes, 2 splits points and 3 reads numbers. For example,
     * [[[1,2,0.5,10,0.1,0.2,0.3,1]]] becomes
     * [{"points":[{"x":1,"y":2,"p":0.5,"t":10,"r":0.0,"pr":0.1,"pa":0.2,"pe":0.3,"s":1}]}].
     */
    private static String convertStrokes(String origin, int depth) {

        String result = "";

        if (depth == 0) {
            // Keeps what lies between the first [ and the last ], so only the outermost pair is
            // removed however deep the text nests.
            String substring = origin.substring(origin.indexOf("[") + 1, origin.lastIndexOf("]"));
            result = "[" + convertStrokes(substring, depth + 1) + "]";
        } else if (depth == 1) {
            // Non-greedy, so each match runs from a stroke's opening [[ to the first ]] after it,
            // which closes that stroke's last point and the stroke itself.
            Pattern pattern = Pattern.compile("\\[\\[.*?\\]\\]");
            Matcher matcher = pattern.matcher(origin);
            ArrayList<String> codes = new ArrayList<>();
            while (matcher.find()) {
                String convert = matcher.group();
                String syntax = convertStrokes(convert, depth + 1);
                codes.add(syntax);
            }

            result = TextUtils.join(",", codes);
        } else if (depth == 2) {
            // Matches one point as a bracketed run of digits, dots, minus signs and commas; any
            // other character, such as a space, keeps that point from matching.
            Pattern pattern = Pattern.compile("\\[[0-9\\.\\-,]+\\]");
            Matcher matcher = pattern.matcher(origin);
            ArrayList<String> codes = new ArrayList<>();
            while (matcher.find()) {
                String convert = matcher.group();
                String syntax = convertStrokes(convert, depth + 1);
                codes.add(syntax);
            }

            result = "{\"points\":[" + TextUtils.join(",", codes) + "]}";
        } else if (depth == 3) {
            // Each run of digits, dots and minus signs is one number, kept as its original text so
            // it is copied into the output unchanged.
            Pattern pattern = Pattern.compile("[0-9\\.\\-]+");
            Matcher matcher = pattern.matcher(origin);
            ArrayList<String> codes = new ArrayList<>();
            while (matcher.find()) {
                String code = matcher.group();
                codes.add(code);
            }

            // Positions are fixed: tokens 0 to 3 become x, y, p and t, tokens 4 to 7 become pr,
            // pa, pe and s, and r is always written as 0.0. A ninth token or later is ignored.
            result = "{\"x\":" + codes.get(0) + ",";
            result += "\"y\":" + codes.get(1) + ",";
            result += "\"p\":" + codes.get(2) + ",";
            result += "\"t\":" + codes.get(3) + ",";
            result += "\"r\":" + 0.0f + ",";
            result += "\"pr\":" + codes.get(4) + ",";
            result += "\"pa\":" + codes.get(5) + ",";
            result += "\"pe\":" + codes.get(6) + ",";
            result += "\"s\":" + codes.get(7);
            result += "}";
        }

        return result;
    }

    /**
     * Maps radians to degrees in (0, 360]: positive results pass through and anything else gets
     * 360 added, so -pi/2 gives 270 and 0 gives 360.
     */
    public static float toPositiveDegrees(float radians) {

        float degrees = (float) Math.toDegrees(radians);

        return degrees > 0 ? degrees : 180 - Math.abs(degrees) + 180;
    }

    public static String buildJson(Context context, String strokes, SignatureData sign) {
        // Stays null without a Context; the builders then write 0 for screen width and height.
        Display display = null;
        if (context != null) {
            display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }


        return buildJsonForFormat(display, strokes, sign, Format.ISO_197947_V1_3);

    }

    public static String buildJsonForFormat(Display display, String strokes, SignatureData signData, Format format) {
        if (format == Format.ISO_197947_V1_1) {
            return buildLegacyJson(display, strokes, signData);
        } else {
            return buildStandardJson(display, strokes, signData);
        }

    }

    /**
     * Nests the sign area under device.specs and puts the start time in a signature object, into
     * which the raw points are later spliced.
     */
    private static String buildLegacyJson(Display display, String strokes, SignatureData signData) {
        HashMap<String, Object> root = new HashMap<>();
        HashMap<String, Object> device = new HashMap<>();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("pen_type", signData.getToolType().name());
        device.put("os_version", "Android Version: " + Build.VERSION.RELEASE + "." + Build.VERSION.INCREMENTAL + " - FingerPrint: " + Build.FINGERPRINT);

        HashMap<String, Object> capture_specs = new HashMap<>();
        {
            capture_specs.put("minPressure", signData.getOffsetX());
            capture_specs.put("maxPressure", signData.getScaleY());

            HashMap<String, Object> screen_specs = new HashMap<>();

            HashMap<String, Object> screen_size = new HashMap<>();
            screen_size.put("width", display != null ? display.getWidth() : 0);
            screen_size.put("height", display != null ? display.getHeight() : 0);
            screen_specs.put("size", screen_size);
            capture_specs.put("screen", screen_specs);

            HashMap<String, Object> sign_area = new HashMap<>();

            HashMap<String, Object> sign_area_position = new HashMap<>();
            sign_area_position.put("x", signData.getBounds().left);
            sign_area_position.put("y", signData.getBounds().top);
            sign_area.put("position", sign_area_position);

            HashMap<String, Object> sign_area_size = new HashMap<>();
            // Size is derived from the edges, so left 10 and right 110 give a width of 100.
            sign_area_size.put("width", signData.getBounds().right - signData.getBounds().left);
            sign_area_size.put("height", signData.getBounds().bottom - signData.getBounds().top);
            sign_area.put("size", sign_area_size);
            capture_specs.put("sign_area", sign_area);

        }
        device.put("specs", capture_specs);
        root.put("device", device);


        HashMap<String, Object> signature = new HashMap<>();
        signature.put("start_time_unix", signData.getTimestamp());
        root.put("signature", signature);

        Gson gson = new Gson();

        String json = gson.toJson(root);

        // cut the two closing braces so the raw points go inside the "signature" object
        String finalString = json.substring(0, json.length() - 2);

        // strokes is appended verbatim without escaping, so it must already be JSON text. The two
        // closing braces end signature and then the root.
        finalString += ",\"points\":" + strokes + "}}";

        return finalString;
    }

    /**
     * Unlike the legacy layout, signArea sits at the root and the screen entry also carries ppi
     * and rotationAllowed as strings. Geolocation, image and position entries are added before the
     * data section.
     */
    private static String buildStandardJson(Display display, String strokes, SignatureData signData) {

        HashMap<String, Object> root = new HashMap<>();

        root.put("helpText", signData.getSignerName() != null ? signData.getSignerName() : "");


        HashMap<String, Object> device = new HashMap<>();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("penType", signData.getToolType().name());
        device.put("osVersion", "Android Version: " + Build.VERSION.RELEASE + "." + Build.VERSION.INCREMENTAL + " - FingerPrint: " + Build.FINGERPRINT);

        HashMap<String, Object> capture_specs = new HashMap<>();
        {
            capture_specs.put("minPressure", signData.getOffsetX());
            capture_specs.put("maxPressure", signData.getScaleY());

            HashMap<String, Object> screen_specs = new HashMap<>();

            HashMap<String, Object> screen_size = new HashMap<>();
            screen_size.put("width", display != null ? display.getWidth() : 0);
            screen_size.put("height", display != null ? display.getHeight() : 0);

            float ppi = 0;
            if (display != null) {
                DisplayMetrics metrics = new android.util.DisplayMetrics();
                display.getMetrics(metrics);
                // For example, densityDpi 320 gives 320. Without a display the value stays 0.
                ppi = metrics.densityDpi;
            }

            // The float is turned into text, so 320 is written as "320.0" and the no-display case
            // as "0.0".
            screen_specs.put("ppi", ppi + "");
            screen_specs.put("rotationAllowed", signData.isComplete() + "");
            screen_specs.put("size", screen_size);
            capture_specs.put("screen", screen_specs);

            HashMap<String, Object> sign_area = new HashMap<>();

            HashMap<String, Object> sign_area_position = new HashMap<>();
            sign_area_position.put("x", signData.getBounds().left);
            sign_area_position.put("y", signData.getBounds().top);
            sign_area.put("position", sign_area_position);

            HashMap<String, Object> sign_area_size = new HashMap<>();
            sign_area_size.put("width", signData.getBounds().right - signData.getBounds().left);
            sign_area_size.put("height", signData.getBounds().bottom - signData.getBounds().top);
            sign_area.put("size", sign_area_size);
            root.put("signArea", sign_area);
        }
        device.put("specs", capture_specs);
        root.put("device", device);

        HashMap<String, Object> geolocationData = new HashMap<>();
        // Without device info the geolocation entry is still written, as an empty object.
        // Otherwise every field except accuracy is stored as text, so a null value becomes "null".
        if (signData.getDeviceInfo() != null) {
            geolocationData.put("accuracy", signData.getDeviceInfo().getAccuracy());
            geolocationData.put("locationData", signData.getDeviceInfo().getLocationData() + "");
            geolocationData.put("locationInfo", signData.getDeviceInfo().getLocationInfo() + "");
            geolocationData.put("latitude", signData.getDeviceInfo().getLatitude() + "");
            geolocationData.put("longitude", signData.getDeviceInfo().getLongitude() + "");
        }

        root.put("geolocation", geolocationData);
        root.put("image", signData.getSignerId() + "");

        List<HashMap<String, Object>> positions = new ArrayList<>();
        if (signData.getPoints() != null) {
            for (SamplePoint p : signData.getPoints()) {
                HashMap<String, Object> position = new HashMap<>();
                position.put("height", p.getHeight());
                position.put("width", p.getWidth());
                position.put("x", p.getX());
                position.put("y", p.getY());
                position.put("page", p.getPage());

                positions.add(position);
            }

        }

        root.put("position", positions);

        Gson gson = new Gson();

        String json = gson.toJson(root);

        // reopen the root object to append the "data" section
        String finalString = json.substring(0, json.length() - 1) + ",\"data\": { \"startTimeUnix\":" + signData.getTimestamp();

        // Here, unlike in the legacy builder, the raw strokes are rewritten into point objects.
        // The closing }} ends data and then the root, giving {...,"data": {
        // "startTimeUnix":T,"strokes":[...]}}.
        String stringPoints = DigitalizedJson.toStrokesJson(strokes);
        finalString += ",\"strokes\":" + stringPoints + "}}";

        return finalString;

    }

    /**
     * Measures the angle from 90 degrees, so pi/6 radians (30 degrees) gives 60 and angles above
     * 90 degrees come out negative.
     */
    public static float toComplementaryDegrees(float radians) {

        return 90 - (float) Math.toDegrees(radians);
    }
}
