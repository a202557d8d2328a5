/*
 * Fetches text and images over HTTP, uses the text fetch to look up Brazilian cities by name and
 * to turn coordinates back into a city, and rewrites display strings into Portuguese fit for a
 * screen reader. httpGet is the shared transport for both geocoding methods, which parse its JSON
 * into CityItem values. The only shared state is the static tables, filled once when the class
 * loads, so no call order is needed.
 */
package com.calvavo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so callers use the class directly and never keep an instance.
 */
public class WeatherEngine {

    private static final int RADAR_ZOOM = 7;
    public static final String TELEMETRY_URL = "https://weather-backend.example/clima/telemetry";
    private static final int TILE_SIZE = 256;
    public static final Locale LOCALE_BR = new Locale("pt", "BR");

    // tabela de cores RGB
    private static final int[][] UB_RGB = {{130, 123, 105}, {133, 125, 106}, {136, 128, 108}, {139, 130, 109},
            {142, 133, 111}, {146, 136, 113}, {158, 147, 117}, {170, 158, 121}, {182, 169, 126}, {194, 180, 130},
            {206, 192, 135}, {210, 196, 139}, {214, 200, 143}, {218, 204, 147}, {222, 208, 151}, {136, 221, 238},
            {108, 209, 235}, {81, 197, 232}, {54, 186, 229}, {27, 174, 226}, {0, 163, 224}, {0, 154, 213},
            {0, 145, 202}, {0, 136, 191}, {0, 127, 180}, {0, 119, 170}, {0, 112, 163}, {0, 105, 156}, {0, 98, 149},
            {0, 91, 142}, {0, 85, 136}, {0, 81, 128}, {0, 78, 120}, {0, 74, 112}, {0, 71, 104}, {255, 238, 0},
            {255, 224, 0}, {255, 210, 0}, {255, 197, 0}, {255, 183, 0}, {255, 170, 0}, {255, 159, 0}, {255, 149, 0},
            {255, 139, 0}, {255, 129, 0}, {255, 68, 0}, {242, 54, 0}, {230, 40, 0}, {217, 27, 0}, {205, 13, 0},
            {193, 0, 0}, {168, 0, 0}, {143, 0, 0}, {118, 0, 0}, {93, 0, 0}, {255, 170, 255}, {255, 159, 255},
            {255, 149, 255}, {255, 139, 255}, {255, 129, 255}, {255, 119, 255}, {255, 108, 255}, {255, 98, 255},
            {255, 88, 255}, {255, 78, 255}, {255, 255, 255}, {255, 255, 255}, {255, 255, 255}, {255, 255, 255},
            {255, 255, 255}, {255, 255, 255}, {255, 255, 255}, {255, 255, 255}, {255, 255, 255}, {255, 255, 255},
            {0, 255, 0}};

    // sigla da UF -> nome do estado (minúsculo, sem acentos)
    private static final Map<String, String> UF_TO_STATE = new HashMap<>();

    static {
        // Keys are two-letter lowercase codes and values are lowercase names without accents, so a
        // lookup only matches a key that is already lowercase.
        UF_TO_STATE.put("ac", "acre");
        UF_TO_STATE.put("al", "alagoas");
        UF_TO_STATE.put("ap", "amapa");
        UF_TO_STATE.put("am", "amazonas");
        UF_TO_STATE.put("ba", "bahia");
        UF_TO_STATE.put("ce", "ceara");
        UF_TO_STATE.put("df", "distrito federal");
        UF_TO_STATE.put("es", "espirito santo");
        UF_TO_STATE.put("go", "goias");
        UF_TO_STATE.put("ma", "maranhao");
        UF_TO_STATE.put("mt", "mato grosso");
        UF_TO_STATE.put("ms", "mato grosso do sul");
        UF_TO_STATE.put("mg", "minas gerais");
        UF_TO_STATE.put("pa", "para");
        UF_TO_STATE.put("pb", "paraiba");
        UF_TO_STATE.put("pr", "parana");
        UF_TO_STATE.put("pe", "pernambuco");
        UF_TO_STATE.put("pi", "piaui");
        UF_TO_STATE.put("rj", "rio de janeiro");
        UF_TO_STATE.put("rn", "rio grande do norte");
        UF_TO_STATE.put("rs", "rio grande do sul");
        UF_TO_STATE.put("ro", "rondonia");
        UF_TO_STATE.put("rr", "roraima");
        UF_TO_STATE.put("sc", "santa catarina");
        UF_TO_STATE.put("sp", "sao paulo");
        UF_TO_STATE.put("se", "sergipe");
        UF_TO_STATE.put("to", "tocantins");
    }

    /* ===================== Helpers de rede ===================== */

    public static String httpGet(String urlStr) throws Exception {
        // Holds the most recent failure so that, after all three attempts, the caller sees the
        // real cause instead of a generic message.
        Exception lastError = null;
        // Makes three attempts at most, with waits of 700 ms after the first and 1400 ms after the
        // second, and no wait after the last.
        for (int attempt = 0; attempt < 3; attempt++) {
            HttpURLConnection c = null;
            try {
                URL url = new URL(urlStr);
                c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(12000);
                c.setReadTimeout(16000);
                c.setRequestProperty("User-Agent", "CalvaVo/2.6 (Android TalkBack)");
                int code = c.getResponseCode();
                // Error statuses put their body on the error stream, which can be null, and the
                // else branch below handles that case.
                InputStream is = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
                if (is != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line).append('\n');
                    br.close();
                    c.disconnect();
                    // The body is built line by line with a newline after each line, so the
                    // returned text always ends in a newline. The JSON parsing by callers is not
                    // affected.
                    if (code >= 200 && code < 300) return sb.toString();
                    // Status 429 and any 5xx wait and loop again without raising, as long as
                    // attempts remain.
                    if ((code == 429 || code >= 500) && attempt < 2) {
                        Thread.sleep(700L * (attempt + 1));
                    } else {
                        // This exception is caught by the catch block of the same try, so even a
                        // status such as 404 is tried again. The caller only gets it after the
                        // third attempt.
                        throw new Exception("Servidor indisponível (" + code + ")");
                    }
                } else {
                    c.disconnect();
                    if ((code == 429 || code >= 500) && attempt < 2) {
                        Thread.sleep(700L * (attempt + 1));
                    } else {
                        throw new Exception("Servidor indisponível (" + code + ")");
                    }
                }
            } catch (Exception e) {
                // Any failure, including an interrupted sleep, is recorded here, and the
                // connection is closed before the next attempt.
                lastError = e;
                try {
                    if (c != null) c.disconnect();
                } catch (Exception ignored) {
                }
                if (attempt < 2) {
                    try {
                        Thread.sleep(700L * (attempt + 1));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // lastError is set whenever the loop ends without returning, so the fallback message is
        // only reached if that ever changes.
        throw lastError != null ? lastError : new Exception("Falha de conexão com o servidor");
    }

    // baixa tile como imagem
    public static Bitmap httpGetBitmap(String urlStr) throws Exception {
        // Makes a single attempt without retries, and any non-2xx status becomes an exception
        // carrying the status code.
        URL url = new URL(urlStr);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(12000);
        c.setReadTimeout(15000);
        c.setRequestProperty("User-Agent", "CalvaVo/2.2");
        int code = c.getResponseCode();
        if (code < 200 || code >= 300) {
            c.disconnect();
            throw new Exception("Tile HTTP " + code);
        }
        InputStream is = c.getInputStream();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Turning off premultiplication keeps each pixel's color channels unscaled by alpha, so
        // pixel reads return the raw values from the image.
        options.inPremultiplied = false;
        // BitmapFactory returns null when the bytes cannot be decoded, so callers can receive null
        // without an exception.
        Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
        is.close();
        c.disconnect();
        return bmp;
    }

    /* ===================== Geocoding ===================== */

    public static List<CityItem> searchCitiesBrazil(String query) throws Exception {
        // The query is trimmed before it is URL-encoded, which means a null query throws before
        // any request. The request limits results to 12 cities in Brazil, with names in
        // Portuguese.
        String urlStr = "https://geocoding-api.open-meteo.com/v1/search?name=" +
            URLEncoder.encode(query.trim(), "UTF-8") + "&count=12&language=pt&format=json&countryCode=BR";
        JSONObject root = new JSONObject(httpGet(urlStr));
        List<CityItem> list = new ArrayList<>();
        JSONArray results = root.optJSONArray("results");
        if (results != null) {
            for (int i = 0; i < results.length(); i++) {
                JSONObject r = results.getJSONObject(i);
                String name = r.optString("name", "");
                String admin1 = r.optString("admin1", "");
                // A result missing its coordinates gets 0, which still produces an item rather
                // than being skipped.
                double lat = r.optDouble("latitude", 0);
                double lon = r.optDouble("longitude", 0);
                list.add(new CityItem(name, admin1, lat, lon));
            }
        }
        return list;
    }

    public static CityItem reverseGeocodeBrazil(double lat, double lon) {
        try {
            // Locale.US forces a decimal point, because pt-BR formatting would write a comma and
            // break the query. Coordinates are rounded to five decimals.
            String urlStr = String.format(Locale.US,
                "https://api.bigdatacloud.net/data/reverse-geocode-client?latitude=%.5f&longitude=%.5f&localityLanguage=pt",
                lat, lon);
            JSONObject root = new JSONObject(httpGet(urlStr));
            String city = root.optString("city", "");
            // City is preferred, and locality is the fallback when the response has no city name.
            if (city.isEmpty()) city = root.optString("locality", "");
            String state = root.optString("principalSubdivision", "");
            if (!city.isEmpty()) return new CityItem(city, state, lat, lon);
        } catch (Exception ignored) {}
        // Returns null both on any exception and when neither city nor locality is present, so
        // callers cannot tell the two cases apart.
        return null;
    }

    /**
     * Plain mutable holder for one geocoding result, and the state text may be empty.
     */
    public static class CityItem {
        public String name;
        public String state;
        public double lat;
        public double lon;

        public CityItem(String name, String state, double lat, double lon) {
            this.name = name;
            this.state = state;
            this.lat = lat;
            this.lon = lon;
        }

        public String label() {
            // The state is appended only when it is non-empty. For example, name "Recife" with
            // state "Pernambuco" gives "Recife - Pernambuco", while an empty state gives just
            // "Recife".
            return state != null && !state.isEmpty() ? name + " - " + state : name;
        }
    }

    /* ===================== Falar-friendly ===================== */

    public static String cleanForSpeech(String s) {
        // A null input becomes an empty string, so callers can pass it straight to speech.
        if (s == null) return "";
        // Each symbol that has a variation selector is removed in that full form first, and then
        // in its bare form, so no stray selector character remains.
        s = s.replace("🔴", "")
             .replace("🟠", "")
             .replace("🟡", "")
             .replace("🟢", "")
             .replace("🌀", "")
             .replace("⚡", "")
             .replace("⛈️", "")
             .replace("⛈", "")
             .replace("🌧️", "")
             .replace("🌧", "")
             .replace("🛰️", "")
             .replace("🛰", "")
             .replace("🎙️", "")
             .replace("🎙", "");

        // Bullets become sentence breaks so that speech pauses between items.
        s = s.replace("•", ". ");
        // The spaced separator must be replaced before the bare one, or " | " would become " ,  "
        // with extra spaces around the comma.
        s = s.replace(" | ", ", ");
        s = s.replace("|", ", ");
        s = s.replace(">=", "acima de ");
        s = s.replace("<=", "até ");
        s = s.replace("~", "cerca de ");
        // Word boundaries keep these unit swaps to standalone tokens, matched in any case.
        s = s.replaceAll("(?i)\\bkm/h\\b", "quilômetros por hora");
        s = s.replaceAll("(?i)\\bmm/h\\b", "milímetros por hora");
        s = s.replaceAll("(?i)\\bhPa\\b", "hectopascais");
        s = s.replaceAll("(?i)\\bdBZ\\b", "decibéis");
        // Collapsing whitespace last cleans up the gaps left by removed symbols and by the
        // replacements above. For example, "Vento >= 60 km/h" becomes "Vento acima de 60
        // quilômetros por hora".
        s = s.replaceAll("\\s+", " ").trim();
        return s;
    }
}
