package com.calvavo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so callers use the class directly and never keep an instance.
 */
public class WeatherEngine {

    /*
     * Fetches text and images over HTTP, uses the text fetch to look up Brazilian cities by name and
     * to turn coordinates back into a city, and rewrites display strings into Portuguese fit for a
     * screen reader. httpGet is the shared transport for both geocoding methods, which parse its JSON
     * into CityItem values. The only shared state is the static tables, filled once when the class
     * loads, so no call order is needed.
     */

    private static final int RADAR_ZOOM = 7;
    public static final String TELEMETRY_URL = "https://weather-backend.example/clima/telemetry";
    private static final int TILE_SIZE = 256;

    /**
     * Locale fixo para formatação de números/strings nos textos e briefings regionais.
     *
     * Every String.format call that builds user-facing or report text uses this locale, so numbers
     * follow pt-BR formatting whatever the device default is: a decimal comes out as "2,5" rather
     * than "2.5", and %.1f of 72.5 gives "72,5". This matches the hard-coded "0,0 mm" text in the
     * nowcast lines. The URL formats use Locale.US instead, so coordinates keep a dot and do not
     * break the query string.
     */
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

    /**
     * Lookup used by normalizeState after accents, case and any "estado de"-style prefix are
     * removed; a key found here is replaced by its value, so both sides of a state comparison end
     * up in the same form.
     */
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
        // With the system property calvavo.apiBase set (e.g. http://localhost:8089/), every
        // https:// request goes there instead, keeping the host as the first path segment.
        String apiBase = System.getProperty("calvavo.apiBase");
        if (apiBase != null && urlStr.startsWith("https://")) urlStr = apiBase + urlStr.substring(8);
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
        // Same redirection as httpGet.
        String apiBase = System.getProperty("calvavo.apiBase");
        if (apiBase != null && urlStr.startsWith("https://")) urlStr = apiBase + urlStr.substring(8);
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
     * A selectable city with coordinates: a plain mutable holder for one geocoding result, whose
     * state text may be empty.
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

        /**
         * Gives "name - state", or just the name when state is null or empty.
         */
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

    /*
     * Builds a WeatherData snapshot for one coordinate from Open-Meteo forecasts. It tries a full
     * forecast request first, then a smaller one, and as a last resort a nearby METAR observation.
     * After the main payload is parsed, four more requests run in parallel on a fixed pool: per-model
     * hourly, four surrounding points at 15-minute steps, per-model daily, and an ECMWF ensemble. Each
     * future is awaited only at the step that consumes it. Hourly rows from the main response are
     * blended with per-model rows through a shared time-to-index map, and daily lines prefer the
     * multi-model path, falling back to the main response's daily block. The pool is shut down in a
     * finally block however the method leaves.
     *
     * motor OpenMeteo API.
     * Extração de camadas individuais por modelo numérico de previsão
     * (ECMWF IFS, ECMWF AIFS IA, DWD ICON, NOAA GFS) rodando em paralelo.
     *
     * • Atmosfera Vertical: Wind Shear altitude vs superfície, CAPE, CIN, LI e Altura Isoterma de 0°C (granizo).
     * • Estruturas de Defesa Civil: Cálculos de saturação de solo e Pico Horário (perigo de alagamentos e quedas de árvores).
     * • Multi-Modelos Horários Cruzados com Voto Majoritário para detecção de trovoadas com risco de raios.
     * • Pressão ao Nível do Mar e tendências de 3h/24h para gatilhos físicos de tempestades.
     */

    /**
     * METAR em tempo real.
     *
     * One airport observation as filled by fetchNearestMetar, with station identity, distance,
     * parsed values and texts. Speeds are km/h and distKm is measured from the queried point.
     * obsAgeMin is 999 when the observation time is missing. dewPointC and pressureHpa are NaN when
     * absent, and buildMetarSummary checks for that before printing them.
     *
     * fetchWeather reads only tempC, dewPointC, pressureHpa, windKmh, gustKmh, wxPt and icao, and
     * it treats NaN in tempC, dewPointC or pressureHpa as a missing reading. The nowcast builder
     * reads only distKm, obsAgeMin and wxPt, to decide whether the station confirms rain near the
     * city. computeCityAlertLevel reads only icao, distKm, obsAgeMin and wxPt, and wxPt must be
     * non-null for the station to count at all.
     */
    public static class MetarReport {
        public String icao;
        public String stationName;
        /**
         * Distance from the city to the station. Readings, rain confirmation included, count only
         * within 35 km, and get the heavier calibration weight up to 22 km.
         */
        public double distKm;
        /**
         * Temperature, dew point and pressure are each checked with Double.isNaN before use, so a
         * NaN reading leaves the model value untouched.
         */
        public double tempC;
        public double dewPointC;
        public double pressureHpa;
        public double windKmh;
        public double gustKmh;
        /**
         * Portuguese present-weather text, matched case-insensitively by substrings such as
         * "trovoada", "chuva", "pancada" or "garoa" to classify thunder, rain and dry conditions.
         */
        public String wxPt;
        public String summaryText;
        public String rawOb;
        public String obsTimeLocal;
        public long obsEpochSec;
        /**
         * Observation age in minutes. The condition fusion and rain confirmation accept up to 75,
         * but the calibration step accepts only up to 70.
         */
        public long obsAgeMin;
        public String reliabilityNote;
    }

    /**
     * One 15-minute step with its precipitation and weather code, one entry per position of the
     * minutely_15 time array; hhmm keeps only the HH:mm part of the timestamp, and a null
     * precipitation value is stored as 0.
     */
    public static class Minutely15Slot {
        public String hhmm;
        public double precipMm;
        public int weatherCode;
    }

    /**
     * One of the first 12 forecast hours from the current hour on. rainVotes and validModels count
     * the per-model vote and stay 0 when the hour's timestamp has no match in the per-model
     * response. rainVotes out of validModels drives the consensus tag, which only appears when
     * validModels is at least 2.
     */
    public static class HourlySlot {
        public String hh;
        public double tempC;
        public String condText;
        public int rainProb;
        public double precipMm;
        public double gustKmh;
        public boolean isStorm;
        public int rainVotes;
        public int validModels;
    }

    /**
     * Throws only when both Open-Meteo requests fail and the METAR fallback has no usable
     * temperature, or when the main response lacks a current object. Failures of the four parallel
     * requests are caught, and each one only leaves its own summary fields unset.
     */
    public static WeatherData fetchWeather(double lat, double lon) throws Exception {
        // Asks for 8 slots of 15 minutes, which is the 120 minutes named in the nowcast header. It
        // also asks for upper-air wind and convective fields. past_days=2 makes the hourly array
        // start 48 hours before today, which the 48h rain sum and the 24h pressure trend rely on,
        // and timezone=auto makes every timestamp local.
        String urlFull = String.format(Locale.US,
            "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f" +
            "&current=temperature_2m,relative_humidity_2m,apparent_temperature,dew_point_2m,precipitation,weather_code,pressure_msl,wind_speed_10m,wind_gusts_10m" +
            "&minutely_15=precipitation,weather_code,cape" +
            "&forecast_minutely_15=8" +
            "&hourly=temperature_2m,precipitation_probability,precipitation,weather_code,wind_speed_10m,wind_direction_10m,wind_gusts_10m,wind_speed_500hPa,wind_direction_500hPa,cape,lifted_index,convective_inhibition,freezing_level_height,uv_index,pressure_msl" +
            "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_sum,precipitation_probability_max,wind_gusts_10m_max" +
            "&past_days=2&timezone=auto&forecast_days=7",
            lat, lon);

        // Reduced request with no minutely_15, no 500 hPa wind, no CAPE, LI, CIN, freezing level
        // or UV, and no past_days. All reads below use opt* calls, so these fields are simply
        // absent. Without past days the hourly array starts at today's first hour, so histBaseIdx
        // stays under 24, the 24h pressure trend is never set and the 48h sum covers only today's
        // elapsed hours.
        String urlBase = String.format(Locale.US,
            "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f" +
            "&current=temperature_2m,relative_humidity_2m,apparent_temperature,dew_point_2m,precipitation,weather_code,pressure_msl,wind_speed_10m,wind_gusts_10m" +
            "&hourly=temperature_2m,precipitation_probability,precipitation,weather_code,wind_gusts_10m" +
            "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_sum,precipitation_probability_max,wind_gusts_10m_max" +
            "&timezone=auto&forecast_days=7", lat, lon);

        JSONObject root;
        try {
            root = new JSONObject(httpGet(urlFull));
        } catch (Exception primaryEx) {
            try {
                root = new JSONObject(httpGet(urlBase));
            } catch (Exception backupEx) {
                // Reached only when both forecast requests failed. The result carries current
                // values from the station only, with no hourly, daily, regional or storm-index
                // data.
                MetarReport fallbackMetar = fetchNearestMetar(lat, lon, -10800);
                if (fallbackMetar != null && !Double.isNaN(fallbackMetar.tempC)) {
                    WeatherData wd = new WeatherData();
                    // No UTC offset is known on this path, so the time is formatted in the
                    // device's default zone rather than through formatNowInOffset.
                    wd.updatedAt = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
                    wd.temp = fallbackMetar.tempC;
                    wd.feelsLike = fallbackMetar.tempC;
                    // A missing dew point is estimated as 4 degrees below the temperature, for
                    // example 25.0 °C gives 21.0 °C, which keeps the value under the 21 °C humid
                    // label used elsewhere.
                    wd.dewPoint = Double.isNaN(fallbackMetar.dewPointC) ? fallbackMetar.tempC - 4.0 : fallbackMetar.dewPointC;
                    // MetarReport has no humidity field, so a fixed 70 is reported on this path.
                    wd.humidity = 70;
                    wd.pressureHpa = Double.isNaN(fallbackMetar.pressureHpa) ? 1013.0 : fallbackMetar.pressureHpa;
                    wd.windKmh = fallbackMetar.windKmh;
                    // Reports gusts as at least the sustained wind, so a station gust lower than
                    // the mean wind never shows up as the gust.
                    wd.gustsKmh = Math.max(fallbackMetar.windKmh, fallbackMetar.gustKmh);
                    wd.conditionText = fallbackMetar.wxPt + " (via estação oficial " + fallbackMetar.icao + ")";
                    wd.nowcast15mSummary = "Servidor de previsão por modelo temporariamente instável; exibindo medição real do aeroporto " + fallbackMetar.icao + ".";
                    wd.stormRiskText = "Confira o Radar ao Vivo e os alertas INMET enquanto o servidor de modelos normaliza.";
                    return wd;
                }
                // Rethrows the second failure, so the caller sees why the reduced request failed,
                // not the full one.
                throw backupEx;
            }
        }

        // getJSONObject throws when current is missing. That exception leaves the method before
        // the pool is created, so no threads are started.
        JSONObject current = root.getJSONObject("current");
        WeatherData wd = new WeatherData();
        // The defaults apply when the response omits these keys; -10800 seconds is UTC−3.
        wd.timezoneId = root.optString("timezone", "America/Sao_Paulo");
        wd.utcOffsetSeconds = root.optInt("utc_offset_seconds", -10800);
        wd.updatedAt = formatNowInOffset(wd.utcOffsetSeconds);
        wd.temp = current.optDouble("temperature_2m", 0.0);
        wd.feelsLike = current.optDouble("apparent_temperature", 0.0);
        wd.dewPoint = current.optDouble("dew_point_2m", 0.0);
        wd.humidity = current.optInt("relative_humidity_2m", 0);
        wd.windKmh = current.optDouble("wind_speed_10m", 0.0);
        wd.gustsKmh = current.optDouble("wind_gusts_10m", 0.0);
        // Seeds the 24h maximum gust with the current gust. The hourly loop overwrites it at the
        // end and starts its own maximum from this same value, so the result is never below the
        // current gust.
        wd.maxGust24Kmh = wd.gustsKmh; 
        // A missing sea-level pressure falls back to 1013.0 hPa, which then also anchors the
        // pressure trends computed from it.
        wd.pressureHpa = current.optDouble("pressure_msl", 1013.0);
        wd.precipMm = current.optDouble("precipitation", 0.0);
        wd.weatherCode = current.optInt("weather_code", 0);
        wd.conditionText = wmoToPt(wd.weatherCode);

        // Four threads for exactly four tasks, so all requests start at once. They are submitted
        // only after the main response is parsed, and their network time overlaps the nowcast and
        // hourly work below.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // 35 km expressos em graus (longitude corrigida pela latitude)
        double pDeg = 35.0 / (111.32 * Math.max(0.2, Math.cos(Math.toRadians(lat))));
        // With several models, Open-Meteo suffixes each hourly key with the model name, for
        // example temperature_2m_ecmwf_ifs. That is the form read when the per-model arrays are
        // collected. Two forecast days cover the 24-hour window below.
        Future<JSONObject> fModelsHourly = pool.submit(() -> {
            String u = String.format(Locale.US, "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f&hourly=temperature_2m,precipitation,weather_code,precipitation_probability&models=ecmwf_ifs,ecmwf_aifs025_single,icon_seamless,gfs_seamless&timezone=auto&forecast_days=2", lat, lon);
            return new JSONObject(httpGet(u));
        });
        // The latitude and longitude lists pair up by position: (lat+p, lon), (lat−p, lon), (lat,
        // lon+p), (lat, lon−p). This is the order of the qNames labels. A multi-location request
        // returns a JSON array with one object per point, read by position later.
        Future<JSONArray> fQuadrants15m = pool.submit(() -> {
            String u = String.format(Locale.US,
                "https://api.open-meteo.com/v1/forecast?latitude=%.4f,%.4f,%.4f,%.4f&longitude=%.4f,%.4f,%.4f,%.4f&current=precipitation,weather_code,wind_gusts_10m,temperature_2m&minutely_15=precipitation,weather_code&forecast_minutely_15=4&timezone=auto",
                lat + pDeg, lat - pDeg, lat, lat, lon, lon, lon + pDeg, lon - pDeg);
            return new JSONArray(httpGet(u));
        });
        // Six models, unlike the four in the hourly request. The extra models appear only in the
        // daily labels and weights, where the parallel arrays km, labels and w must stay the same
        // length and order.
        Future<JSONObject> fModelsDaily = pool.submit(() -> {
            String u = String.format(Locale.US, "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_sum,precipitation_probability_max&models=ecmwf_ifs,ecmwf_aifs025_single,icon_seamless,gfs_seamless,meteofrance_seamless,gem_seamless&timezone=auto&forecast_days=7", lat, lon);
            return new JSONObject(httpGet(u));
        });
        // Daily precipitation from the ensemble endpoint. The member arrays arrive as separate
        // keys, which are found by prefix when the response is read.
        Future<JSONObject> fEnsemble = pool.submit(() -> {
            String u = String.format(Locale.US, "https://ensemble-api.open-meteo.com/v1/ensemble?latitude=%.4f&longitude=%.4f&daily=precipitation_sum&models=ecmwf_ifs025&forecast_days=7&timezone=auto", lat, lon);
            return new JSONObject(httpGet(u));
        });

        // Everything that reads futures sits inside this try, so the finally shuts the pool down
        // even when a later step throws.
        try {
            // minutely_15 exists only in the full response. When it is missing, nowcast15mSummary
            // and minutely15Slots are left untouched.
            JSONObject min15Json = root.optJSONObject("minutely_15");
            if (min15Json != null) {
                JSONArray times = min15Json.optJSONArray("time");
                JSONArray precips = min15Json.optJSONArray("precipitation");
                JSONArray codes = min15Json.optJSONArray("weather_code");
                if (times != null && precips != null) {
                    StringBuilder sb = new StringBuilder();
                    double sum2h = 0.0;
                    String firstRainTime = null;
                    for (int i = 0; i < times.length(); i++) {
                        String cTime = times.optString(i, "");
                        // Timestamps look like yyyy-MM-ddTHH:mm, so characters 11 to 16 are HH:mm.
                        // A shorter string is used as it stands.
                        String hhmm = (cTime.length() >= 16) ? cTime.substring(11, 16) : cTime;
                        double cPrecip = precips.isNull(i) ? 0.0 : precips.optDouble(i, 0.0);
                        int cCode = (codes != null && !codes.isNull(i)) ? codes.optInt(i, 0) : 0;
                        Minutely15Slot slot = new Minutely15Slot();
                        slot.hhmm = hhmm;
                        slot.precipMm = cPrecip;
                        slot.weatherCode = cCode;
                        wd.minutely15Slots.add(slot);
                        sum2h += cPrecip;
                        // Example: slots of 0.0, 0.0, 0.3 and 1.2 mm followed by zeros put the
                        // start at the third slot's time. sum2h adds every slot, here 1.5 mm,
                        // including slots below the 0.1 mm start threshold.
                        if (cPrecip >= 0.1 && firstRainTime == null) {
                            firstRainTime = hhmm;
                        }
                        sb.append("• ").append(hhmm).append(" — ").append(wmoToPt(cCode)).append(String.format(LOCALE_BR, " (%.1f mm)\n", cPrecip));
                    }
                    String header = (firstRainTime == null) 
                        ? "Previsão de modelo (15 em 15 min): sem chuva prevista nos próximos 120 minutos:\n" 
                        : String.format(LOCALE_BR, "Previsão de modelo (15 em 15 min): chuva a partir de %s (total %.1f mm em 2h):\n", firstRainTime, sum2h);
                    // The trim drops the newline after the last slot line.
                    wd.nowcast15mSummary = (header + sb.toString()).trim();
                }
            }

            // Maps each per-model timestamp string to its row. The hourly loop looks rows up by
            // exact timestamp, because the main hourly array starts two days earlier and its
            // indices do not line up with the per-model ones.
            Map<String, Integer> indexByTime = new HashMap<>();
            String[] keys = {"ecmwf_ifs", "ecmwf_aifs025_single", "icon_seamless", "gfs_seamless"};
            // Parallel to keys. Index 0 and index 1 are also the models whose codes become
            // winnerCode and secondCode, so reordering keys changes which codes are preferred.
            double[] weights = {1.5, 1.35, 1.1, 1.0}; 
            JSONArray[] mTemp = new JSONArray[4], mPrec = new JSONArray[4], mCode = new JSONArray[4], mProb = new JSONArray[4];

            try {
                // Blocks until the per-model request ends. Any failure is swallowed and leaves the
                // map empty and the arrays null, so every hour below keeps the main response's
                // values.
                JSONObject mHrRoot = fModelsHourly.get();
                JSONObject mHr = (mHrRoot != null) ? mHrRoot.optJSONObject("hourly") : null;
                if (mHr != null) {
                    JSONArray mHrTimes = mHr.optJSONArray("time");
                    if (mHrTimes != null) {
                        // Duplicate timestamps keep their last index.
                        for (int i = 0; i < mHrTimes.length(); i++) indexByTime.put(mHrTimes.optString(i, ""), i);
                        for (int k = 0; k < 4; k++) {
                            mTemp[k] = mHr.optJSONArray("temperature_2m_" + keys[k]);
                            mPrec[k] = mHr.optJSONArray("precipitation_" + keys[k]);
                            mCode[k] = mHr.optJSONArray("weather_code_" + keys[k]);
                            mProb[k] = mHr.optJSONArray("precipitation_probability_" + keys[k]);
                        }
                    }
                }
            } catch (Exception ignored) {}

            JSONObject hourly = root.optJSONObject("hourly");
            if (hourly != null) {
                JSONArray times = hourly.optJSONArray("time");
                JSONArray temps = hourly.optJSONArray("temperature_2m");
                JSONArray probs = hourly.optJSONArray("precipitation_probability");
                JSONArray precips = hourly.optJSONArray("precipitation");
                JSONArray codes = hourly.optJSONArray("weather_code");
                JSONArray wS10 = hourly.optJSONArray("wind_speed_10m");
                JSONArray wD10 = hourly.optJSONArray("wind_direction_10m");
                JSONArray wG10 = hourly.optJSONArray("wind_gusts_10m");
                JSONArray wS500 = hourly.optJSONArray("wind_speed_500hPa");
                JSONArray wD500 = hourly.optJSONArray("wind_direction_500hPa");
                JSONArray cape = hourly.optJSONArray("cape");
                JSONArray lift = hourly.optJSONArray("lifted_index");
                JSONArray cin = hourly.optJSONArray("convective_inhibition");
                JSONArray fzg = hourly.optJSONArray("freezing_level_height");
                JSONArray uvi = hourly.optJSONArray("uv_index");
                JSONArray pmsl = hourly.optJSONArray("pressure_msl");

                String currentTimeStr = current.optString("time", "");
                // The first 13 characters, yyyy-MM-ddTHH, identify the current hour, and a prefix
                // match finds its hourly row. When current has no usable time, the empty prefix
                // matches the first row.
                String currentHourPrefix = (currentTimeStr.length() >= 13) ? currentTimeStr.substring(0, 13) : "";
                int histBaseIdx = 0;
                if (times != null) {
                    for (int i = 0; i < times.length(); i++) {
                        if (times.optString(i, "").startsWith(currentHourPrefix)) { histBaseIdx = i; break; }
                    }
                    // Takes the current hour's convective indices. A null or absent value leaves
                    // the WeatherData field as it was.
                    if (cape != null && histBaseIdx < cape.length() && !cape.isNull(histBaseIdx)) wd.cape = cape.optDouble(histBaseIdx, 0.0);
                    if (lift != null && histBaseIdx < lift.length() && !lift.isNull(histBaseIdx)) wd.liftedIndex = lift.optDouble(histBaseIdx, 0.0);
                    if (cin != null && histBaseIdx < cin.length() && !cin.isNull(histBaseIdx)) wd.cin = cin.optDouble(histBaseIdx, 0.0);
                    if (uvi != null && histBaseIdx < uvi.length() && !uvi.isNull(histBaseIdx)) wd.uvIndex = uvi.optDouble(histBaseIdx, 0.0);

                    if (pmsl != null) {
                        // Both sides are differences against the current pressure. For example,
                        // 1004.0 now and 1006.5 three rows earlier give a 3h trend of −2.5 hPa,
                        // where negative means falling. The next-3h trend takes the later row
                        // minus now.
                        if (histBaseIdx >= 3 && !pmsl.isNull(histBaseIdx - 3)) {
                            wd.pressureTrend3h = wd.pressureHpa - pmsl.optDouble(histBaseIdx - 3, wd.pressureHpa);
                        }
                        if (histBaseIdx + 3 < pmsl.length() && !pmsl.isNull(histBaseIdx + 3)) {
                            wd.pressureTrendNext3h = pmsl.optDouble(histBaseIdx + 3, wd.pressureHpa) - wd.pressureHpa;
                        }
                        if (histBaseIdx >= 24 && !pmsl.isNull(histBaseIdx - 24)) {
                            wd.pressureTrend24h = wd.pressureHpa - pmsl.optDouble(histBaseIdx - 24, wd.pressureHpa);
                        }
                    }
                    
                    // Example: 1004.0 hPa with a 3h trend of −2.5 is not a significant drop, since
                    // −2.5 is above −3.2. It is a moderate drop, since the pressure is at most
                    // 1005 and −2.5 is at most −1.5. With a dew point of 21 °C the trigger text is
                    // chosen.
                    boolean hasSignificantDrop = (wd.pressureTrend24h <= -3.5 || wd.pressureTrend3h <= -3.2);
                    boolean hasModerateDrop = (wd.pressureHpa <= 1005.0 && (wd.pressureTrend3h <= -1.5 || wd.pressureTrend24h <= -2.0));
                    
                    if (wd.dewPoint >= 20.5 && (hasSignificantDrop || hasModerateDrop)) {
                        wd.barometerVerdict = String.format(LOCALE_BR, "GATILHO FÍSICO ATIVO: Ponto de Orvalho alto (%.1f°C = ar muito úmido) + queda real de pressão (%.1f hPa | 24h: %+.1f hPa | 3h: %+.1f hPa) — frente/cavado ativo!", 
                            wd.dewPoint, wd.pressureHpa, wd.pressureTrend24h, wd.pressureTrend3h);
                    } else {
                        // This humid label uses 21.0 °C, while the trigger above starts at 20.5
                        // °C, so a dew point of 20.7 °C can fire the trigger yet is labelled
                        // normal here when no drop is present.
                        wd.barometerVerdict = String.format(LOCALE_BR, "Barômetro (nível do mar): %.1f hPa (24h: %+.1f hPa | 3h: %+.1f hPa) | Ponto de Orvalho: %.1f°C (%s).", 
                            wd.pressureHpa, wd.pressureTrend24h, wd.pressureTrend3h, wd.dewPoint, (wd.dewPoint >= 21.0 ? "ar muito úmido/abafado" : "umidade normal"));
                    }

                    // These accumulators cover the next 24 rows. maxLift24 starts at 10 so that
                    // any real lifted index replaces it. 99999 and −1 mark a freezing level not
                    // yet found, and maxGusts24 starts from the current gust.
                    List<String> stormHours = new ArrayList<>();
                    double maxGusts24 = wd.gustsKmh;
                    double maxLift24 = 10.0;
                    double minFreezingAtPeak = -1.0;
                    double minFzg24 = 99999.0;
                    boolean stormPresent = false;
                    double maxSh24 = 0.0;
                    double maxCape24 = 0.0, cinAtMaxCape = 0.0;
                    double maxHourlyRain = 0.0;
                    double sum24h = 0.0;
                    int maxRainProb = 0;

                    // Runs from the current hour for at most 24 rows, or fewer when the array ends
                    // sooner.
                    for (int i = histBaseIdx; i < Math.min(histBaseIdx + 24, times.length()); i++) {
                        String cTime = times.optString(i, "");
                        String hh = (cTime.length() >= 16) ? cTime.substring(11, 16) : cTime;
                        // Missing hourly values read as 0. A missing lifted index therefore counts
                        // as 0, and a missing freezing level as 0, which the checks on freezing
                        // level above 0 skip.
                        double cTemp = (temps != null && !temps.isNull(i)) ? temps.optDouble(i, 0.0) : 0.0;
                        int cRainProb = (probs != null && !probs.isNull(i)) ? probs.optInt(i, 0) : 0;
                        double cPrecip = (precips != null && !precips.isNull(i)) ? precips.optDouble(i, 0.0) : 0.0;
                        int cCode = (codes != null && !codes.isNull(i)) ? codes.optInt(i, 0) : 0;
                        double cWGust = (wG10 != null && !wG10.isNull(i)) ? wG10.optDouble(i, 0.0) : 0.0;
                        double cCape = (cape != null && !cape.isNull(i)) ? cape.optDouble(i, 0.0) : 0.0;
                        double cLift = (lift != null && !lift.isNull(i)) ? lift.optDouble(i, 0.0) : 0.0;
                        double cCin = (cin != null && !cin.isNull(i)) ? cin.optDouble(i, 0.0) : 0.0;
                        double cFzg = (fzg != null && !fzg.isNull(i)) ? fzg.optDouble(i, 0.0) : 0.0;
                        String cCondTxt = wmoToPt(cCode);
                        int hourRainVotes = 0;
                        int hourValidModels = 0;

                        // The per-model blend runs only when this exact timestamp exists in the
                        // per-model response.
                        Integer mIdx = indexByTime.get(cTime);
                        if (mIdx != null) {
                            int mi = mIdx;
                            List<Double> pVals = new ArrayList<>();
                            List<Double> pWts = new ArrayList<>();
                            // −1 marks a code not yet seen; the later choices test for 0 or above,
                            // or for 51 or above, to tell a real code from this marker.
                            int winnerCode = -1, secondCode = -1, rainFallbackCode = -1, otherFallbackCode = -1, fogFallbackCount = 0;
                            double sumTemp = 0.0, sumWt = 0.0, sumProbW = 0.0, sumProb = 0.0;
                            int modelsOk = 0, rainCount = 0, stormCount = 0;
                            for (int k = 0; k < 4; k++) {
                                double w = weights[k];
                                // Each array is checked at this row on its own, so a model can add
                                // to the temperature mean while lacking precipitation, or the
                                // other way round.
                                boolean okTemp = isValidIdx(mTemp[k], mi), okPrecip = isValidIdx(mPrec[k], mi), okCode = isValidIdx(mCode[k], mi), okProb = isValidIdx(mProb[k], mi);
                                if (okTemp) { sumTemp += mTemp[k].optDouble(mi, 0.0) * w; sumWt += w; }
                                if (okProb) { sumProbW += mProb[k].optDouble(mi, 0.0) * w; sumProb += w; }
                                // Models with neither precipitation nor a code at this hour are
                                // left out of modelsOk and out of the votes, so the majority is
                                // taken over the models that actually report.
                                if (!(okPrecip || okCode)) continue;
                                modelsOk++;
                                double kPrecip = okPrecip ? mPrec[k].optDouble(mi, 0.0) : 0.0;
                                int kCode = okCode ? mCode[k].optInt(mi, 0) : 0;
                                // Valores e pesos para a mediana ponderada das precipitações
                                if (okPrecip) { pVals.add(kPrecip); pWts.add(w); }
                                if (k == 0 && okCode) winnerCode = kCode;
                                if (k == 1 && okCode) secondCode = kCode;
                                
                                // Lógica voto majoritário (chuva >= 0.2mm ou wmo >= 51)
                                boolean isRainModel = (okPrecip && kPrecip >= 0.2) || (okCode && kCode >= 51);
                                if (isRainModel) {
                                    rainCount++;
                                    // Keeps the first rain code in key order; it is used only when
                                    // neither of the first two models has a rain code.
                                    if (rainFallbackCode < 0 && okCode && kCode >= 51) rainFallbackCode = kCode;
                                } else if (okCode) {
                                    // Fog codes 45 and 48 are counted separately, so fog can win
                                    // only with two or more fog votes. Other dry codes keep the
                                    // first one seen.
                                    if (kCode == 45 || kCode == 48) fogFallbackCount++;
                                    else if (otherFallbackCode < 0) otherFallbackCode = kCode;
                                }
                                // A code of 95 or more is also 51 or more, so a storm model has
                                // already been counted as a rain vote above.
                                if (okCode && kCode >= 95) stormCount++;
                            }
                            hourValidModels = modelsOk;
                            hourRainVotes = rainCount;
                            // Blending needs at least two reporting models. With one model, the
                            // main response's values stay, although that hour's vote counts still
                            // reach the HourlySlot.
                            if (modelsOk >= 2) {
                                wd.hourlyMultiModelUsed = true;
                                if (sumWt > 0) cTemp = sumTemp / sumWt;
                                if (!pVals.isEmpty()) cPrecip = weightedMedian(pVals, pWts);
                                
                                int majority = (modelsOk + 1) / 2; // metade dos modelos ou mais
                                // Example: probabilities of 60, 40, 20 and 10 weigh in as 90 + 54
                                // + 22 + 10 = 176 over a weight sum of 4.95, giving 35.56, rounded
                                // to 36.
                                if (sumProb > 0) cRainProb = (int) Math.round(sumProbW / sumProb);
                                
                                // Calcula confiança de chuva
                                int agreePct = (int) Math.round(rainCount * 100.0 / modelsOk);
                                
                                // Continuing the example with 3 of 4 rain votes: majority is 2 and
                                // agreePct is 75, so the blend is round(36×0.55 + 75×0.45) = 54,
                                // which is capped at 95 and then raised to at least 36, giving 54.
                                // With zero votes and under 0.1 mm the value is capped at 20. With
                                // 1 vote, round(36×0.65 + 25×0.35) = 32, and this branch can move
                                // the value either up or down.
                                if (rainCount >= majority) cRainProb = Math.max(cRainProb, Math.min(95, (int) Math.round(cRainProb * 0.55 + agreePct * 0.45)));
                                else if (rainCount == 0 && cPrecip < 0.1) cRainProb = Math.min(cRainProb, 20);
                                else cRainProb = (int) Math.round(cRainProb * 0.65 + agreePct * 0.35);

                                // Regras de tempestade / trovoada: decididas pelos votos
                                if (stormCount >= 2 || (winnerCode >= 95 && stormCount >= 1)) {
                                    // When the first model has a storm code, that code itself,
                                    // such as 96 or 99, is kept; otherwise the hour gets the
                                    // generic 95. A first-model storm code alone is enough to
                                    // reach this branch, because that model is itself counted in
                                    // stormCount.
                                    cCode = winnerCode >= 95 ? winnerCode : 95;
                                    cCondTxt = wmoToPt(cCode);
                                } else if (rainCount >= majority) {
                                    // The rain code comes from the first model, then the second,
                                    // then the first rain code of any model. When the majority
                                    // came only from precipitation amounts, with no code of 51 or
                                    // more, rainFallbackCode is still −1 and 61 is used.
                                    cCode = winnerCode >= 51 ? winnerCode : (secondCode >= 51 ? secondCode : (rainFallbackCode < 51 ? 61 : rainFallbackCode));
                                    cCondTxt = wmoToPt(cCode);
                                } else {
                                    // Dry outcome: fog when at least two models say fog. Otherwise
                                    // the first model's code if it is dry and not fog, then the
                                    // second model's, then the first other dry code. As a last
                                    // resort, the main code is kept unless it is a rain code, in
                                    // which case 2 is used.
                                    cCode = (fogFallbackCount >= 2) ? 45 : (winnerCode >= 0 && winnerCode < 51 && winnerCode != 45 && winnerCode != 48 ? winnerCode : (secondCode >= 0 && secondCode < 51 && secondCode != 45 && secondCode != 48 ? secondCode : (otherFallbackCode >= 0 ? otherFallbackCode : (cCode >= 51 ? 2 : cCode))));
                                    cCondTxt = wmoToPt(cCode);
                                }
                            }
                        }

                        double cShear = 0.0;
                        // Shear is computed only when all four wind arrays are present and filled
                        // at this row, which happens only with the full request; otherwise cShear
                        // stays 0.
                        if (wS10 != null && wD10 != null && wS500 != null && wD500 != null && i < wS500.length() && !wS500.isNull(i) && !wD500.isNull(i) && !wS10.isNull(i) && !wD10.isNull(i)) {
                            cShear = computeWindShearKmh(wS10.optDouble(i, 0.0), wD10.optDouble(i, 0.0), wS500.optDouble(i, 0.0), wD500.optDouble(i, 0.0));
                        }

                        // Marks convective hours. Only these feed the lowest freezing level and
                        // the highest shear, so a low freezing level in a quiet hour does not
                        // raise the hail rating.
                        boolean hCond = (cCape >= 800 || cLift <= -2.5 || cCode >= 95);
                        // Records the CIN and the freezing level of the hour with the highest
                        // CAPE. This CIN gates the milder hail and storm texts, and this freezing
                        // level stands in when no convective hour had one.
                        if (cCape > maxCape24) { maxCape24 = cCape; cinAtMaxCape = cCin; if (cFzg > 0) minFreezingAtPeak = cFzg; }
                        if (cLift < maxLift24) maxLift24 = cLift;
                        if (hCond && cFzg > 0 && cFzg < minFzg24) minFzg24 = cFzg;
                        if (hCond && cShear > maxSh24) maxSh24 = cShear;
                        if (cRainProb > maxRainProb) maxRainProb = cRainProb;
                        if (cPrecip > maxHourlyRain) maxHourlyRain = cPrecip;
                        if (cWGust > maxGusts24) maxGusts24 = cWGust;
                        // Uses the code after blending, so a multi-model storm choice with code 96
                        // or more also counts when CAPE is at least 600 or LI at most −2.
                        if (cCode >= 96 && (cCape >= 600 || cLift <= -2.0)) stormPresent = true;
                        sum24h += cPrecip;

                        // Example: 55% rain, CAPE 1200, LI −3.5 and CIN 40 make a storm hour even
                        // with a non-storm code; any code of 95 or more makes one by itself.
                        boolean isStormHour = ((cCode >= 95) || (cRainProb >= 50 && cCape >= 1000 && cLift <= -3.0 && cCin <= 85));
                        // At most six storm hours are listed, in time order, each as HH:mm
                        // (probability%).
                        if (isStormHour && stormHours.size() < 6) stormHours.add(hh + " (" + cRainProb + "%)");

                        // Only the first 12 rows from the current hour become HourlySlots, while
                        // the totals above still cover up to 24 rows.
                        if (i < histBaseIdx + 12) {
                            HourlySlot hSlot = new HourlySlot();
                            hSlot.hh = hh; hSlot.tempC = cTemp; hSlot.condText = cCondTxt; hSlot.rainProb = cRainProb; hSlot.precipMm = cPrecip; hSlot.gustKmh = cWGust; hSlot.isStorm = isStormHour;
                            hSlot.rainVotes = hourRainVotes;
                            hSlot.validModels = hourValidModels;
                            wd.hourlySlots.add(hSlot);
                        }
                    }
                    
                    // Runs after hourlySlots is complete for this call.
                    rebuildNextHoursStrings(wd);
                    wd.maxGust24Kmh = maxGusts24;
                    wd.maxShearConvKmh = maxSh24;
                    // When no convective hour had a freezing level, the level at the CAPE peak is
                    // used, or −1, which prints as n/d.
                    if (minFzg24 >= 90000) minFzg24 = (minFreezingAtPeak > 0 ? minFreezingAtPeak : -1);
                    String fzgStr = (minFzg24 > 0) ? String.format(LOCALE_BR, "%.0f m", minFzg24) : "n/d";
                    String shearStr = (maxSh24 > 0) ? String.format(LOCALE_BR, " | Vento em altitude %.0f km/h", maxSh24) : "";
                    
                    // Example for the severe text without a storm hour: CAPE 2000, LI −5.5,
                    // freezing level 4100 m, shear 50 km/h and 50% rain meet every condition.
                    // Dropping the shear to 44 km/h leaves only the second text, which also needs
                    // CIN at the CAPE peak of at most 75.
                    if (stormPresent || (maxCape24 >= 1800 && maxLift24 <= -5.0 && minFzg24 > 0 && minFzg24 <= 4300 && maxSh24 >= 45 && maxRainProb >= 45)) {
                        wd.hailRisk24h = String.format(LOCALE_BR, "RISCO REAL DE GRANIZO / TEMPESTADE SEVERA (24h): CAPE %.0f J/kg | LI %.1f | 0°C a %s%s.", maxCape24, maxLift24, fzgStr, shearStr);
                    } else if (maxCape24 >= 1500 && maxLift24 <= -4.0 && maxRainProb >= 45 && cinAtMaxCape <= 75 && ((minFzg24 > 0 && minFzg24 <= 4600) || maxSh24 >= 40)) {
                        wd.hailRisk24h = String.format(LOCALE_BR, "Possibilidade isolada de granizo em núcleos mais fortes (CAPE %.0f J/kg | LI %.1f | 0°C a %s%s).", maxCape24, maxLift24, fzgStr, shearStr);
                    } else {
                        wd.hailRisk24h = String.format(LOCALE_BR, "Baixo risco de granizo nas próximas 24h (CAPE máx %.0f J/kg | 0°C no pico a %s%s).", maxCape24, fzgStr, shearStr);
                    }

                    if (!stormHours.isEmpty()) {
                        // The hail text is appended as a second bullet line, so hailRisk24h must
                        // be set before this verdict is built.
                        wd.willStormVerdict = String.format(LOCALE_BR, "SIM! Há previsão de tempestade/trovoadas com risco de raios nas próximas 24h! Horários mais prováveis: %s (CAPE até %.0f J/kg | LI %.1f%s).\n• %s", String.join(", ", stormHours), maxCape24, maxLift24, shearStr, wd.hailRisk24h);
                    } else if (maxCape24 >= 1400 && maxLift24 <= -3.5 && maxRainProb >= 35 && cinAtMaxCape <= 80) {
                        wd.willStormVerdict = String.format(LOCALE_BR, "ATENÇÃO: Atmosfera carregada (CAPE %.0f J/kg | LI %.1f), chance de chuva %d%% — pode formar trovoada isolada.\n• %s", maxCape24, maxLift24, maxRainProb, wd.hailRisk24h);
                    } else {
                        wd.willStormVerdict = String.format(LOCALE_BR, "NÃO há previsão de tempestade severa ou raios fortes nas próximas 24h (chance máxima de chuva %d%%, CAPE %.0f J/kg).\n• %s", maxRainProb, maxCape24, wd.hailRisk24h);
                    }

                    // Sums the 48 rows before the current hour. With past_days=2 these are exactly
                    // the two previous days' hours; with the reduced request only today's earlier
                    // hours exist, and start48 is clamped to 0.
                    double sum48h = 0.0;
                    if (precips != null) {
                        int start48 = Math.max(0, histBaseIdx - 48);
                        for (int i = start48; i < histBaseIdx && i < precips.length(); i++) if (!precips.isNull(i)) sum48h += precips.optDouble(i, 0);
                    }
                    double total72h = sum48h + sum24h;
                    wd.past48Mm = sum48h; wd.sumRainNext24 = sum24h; wd.maxHourlyRain24 = maxHourlyRain; wd.total72Mm = total72h;
                    // Example: 40 mm in the past 48h plus 15 mm forecast makes 55 mm, which gives
                    // the attention status. An hourly peak of 32 mm gives the high-danger status
                    // whatever the total is.
                    String statusCriticality = (total72h >= 100.0 || maxHourlyRain >= 30.0) ? "PERIGO ALTO DE ALAGAMENTO, ENXURRADA E DESLIZAMENTO DE ENCOSTAS!" : (total72h >= 50.0 || maxHourlyRain >= 18.0) ? "ATENÇÃO (Solo Úmido): Possibilidade de alagamentos pontuais se chover forte." : "SEGURO (Nível Verde): Baixo risco de alagamento, enchente ou deslizamento de terra.";
                    // Gusts of 60 km/h or more switch the structural-risk label.
                    wd.civilDefenseSummary = String.format(LOCALE_BR, "Status: %s\n• Chuva já caída nas últimas 48h exatas (umidade do solo): %.1f mm\n• Chuva prevista nas próximas 24h: %.1f mm (Pico máximo por hora: %.1f mm/h)\n• Acumulado total de 72h no solo: %.1f mm (Limite de alerta de encostas: 70 mm)\n• Rajada máxima de vento prevista (24h): %.0f km/h (%s)", statusCriticality, sum48h, sum24h, maxHourlyRain, total72h, wd.maxGust24Kmh, (wd.maxGust24Kmh >= 60 ? "Risco de queda de galhos/destelhamento!" : "Vento seguro sem risco estrutural"));
                }
            }

            try {
                // Any failure, including a missing current object in one of the point results,
                // leaves regionalShieldSummary untouched.
                JSONArray quadrantArr = fQuadrants15m.get();
                if (quadrantArr != null) {
                    String[] qNames = {"Norte (35 km)", "Sul (35 km)", "Leste (35 km)", "Oeste (35 km)"};
                    StringBuilder qsb = new StringBuilder();
                    int rainyQuadrants = 0;
                    // Reads at most four points and labels them by position. A point without
                    // current is skipped but still occupies its label slot.
                    for (int q = 0; q < Math.min(4, quadrantArr.length()); q++) {
                        JSONObject cur = quadrantArr.getJSONObject(q).optJSONObject("current");
                        if (cur != null) {
                            double qp = cur.optDouble("precipitation", 0.0);
                            int qw = cur.optInt("weather_code", 0);
                            double qg = cur.optDouble("wind_gusts_10m", 0.0);
                            double qt = cur.optDouble("temperature_2m", 0.0);
                            // A point counts as rainy with any precipitation above zero or a code
                            // of 51 or more.
                            if (qp > 0.0 || qw >= 51) rainyQuadrants++;
                            qsb.append(String.format(LOCALE_BR, "• %s: %s, %.1f°C | Chuva %.1f mm | Rajadas %.0f km/h\n", qNames[q], wmoToPt(qw), qt, qp, qg));
                        }
                    }
                    wd.regionalShieldSummary = ((rainyQuadrants == 0 ? "Monitoramento por modelo nos 4 quadrantes (35 km) — sem chuva ativa nos arredores:\n" : "Monitoramento por modelo (35 km): chuva/instabilidade prevista em " + rainyQuadrants + " quadrante(s) vizinho(s):\n") + qsb.toString()).trim();
                }
            } catch (Exception ignored) {}

            // The first matching rule wins, using the current-hour CAPE, LI and CIN read earlier.
            // An explicit storm code comes first; gusts of 50 km/h or more alone reach the
            // moderate text; high CAPE held by weak LI or high CIN gets the capped-atmosphere
            // text.
            if (wd.weatherCode >= 95) wd.stormRiskText = String.format(LOCALE_BR, "Trovoada/raios indicados pelo modelo (CAPE %.0f J/kg | Índice LI %.1f)", wd.cape, wd.liftedIndex);
            else if (wd.cape >= 1500 && wd.liftedIndex <= -3.5 && wd.cin <= 55) wd.stormRiskText = String.format(LOCALE_BR, "Potencial alto para tempestade/raios (CAPE %.0f J/kg | Índice LI %.1f)", wd.cape, wd.liftedIndex);
            else if ((wd.cape >= 800 && wd.liftedIndex <= -2.0 && wd.cin <= 75) || wd.gustsKmh >= 50.0) wd.stormRiskText = String.format(LOCALE_BR, "Potencial moderado de trovoadas e raios (CAPE %.0f J/kg | Índice LI %.1f)", wd.cape, wd.liftedIndex);
            else if (wd.cape >= 1000 && (wd.liftedIndex > -1.0 || wd.cin > 75)) wd.stormRiskText = String.format(LOCALE_BR, "Sem gatilho de raios agora (energia acumulada em altitude CAPE %.0f J/kg, mas atmosfera travada por tampão estável)", wd.cape);
            else wd.stormRiskText = String.format(LOCALE_BR, "Sem carga elétrica de tempestade agora (CAPE %.0f J/kg | Índice LI %.1f)", wd.cape, wd.liftedIndex);

            // These stay null unless the ensemble is parsed, and every use checks for at least 20
            // members before reading them.
            double[] ensembleMedOut = null, ensembleP10Out = null, ensembleP90Out = null;
            int[] probRainOut = null, probHeavyOut = null;
            int ensembleMembers = 0;
            // Só recorre à previsão diária do modelo-base se a multi-modelo falhar
            boolean useBaseDaily = false;
            try {
                // Any exception in this block, including one thrown while building the day lines,
                // switches to the base daily fallback.
                JSONObject fmdRoot = fModelsDaily.get();
                JSONObject fmd = (fmdRoot != null) ? fmdRoot.optJSONObject("daily") : null;

                if (fmd != null) {
                    try {
                        // An ensemble failure is swallowed here, so only the ensemble arrays stay
                        // null and the multi-model lines are built without them.
                        JSONObject edRoot = fEnsemble.get();
                        JSONObject ed = (edRoot != null) ? edRoot.optJSONObject("daily") : null;
                        
                        if (ed != null) {
                            JSONArray edTimes = ed.optJSONArray("time");
                            List<JSONArray> edMembers = new ArrayList<>();
                            Iterator<String> edKeys = ed.keys();
                            while (edKeys.hasNext()) {
                                String mk = edKeys.next();
                                // Only keys with the member prefix are taken, so the unsuffixed
                                // control series is not counted as a member.
                                if (mk.startsWith("precipitation_sum_member")) {
                                    JSONArray marr = ed.optJSONArray(mk);
                                    if (marr != null) edMembers.add(marr);
                                }
                            }
                            if (edTimes != null && !edMembers.isEmpty()) {
                                // The day count comes from the ensemble's own time array; member
                                // arrays shorter than it are skipped for the missing days.
                                int nDays = edTimes.length(); ensembleMembers = edMembers.size();
                                probRainOut = new int[nDays]; probHeavyOut = new int[nDays];
                                ensembleP10Out = new double[nDays]; ensembleMedOut = new double[nDays]; ensembleP90Out = new double[nDays];
                                for (int d = 0; d < nDays; d++) {
                                    List<Double> dayPrecip = new ArrayList<>(); int rainC = 0, heavyC = 0;
                                    for (JSONArray ma : edMembers) {
                                        if (d < ma.length() && !ma.isNull(d)) {
                                            double p = ma.optDouble(d, 0);
                                            dayPrecip.add(p);
                                            if (p >= 1.0) rainC++;
                                            if (p >= 15.0) heavyC++;
                                        }
                                    }
                                    if (!dayPrecip.isEmpty()) {
                                        Collections.sort(dayPrecip); int nm = dayPrecip.size();
                                        // Example: with 51 members of which 30 reach at least 1
                                        // mm, round(30 × 100 / 51) = 59%. The heavy share uses 15
                                        // mm in the same way.
                                        probRainOut[d] = (int) Math.round(rainC * 100.0 / nm); probHeavyOut[d] = (int) Math.round(heavyC * 100.0 / nm);
                                        // Nearest-rank percentiles on the sorted list. With 51
                                        // members, p10, median and p90 are indices 5, 25 and 45.
                                        // The min guard keeps a single member at index 0, and days
                                        // with no member values keep zeros.
                                        ensembleP10Out[d] = dayPrecip.get(Math.min(nm - 1, (int) Math.floor(nm * 0.10))); ensembleMedOut[d] = dayPrecip.get(Math.min(nm - 1, (int) Math.floor(nm * 0.50))); ensembleP90Out[d] = dayPrecip.get(Math.min(nm - 1, (int) Math.floor(nm * 0.90)));
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {}

                    JSONArray dates = fmd.optJSONArray("time");
                    // Parallel to labels and w; the first two models are also the ones preferred
                    // when a day's code is chosen below.
                    String[] modelKeys = {"ecmwf_ifs", "ecmwf_aifs025_single", "icon_seamless", "gfs_seamless", "meteofrance_seamless", "gem_seamless"};
                    String[] labels = {"1. Europeu (ECMWF 9 km)", "2. Europeu IA (ECMWF AIFS)", "3. Alemão (DWD ICON)", "4. Americano (NOAA GFS)", "5. Francês (Météo-France)", "6. Canadense (CMC GEM)"};
                    double[] w = {1.5, 1.35, 1.1, 1.0, 0.75, 0.7};
                    
                    JSONArray[] fwc = new JSONArray[6], fmn = new JSONArray[6], fmx = new JSONArray[6], frn = new JSONArray[6], fpr = new JSONArray[6];
                    for (int j = 0; j < 6; j++) {
                        fwc[j] = fmd.optJSONArray("weather_code_" + modelKeys[j]); fmn[j] = fmd.optJSONArray("temperature_2m_min_" + modelKeys[j]);
                        fmx[j] = fmd.optJSONArray("temperature_2m_max_" + modelKeys[j]); frn[j] = fmd.optJSONArray("precipitation_sum_" + modelKeys[j]);
                        fpr[j] = fmd.optJSONArray("precipitation_probability_max_" + modelKeys[j]);
                    }

                    // Row 0 of the multi-model daily arrays is today, because this request has no
                    // past days.
                    if (dates != null && dates.length() > 0) {
                        List<Double> p0Vals = new ArrayList<>(), p0Wts = new ArrayList<>(); 
                        List<String> m0Strs = new ArrayList<>();
                        // Sentinels mark no value yet; the spread formulas below check for them
                        // and use 0 when no model reported.
                        double minP0 = 99999, maxP0 = -1, minT2M0 = 999, maxT2M0 = -999;
                        int valid0 = 0, r0 = 0, actStormCount = 0;
                        for (int k = 0; k < 6; k++) {
                            boolean vc = isValidIdx(fwc[k], 0), vp = isValidIdx(frn[k], 0);
                            if (!vc && !vp) { m0Strs.add(labels[k] + ": Sem dados para hoje"); continue; }
                            valid0++;
                            int c0 = vc ? fwc[k].optInt(0, 0) : 0; double p0 = vp ? frn[k].optDouble(0, 0) : 0.0; if (vp) { p0Vals.add(p0); p0Wts.add(w[k]); if(p0<minP0) minP0=p0; if(p0>maxP0) maxP0=p0; }
                            if (isValidIdx(fmx[k], 0)) { double tmx = fmx[k].optDouble(0,0); if(tmx<minT2M0) minT2M0=tmx; if(tmx>maxT2M0) maxT2M0=tmx; }
                            // A daily rain vote needs 1.0 mm, or a code of 51 or more, which is
                            // stricter than the 0.2 mm used for hourly votes.
                            if ((vp && p0 >= 1.0) || (vc && c0 >= 51)) r0++;
                            if (vc && c0 >= 95) actStormCount++;
                            m0Strs.add(String.format(LOCALE_BR, "%s: %s (%.1f mm)", labels[k], wmoToPt(c0), p0));
                        }
                        // The rain spread is the ensemble's p90 minus p10 when there are at least
                        // 20 members, otherwise the highest minus the lowest model total. The
                        // temperature spread uses the daily maxima only.
                        double pMedFinal0 = weightedMedian(p0Vals, p0Wts), spreadReal0 = (ensembleMembers >= 20 && ensembleP90Out != null && ensembleP10Out != null && ensembleP90Out.length > 0) ? (ensembleP90Out[0] - ensembleP10Out[0]) : ((maxP0 >= 0 && minP0 < 99990) ? (maxP0 - minP0) : 0.0), spreadTemp0 = (maxT2M0 > -900 && minT2M0 < 900) ? (maxT2M0 - minT2M0) : 0.0;
                        // The agreement passed on is the larger side, so 2 rain votes out of 6
                        // count as 4 models agreeing on a dry day.
                        String confTxt = computeHonestConfidence(Math.max(r0, Math.max(0, valid0 - r0)), valid0, spreadReal0, spreadTemp0);
                        String hailText;
                        int bestHCnt = 0, evtHDays = 0, totalHM = 6;
                        for (int di = 0; di < dates.length(); di++) {
                            int cH = 0, cM = 0;
                            // Codes of 96 or more count as hail. bestHCnt is the highest number of
                            // such models on any single day, and totalHM is how many models
                            // reported that day; it stays 6 when no day has a hail code.
                            for (int k = 0; k < 6; k++) if (isValidIdx(fwc[k], di)) { cM++; if (fwc[k].optInt(di, 0) >= 96) cH++; }
                            if (cH > 0) { evtHDays++; if (cH > bestHCnt) { bestHCnt = cH; totalHM = cM; } }
                        }
                        if(bestHCnt >= 3) hailText = String.format(LOCALE_BR, "Sinal consistente de granizo em %d de %d modelos em %d dia(s) — confira também o risco físico e o radar.", bestHCnt, totalHM, evtHDays); 
                        else if(evtHDays > 0) hailText = String.format(LOCALE_BR, "Sinal pontual de granizo em %d de %d modelos em %d dia(s) (confirme sempre pelo risco físico e pelo radar).", bestHCnt, totalHM, evtHDays); 
                        else hailText = "Sem código explícito de granizo nos modelos nos próximos 7 dias (acompanhe o radar em dias quentes).";
                        
                        // With 20 or more members the header quotes the ensemble's chance of rain,
                        // its median and its p10 to p90 range; otherwise it quotes the weighted
                        // consensus of the models.
                        String eLabel0 = (ensembleMembers >= 20 && probRainOut != null && probRainOut.length > 0) ? String.format(LOCALE_BR, " | Ensemble %d cenários: %d%% chance de chuva, %d%% de chuva forte acima de 15 mm, mediana %.1f mm (faixa %.0f a %.0f mm)", ensembleMembers, probRainOut[0], probHeavyOut[0], ensembleMedOut[0], ensembleP10Out[0], ensembleP90Out[0]) : String.format(LOCALE_BR, " | Consenso ponderado %.1f mm", pMedFinal0);
                        
                        String hdrT = String.format(LOCALE_BR, "Precisão Cruzada Hoje: %s | Chuva %d de %d | Trovoada %d de %d%s", confTxt, r0, valid0, actStormCount, valid0, eLabel0);
                        // tripleLayerItems holds the header, one line per model and the hail line;
                        // tripleLayerSummary holds the same content as one bulleted text.
                        wd.tripleLayerItems.add(hdrT); wd.tripleLayerItems.addAll(m0Strs); wd.tripleLayerItems.add("Granizo (7 dias): " + hailText);
                        StringBuilder tr = new StringBuilder(hdrT).append("\n"); for (String x : m0Strs) tr.append("• ").append(x).append("\n"); tr.append("\n• ").append(hailText); wd.tripleLayerSummary = tr.toString().trim();

                        for (int d = 0; d < dates.length(); d++) {
                            // d is the day offset directly, since row 0 is today.
                            String ds = dates.optString(d, ""), dl = (d == 0) ? "Hoje (" + formatDateBr(ds) + ")" : (d == 1) ? "Amanhã (" + formatDateBr(ds) + ")" : formatDateBr(ds);
                            int vD = 0, rD = 0, stormCntD = 0; 
                            double pMinD = 99999, pMaxD = -1; int mxCodeD = 0, severeD = 0;
                            
                            double tmnD = 0, twTmn = 0, tmxD = 0, twTmx = 0, twRn = 0, twPr = 0;
                            List<Double> pDV = new ArrayList<>(), pDW = new ArrayList<>(); 
                            int firstCodeD = -1, secondCodeD = -1;

                            for (int k = 0; k < 6; k++) {
                                double currW = w[k]; boolean vc = isValidIdx(fwc[k], d); boolean vp = isValidIdx(frn[k], d);
                                if (vc || vp) {
                                    vD++; int cD = vc ? fwc[k].optInt(d, 0) : 0; double pD = vp ? frn[k].optDouble(d, 0) : 0.0;
                                    if (k == 0 && vc) firstCodeD = cD; if (k == 1 && vc) secondCodeD = cD;
                                    if (vc && cD > mxCodeD) mxCodeD = cD; if ((vp && pD >= 1.0) || (vc && cD >= 51)) rD++; if (vc && cD >= 96) severeD++; if (vc && cD >= 95) stormCntD++;
                                    if (vp) { pDV.add(pD); pDW.add(currW); if (pD < pMinD) pMinD = pD; if (pD > pMaxD) pMaxD = pD; }
                                }
                                if (isValidIdx(fmn[k], d)) { tmnD += fmn[k].optDouble(d, 0) * currW; twTmn += currW; }
                                if (isValidIdx(fmx[k], d)) { tmxD += fmx[k].optDouble(d, 0) * currW; twTmx += currW; }
                                if (isValidIdx(fpr[k], d)) { twRn += fpr[k].optDouble(d, 0) * currW; twPr += currW; }
                            }
                            // Days on which no model has a code or a precipitation value add no
                            // line at all.
                            if (vD == 0) continue;
                            double tmnA = twTmn > 0 ? tmnD / twTmn : 0.0, tmxA = twTmx > 0 ? tmxD / twTmx : 0.0; double pMedD = weightedMedian(pDV, pDW); 
                            boolean hEns = (ensembleMembers >= 20 && probRainOut != null && d < probRainOut.length); 
                            // The ensemble's chance of rain takes precedence; otherwise the
                            // weighted mean of the models' maximum probabilities is used, rounded.
                            int finP = hEns ? probRainOut[d] : (twPr > 0 ? (int) Math.round(twRn/twPr) : 0); 
                            // Example: a model consensus of 8.0 mm and an ensemble median of 4.0
                            // mm blend to 8.0×0.55 + 4.0×0.45 = 6.2 mm. The displayed range
                            // becomes the ensemble's p10 to p90.
                            if (hEns) { pMedD = (pMedD * 0.55) + (ensembleMedOut[d] * 0.45); pMinD = ensembleP10Out[d]; pMaxD = ensembleP90Out[d]; }
                            double pRngD = (pMaxD >= 0 && pMinD < 99990) ? (pMaxD - pMinD) : 0.0; 
                            // The day's code comes from the first model, then the second, and
                            // otherwise the highest code any model gave.
                            int compM = 0; if (firstCodeD >= 0) compM = firstCodeD; else if (secondCodeD >= 0) compM = secondCodeD; else compM = mxCodeD;
                            // Example: 6 models need 3 storm codes, 3 models need 2, and the floor
                            // keeps the need at 2 even when only 1 or 2 models report.
                            int stormMajorityMin = Math.max(2, (vD + 1) / 2); 
                            String evTxtFull = "";
                            if (severeD >= 3) evTxtFull = String.format(LOCALE_BR, "Tempestade com granizo (%d/%d modelos)", severeD, vD);
                            else if (severeD >= 1) {
                                String bStr = stormCntD >= stormMajorityMin ? "Tempestade com trovoadas" : (compM >= 95 ? "Tempestade com trovoadas" : wmoToPt(compM));
                                evTxtFull = String.format(LOCALE_BR, "%s (sinal de granizo em %d/%d)", bStr, severeD, vD);
                            } else if (stormCntD >= stormMajorityMin) evTxtFull = String.format(LOCALE_BR, "Tempestade com trovoadas (%d/%d modelos)", stormCntD, vD);
                            else if (stormCntD >= 1) evTxtFull = (compM >= 95) ? String.format(LOCALE_BR, "%s (%d/%d modelos)", wmoToPt(compM), stormCntD, vD) : String.format(LOCALE_BR, "%s (risco de trovoada em %d/%d)", wmoToPt(compM), stormCntD, vD);
                            else evTxtFull = wmoToPt(compM);
                            
                            // mR is the larger side of the rain vote, so 6 of 6 prints as aligned.
                            // The range text appears only when it spans at least 5 mm.
                            int mR = Math.max(rD, vD - rD); String mrT = (mR == vD) ? String.format(LOCALE_BR, "[Alinhado %d/%d]", vD, vD) : String.format(LOCALE_BR, "[%d/%d]", mR, vD); String insT = (pRngD >= 5.0 && pMaxD >= 0) ? String.format(LOCALE_BR, " | faixa %.0f a %.0f mm", pMinD, pMaxD) : "";
                            wd.nextDays.add(String.format(LOCALE_BR, "%s %s: %.0f°C a %.0f°C — %s | Chuva %d%% (consenso %.1f mm%s)", dl, mrT, tmnA, tmxA, evTxtFull, finP, pMedD, insT));
                        }
                    }
                }
                // A multi-model answer without daily rows builds no line and counts as a failure
                // too.
                if (wd.nextDays.isEmpty()) useBaseDaily = true;
            } catch (Exception e) {
                useBaseDaily = true;
            }

            if (useBaseDaily) {
                // Runs only while nextDays is still empty, so lines already built before a failure
                // are kept and not mixed with base lines.
                JSONObject rf = root.optJSONObject("daily");
                if (rf != null && wd.nextDays.isEmpty()) {
                    JSONArray dates = rf.optJSONArray("time"), rc = rf.optJSONArray("weather_code"), rmx = rf.optJSONArray("temperature_2m_max"), rmn = rf.optJSONArray("temperature_2m_min"), rpr = rf.optJSONArray("precipitation_sum"), rrn = rf.optJSONArray("precipitation_probability_max");
                    if (dates != null) {
                        String t0 = current.optString("time", "");
                        // Today's yyyy-MM-dd is matched against the daily dates because the root
                        // may come from the full request, whose daily rows can begin with past
                        // days. Without a match, baseIdx stays 0.
                        if (t0.length() >= 10) t0 = t0.substring(0, 10);
                        int baseIdx = 0;
                        for (int i = 0; i < dates.length(); i++) if (dates.optString(i, "").equals(t0)) { baseIdx = i; break; }
                        for (int d = baseIdx; d < dates.length(); d++) {
                            int dofs = d - baseIdx; String ds = dates.optString(d, ""), dl = (dofs == 0) ? "Hoje (" + formatDateBr(ds) + ")" : (dofs == 1) ? "Amanhã (" + formatDateBr(ds) + ")" : formatDateBr(ds);
                            // An absent daily array shows 0 in its place, and a missing code goes
                            // through wmoToPt as 0.
                            wd.nextDays.add(String.format(LOCALE_BR, "%s: %.0f°C a %.0f°C — %s | Chuva %d%% (%.1f mm)", dl, (rmn != null ? rmn.optDouble(d, 0.0) : 0.0), (rmx != null ? rmx.optDouble(d, 0.0) : 0.0), wmoToPt(rc != null ? rc.optInt(d, 0) : 0), (rrn != null ? rrn.optInt(d, 0) : 0), (rpr != null ? rpr.optDouble(d, 0.0) : 0.0)));
                        }
                    }
                }
            }
        } finally {
            // Shutdown lets tasks already submitted run to the end but accepts no new ones;
            // sitting in finally, it also runs when the blocks above throw.
            pool.shutdown();
        }
        return wd;
    }

    /*
     * Turns weather inputs for one location into Portuguese text. It requests point forecasts and a
     * telemetry bundle over HTTP, maps the telemetry JSON into a TelemetryReport, and rewrites the
     * text fields of a WeatherData from slot lists it already holds. The nowcast builder weighs a
     * RadarReport against optional METAR and telemetry evidence, picks one of four storylines, and
     * annotates each 15-minute model slot. The hourly builder tags each slot with how far the models
     * agree. Both builders change the WeatherData passed in, so its slot lists must be filled first.
     */

    // Current conditions at four points around the location: north/south by a fixed latitude step, east/west by lonOffset.
    static JSONArray fetchForecastJson(double lat, double lon, double lonOffset) throws Exception {
        // Locale.US keeps decimal points in the coordinates, because commas already separate the
        // four points. The points go in the order north, south, east, west. The response is parsed
        // as a JSON array, and any HTTP or parse failure propagates to the caller.
        String url = String.format(Locale.US, "https://api.open-meteo.com/v1/forecast" +
                "?latitude=%.4f,%.4f,%.4f,%.4f" +
                "&longitude=%.4f,%.4f,%.4f,%.4f" +
                "&current=temperature_2m,precipitation,weather_code,wind_gusts_10m&timezone=auto",
                lat + 0.31440891124685594, lat - 0.31440891124685594, lat, lat, lon, lon, lon + lonOffset, lon - lonOffset);
        return new JSONArray(httpGet(url));
    }

    /**
     * Leaves nextHours untouched when there are no hourly slots, so earlier strings survive.
     * Otherwise nextHours must be non-null, since it is cleared and refilled in slot order.
     */
    public static void rebuildNextHoursStrings(WeatherData t) {
        if (t == null || t.hourlySlots == null || t.hourlySlots.isEmpty()) return;
        t.nextHours.clear();
        for (HourlySlot s : t.hourlySlots) {
            String stormIcon = s.isStorm ? " [RISCO DE TROVOADA/RAIOS!]" : "";
            String consensusText = "";
            if (s.validModels >= 2) {
                // Worked example with 3 models: 3 votes gives " [Chuva 3/3]", 0 votes gives "
                // [Consenso 3/3]", and 1 vote gives " [1/3 prevê chuva]".
                int maxAgree = Math.max(s.rainVotes, s.validModels - s.rainVotes);
                if (s.rainVotes == s.validModels) {
                    consensusText = String.format(LOCALE_BR, " [Chuva %d/%d]", s.rainVotes, s.validModels);
                } else if (s.rainVotes == 0) {
                    consensusText = String.format(LOCALE_BR, " [Consenso %d/%d]", s.validModels, s.validModels);
                } else if (maxAgree == s.validModels) {
                    consensusText = String.format(LOCALE_BR, " [%d/%d]", maxAgree, s.validModels);
                } else {
                    consensusText = String.format(LOCALE_BR, " [%d/%d prevê chuva]", s.rainVotes, s.validModels);
                }
            }
            t.nextHours.add(String.format(LOCALE_BR, "%s — %.0f°C, %s | Chuva %d%% (%.1f mm) | Rajadas %.0f km/h%s%s",
                    s.hh, s.tempC, s.condText, s.rainProb, s.precipMm, s.gustKmh, consensusText, stormIcon));
        }
    }

    /**
     * Does nothing without radar data or 15-minute slots. Metar and telemetry may be null; each
     * then simply contributes no rain evidence.
     */
    private static void rebuildHybridNowcast15m(WeatherData t, RadarReport radar, MetarReport metar, TelemetryReport tel) {
        if (t == null || radar == null || t.minutely15Slots == null || t.minutely15Slots.isEmpty()) return;

        // Rain counts as over the city now only when coverage is at least 12% and the peak echo is
        // at least 20 dBZ.
        boolean radarConfirmsRainNow = radar.hasRain && radar.cityRainPct >= 12 && radar.cityMaxDbz >= 20;
        // This flag excludes rain already over the city, so the two radar branches below never
        // overlap. The ETA must fall within 90 minutes.
        boolean radarWillArrive = radar.hasRain && !radarConfirmsRainNow && radar.willHitCity && radar.etaMinutes > 0 && radar.etaMinutes <= 90;
        // The telemetry fallback age of 999 fails the 60-minute test, so a missing field never
        // counts as rain.
        boolean cemadenNearRain = tel != null && tel.cemadenHasData && tel.cemadenLatestAgeMin <= 60 && tel.cemadenMax1h >= 0.4;
        boolean metarConfirmsRain = metar != null && metar.distKm <= 35.0 && metar.obsAgeMin <= 75L &&
                (metar.wxPt != null && (metar.wxPt.toLowerCase(Locale.ROOT).contains("chuva") ||
                                       metar.wxPt.toLowerCase(Locale.ROOT).contains("pancada") ||
                                       metar.wxPt.toLowerCase(Locale.ROOT).contains("trovoada")));

        // The radar is clear when it sees no rain, or only rain beyond 25 km that is not heading
        // for the city. Nearby telemetry or a METAR report of rain also cancels the clear verdict.
        boolean radarPurelyClear = !(radar.hasRain && (!(radar.closestDistKm > 25.0) || radar.willHitCity)) && !cemadenNearRain && !metarConfirmsRain;

        StringBuilder sb = new StringBuilder();
        String summary;
        int modelSlotsCount = t.minutely15Slots.size();

        if (radarConfirmsRainNow) {
            summary = String.format(LOCALE_BR, "Nowcast Híbrido (Radar ao Vivo + Modelo): CHUVA ATIVA SOBRE A CIDADE AGORA (%d dBZ, ~%.0f mm/h | %s):", radar.cityMaxDbz, dbzToRainRateMmH(radar.cityMaxDbz), radar.movementText);
            t.nowcastRadarHeadline = String.format(LOCALE_BR, "Chuva ativa sobre a cidade no radar agora (%d dBZ).", radar.cityMaxDbz);
            double radarMmh = dbzToRainRateMmH(radar.cityMaxDbz);
            // The radar-derived floor keeps the current slot from showing less than a quarter of
            // the radar rain rate. For example, a rate of 8 mm/h gives max(0.2, 2.0) = 2.0 mm.
            double radarFloor = Math.max(0.2, radarMmh / 4.0);
            for (int i = 0; i < modelSlotsCount; i++) {
                Minutely15Slot b = t.minutely15Slots.get(i);
                if (i == 0) sb.append(String.format(LOCALE_BR, "• %s — %s (Radar ao vivo ~%.1f mm)\n", b.hhmm, radar.closestIntensity, Math.max(b.precipMm, radarFloor)));
                else if (i == 1 && !radar.isMovingAway) sb.append(String.format(LOCALE_BR, "• %s — %s (Radar projetado ~%.1f mm)\n", b.hhmm, radar.closestIntensity, Math.max(b.precipMm, radarFloor * 0.75)));
                else sb.append(String.format(LOCALE_BR, "• %s — %s (%.1f mm — modelo)\n", b.hhmm, wmoToPt(b.weatherCode), b.precipMm));
            }
        } else if (radarWillArrive) {
            summary = String.format(LOCALE_BR, "Nowcast Híbrido (Radar ao Vivo + Modelo): RADAR PREVÊ CHEGADA DE CHUVA EM ~%d MIN (%d dBZ, ~%.0f mm/h):", radar.etaMinutes, radar.projectedHitDbz >= 20 ? radar.projectedHitDbz : radar.maxDbz, dbzToRainRateMmH(radar.projectedHitDbz >= 20 ? radar.projectedHitDbz : radar.maxDbz));
            t.nowcastRadarHeadline = String.format(LOCALE_BR, "Radar prevê chegada de chuva em cerca de %d minutos (%s).", radar.etaMinutes, intensityLabel(dbzToLevel(radar.projectedHitDbz >= 20 ? radar.projectedHitDbz : radar.maxDbz)));
            // The projected hit intensity is preferred when it reaches 20 dBZ; otherwise the
            // strongest echo seen is used.
            int projectedArrivalLevel = radar.projectedHitDbz >= 20 ? radar.projectedHitDbz : radar.maxDbz;
            double projectedRadarMmh = dbzToRainRateMmH(projectedArrivalLevel);
            double projectedRadarFloor = Math.max(0.3, projectedRadarMmh / 4.0);
            // Converts the ETA to a slot index and clamps it to the list. For example, 40 min
            // gives round(2.67) = 3, and 5 min gives 0, the first slot.
            int etaSlots = Math.max(0, Math.min(modelSlotsCount - 1, (int) Math.round(radar.etaMinutes / 15.0)));
            for (int i = 0; i < modelSlotsCount; i++) {
                Minutely15Slot b = t.minutely15Slots.get(i);
                if (i == etaSlots) sb.append(String.format(LOCALE_BR, "• %s — %s (~%.1f mm) [CHEGADA PREVISTA PELO RADAR!]\n", b.hhmm, intensityLabel(dbzToLevel(projectedArrivalLevel)), Math.max(b.precipMm, projectedRadarFloor)));
                else if (i == etaSlots + 1) sb.append(String.format(LOCALE_BR, "• %s — Passagem da chuva (~%.1f mm — Radar)\n", b.hhmm, Math.max(b.precipMm, projectedRadarFloor * 0.65)));
                else if (i < etaSlots) sb.append(String.format(LOCALE_BR, "• %s — Sem chuva ainda (núcleo se aproximando — Radar)\n", b.hhmm));
                else sb.append(String.format(LOCALE_BR, "• %s — %s (%.1f mm — modelo)\n", b.hhmm, wmoToPt(b.weatherCode), b.precipMm));
            }
        } else if (radarPurelyClear) {
            String firstModelRain = null;
            // The scan starts at index 3, skipping the first three slots, which the summary
            // presents as radar-confirmed dry for 45 minutes. A slot of 0.2 mm or more counts as
            // model rain.
            for (int i = 3; i < t.minutely15Slots.size(); i++) { if (t.minutely15Slots.get(i).precipMm >= 0.2) { firstModelRain = t.minutely15Slots.get(i).hhmm; break; } }
            if (firstModelRain == null) {
                summary = "Nowcast Híbrido (Radar ao Vivo + Modelo): Radar limpo nos arredores — sem chuva prevista nos próximos 120 minutos:";
                t.nowcastRadarHeadline = "Radar limpo nos arredores, sem chuva nas próximas 2 horas.";
            } else {
                summary = String.format(LOCALE_BR, "Nowcast Híbrido (Radar ao Vivo + Modelo): Radar limpo nos próximos 45 min (modelo sugere possível chuva apenas após %s):", firstModelRain);
                t.nowcastRadarHeadline = "Radar limpo nos próximos 45 minutos, com possível chuva apenas após " + firstModelRain + ".";
            }
            for (int i = 0; i < modelSlotsCount; i++) {
                Minutely15Slot b = t.minutely15Slots.get(i);
                // Early slots with at most 0.4 mm are shown as 0,0 mm. Weather codes of 51 or more
                // are replaced by 2 before labeling, so the text does not name precipitation.
                if (i < 3 && b.precipMm <= 0.4) { int safeCode = b.weatherCode >= 51 ? 2 : b.weatherCode; sb.append(String.format(LOCALE_BR, "• %s — %s (0,0 mm — confirmado seco pelo Radar)\n", b.hhmm, wmoToPt(safeCode))); }
                else sb.append(String.format(LOCALE_BR, "• %s — %s (%.1f mm)\n", b.hhmm, wmoToPt(b.weatherCode), b.precipMm));
            }
        } else {
            // Reached when radar rain exists but none of the three earlier branches applies, for
            // example a cell within 25 km that is not projected to hit the city.
            summary = String.format(LOCALE_BR, "Nowcast Híbrido (Radar ao Vivo + Modelo): Chuva a %.0f km (%s), mas fora da rota direta (%s):", radar.closestDistKm, radar.closestDir, radar.movementText);
            t.nowcastRadarHeadline = String.format(LOCALE_BR, "Chuva no radar a %.0f quilômetros a %s, fora da rota direta da cidade.", radar.closestDistKm, radar.closestDir);
            for (int i = 0; i < modelSlotsCount; i++) {
                Minutely15Slot b = t.minutely15Slots.get(i);
                // Only the first two slots are forced dry, and only when the cell is moving away,
                // is over 15 km off, and the model gives at most 0.3 mm.
                if (i < 2 && radar.isMovingAway && radar.closestDistKm > 15.0 && b.precipMm <= 0.3) { int safeCode = b.weatherCode >= 51 ? 2 : b.weatherCode; sb.append(String.format(LOCALE_BR, "• %s — %s (0,0 mm — célula se afastando no Radar)\n", b.hhmm, wmoToPt(safeCode))); }
                else sb.append(String.format(LOCALE_BR, "• %s — %s (%.1f mm)\n", b.hhmm, wmoToPt(b.weatherCode), b.precipMm));
            }
        }
        // trim removes the trailing newline left by the last slot line.
        t.nowcast15mSummary = (summary + "\n" + sb.toString()).trim();
    }

    private static boolean isValidIdx(JSONArray arr, int idx) {
        // True only for a non-null array, an in-range index and a non-null JSON element.
        return arr != null && idx >= 0 && idx < arr.length() && !arr.isNull(idx);
    }

    // Magnitude of the vector difference between two winds given as speed and meteorological direction.
    private static double computeWindShearKmh(double spd1, double dir1, double spd2, double dir2) {
        // The minus signs turn a direction the wind comes from into the vector it blows along. For
        // example, 20 km/h from 0° and 20 km/h from 180° give components (0,-20) and (0,20), a
        // difference of 40 km/h.
        double rad1 = Math.toRadians(dir1), rad2 = Math.toRadians(dir2);
        double u1 = -spd1 * Math.sin(rad1), v1 = -spd1 * Math.cos(rad1);
        double u2 = -spd2 * Math.sin(rad2), v2 = -spd2 * Math.cos(rad2);
        return Math.hypot(u2 - u1, v2 - v1);
    }

    /**
     * Returns 0.0 for no values. A weight that is missing, null-listed or not positive becomes
     * 1.0. Example: values [10,30,20] with weights [1,1,3] sort to 10,20,30 with a total of 5 and
     * a midpoint of 2.5. The running sum reaches 4 at 20, so 20 is returned. With equal weights on
     * [1,2], the lower value 1 wins.
     */
    private static double weightedMedian(List<Double> values, List<Double> weights) {
        if (values == null || values.isEmpty()) return 0.0;
        int n = values.size();
        if (n == 1) return values.get(0);
        List<double[]> zipped = new ArrayList<>(n);
        double totalW = 0.0;
        for (int i = 0; i < n; i++) {
            double w = (weights != null && i < weights.size() && weights.get(i) > 0) ? weights.get(i) : 1.0;
            zipped.add(new double[]{values.get(i), w});
            totalW += w;
        }
        Collections.sort(zipped, (a, b) -> Double.compare(a[0], b[0]));
        double cumulative = 0.0, mid = totalW * 0.5;
        for (double[] vw : zipped) {
            cumulative += vw[1];
            if (cumulative >= mid) return vw[0];
        }
        return zipped.get(n - 1)[0];
    }

    /**
     * Returns null when the request, encoding or parsing throws, or when the top-level ok flag is
     * false. A null city or state is sent as an empty parameter.
     */
    public static TelemetryReport fetchTelemetry(double lat, double lon, String cityName, String stateCode) {
        try {
            String q = String.format(Locale.US, "%s?lat=%.4f&lon=%.4f&city=%s&state=%s",
                    TELEMETRY_URL, lat, lon,
                    URLEncoder.encode(cityName == null ? "" : cityName, "UTF-8"),
                    URLEncoder.encode(stateCode == null ? "" : stateCode, "UTF-8"));
            JSONObject root = new JSONObject(httpGet(q));
            if (!root.optBoolean("ok", false)) return null;
            TelemetryReport report = new TelemetryReport();
            JSONObject l = root.optJSONObject("lightning");
            if (l != null && l.optBoolean("ok", false)) {
                // Each section is copied only when its own flag is set; otherwise its fields keep
                // whatever the new TelemetryReport starts with. Missing ages and distances fall
                // back to 999, which fails any near or recent test.
                report.lightningOk = true; report.lightningDataAgeSec = l.optInt("dataAgeSec", 999);
                report.lightningTotal100km = l.optInt("total100km", 0); report.lightningCount15km = l.optInt("count15km", 0);
                report.lightningCount35km = l.optInt("count35km", 0); report.lightningCount65km = l.optInt("count65km", 0);
                report.lightningClosestKm = l.optDouble("closestKm", 999.0); report.lightningClosestDir = l.optString("closestDir", "");
                report.lightningClosestAgeMin = l.optInt("closestAgeMin", 999); report.lightningTrend = l.optString("trend", "Estável");
                report.lightningSummaryText = l.optString("summaryText", "");
            }
            JSONObject i = root.optJSONObject("infrared");
            if (i != null && i.optBoolean("ok", false)) {
                report.irOk = true; report.irDataAgeMin = i.optInt("dataAgeMin", 999); report.irLevel = i.optInt("level", 0);
                report.irStage = i.optString("stage", "estavel"); report.irStageLabel = i.optString("stageLabel", "");
                report.irCityTopC = i.optDouble("cityTopC", 0.0); report.irCityDelta20mC = i.optDouble("cityDelta20mC", 0.0);
                report.irMin15kmC = i.optDouble("min15kmC", 0.0); report.irMin35kmC = i.optDouble("min35kmC", 0.0);
                report.irMin100kmC = i.optDouble("min100kmC", 0.0); report.irColdestKm = i.optDouble("coldestKm", 999.0);
                report.irColdestDir = i.optString("coldestDir", ""); report.irRapidFormation = i.optBoolean("rapidFormation", false);
                report.irMaxCooling20mC = i.optDouble("maxCooling20mC", 0.0); report.irFormingTopC = i.optDouble("formingTopC", 0.0);
                report.irFormingKm = i.optDouble("formingKm", 999.0); report.irFormingDir = i.optString("formingDir", "");
                report.irDeltaWindowMin = i.optInt("deltaWindowMin", 0); report.irSummaryText = i.optString("summaryText", "");
            }
            JSONObject cema = root.optJSONObject("cemaden");
            if (cema != null && cema.optBoolean("hasData", false)) {
                report.cemadenHasData = true; report.cemadenStationsActive = cema.optInt("stationsActive", 0);
                report.cemadenLatestAgeMin = cema.optInt("latestAgeMin", 999); report.cemadenMax1h = cema.optDouble("max1h", 0.0);
                report.cemadenMax24h = cema.optDouble("max24h", 0.0); report.cemadenMax48h = cema.optDouble("max48h", 0.0);
                report.cemadenMax72h = cema.optDouble("max72h", 0.0); report.cemadenMean48h = cema.optDouble("mean48h", 0.0);
                report.cemadenTopStation = cema.optString("topStation", ""); report.cemadenSummaryText = cema.optString("summaryText", "");
            }
            return report;
        } catch (Exception e) { return null; }
    }

    /*
     * Builds a cyclone risk report for a city from numerical model scans of the grid around it. Points
     * within 10 degrees of the Equator get a fixed no-risk report without any model call. Elsewhere
     * the ECMWF scan sets the initial level, and a GFS scan, run only when ECMWF shows a signal, can
     * confirm, downgrade or upgrade it. CycloneModelScan carries each model's values into scanCyclone,
     * which copies them into the CycloneReport and writes the Portuguese summary and detail lines. A
     * null scan or any exception gives null instead of a report.
     */

    /**
     * Resultado da varredura de um modelo numérico sobre a grade ao redor da cidade.
     *
     * Working values from scanning one model, with separate fields for the extended detection.
     */
    private static class CycloneModelScan {
        /**
         * Ranges 0 to 3, as assigned by the level gate in runCycloneGridModel; 0 means no cyclonic
         * circulation met the thresholds.
         */
        int level = 0;
        boolean isBomb = false;
        boolean activeNow = false;
        double minP = 1013.0;
        double gradP = 0.0;
        double dp24 = 0.0;
        /**
         * Overwritten by each scan with the latitude-adjusted explosive-deepening threshold in hPa
         * per 24 h, so it is never left at 14 unless the floor applies.
         */
        double bergeron = 14.0;
        double spin = 0.0;
        double maxWind = 0.0;
        double maxGust = 0.0;
        double cityGust = 0.0;
        double cityP = 1013.0;
        /**
         * These four running extremes cover every complete hour in the window, not just the
         * best-scoring one; the scan resets both pressure minima to 9999 before looping.
         */
        double overallMinP = 1013.0;
        double overallCityMinP = 1013.0;
        double overallCityMaxGust = 0.0;
        double overallGridMaxGust = 0.0;
        int hoursToPeak = 0;
        /**
         * Row and column of the lowest-pressure cell in the 3x3 grid at the peak hour, with 1,1
         * being the location itself.
         */
        int coreRow = 1;
        int coreCol = 1;
        String peakIso = "";
        /**
         * The ext fields describe the deepest qualifying ring point across all hours and are
         * filled independently of the central-grid best hour.
         */
        boolean extDetected = false;
        double extMinP = 1013.0;
        double extDp24 = 0.0;
        double extMaxGust = 0.0;
        double extMaxWind = 0.0;
        double extDistKm = 0.0;
        String extDir = "";
        int extHoursToPeak = 0;
        String extPeakIso = "";
    }

    /**
     * Returns null only on failure; the equatorial shortcut and both model paths set ok to true.
     */
    public static CycloneReport scanCyclone(double lat, double lon, String cityName) {
        CycloneReport report = new CycloneReport();
        // Próximo ao Equador a força de Coriolis não sustenta ciclogênese
        if (Math.abs(lat) < 10.0) {
            // The cutoff uses the absolute latitude, so it applies in both hemispheres, e.g. lat
            // -5.8 takes this branch and lat -12.0 does not.
            report.ok = true;
            report.equatorialZone = true;
            report.level = 0;
            report.categoryTitle = "Sem risco de ciclone (faixa equatorial)";
            report.summaryText = String.format(LOCALE_BR,
                    "Regi\u00e3o equatorial (%.1f\u00b0): a for\u00e7a de Coriolis \u00e9 fraca demais pr\u00f3ximo \u00e0 Linha do Equador para forma\u00e7\u00e3o de ciclones extratropicais ou tropicais em %s.",
                    lat, cityName);
            report.detailLines.add("Varredura sin\u00f3tica: Zona equatorial livre de ciclog\u00eanese sin\u00f3tica.");
            report.detailLines.add("Para tempestades locais e rajadas convectivas, acompanhe o Radar 360\u00b0 e os alertas INMET.");
            return report;
        }
        // Everything after the equatorial check is inside this try, so a failure anywhere,
        // including text formatting, yields the same null as a missing ECMWF scan.
        try {
            CycloneModelScan scan = runCycloneGridModel(lat, lon, "ecmwf_ifs");
            if (scan == null) {
                return null;
            }
            // level and isBomb are working copies that the GFS step may change, while scan.level
            // keeps the original ECMWF level for the upgrade test.
            int level = scan.level;
            boolean isBomb = scan.isBomb;
            CycloneModelScan gfsScan = null;
            int gfsLevel = 0;
            boolean confirmed = false;

            // Validação cruzada com o GFS quando o ECMWF indica algum sinal
            if (scan.level >= 1) {
                // A GFS failure is swallowed here, so the ECMWF result stands unconfirmed:
                // confirmed stays false, gfsLevel stays 0 and level is unchanged.
                try {
                    gfsScan = runCycloneGridModel(lat, lon, "gfs_seamless");
                } catch (Exception e) {
                    gfsScan = null;
                }
                if (gfsScan != null) {
                    gfsLevel = gfsScan.level;
                    // Both conditions are needed, e.g. a GFS level 0 scan with 1004 hPa and 65
                    // km/h still confirms, but 1004 hPa with 50 km/h does not.
                    boolean gfsStrongSignal = gfsScan.overallMinP <= 1005.5 && gfsScan.overallGridMaxGust >= 62.0;
                    if (gfsScan.level < 1 && !gfsStrongSignal) {
                        // GFS não confirma: rebaixa a classificação
                        if (level >= 3) {
                            isBomb = false;
                            level = 2;
                        } else if (level == 2 && scan.hoursToPeak > 18) {
                            level = 1;
                        }
                        confirmed = false;
                    } else {
                        confirmed = true;
                        // The test uses the original ECMWF level, so a GFS bomb lifts ECMWF level
                        // 2 or 3 to level 3 with bomb status, while ECMWF level 1 is only
                        // confirmed.
                        if (gfsScan.isBomb && scan.level >= 2) {
                            isBomb = true;
                            level = 3;
                        }
                    }
                }
            }

            // Only level, bomb status and confirmation come from the GFS step; every measured
            // value below comes from the ECMWF scan.
            report.ok = true;
            report.level = level;
            report.isBombCyclone = isBomb;
            report.activeNow = scan.activeNow;
            report.confirmedTwoModels = confirmed;
            report.gfsConfirmLevel = gfsLevel;
            report.bergeronThresholdHpa = scan.bergeron;
            report.hoursToPeak = scan.hoursToPeak;

            String extSummary;
            if (scan.extDetected) {
                // A distant peak six hours or less away is labeled "agora", otherwise its time is
                // formatted.
                String extPeakLabel = scan.extHoursToPeak <= 6 ? "agora"
                        : formatCyclonePeakTime(scan.extPeakIso, scan.extHoursToPeak);
                String dropText = "";
                // The drop is mentioned only for a 24h fall of at least 10 hPa, e.g. -12.4 prints
                // as "queda de 12 hPa" and -8.0 prints nothing.
                if (scan.extDp24 <= -10.0) {
                    dropText = String.format(LOCALE_BR, ", queda de %.0f hPa em 24h", Math.abs(scan.extDp24));
                }
                extSummary = String.format(LOCALE_BR,
                        "Radar Sin\u00f3tico Estendido (~445 a 910 km): Sistema de baixa press\u00e3o distante detectado a ~%.0f km a %s de %s (%s) \u2014 press\u00e3o %.1f hPa%s, rajadas at\u00e9 %.0f km/h (fora da \u00e1rea de impacto direto).",
                        scan.extDistKm, scan.extDir, cityName, extPeakLabel, scan.extMinP, dropText,
                        scan.extMaxGust);
                String extBriefing = String.format(LOCALE_BR,
                        "No anel sin\u00f3tico estendido, h\u00e1 um sistema de baixa press\u00e3o distante a cerca de %.0f quil\u00f4metros a %s, com %.0f hectopascais e rajadas de at\u00e9 %.0f quil\u00f4metros por hora, fora da rota de impacto direto.",
                        scan.extDistKm, scan.extDir, scan.extMinP,
                        scan.extMaxGust);
                // The extended fields are set at every level, but extSummary is added to the text
                // only in the level 0 branch and in the level 1 case at the end.
                report.extendedDetected = true;
                report.extendedSummaryText = extSummary;
                report.extendedBriefingText = extBriefing;
            } else {
                extSummary = "";
            }

            // Level 0 can only come from ECMWF itself, since downgrades stop at 1. The report then
            // shows the overall 72h extremes, and the wind, core position and peak time fields
            // stay unset.
            if (level == 0) {
                report.minPressureHpa = scan.overallMinP;
                report.cityMinPressureHpa = scan.overallCityMinP;
                report.cityPeakGustKmh = scan.overallCityMaxGust;
                report.gridMaxGustKmh = scan.overallGridMaxGust;
                report.pressureGradientHpa = scan.gradP;
                report.drop24hHpa = scan.dp24;
                report.cyclonicSpinKmh = scan.spin;
                report.categoryTitle = "Sem ciclone pr\u00f3ximo detectado (pr\u00f3ximas 72h)";
                report.summaryText = String.format(LOCALE_BR,
                        "Varredura sin\u00f3tica ECMWF 9 km (0 a 910 km ao redor de %s, pr\u00f3ximas 72h): NENHUM ciclone extratropical, subtropical ou ciclone bomba na \u00e1rea de impacto regional (~400 km).",
                        cityName);
                report.detailLines.add(report.summaryText);
                report.detailLines.add(String.format(LOCALE_BR,
                        "Menor press\u00e3o prevista em 72h: %.1f hPa na regi\u00e3o | %.1f hPa em %s",
                        scan.overallMinP, scan.overallCityMinP, cityName));
                report.detailLines.add(String.format(LOCALE_BR,
                        "Rajada m\u00e1xima prevista em 72h: %.0f km/h em %s (%.0f km/h no entorno de 400 km)",
                        scan.overallCityMaxGust, cityName, scan.overallGridMaxGust));
                report.detailLines.add("Rota\u00e7\u00e3o cicl\u00f4nica e gradiente de press\u00e3o dentro da normalidade na regi\u00e3o.");
                // Appended to the summary after the summary line was already added to detailLines,
                // so the extended text appears once in the details.
                if (scan.extDetected) {
                    report.summaryText = report.summaryText + " " + extSummary;
                    report.detailLines.add(extSummary);
                }
                return report;
            }

            report.minPressureHpa = scan.minP;
            report.pressureGradientHpa = scan.gradP;
            report.drop24hHpa = scan.dp24;
            report.cyclonicSpinKmh = scan.spin;
            report.gridMaxWindKmh = scan.maxWind;
            report.gridMaxGustKmh = scan.maxGust;
            // Takes the larger of the event-time city gust and the 72h city maximum, e.g. 40 and
            // 55 km/h give 55.
            report.cityPeakGustKmh = Math.max(scan.cityGust, scan.overallCityMaxGust);
            report.cityMinPressureHpa = scan.cityP;
            report.corePosition = gridCorePositionPt(scan.coreRow, scan.coreCol);
            report.peakTimeLabel = formatCyclonePeakTime(scan.peakIso, scan.hoursToPeak);
            // Level 3 without bomb status, as from an ECMWF level 3 scan, is titled as a severe
            // extratropical cyclone.
            if (level >= 3) {
                report.categoryTitle = isBomb ? "\ud83d\udd34 CICLONE BOMBA DETECTADO (Ciclog\u00eanese Explosiva)"
                        : "\ud83d\udd34 CICLONE EXTRATROPICAL SEVERO";
            } else if (level == 2) {
                report.categoryTitle = scan.activeNow ? "\ud83d\udfe0 CICLONE EXTRATROPICAL / SUBTROPICAL ATIVO"
                        : "\ud83d\udfe0 CICLONE EXTRATROPICAL EM FORMA\u00c7\u00c3O (72h)";
            } else {
                report.categoryTitle = "\ud83d\udfe1 CICLOG\u00caNESE / BAIXA PRESS\u00c3O CICL\u00d4NICA EM OBSERVA\u00c7\u00c3O";
            }
            String confirmationText;
            // GFS values are quoted only when confirmed, and confirmed can only be true when a GFS
            // scan exists.
            if (confirmed) {
                if (gfsScan != null) {
                    confirmationText = String.format(LOCALE_BR,
                            "CONFIRMADO por 2 supercomputadores (ECMWF 9 km + NOAA GFS: %.0f hPa, rajadas %.0f km/h).",
                            gfsScan.minP, gfsScan.maxGust);
                } else {
                    confirmationText = "CONFIRMADO por 2 supercomputadores (ECMWF 9 km + NOAA GFS).";
                }
            } else {
                confirmationText = "Sinal detectado no ECMWF 9 km (aguardando confirma\u00e7\u00e3o do modelo americano GFS).";
            }
            String statusText;
            // An active system shows "ATIVO AGORA" instead of a peak time.
            if (scan.activeNow) {
                statusText = "ATIVO AGORA";
            } else {
                statusText = "pico previsto " + report.peakTimeLabel;
            }
            // The %+.1f format always shows the sign of the 24h change, e.g. -18.3 prints as
            // "-18,3" and 2.0 as "+2,0".
            report.summaryText = String.format(LOCALE_BR,
                    "%s \u2014 %s (%s de %s): n\u00facleo em %.1f hPa (queda 24h: %+.1f hPa | gradiente %.1f hPa), rajadas at\u00e9 %.0f km/h no sistema e %.0f km/h em %s. %s",
                    report.categoryTitle, statusText, report.corePosition, cityName, scan.minP,
                    scan.dp24, scan.gradP, scan.maxGust,
                    report.cityPeakGustKmh, cityName, confirmationText);
            report.detailLines.add(String.format(LOCALE_BR, "Status: %s (%s)", report.categoryTitle, statusText));
            report.detailLines.add(String.format(LOCALE_BR,
                    "Centro da baixa press\u00e3o: %s de %s \u2014 %.1f hPa (press\u00e3o na cidade: %.1f hPa)",
                    report.corePosition, cityName, scan.minP, scan.cityP));
            // The bomb threshold is printed as a negative rate from the positive bergeron value,
            // e.g. 14.0 prints as "-14,0 hPa/24h".
            report.detailLines.add(String.format(LOCALE_BR,
                    "Aprofundamento 24h: %+.1f hPa (limiar Ciclone Bomba nesta latitude: -%.1f hPa/24h) | Gradiente: %.1f hPa",
                    scan.dp24, scan.bergeron, scan.gradP));
            // The rotation label depends only on the sign of lat, and lat near 0 cannot reach this
            // line because of the equatorial check.
            report.detailLines.add(String.format(LOCALE_BR,
                    "Vorticidade cicl\u00f4nica (%s): +%.0f km/h | Vento m\u00e1x.: %.0f km/h | Rajadas: %.0f km/h no sistema / %.0f km/h em %s",
                    lat < 0.0 ? "rota\u00e7\u00e3o hor\u00e1ria Hem. Sul"
                    : "rota\u00e7\u00e3o anti-hor\u00e1ria Hem. Norte", scan.spin,
                    scan.maxWind, scan.maxGust,
                    report.cityPeakGustKmh, cityName));
            report.detailLines.add("Valida\u00e7\u00e3o cruzada: " + confirmationText);
            // Sistema distante mais profundo que o local em observação
            if (scan.extDetected && level == 1 && scan.extMinP < scan.minP - 2.0) {
                report.detailLines.add(extSummary);
            }
            return report;
        } catch (Exception e) {
            // Caught exceptions are not logged or rethrown, so callers see only null.
            return null;
        }
    }

    /*
     * Holds a METAR observation record and estimates cyclone risk for a location from one Open-Meteo
     * multi-point forecast request. runCycloneGridModel builds 25 coordinates: a 3x3 grid around the
     * location, then an 8-point ring at 4.0 degrees and an 8-point ring at 5.8 degrees. It scans each
     * hour of the next 72 h, scores it, and keeps the strongest hour in a CycloneModelScan, recording
     * the deepest qualifying ring system separately. gridCorePositionPt and formatCyclonePeakTime turn
     * the scan's core cell and peak hour into Portuguese text. The three-argument reconcile overload
     * passes null as the fourth argument.
     */

    /**
     * Consulta uma grade 3x3 em torno do local mais dois anéis externos de 8 pontos
     * e procura, nas próximas 72 h, o horário mais forte de circulação ciclônica.
     */
    private static CycloneModelScan runCycloneGridModel(double lat, double lon, String model) throws Exception {
        // Longitude steps are divided by cos(lat) so east-west spacing stays near the north-south
        // spacing. The 0.3 floor caps the widening poleward of about 72.5 degrees. At lat 60, cos
        // is 0.5, so the inner step is 5.0 degrees of longitude.
        double lonScale = Math.max(0.3, Math.cos(Math.toRadians(lat)));
        double innerLonStep = 2.5 / lonScale;
        double midLonStep = 4.0 / lonScale;
        double outerLonStep = 5.8 / lonScale;
        StringBuilder lats = new StringBuilder();
        StringBuilder lons = new StringBuilder();
        // Grade central: índice = linha * 3 + coluna (linha 0 = sul, coluna 0 = oeste)
        for (int row = -1; row <= 1; row++) {
            for (int col = -1; col <= 1; col++) {
                if (lats.length() > 0) {
                    lats.append(',');
                    lons.append(',');
                }
                // Rows step 2.5 degrees of latitude from south to north. Appending row-major from
                // -1 to 1 places the location itself at index 4, which later code reads as the
                // center and as presGrid[1][1].
                lats.append(String.format(Locale.US, "%.3f", lat + row * 2.5));
                lons.append(String.format(Locale.US, "%.3f", lon + col * innerLonStep));
            }
        }
        // Each pair is {latitude sign, longitude sign} and matches ringDirs by position, so
        // {-1,-1} is Sudoeste. Points 9 to 16 are the 4.0-degree ring and points 17 to 24 are the
        // 5.8-degree ring.
        int[][] ringOffsets = {{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};
        String[] ringDirs = {"Sudoeste", "Sul", "Sudeste", "Oeste", "Leste", "Noroeste", "Norte", "Nordeste"};
        double[] extDistances = new double[16];
        String[] extDirections = new String[16];
        for (int k = 0; k < 8; k++) {
            int[] offset = ringOffsets[k];
            lats.append(',').append(String.format(Locale.US, "%.3f", lat + offset[0] * 4.0));
            lons.append(',').append(String.format(Locale.US, "%.3f", lon + offset[1] * midLonStep));
            // 4.0 degrees of latitude is about 445 km. The diagonal is about 445 times the square
            // root of 2, roughly 629 km.
            extDistances[k] = offset[0] != 0 && offset[1] != 0 ? 629.0 : 445.0;
            extDirections[k] = ringDirs[k];
        }
        for (int k = 0; k < 8; k++) {
            int[] offset = ringOffsets[k];
            lats.append(',').append(String.format(Locale.US, "%.3f", lat + offset[0] * 5.8));
            lons.append(',').append(String.format(Locale.US, "%.3f", lon + offset[1] * outerLonStep));
            int extIdx = k + 8;
            // The same geometry at 5.8 degrees gives roughly 645 km straight and 912 km diagonal.
            extDistances[extIdx] = offset[0] != 0 && offset[1] != 0 ? 912.0 : 645.0;
            extDirections[extIdx] = ringDirs[k];
        }
        // Comma-separated coordinate lists make Open-Meteo return a JSON array with one object per
        // point, in request order. past_days=1 puts 24 past hours before 3 forecast days, and
        // timezone=auto makes the time strings local.
        String url = "https://api.open-meteo.com/v1/forecast?latitude=" + lats + "&longitude=" + lons
                + "&hourly=pressure_msl,wind_speed_10m,wind_direction_10m,wind_gusts_10m&models=" + model
                + "&past_days=1&forecast_days=3&timezone=auto";
        JSONArray points = new JSONArray(httpGet(url));
        if (points.length() < 9) {
            return null;
        }
        JSONObject center = points.getJSONObject(4);
        // If the offset is missing, it falls back to -10800 seconds, which is UTC-3.
        int utcOffset = center.optInt("utc_offset_seconds", -10800);
        JSONObject centerHourly = center.optJSONObject("hourly");
        if (centerHourly == null) {
            return null;
        }
        JSONArray times = centerHourly.optJSONArray("time");
        if (times == null || times.length() < 30) {
            return null;
        }
        int hours = times.length();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Adding the offset and then formatting in UTC yields the local wall-clock hour as a
        // yyyy-MM-ddTHH prefix, which is matched against the local time strings below.
        String nowHour = format.format(new Date(System.currentTimeMillis() + utcOffset * 1000L));
        int nowIdx = 0;
        while (nowIdx < hours && !times.optString(nowIdx, "").startsWith(nowHour)) {
            nowIdx++;
        }
        if (nowIdx >= hours) {
            nowIdx = 24;
        }
        // As primeiras 24 h são o dia passado
        if (nowIdx < 24) {
            nowIdx = 24;
        }
        JSONArray[] pressure = new JSONArray[9];
        JSONArray[] windSpeed = new JSONArray[9];
        JSONArray[] windDir = new JSONArray[9];
        JSONArray[] windGust = new JSONArray[9];
        // A missing hourly block at any central point aborts the scan. Missing individual arrays
        // are instead handled per hour through isValidIdx.
        for (int p = 0; p < 9; p++) {
            JSONObject hourly = points.getJSONObject(p).optJSONObject("hourly");
            if (hourly == null) {
                return null;
            }
            pressure[p] = hourly.optJSONArray("pressure_msl");
            windSpeed[p] = hourly.optJSONArray("wind_speed_10m");
            windDir[p] = hourly.optJSONArray("wind_direction_10m");
            windGust[p] = hourly.optJSONArray("wind_gusts_10m");
        }
        // Counts only the ring points actually returned, up to 16. Ring points without hourly data
        // stay null and are skipped in each hour.
        int extCount = Math.min(16, Math.max(0, points.length() - 9));
        JSONArray[] extPressure = new JSONArray[extCount];
        JSONArray[] extWind = new JSONArray[extCount];
        JSONArray[] extGust = new JSONArray[extCount];
        for (int k = 0; k < extCount; k++) {
            JSONObject hourly = points.getJSONObject(k + 9).optJSONObject("hourly");
            if (hourly != null) {
                extPressure[k] = hourly.optJSONArray("pressure_msl");
                extWind[k] = hourly.optJSONArray("wind_speed_10m");
                extGust[k] = hourly.optJSONArray("wind_gusts_10m");
            }
        }
        // Menor pressão da grade por hora (NaN se algum ponto faltar)
        double[] gridMinP = new double[hours];
        for (int h = 0; h < hours; h++) {
            double minP = 9999.0;
            boolean complete = true;
            for (int p = 0; p < 9; p++) {
                if (!isValidIdx(pressure[p], h)) {
                    complete = false;
                    break;
                }
                double value = pressure[p].optDouble(h, 1013.0);
                if (value < minP) {
                    minP = value;
                }
            }
            // NaN marks an hour with incomplete grid data, so a later 24-hour comparison against
            // it leaves gridDp24 at 0.
            gridMinP[h] = complete ? minP : Double.NaN;
        }
        // Multiplying by this sign makes cyclonic rotation positive in both hemispheres, since it
        // is counterclockwise in the north and clockwise in the south.
        double hemisphere = lat < 0.0 ? -1.0 : 1.0;
        // Limiar de ciclogênese explosiva ajustado à latitude
        double bombThreshold = Math.max(14.0, Math.sin(Math.toRadians(Math.abs(lat))) * 24.0 / Math.sin(Math.toRadians(60.0)));
        CycloneModelScan scan = new CycloneModelScan();
        scan.bergeron = bombThreshold;
        scan.overallMinP = 9999.0;
        scan.overallCityMinP = 9999.0;
        double[][] presGrid = new double[3][3];
        double[][] uGrid = new double[3][3];
        double[][] vGrid = new double[3][3];
        double[][] windGrid = new double[3][3];
        double[][] gustGrid = new double[3][3];
        // The window is the current hour plus 72 more (73 hours), cut short if the response has
        // fewer hours.
        int endIdx = Math.min(hours, nowIdx + 73);
        // Starting far below any reachable score guarantees that the first complete hour is
        // stored.
        double bestScore = -1E12;
        boolean anyValid = false;
        for (int h = nowIdx; h < endIdx; h++) {
            double maxP = -9999.0;
            double minP = 9999.0;
            int coreRow = 1;
            boolean complete = true;
            double maxGust = 0.0;
            double maxWind = 0.0;
            int coreCol = 1;
            for (int row = 0; row < 3 && complete; row++) {
                for (int col = 0; col < 3; col++) {
                    int idx = row * 3 + col;
                    if (!isValidIdx(pressure[idx], h) || !isValidIdx(windSpeed[idx], h) || !isValidIdx(windDir[idx], h)) {
                        complete = false;
                        break;
                    }
                    double pres = pressure[idx].optDouble(h, 1013.0);
                    double speed = windSpeed[idx].optDouble(h, 0.0);
                    double dir = windDir[idx].optDouble(h, 0.0);
                    double gust;
                    if (isValidIdx(windGust[idx], h)) {
                        gust = windGust[idx].optDouble(h, speed);
                    } else {
                        gust = speed;
                    }
                    double dirRad = Math.toRadians(dir);
                    presGrid[row][col] = pres;
                    // The wind direction is where the wind comes from, so the components are
                    // negated. For example, 20 km/h from 270 degrees gives u = +20 (eastward) and
                    // v near 0.
                    uGrid[row][col] = Math.sin(dirRad) * -speed;
                    vGrid[row][col] = -speed * Math.cos(dirRad);
                    windGrid[row][col] = speed;
                    gustGrid[row][col] = gust;
                    // Strict comparison keeps the first minimum in south-to-north, west-to-east
                    // order when cells tie.
                    if (pres < minP) {
                        coreCol = col;
                        coreRow = row;
                        minP = pres;
                    }
                    if (pres > maxP) {
                        maxP = pres;
                    }
                    if (speed > maxWind) {
                        maxWind = speed;
                    }
                    if (gust > maxGust) {
                        maxGust = gust;
                    }
                }
            }
            if (!complete) {
                continue;
            }
            double cityP = presGrid[1][1];
            double cityGust = gustGrid[1][1];
            if (minP < scan.overallMinP) {
                scan.overallMinP = minP;
            }
            if (cityP < scan.overallCityMinP) {
                scan.overallCityMinP = cityP;
            }
            if (cityGust > scan.overallCityMaxGust) {
                scan.overallCityMaxGust = cityGust;
            }
            if (maxGust > scan.overallGridMaxGust) {
                scan.overallGridMaxGust = maxGust;
            }
            double gradP = maxP - minP;
            int coreIdx = coreRow * 3 + coreCol;
            double coreDp24 = 0.0;
            // The core change follows the current core cell, while the grid change compares grid
            // minima. Taking the more negative of the two keeps the stronger fall: a core of 1000
            // that was 1010 gives -10, a grid minimum that was 1006 gives -6, so dp24 is -10.
            if (h >= 24 && isValidIdx(pressure[coreIdx], h - 24)) {
                coreDp24 = minP - pressure[coreIdx].optDouble(h - 24, minP);
            }
            double gridDp24 = 0.0;
            if (h >= 24 && !Double.isNaN(gridMinP[h - 24])) {
                gridDp24 = minP - gridMinP[h - 24];
            }
            double dp24 = Math.min(coreDp24, gridDp24);
            // Vorticidade relativa (sinal ajustado ao hemisfério): grade inteira e as quatro sub-células
            double spin = (vGrid[1][2] - vGrid[1][0] - (uGrid[2][1] - uGrid[0][1])) * hemisphere * 0.5;
            for (int row = 0; row <= 1; row++) {
                for (int col = 0; col <= 1; col++) {
                    double vEast = (vGrid[row][col + 1] + vGrid[row + 1][col + 1]) * 0.5;
                    double vWest = (vGrid[row][col] + vGrid[row + 1][col]) * 0.5;
                    double uNorth = (uGrid[row + 1][col] + uGrid[row + 1][col + 1]) * 0.5;
                    double uSouth = (uGrid[row][col] + uGrid[row][col + 1]) * 0.5;
                    double cellSpin = (vEast - vWest - (uNorth - uSouth)) * hemisphere * 0.5;
                    if (cellSpin > spin) {
                        spin = cellSpin;
                    }
                }
            }
            // A bomb needs a 24-hour fall at least as large as the latitude threshold, plus depth,
            // wind, gradient and spin minimums.
            boolean bomb = dp24 <= -bombThreshold && minP <= 1004.0
                    && (maxWind >= 48.0 && gradP >= 7.0 && spin >= 22.0);
            int level;
            // Every level requires this base gate. Within it, && binds tighter than ||, so each
            // level-3 or level-2 line is an independent alternative.
            if (minP <= 1005.0 && gradP >= 5.5 && spin >= 20.0 && (maxWind >= 42.0 || maxGust >= 62.0)) {
                if (bomb && maxGust >= 75.0 || minP <= 994.0 && gradP >= 11.0 && spin >= 30.0 && maxGust >= 85.0
                        || minP <= 998.0 && gradP >= 10.0 && spin >= 28.0 && cityGust >= 85.0) {
                    level = 3;
                } else if (minP <= 1001.0 && gradP >= 8.0 && spin >= 25.0 && (maxWind >= 52.0 || maxGust >= 75.0)
                        || dp24 <= -11.0 && minP <= 1003.0 && gradP >= 7.0 && spin >= 24.0 && maxGust >= 70.0) {
                    level = 2;
                } else {
                    level = 1;
                }
            } else {
                level = 0;
            }
            // Level dominates at 100000 per step, and a bomb adds 50000. Within a level, gust,
            // gradient and depth below 1020 break ties. For example, level 1 with gust 70,
            // gradient 6 and minP 1002 scores 100000+7000+120+180 = 107300. Strict > keeps the
            // earliest hour on equal scores.
            double score = level * 100000.0 + (bomb ? 50000.0 : 0.0) + 100.0 * maxGust + 20.0 * gradP + (1020.0 - minP) * 10.0;
            if (score > bestScore) {
                scan.level = level;
                scan.isBomb = bomb;
                int hoursAhead = h - nowIdx;
                scan.hoursToPeak = Math.max(0, hoursAhead);
                // The system counts as active only if the peak is at level 1 or more and no more
                // than 6 hours ahead.
                scan.activeNow = level >= 1 && hoursAhead <= 6;
                scan.minP = minP;
                scan.gradP = gradP;
                scan.dp24 = dp24;
                scan.spin = spin;
                scan.maxWind = maxWind;
                scan.maxGust = maxGust;
                scan.cityGust = cityGust;
                scan.cityP = cityP;
                scan.coreRow = coreRow;
                scan.coreCol = coreCol;
                scan.peakIso = times.optString(h, "");
                bestScore = score;
            }
            // Sistemas fora da grade central (anéis externos)
            for (int k = 0; k < extCount; k++) {
                if (!isValidIdx(extPressure[k], h) || !isValidIdx(extWind[k], h)) {
                    continue;
                }
                double pres = extPressure[k].optDouble(h, 1013.0);
                double wind = extWind[k].optDouble(h, 0.0);
                double gust;
                if (isValidIdx(extGust[k], h)) {
                    gust = extGust[k].optDouble(h, wind);
                } else {
                    gust = wind;
                }
                double extDp24 = 0.0;
                if (h >= 24 && isValidIdx(extPressure[k], h - 24)) {
                    extDp24 = pres - extPressure[k].optDouble(h - 24, pres);
                }
                boolean strong = gust >= 68.0 || wind >= 48.0 || extDp24 <= -12.0;
                boolean deeperThanCity = cityP - pres >= 4.0 || pres <= 998.0;
                boolean better = !scan.extDetected
                        || pres < scan.extMinP
                        || Math.abs(pres - scan.extMinP) < 0.8 && gust > scan.extMaxGust;
                if (pres <= 1002.0 && strong && deeperThanCity && better) {
                    scan.extDetected = true;
                    scan.extMinP = pres;
                    scan.extDp24 = extDp24;
                    scan.extMaxWind = wind;
                    scan.extMaxGust = gust;
                    scan.extDir = extDirections[k];
                    scan.extDistKm = extDistances[k];
                    scan.extHoursToPeak = Math.max(0, h - nowIdx);
                    scan.extPeakIso = times.optString(h, "");
                }
            }
            // Set only after an hour passes the completeness check, so skipped hours never mark
            // the scan usable.
            anyValid = true;
        }
        // Returns null when no hour in the window had full central pressure, speed and direction
        // data.
        return anyValid ? scan : null;
    }

    /** Posição aproximada do núcleo na grade 3x3 (linha 0 = sul, coluna 0 = oeste). */
    private static String gridCorePositionPt(int row, int col) {
        // The center cell means the core is at the location. The other cells are 2.5 degrees away,
        // about 280 km straight or about 390 km diagonally.
        if (row == 1 && col == 1) {
            return "sobre a regi\u00e3o";
        }
        String eastWest = "";
        String northSouth;
        if (row == 2) {
            northSouth = "Norte";
        } else if (row == 0) {
            northSouth = "Sul";
        } else {
            northSouth = "";
        }
        if (col == 2) {
            eastWest = "Leste";
        } else if (col == 0) {
            eastWest = "Oeste";
        }
        if (!northSouth.isEmpty() && !eastWest.isEmpty()) {
            return "~390 km a " + (row == 2 && col == 2 ? "Nordeste"
                    : row == 2 && col == 0 ? "Noroeste" : row == 0 && col == 2 ? "Sudeste" : "Sudoeste");
        }
        // Reached only when exactly one axis is off-center, so the non-empty one names the
        // direction.
        return "~280 km a " + (northSouth.isEmpty() ? eastWest : northSouth);
    }

    private static String formatCyclonePeakTime(String iso, int hours) {
        // Peaks two hours away or less read as "agora".
        if (hours <= 2) {
            return "agora";
        }
        if (iso != null && iso.length() >= 16) {
            // Expects a local ISO time such as yyyy-MM-ddTHH:mm; characters 11 to 16 give HH:mm
            // and the day/month become DD/MM. Under 24 h the relative hours lead, and otherwise
            // the date leads, as in "dia DD/MM às HH:mm (em ~30h)". Shorter strings fall back to
            // hours only.
            String time = iso.substring(11, 16);
            String dayMonth = iso.substring(8, 10) + "/" + iso.substring(5, 7);
            if (hours < 24) {
                return "em ~" + hours + "h (" + dayMonth + " \u00e0s " + time + ")";
            }
            return "dia " + dayMonth + " \u00e0s " + time + " (em ~" + hours + "h)";
        }
        return "em ~" + hours + "h";
    }

    /** Versão sem telemetria. */
    public static void reconcileNowWithObservations(WeatherData d, RadarReport r, MetarReport mr) {
        reconcileNowWithObservations(d, r, mr, null);
    }

    /*
     * Merges a model-based WeatherData snapshot in place with live evidence from radar, a nearby METAR
     * station and satellite and rain-gauge telemetry. reconcileNowWithObservations works in a fixed
     * order. It first aligns the radar frame time and turns the inputs into boolean evidence flags. It
     * then applies at most one condition override from an else-if chain and nudges current and
     * near-term hourly values toward the station reading. Finally it rewrites the storm-risk and
     * soil-accumulation texts. Each step that acts appends a note to one list, which is joined into
     * calibrationNote at the end; every input except data may be null and each use is guarded.
     */

    // ==========================================================================================
    // FUSÃO DE OBSERVAÇÃO AO VIVO (TEMPO REAL) E FILTRO ANTI-ALUCINAÇÃO
    // ==========================================================================================

    public static void reconcileNowWithObservations(WeatherData data, RadarReport radar, MetarReport metar, TelemetryReport telemetry) {
        // A null data returns before any note is built; the other three inputs may each be null.
        if (data == null) return;
        // One note per correction applied, kept in the order the steps run, which is the order
        // they appear in calibrationNote.
        List<String> fusionNotes = new ArrayList<>();

        // Hora do frame do radar precisa estar no mesmo fuso do relógio da cidade
        if (radar != null && radar.frameEpochSec > 0) {
            String localTime = formatEpochInOffset(radar.frameEpochSec, data.utcOffsetSeconds);
            if (radar.frameTime != null && !radar.frameTime.equals(localTime) && radar.summaryText != null) {
                // The old time is replaced only where summaryText shows it right after an opening
                // parenthesis. This must run before frameTime is overwritten, because the old
                // value is the search key.
                radar.summaryText = radar.summaryText.replace("(" + radar.frameTime, "(" + localTime);
            }
            // frameTime is set even when it was null, so later readers get the time in the city's
            // offset.
            radar.frameTime = localTime;
        }

        // Observação real confiável e recente (≤35 km, ≤75 min)
        boolean obsFresh = metar != null && metar.distKm <= 35.0 && metar.obsAgeMin <= 75;
        // obsDry: a estação recente relata tempo sem chuva nem trovoada
        boolean obsThunder = false, obsDry = false;
        if (obsFresh && metar.wxPt != null) {
            // Locale.ROOT keeps the lowercasing independent of the device locale.
            String w = metar.wxPt.toLowerCase(Locale.ROOT);
            obsThunder = w.contains("trovoada") || w.contains("granizo");
            // obsDry is true only when a fresh report mentions none of thunder, hail, rain,
            // showers or drizzle. With no fresh report or a null wxPt, both flags stay false.
            obsDry = !(obsThunder || w.contains("chuva") || w.contains("pancada") || w.contains("garoa"));
        }

        // Radar counts as dry with no rain or with the nearest rain beyond 20 km. A null radar is
        // never dry, which blocks both suppression branches.
        boolean radarDry = radar != null && (!radar.hasRain || radar.closestDistKm > 20.0);
        // City rain needs all three: rain present, cityRainPct of at least 12 and at least 20 dBZ.
        boolean radarRaining = radar != null && radar.hasRain && radar.cityRainPct >= 12 && radar.cityMaxDbz >= 20;

        // Pluviômetro da Defesa Civil / CEMADEN local relatando chuva na última hora
        boolean gaugeRaining = telemetry != null && telemetry.cemadenHasData && telemetry.cemadenLatestAgeMin <= 60 && telemetry.cemadenMax1h >= 0.4;

        // GOES-19 local: nenhum raio em 35 km é evidência negativa forte contra
        // o modelo criar uma tempestade inexistente.
        boolean lightningQuietNearby = telemetry != null
                && telemetry.lightningOk
                && telemetry.lightningCount35km == 0;
        // Quiet also holds when a lightning core exists but lies more than 35 km away.
        boolean radarQuietNearby = radar != null
                && (!radar.hasLightningCore || radar.lightningDistKm > 35.0);

        // 1. SUPRESSÃO DE TEMPESTADES FANTASMAS (HIGH SPECIFICITY ANTI-FALSE-POSITIVE)
        // Blocked if raining on sensors, observed thunder, real lightning or cold cloud tops
        boolean modelCallsThunder = data.weatherCode >= 95;
        // Codes 51 to 94 are treated as rain and 95 and above as thunder; the else-if chain below
        // keys on these ranges.
        boolean modelCallsRain = (data.weatherCode >= 51 && data.weatherCode < 95);
        boolean reliableObsThunder = telemetry != null && telemetry.lightningOk && telemetry.lightningCount35km > 0; // Verified real lightning from GOES-19!
        // Needs IR data, a level of at least 2 and a minimum within 15 km at or below -45 °C; if
        // any of these fails, the flag is false.
        boolean goesCloudsCold = telemetry != null && telemetry.irOk && telemetry.irLevel >= 2 && telemetry.irMin15kmC <= -45.0; // Strong cold-cloud tops from IR

        // Satellite lightning decides when it is available; otherwise a fresh dry station report
        // stands in. With neither source, noLightning is false and thunder suppression cannot
        // happen.
        boolean noLightning = telemetry != null && telemetry.lightningOk
                ? lightningQuietNearby
                : obsDry;

        // Suppression needs every signal to agree. Only one branch of this chain fires, so a
        // suppressed storm is never relabelled by the later branches.
        if (modelCallsThunder && radarDry && !gaugeRaining && !obsThunder && !reliableObsThunder && !goesCloudsCold && noLightning) {
            // Code 2 falls outside both the rain and the thunder ranges checked below.
            data.weatherCode = 2; // Instantly clears temporary weather artifact
            data.precipMm = 0.0;
            // metar.wxPt is read only when obsDry is true, which already implies a fresh, non-null
            // report.
            data.conditionText = obsFresh && obsDry
                    ? metar.wxPt + " (confirmado por " + metar.icao + ", radar e satélite; modelo estimou tempestade)"
                    : "Sem tempestade agora (confirmado por radar e satélite GOES-19; modelo estimou tempestade)";
            fusionNotes.add(obsFresh && obsDry
                    ? "Tempestade falsa do modelo suprimida por observação real (" + metar.icao + " + Radar + GOES-19)"
                    : "Tempestade falsa do modelo suprimida por Radar + GOES-19");
        }
        // 2. CLEANING FALSE RAIN PREDICTIONS WITH HIGH SPECIFICITY JUSTIFICATION AND LIGHTNING CHECK
        else if (modelCallsRain && radarDry && !gaugeRaining && !reliableObsThunder && (obsDry || (data.precipMm <= 0.3 && data.weatherCode < 61))) {
            // Reached when the model calls rain but radar, gauge and satellite lightning see none.
            // Without a dry station report, the model must also be light: at most 0.3 mm and a
            // code below 61. For example, code 53 with 0.2 mm passes, while code 63 with 0.2 mm
            // does not.
            data.conditionText = obsFresh && obsDry
                    ? metar.wxPt + " (confirmado por " + metar.icao + " e radar; modelo estimou chuva)"
                    : "Sem chuva agora (confirmado pelo Radar ao vivo; modelo estimou chuva)";
            fusionNotes.add(obsFresh && obsDry
                    ? "Condição corrigida por observação real (" + metar.icao + " + Radar)"
                    : "Chuva falsa do modelo suprimida pelo Radar ao vivo");
            data.precipMm = 0.0;
            data.weatherCode = 2;
        }
        // Chuva real confirmada no pluviômetro local
        else if (gaugeRaining && data.weatherCode < 51) {
            // Reached when the model shows no rain (code below 51) but a gauge reported at least
            // 0.4 mm within 60 minutes. Only the text changes; the code and precip stay as
            // modelled.
            data.conditionText = String.format(LOCALE_BR, "Chuva real confirmada no pluviômetro CEMADEN (%.1f mm na última hora)", telemetry.cemadenMax1h);
            fusionNotes.add("Chuva real confirmada por pluviômetro CEMADEN");
        }
        // 3. WIDE RADAR RAIN OVERRIDE
        else if (radarRaining && data.weatherCode < 51 && data.precipMm < 0.2) {
            // radarRaining guarantees radar is non-null here, and the override applies only when
            // the model has under 0.2 mm.
            data.conditionText = radar.closestIntensity + " (confirmada pelo Radar ao vivo)";
            fusionNotes.add("Chuva real confirmada pelo Radar sobre a cidade");
        }
        // 4. RECENT AIRPORT OBSERVED THUNDER
        else if (obsFresh && obsThunder && data.weatherCode < 95) {
            // Reports thunder seen at the station when the model has no thunder code. It is
            // skipped whenever an earlier branch already fired.
            data.conditionText = metar.wxPt + " (observada na estação " + metar.icao + ")";
            fusionNotes.add("Trovoada confirmada por estação real " + metar.icao);
        }

        // --- CALIBRAÇÃO DOS DADOS ATUAIS COM ESTAÇÃO REAL PRÓXIMA (≤35 km, ≤70 min) ---
        if (metar != null && metar.distKm <= 35.0 && metar.obsAgeMin <= 70) {
            // Strong weight up to 22 km, weak weight up to 35 km
            double w = (metar.distKm <= 22.0) ? 0.65 : 0.35;
            // dT stays 0 when the station temperature is NaN or more than 4 °C off, which also
            // disables the hourly shift. Example: a station reading 26 °C at 15 km against a model
            // 24 °C gives w 0.65, dT 1.3 and a new temp of 25.3.
            double dT = 0.0;
            if (!Double.isNaN(metar.tempC) && Math.abs(metar.tempC - data.temp) <= 4.0) {
                dT = (metar.tempC - data.temp) * w;
                data.temp += dT;
                data.feelsLike += dT; // Shift feels-like accordingly
            }
            if (!Double.isNaN(metar.dewPointC) && Math.abs(metar.dewPointC - data.dewPoint) <= 4.0) {
                // Dew point uses the same 4 °C gate and weight, but it does not feed dT.
                data.dewPoint += (metar.dewPointC - data.dewPoint) * w;
            }
            if (!Double.isNaN(metar.pressureHpa) && Math.abs(metar.pressureHpa - data.pressureHpa) <= 6.0) {
                // Pressure readings more than 6 hPa from the model are ignored.
                data.pressureHpa += (metar.pressureHpa - data.pressureHpa) * w;
            }
            // Desloca as temperaturas previstas hora a hora para a leitura real chegar rápido à tela
            if (Math.abs(dT) >= 0.3 && data.hourlySlots != null && !data.hourlySlots.isEmpty()) {
                // Decaying weights fade the correction over the first four slots; with dT 1.3 they
                // add 1.3, 0.91, 0.52 and 0.26 °C. The loop stops early when there are fewer than
                // four slots.
                double[] dTemps = {1.0, 0.7, 0.4, 0.2};
                for (int i = 0; i < Math.min(4, data.hourlySlots.size()); i++) {
                    data.hourlySlots.get(i).tempC += dTemps[i] * dT;
                }
                // Called after the slot temperatures change, so the derived strings use the
                // shifted values.
                rebuildNextHoursStrings(data);
            }
            // The note is added whenever the station is in range, even if every reading failed its
            // gate and nothing moved.
            fusionNotes.add(String.format(LOCALE_BR, "Calibrado com estação real %s (%.0f km, há %d min)", metar.icao, metar.distKm, metar.obsAgeMin));
        }

        // --- RECONSTRUÇÃO DO MAPA DE CHUVA HIPER-LOCAL (15 MINUTOS) VIA RADAR FUSIONADO ---
        if (radar != null && data.minutely15Slots != null && !data.minutely15Slots.isEmpty()) {
            // Runs after the condition override and the calibration, so it receives the already
            // corrected data.
            rebuildHybridNowcast15m(data, radar, metar, telemetry);
            fusionNotes.add("Nowcast 15 min fundido com Radar ao vivo");
        }
        // Marca o consenso de modelos na nota de calibração
        if (data.hourlyMultiModelUsed) {
            fusionNotes.add("Hora a hora em consenso de 4 supercomputadores");
        }

        // Real-time storm resolver override hierarchy
        if (telemetry != null && telemetry.lightningOk && telemetry.lightningCount15km >= 1) {
            // Storm-risk texts follow a strict priority: lightning within 15 km, then within 35
            // km, then a radar core within 25 km, then the quiet wording. Only the first match
            // writes stormRiskText.
            data.stormRiskText = String.format(LOCALE_BR,
                    "PERIGO REAL DE RAIOS AGORA (Satélite GOES-19: %d raio(s) a %.0f km a %s, há %d min | Tendência: %s)",
                    telemetry.lightningCount15km,
                    telemetry.lightningClosestKm,
                    telemetry.lightningClosestDir,
                    telemetry.lightningClosestAgeMin,
                    telemetry.lightningTrend);
            fusionNotes.add("Raios reais detectados pelo Satélite GOES-19");
        } else if (telemetry != null && telemetry.lightningOk && telemetry.lightningCount35km >= 1) {
            data.stormRiskText = String.format(LOCALE_BR,
                    "RAIOS REAIS PRÓXIMOS (Satélite GOES-19: %d raio(s) em 35 km; mais próximo a %.0f km a %s, há %d min)",
                    telemetry.lightningCount35km,
                    telemetry.lightningClosestKm,
                    telemetry.lightningClosestDir,
                    telemetry.lightningClosestAgeMin);
            fusionNotes.add("Raios reais próximos detectados pelo Satélite GOES-19");
        } else if (radar != null && radar.hasLightningCore && radar.lightningDistKm <= 25.0) {
            // Reached only without satellite strikes within 35 km. The text combines radar core
            // data with the model's CAPE and lifted index.
            data.stormRiskText = String.format(LOCALE_BR,
                    "ALTA CARGA ELÉTRICA CONFIRMADA NO RADAR (%d dBZ a %.0f km a %s | CAPE %.0f J/kg | Índice LI %.1f)",
                    radar.lightningDbz, radar.lightningDistKm, radar.lightningDir, data.cape, data.liftedIndex);
        } else if (lightningQuietNearby || radarQuietNearby) {
            // A fresh station thunder report keeps the existing risk text even when the sensors
            // look quiet.
            if (!obsThunder) {
                String safeLabel = null;
                // Distant strikes within 100 km take precedence over the instability checks.
                if (telemetry != null && telemetry.lightningOk && telemetry.lightningTotal100km > 0) {
                    // Tem raios no cenário, mas afastados. Ambiente preocupante!
                    safeLabel = String.format(LOCALE_BR,
                            "Sem raios perto agora (GOES-19: %d raio(s) distante(s) a %.0f km a %s | CAPE %.0f J/kg)",
                            telemetry.lightningTotal100km,
                            telemetry.lightningClosestKm,
                            telemetry.lightningClosestDir,
                            data.cape);
                } else if (data.weatherCode >= 95 || (data.cape >= 1500 && data.liftedIndex <= -3.5 && data.cin <= 55)) {
                    // Strong-instability wording applies when the model still shows thunder, or
                    // when CAPE is at least 1500, LI at most -3.5 and CIN at most 55.
                    safeLabel = String.format(LOCALE_BR,
                            "Sem raios agora (confirmado por satélite/radar; atmosfera muito carregada para tempestade — CAPE %.0f J/kg | LI %.1f)",
                            data.cape, data.liftedIndex);
                } else if ((data.cape >= 800 && data.liftedIndex <= -2.0 && data.cin <= 75) || data.gustsKmh >= 50) {
                    // Moderate wording applies for CAPE of at least 800 with LI at most -2.0 and
                    // CIN at most 75, or for gusts of at least 50 km/h. Below both, safeLabel
                    // stays null.
                    safeLabel = String.format(LOCALE_BR,
                            "Sem raios agora (confirmado por satélite/radar; potencial moderado de trovoadas — CAPE %.0f J/kg | LI %.1f)",
                            data.cape, data.liftedIndex);
                }
                // Sem potencial relevante, o texto de risco existente é mantido
                if (safeLabel != null) {
                    data.stormRiskText = safeLabel;
                }
            }
        }

        // --- CÁLCULO CALIBRADO DE ACÚMULO DE SOLO VIA PLUVIÔMETROS CEMADEN REAIS ---
        if (telemetry != null && telemetry.cemadenHasData && telemetry.cemadenStationsActive > 0) {
            // Chuva REAL caída nas últimas 48h
            double past48 = telemetry.cemadenMax48h;
            // Adds the rain that fell over 48 h to the forecast for the next 24 h. Example: 40 mm
            // fallen plus 15 mm forecast gives 55 mm, which reaches the attention level.
            double total72 = data.sumRainNext24 + past48;
            data.past48Mm = past48;
            data.total72Mm = total72;

            // Severidade baseada em acúmulos físicos reais
            String level = "SEGURO (Nível Verde): Baixo risco de alagamento, enchente ou deslizamento de terra.";
            // Any one measure reaching its high threshold raises the level. The high checks run
            // first, so the attention level applies only when none of them is met.
            if (total72 >= 100.0 || data.maxHourlyRain24 >= 30.0 || telemetry.cemadenMax1h >= 30.0) {
                level = "PERIGO ALTO DE ALAGAMENTO, ENXURRADA E DESLIZAMENTO DE ENCOSTAS!";
            } else if (total72 >= 50.0 || data.maxHourlyRain24 >= 18.0 || telemetry.cemadenMax1h >= 15.0) {
                level = "ATENÇÃO (Solo Úmido): Possibilidade de alagamentos pontuais se chover forte.";
            }

            // Rebuilt from scratch on each call; without active gauges, civilDefenseSummary is
            // left unchanged. The gust wording switches at 60 km/h.
            data.civilDefenseSummary = String.format(LOCALE_BR,
                "Status: %s\n" +
                "• Chuva REAL caída nas últimas 48h (Pluviômetros CEMADEN — %d estações, pico em %s): %.1f mm (1h: %.1f mm | 24h: %.1f mm)\n" +
                "• Chuva prevista nas próximas 24h: %.1f mm (Pico máximo por hora: %.1f mm/h)\n" +
                "• Acumulado total de 72h no solo (real + previsão): %.1f mm (Limite de alerta de encostas: 70 mm)\n" +
                "• Rajada máxima de vento prevista (24h): %.0f km/h (%s)",
                level,
                telemetry.cemadenStationsActive,
                telemetry.cemadenTopStation,
                past48, telemetry.cemadenMax1h, telemetry.cemadenMax24h,
                data.sumRainNext24, data.maxHourlyRain24, total72,
                data.maxGust24Kmh, (data.maxGust24Kmh >= 60.0 ? "Risco de queda de galhos/destelhamento!" : "Vento seguro sem risco estrutural")
            );

            fusionNotes.add(String.format(LOCALE_BR, "Solo 72h calibrado com %d pluviômetros reais CEMADEN", telemetry.cemadenStationsActive));
        }

        // --- AVALIAÇÃO DE FORMAÇÃO DE TEMPESTADES ---
        evaluateStormFormation(data, radar, metar, telemetry, fusionNotes);

        // Output combined calibration insights
        data.calibrationNote = fusionNotes.isEmpty() ? "" : String.join(" • ", fusionNotes);
    }

    /*
     * Turns sensor and model readings into Portuguese weather text for one location. fetchNearestMetar
     * queries the aviation weather METAR API over a box around the point and picks one station by
     * distance plus an age penalty. It fills a MetarReport, translates its codes with translateMetarWx
     * and renders the text with buildMetarSummary. evaluateStormFormation combines such a report with
     * radar, telemetry and fields already on WeatherData to decide whether a storm is forming but not
     * yet active, and rewrites the alert, condition and risk texts in place. computeHonestConfidence
     * grades agreement between numeric models as a labelled percentage.
     */

    /**
     * Decides whether a storm is forming near the city without yet acting on it, and writes the
     * verdict into data. The storm-forming fields are reset first, so a call that returns early
     * leaves them cleared but leaves conditionText and stormRiskText untouched. radar, metar, tel
     * and the list may each be null; every signal checks its own source before reading it.
     */
    private static void evaluateStormFormation(WeatherData data, RadarReport radar, MetarReport metar, TelemetryReport tel, List<String> fusionNotes) {
        if (data == null) {
            return;
        }

        data.stormForming = false;
        data.stormFormingLevel = 0;
        data.stormFormingTitle = "";
        data.stormFormingSummary = "";
        data.stormFormingSpeech = "";

        // Lightning counts are read only when tel flags them valid; later lightning-based flags
        // rely on this guard for tel being non-null.
        boolean lightningOk = tel != null && tel.lightningOk;
        boolean activeLightningNearby = lightningOk && tel.lightningCount15km >= 2 && tel.lightningClosestKm <= 12.0;
        boolean radarRainSig = radar != null && radar.hasRain && ((radar.cityRainPct >= 25 && radar.cityMaxDbz >= 30) || (radar.hasLightningCore && radar.lightningDistKm <= 10.0));
        boolean floodAccumSig = tel != null && tel.cemadenHasData && tel.cemadenLatestAgeMin <= 45 && (tel.cemadenMax1h >= 5.0);
        boolean cbAircraftSig = false, cbActiveAircraftSig = false;

        // The METAR counts only when its station is within 35 km and the reading is at most 70
        // minutes old. An active thunder or hail report also needs a station within 18 km, a
        // reading at most 50 minutes old and, when radar exists, at least 15% rain over the city.
        if (metar != null && metar.distKm <= 35.0 && metar.obsAgeMin <= 70 && metar.wxPt != null) {
            // Matches the lowercased Portuguese labels that translateMetarWx produces, such as the
            // CB storm-cloud label.
            String wx = metar.wxPt.toLowerCase(Locale.ROOT);
            cbAircraftSig = wx.contains("nuvem de tempestade");
            cbActiveAircraftSig = metar.distKm <= 18.0 && metar.obsAgeMin <= 50 && (wx.contains("trovoada") || wx.contains("granizo")) && (radar == null || radar.cityRainPct >= 15);
        }

        // A storm already acting on the ground is not a "forming" storm
        if (activeLightningNearby || radarRainSig || floodAccumSig || cbActiveAircraftSig) {
            return;
        }

        // Instability from the model fields. It takes either strong CAPE with a negative lifted
        // index, or moderate CAPE with a humid dew point, and in both cases only limited CIN.
        boolean latentUnstableAir = (data.cape >= 900.0 && data.liftedIndex <= -2.5 && data.cin <= 80.0) || (data.cape >= 600.0 && data.dewPoint >= 19.5 && data.cin <= 70.0);
        boolean barometricTrigger = (data.barometerVerdict != null && data.barometerVerdict.startsWith("GATILHO")) || data.pressureTrend3h <= -2.2;
        boolean nearbyConvectiveFingerprint = latentUnstableAir;
        
        if (!nearbyConvectiveFingerprint) {
            // Weaker fallback that also accepts rain echoes of 32 dBZ or more within 35 km, or any
            // lightning within 35 km, as convection nearby.
            nearbyConvectiveFingerprint = (data.cape >= 350.0 && data.liftedIndex <= -1.0 && data.cin <= 95.0) || 
                                          (data.cape >= 250.0 && data.dewPoint >= 19.0 && data.cin <= 80.0) ||
                                          (radar != null && radar.hasRain && radar.maxDbz >= 32 && radar.closestDistKm <= 35.0) ||
                                          (lightningOk && tel.lightningCount35km >= 1);
        }

        boolean extremeIrGrowth = tel != null && tel.irOk && tel.irRapidFormation && tel.irFormingKm <= 22.0 && tel.irMaxCooling20mC <= -10.0 && tel.irFormingTopC <= -22.0;
        // The satellite search radius widens from 32 to 42 km when radar expects rain to reach the
        // city.
        double cityProximityDist = (radar != null && radar.willHitCity) ? 42.0 : 32.0;
        boolean rapidFormingCore = tel != null && tel.irOk && tel.irRapidFormation && tel.irFormingKm <= cityProximityDist && tel.irMaxCooling20mC <= -9.5 && tel.irFormingTopC <= -20.0;
        boolean intenseCityCirrusGrowth = tel != null && tel.irOk && tel.irCityDelta20mC <= -9.5 && tel.irCityTopC <= -20.0;
        boolean approachingCbRadar = radar != null && radar.hasRain && !radar.isMovingAway && "Intensificando".equals(radar.intensityTrend) && radar.closestDistKm <= 30.0 && (radar.willHitCity || radar.closestDistKm <= 18.0) && radar.maxDbz >= 28;

        // Treats a rain cell as decaying when it is not heading for the city, covers under 12% of
        // it, and is leaving or beyond 12 km. Strong satellite growth over the city, or extreme
        // growth within 15 km, overrides this. The flag vetoes most of the levels below.
        boolean farOutboundDecayCell = radar != null && radar.hasRain && !radar.willHitCity && radar.cityRainPct < 12 && (radar.isMovingAway || radar.closestDistKm > 12.0) && !intenseCityCirrusGrowth && !(extremeIrGrowth && tel.irFormingKm <= 15.0);

        // Lightning 10-30 km away counts as a formation signal unless the rain cell is far and leaving.
        boolean distantUndevelopedLightning = lightningOk && tel.lightningCount35km >= 1 && tel.lightningClosestKm > 10.0 && tel.lightningClosestKm <= 30.0 && !farOutboundDecayCell;

        int level = 0; // 0: no formation, 1: forming in the region, 2: forming fast
        // Branches are tried strongest first and the first match wins. Example: a core 30 km away
        // cooling 13°C to a -30°C top is outside the 22 km extreme test but within 32 km for
        // rapidFormingCore. With unstable air and no decaying cell, it meets the second branch and
        // gets level 2.
        if ((extremeIrGrowth || (intenseCityCirrusGrowth && tel.irCityTopC <= -28.0 && tel.irCityDelta20mC <= -12.0)) && nearbyConvectiveFingerprint && !farOutboundDecayCell) level = 2;
        else if ((rapidFormingCore && tel.irMaxCooling20mC <= -12.0 && tel.irFormingTopC <= -28.0 && (latentUnstableAir || barometricTrigger || approachingCbRadar || cbAircraftSig || distantUndevelopedLightning)) && !farOutboundDecayCell) level = 2;
        else if (approachingCbRadar && radar.maxDbz >= 35 && (radar.willHitCity || radar.closestDistKm <= 18.0) && (latentUnstableAir || barometricTrigger || rapidFormingCore || intenseCityCirrusGrowth || distantUndevelopedLightning || cbAircraftSig)) level = 2;
        else if ((rapidFormingCore || intenseCityCirrusGrowth) && nearbyConvectiveFingerprint && !farOutboundDecayCell) level = 1;
        else if (approachingCbRadar && (latentUnstableAir || barometricTrigger || cbAircraftSig || distantUndevelopedLightning)) level = 1;
        else if (cbAircraftSig && (latentUnstableAir || barometricTrigger || distantUndevelopedLightning) && !farOutboundDecayCell && !(radar != null && radar.hasRain && !radar.willHitCity && !(radar.closestDistKm <= 15.0))) level = 1;
        // When no branch matched, nothing is written beyond the reset.
        if (level == 0) return;

        List<String> drivers = new ArrayList<>();
        // At most one satellite driver is listed, and a forming core takes precedence over growth
        // over the city. The time window is shown as at least 10 minutes.
        if (rapidFormingCore || extremeIrGrowth) {
            double distC = tel.irFormingKm;
            // Cores under 5 km away, or reported in the over-city direction, are described as over
            // the city instead of by distance and direction.
            String distS = (distC < 5.0) ? "sobre a cidade" : ("sobre a cidade".equals(tel.irFormingDir) ? "sobre a cidade" : String.format(LOCALE_BR, "a %.0f km a %s", tel.irFormingKm, tel.irFormingDir));
            drivers.add(String.format(LOCALE_BR, "nuvem subindo rápido no satélite GOES-19 (%s, esfriou %.0f°C em %d min, topo em %.0f°C)", distS, Math.abs(tel.irMaxCooling20mC), Math.max(10, tel.irDeltaWindowMin), tel.irFormingTopC));
        } else if (intenseCityCirrusGrowth) {
            drivers.add(String.format(LOCALE_BR, "nuvem crescendo sobre a cidade no satélite GOES-19 (esfriou %.0f°C em %d min, topo em %.0f°C)", Math.abs(tel.irCityDelta20mC), Math.max(10, tel.irDeltaWindowMin), tel.irCityTopC));
        }
        // The arrival time is appended only when radar expects a hit with a positive ETA.
        if (approachingCbRadar) drivers.add(String.format(LOCALE_BR, "núcleo ganhando força no radar (%d dBZ a %.0f km a %s%s)", radar.maxDbz, radar.closestDistKm, radar.closestDir, (radar.willHitCity && radar.etaMinutes > 0) ? ", chegada em ~" + radar.etaMinutes + " min" : ""));
        if (distantUndevelopedLightning) drivers.add(String.format(LOCALE_BR, "primeiros raios reais a %.0f km a %s", tel.lightningClosestKm, tel.lightningClosestDir));
        if (cbAircraftSig) drivers.add(String.format(LOCALE_BR, "nuvem Cumulonimbus (CB) avistada pelo aeroporto %s (%.0f km)", metar.icao, metar.distKm));
        // Instability and the pressure drop are alternatives in the text: the pressure driver
        // appears only when the air was not flagged unstable.
        if (latentUnstableAir) drivers.add(String.format(LOCALE_BR, "ar abafado e instável (CAPE %.0f J/kg, orvalho %.1f°C)", data.cape, data.dewPoint));
        else if (barometricTrigger) drivers.add(String.format(LOCALE_BR, "queda de pressão atmosférica (%+.1f hPa em 3h)", data.pressureTrend3h));

        // The joined drivers are reused in the summary, the speech text and possibly the risk
        // text.
        String driverList = String.join(" + ", drivers);
        data.stormForming = true;
        data.stormFormingLevel = level;
        data.stormFormingTitle = (level >= 2) ? "⛈️ TEMPESTADE SE FORMANDO RÁPIDO!" : "⛈️ ATENÇÃO: TEMPESTADE SE FORMANDO NA REGIÃO";
        data.stormFormingSummary = ((level >= 2) ? "Ainda sem temporal direto no solo da cidade, mas sensores reais confirmam formação acelerada: " : "Sinais físicos reais indicam desenvolvimento de nuvem de tempestade nas proximidades: ") + driverList + ". Fique atento aos próximos 20 a 45 minutos!";
        data.stormFormingSpeech = (level >= 2 ? "Atenção especial: tempestade se formando rápido agora! " : "Atenção: há sinais reais de tempestade se formando na região. ") + driverList + ".";

        // A "no storm/no rain now" text is replaced by the nearby METAR weather, under the same
        // distance and age limits as above, or by a dry-ground phrase. Any other text loses
        // everything from its first " (" onward; for example "Nublado (90%)" becomes "Nublado".
        String baseCond = (data.conditionText != null) ? data.conditionText : "Nublado";
        if (baseCond.startsWith("Sem tempestade agora") || baseCond.startsWith("Sem chuva agora")) {
            baseCond = (metar != null && metar.distKm <= 35.0 && metar.obsAgeMin <= 70 && metar.wxPt != null && !metar.wxPt.isEmpty()) ? metar.wxPt : "Tempo seco no solo";
        } else {
            int p = baseCond.indexOf(" (");
            if (p > 0) baseCond = baseCond.substring(0, p).trim();
        }
        data.conditionText = (level >= 2) ? "⛈️ TEMPESTADE SE FORMANDO RÁPIDO! (" + baseCond + ")" : "⛈️ Tempestade se formando na região (" + baseCond + ")";
        // The risk text is overwritten only when it currently starts with "Sem raios", so any
        // other existing risk text is kept.
        if (data.stormRiskText != null && data.stormRiskText.startsWith("Sem raios")) {
            data.stormRiskText = ((level >= 2) ? "ALTO — Tempestade se formando rápido agora (" : "MODERADO A ALTO — Tempestade em formação (") + driverList + ")";
        }
        // One note is appended for each call that reaches a nonzero level.
        if (fusionNotes != null) { fusionNotes.add("Formação de tempestade confirmada por cruzamento de sensores reais"); }
    }

    /**
     * Scores the share of active models in the best group, subtracts stepped penalties for rain
     * and temperature spread, then clamps to 35–95. Example: 3 of 4 models gives 75, and a rain
     * proxy of 16 subtracts 15 to give 60. A temperature proxy of 2 costs nothing. Since 3 ≥ 4−1
     * and rain ≥ 15, the result is "Moderada (60% …)". A count of zero or less returns before any
     * division.
     */
    private static String computeHonestConfidence(int bestCount, int activeNumericModels, double rainMapeProxy, double tempMapeProxy) {
        if (activeNumericModels <= 0) return "Indisponível";
        int baseScore = (int) Math.round((double) bestCount / activeNumericModels * 100.0);
        if (rainMapeProxy >= 30.0) baseScore -= 25;
        else if (rainMapeProxy >= 15.0) baseScore -= 15;
        else if (rainMapeProxy >= 7.0) baseScore -= 7;
        if (tempMapeProxy >= 5.0) baseScore -= 12;
        else if (tempMapeProxy >= 3.0) baseScore -= 6;
        baseScore = Math.max(35, Math.min(95, baseScore));
        // Labels are checked in order: full agreement with low spread is Alta, near agreement with
        // high spread is Moderada, other near agreement is Boa, and everything else is Baixa.
        if (bestCount == activeNumericModels && rainMapeProxy < 10.0 && tempMapeProxy < 3.5) return String.format(LOCALE_BR, "Alta (%d%% — %d de %d modelos alinhados)", baseScore, bestCount, activeNumericModels);
        if (bestCount >= activeNumericModels - 1 && (rainMapeProxy >= 15.0 || tempMapeProxy >= 4.0)) return String.format(LOCALE_BR, "Moderada (%d%% — consenso %d/%d, mas alta divergência de volume/temperatura)", baseScore, bestCount, activeNumericModels);
        if (bestCount >= activeNumericModels - 1) return String.format(LOCALE_BR, "Boa (%d%% — %d de %d modelos)", baseScore, bestCount, activeNumericModels);
        return String.format(LOCALE_BR, "Baixa (%d%% — modelos divididos %d de %d)", baseScore, bestCount, activeNumericModels);
    }

    /**
     * Returns null on any exception, on a response that is empty or not a JSON array, when no
     * entry qualified, or when the chosen station is over 180 km away. tzOffSec only affects the
     * formatted local time.
     */
    public static MetarReport fetchNearestMetar(double lat, double lon, int tzOffSec) {
        try {
            // Caixa de ±1,5° em torno do ponto consultado
            double south = lat - 1.5, west = lon - 1.5, north = lat + 1.5, east = lon + 1.5;
            // Locale.US keeps dots as decimal separators in the query; pt-BR formatting would turn
            // them into commas.
            String url = String.format(Locale.US, "https://aviationweather.gov/api/data/metar?bbox=%.3f,%.3f,%.3f,%.3f&format=json", south, west, north, east);
            String raw = httpGet(url);
            if (raw == null || raw.trim().isEmpty() || !raw.trim().startsWith("[")) return null;
            JSONArray arr = new JSONArray(raw.trim());
            
            // Large sentinels make the first usable entry the best. bestDist is kept separately
            // because the score includes the age penalty.
            double bestScore = 999999.0;
            double bestDist = 99999.0;
            JSONObject bestObj = null;
            long nowSec = System.currentTimeMillis() / 1000L;

            for (int i = 0; i < arr.length(); i++) {
                JSONObject obs = arr.optJSONObject(i);
                // Entries without temperature or coordinates are skipped.
                if (obs == null || obs.isNull("temp") || obs.isNull("lat") || obs.isNull("lon")) continue;
                double d = haversineKm(lat, lon, obs.optDouble("lat", 0.0), obs.optDouble("lon", 0.0));
                long ot = obs.optLong("obsTime", 0);
                // A missing observation time is scored as 180 minutes old, which adds a 135 km
                // penalty.
                long ageM = ot > 0 ? Math.max(0L, (nowSec - ot) / 60L) : 180L;
                
                // Score: distância em km + penalidade para observações com mais de 1,5h de idade
                double score = d + (ageM > 90 ? (ageM - 90) * 1.5 : 0.0);
                // Example: a station 20 km away observed 120 minutes ago scores 20 + 30 × 1.5 =
                // 65. It loses to one 50 km away observed 30 minutes ago, which scores 50. Ties
                // keep the earlier entry.
                if (score < bestScore) { 
                    bestScore = score; 
                    bestDist = d; 
                    bestObj = obs; 
                }
            }
            
            // The distance cutoff applies to raw distance, not to the penalised score.
            if (bestObj == null || bestDist > 180.0) return null;
            
            MetarReport rep = new MetarReport();
            rep.icao = bestObj.optString("icaoId", "");
            rep.stationName = bestObj.optString("name", rep.icao);
            rep.distKm = bestDist;
            rep.tempC = bestObj.optDouble("temp", 0.0);
            rep.dewPointC = bestObj.isNull("dewp") ? Double.NaN : bestObj.optDouble("dewp", 0.0);
            rep.pressureHpa = bestObj.isNull("altim") ? Double.NaN : bestObj.optDouble("altim", 0.0);
            // METAR wind is in knots, converted at 1 knot = 1.852 km/h; absent wind or gust counts
            // as zero.
            rep.windKmh = (bestObj.isNull("wspd") ? 0.0 : bestObj.optDouble("wspd", 0.0)) * 1.852; 
            rep.gustKmh = (bestObj.isNull("wgst") ? 0.0 : bestObj.optDouble("wgst", 0.0)) * 1.852; 
            rep.rawOb = bestObj.optString("rawOb", "");
            rep.obsEpochSec = bestObj.optLong("obsTime", 0);
            // 999 marks an unknown time. It fails every age limit here and in
            // evaluateStormFormation, and it also hides the age in the summary, which is shown
            // only under 600 minutes.
            rep.obsAgeMin = rep.obsEpochSec > 0 ? Math.max(0L, (nowSec - rep.obsEpochSec) / 60L) : 999L;
            rep.obsTimeLocal = rep.obsEpochSec > 0 ? formatEpochInOffset(rep.obsEpochSec, tzOffSec) : "--:--";
            rep.wxPt = translateMetarWx(bestObj.optString("wxString", ""), bestObj.optString("cover", ""), rep.rawOb);
            
            // Reliability tiers: within 30 km and 75 minutes, then within 70 km and 95 minutes,
            // otherwise distant or old.
            if (rep.distKm <= 30.0 && rep.obsAgeMin <= 75) { rep.reliabilityNote = "Alta confiabilidade local"; } 
                else if (rep.distKm <= 70.0 && rep.obsAgeMin <= 95) { rep.reliabilityNote = "Referência regional"; } 
                else { rep.reliabilityNote = "Referência distante/antiga (aeroporto local fechado ou fora do ar)"; }
            
            // Built last because it reads every field set above, including reliabilityNote.
            rep.summaryText = buildMetarSummary(rep);
            return rep;
        } catch (Exception e) { 
            return null; 
        }
    }

    /**
     * Formats a multi-line Portuguese summary from a filled report. NaN dew point and pressure are
     * left out, and gusts appear only when more than 2 km/h above the mean wind.
     */
    public static String buildMetarSummary(MetarReport r) {
        StringBuilder sb = new StringBuilder();
        String hr = (r.obsAgeMin < 600) ? String.format(LOCALE_BR, " (há %d min)", r.obsAgeMin) : "";
        sb.append(String.format(LOCALE_BR, "Estação %s (%s) a %.0f km — medição real às %s%s:\n", r.icao, r.stationName, r.distKm, r.obsTimeLocal, hr));
        sb.append(String.format(LOCALE_BR, "• Temperatura real: %.0f°C", r.tempC));
        if (!Double.isNaN(r.dewPointC)) sb.append(String.format(LOCALE_BR, " | Ponto de Orvalho: %.0f°C", r.dewPointC));
        if (!Double.isNaN(r.pressureHpa)) sb.append(String.format(LOCALE_BR, " | Pressão (QNH): %.0f hPa", r.pressureHpa));
        sb.append("\n• Condição observada: ").append(r.wxPt);
        sb.append(String.format(LOCALE_BR, " | Vento: %.0f km/h", r.windKmh));
        if (r.gustKmh > r.windKmh + 2.0) sb.append(String.format(LOCALE_BR, " (rajadas %.0f km/h)", r.gustKmh));
        if (r.reliabilityNote != null && !r.reliabilityNote.isEmpty()) sb.append("\n• Precisão da estação: ").append(r.reliabilityNote);
        return sb.toString();
    }

    /**
     * Maps METAR present-weather codes to Portuguese labels joined with " / "; for example,
     * "+TSRA" gives "Trovoada / Chuva forte". Vicinity forms take precedence over plain thunder
     * and showers. Intensity comes from the sign at the start of the whole string. A CB cloud
     * group in the raw report adds a storm-cloud label unless NSC also appears.
     */
    private static String translateMetarWx(String wxString, String cover, String rawOb) {
        String wx = (wxString == null) ? "" : wxString.trim().toUpperCase(Locale.ROOT);
        String raw = (rawOb == null) ? "" : rawOb.trim().toUpperCase(Locale.ROOT);
        List<String> parts = new ArrayList<>();
        
        if (!wx.isEmpty()) {
            if (wx.contains("VCTS")) parts.add("Trovoada nas proximidades");
            else if (wx.contains("TS")) parts.add("Trovoada");
            if (wx.contains("GR") || wx.contains("GS")) parts.add("Granizo");
            if (wx.contains("VCSH")) parts.add("Chuva nas proximidades");
            else if (wx.contains("SH")) parts.add("Pancadas");
            if (wx.contains("RA")) parts.add(wx.startsWith("+") ? "Chuva forte" : (wx.startsWith("-") ? "Chuva fraca" : "Chuva"));
            if (wx.contains("DZ")) parts.add("Garoa");
            if (wx.contains("FG")) parts.add("Nevoeiro");
            if (wx.contains("BR")) parts.add("Névoa úmida");
            if (wx.contains("HZ")) parts.add("Névoa seca");
        }
        
        // Only a cloud group such as BKN030CB (or ///CB from an automatic station) counts, so a
        // CB inside a station identifier such as SBCB does not.
        if (raw.matches("(.*\\s)?(FEW|SCT|BKN|OVC|VV|///)(\\d{3}|///)CB\\b.*") && !raw.contains("NSC")) parts.add("Nuvem de tempestade (CB)");
        if (!parts.isEmpty()) return String.join(" / ", parts);
        // Codes that are present but unrecognised are shown raw; sky cover decides only when there
        // is no weather string at all.
        if (!wx.isEmpty()) return "Tempo: " + wx;
        
        String c = (cover == null) ? "" : cover.trim().toUpperCase(Locale.ROOT);
        switch (c) { 
            case "SKC": case "CLR": case "CAVOK": return "Céu limpo / boa visibilidade"; 
            case "FEW": return "Poucas nuvens"; 
            case "SCT": return "Nuvens dispersas"; 
            case "BKN": return "Nublado"; 
            case "OVC": return "Céu encoberto"; 
            // Unknown cover codes pass through unchanged, and an empty cover reads as a normal
            // observation.
            default: return c.isEmpty() ? "Observação normal" : c; 
        }
    }

    /*
     * Builds a live weather-radar report for a point on the map from the most recent RainViewer frame,
     * covering a disk of about 100 km. scanRadar reads the frame list, turns latitude and longitude
     * into Web Mercator pixels at zoom 7, and fetches the tiles around the city as one mosaic. It then
     * measures rain statistics around the city centre. When rain is present it also compares an
     * earlier frame to estimate trend, speed and direction, and whether the rain will reach the city.
     * All of this goes into a RadarReport with Portuguese summary strings.
     */

    /**
     * Mosaico radar montado localmente e pronto para análise espacial.
     *
     * Holds the stitched tile image that analyzeMosaic consumes, with pixels stored as width ×
     * height ints, and the count of tiles loaded.
     */
    private static class MosaicResult {
        /**
         * Row-major ARGB pixels, width * height long; slots for tiles that failed stay 0, and
         * their zero alpha makes pixelToDbz reject them as no echo.
         */
        int[] pixels;
        int width;
        int height;
        /**
         * Number of tiles actually retrieved and drawn; zero means the mosaic holds no radar data,
         * which makes the current-frame scan fail and skips the past-frame comparison.
         */
        int tilesOk;
    }

    // ============================================================
    // Radar ao vivo via RainViewer — disco de 100 km, 360°
    // ============================================================
    public static RadarReport scanRadar(double latitude, double longitude, String cityName) throws Exception {
        // The org.json getters below throw if "radar" or "past" is missing, so a malformed index
        // ends the scan with an exception.
        String tsJson = httpGet("https://api.rainviewer.com/public/weather-maps.json");
        JSONObject root = new JSONObject(tsJson);
        // Falls back to the default tile host when the index omits it; tile requests are built
        // from this host plus each frame's path.
        String host = root.optString("host", "https://tilecache.rainviewer.com");
        JSONObject radar = root.getJSONObject("radar");
        JSONArray past = radar.getJSONArray("past");
        if (past.length() == 0) throw new Exception("Sem quadros de radar disponíveis.");

        // The last entry of "past" is taken as the newest frame.
        JSONObject frame = past.getJSONObject(past.length() - 1);
        String tilePath = frame.getString("path");
        // A missing timestamp is replaced by the current time, which then also serves as the
        // reference for the age of the earlier frame.
        long frameTimeSec = frame.optLong("time", System.currentTimeMillis() / 1000L);
        // The clock label uses the device's default time zone and locale.
        String frameTimeStr = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(frameTimeSec * 1000L));

        // Sem quadro com 15 min de diferença, fica o mais antigo da lista
        JSONObject frame2 = null;
        // Walks backwards from the second-newest frame and stops at the first one at least 900 s
        // (15 min) older than the newest.
        if (past.length() >= 2) {
            for (int i = past.length() - 2; i >= 0; i--) {
                frame2 = past.getJSONObject(i);
                long diff = frameTimeSec - frame2.optLong("time", frameTimeSec);
                if (diff >= 900L) break;
            }
        }

        // Zoom 7 gives 128 tiles per axis, so the world is 128 × 256 = 32768 pixels wide.
        double scale = Math.pow(2.0, RADAR_ZOOM);

        // Example: longitude -46.6 gives (133.4 / 360) × 32768 ≈ 12142.4 world pixels.
        double worldX = ((longitude + 180.0) / 360.0) * scale * TILE_SIZE;
        double latRad = Math.toRadians(latitude);
        // Standard Web Mercator y, measured from the top edge, so northern latitudes give smaller
        // values.
        double worldY = ((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0) * scale * TILE_SIZE;

        // 156543.03392 m is the Web Mercator ground size of one pixel at zoom 0 on the equator. It
        // shrinks with cos(latitude) and halves with each zoom level; at the equator and zoom 7 it
        // is about 1223 m per pixel.
        double mPerPx = (156543.03392 * Math.cos(latRad)) / scale;
        double kmPerPx = mPerPx / 1000.0;

        // Raio 100 km (Varredura ao redor dos 360 graus)
        int radiusPx = Math.max(10, (int) Math.ceil(100.0 / kmPerPx));
        // At the equator the radius is ceil(100 / 1.223) = 82 px, giving a box 164 px wide around
        // the city. The lower bound of 10 px keeps the box from collapsing when kmPerPx grows
        // large.
        int leftWorldX = (int) Math.floor(worldX - radiusPx);
        int rightWorldX = (int) Math.floor(worldX + radiusPx);
        int topWorldY = (int) Math.floor(worldY - radiusPx);
        int bottomWorldY = (int) Math.floor(worldY + radiusPx);

        // floorDiv keeps negative pixel edges on the correct tile (-10 maps to tile -1, not 0).
        // Example: edges 12060 and 12224 both fall in tile column 47, so one column is fetched.
        int minTx = Math.floorDiv(leftWorldX, TILE_SIZE);
        int maxTx = Math.floorDiv(rightWorldX, TILE_SIZE);
        int minTy = Math.floorDiv(topWorldY, TILE_SIZE);
        int maxTy = Math.floorDiv(bottomWorldY, TILE_SIZE);

        int tilesPerSide = (int) scale;
        int maxTileIndex = (1 << RADAR_ZOOM) - 1;
        // Only the row range is clamped to 0..127. Column indices are left as computed, and
        // tilesPerSide is handed to the mosaic fetch together with them.
        if (minTy < 0) minTy = 0;
        if (maxTy > maxTileIndex) maxTy = maxTileIndex;

        // City position inside the mosaic, measured from the top-left of the first tile. In the
        // example this is 12142.4 − 47 × 256 = 110.4 px.
        double centerXLocal = worldX - (minTx * TILE_SIZE);
        double centerYLocal = worldY - (minTy * TILE_SIZE);

        // The same tile range and centre are reused for the earlier frame, so both mosaics line up
        // pixel for pixel.
        MosaicResult currentMosaic = fetchRadarMosaic(host, tilePath, minTx, maxTx, minTy, maxTy, tilesPerSide);
        if (currentMosaic.tilesOk == 0) {
            throw new Exception("Não foi possível baixar os blocos do radar.");
        }

        ScanStats currentStats = analyzeMosaic(currentMosaic.pixels, currentMosaic.width, currentMosaic.height, centerXLocal, centerYLocal, kmPerPx);

        // Starts true from the current frame alone when any threshold is met: city rain ≥ 15 %, a
        // peak ≥ 35 dBZ, or coverage ≥ 8 %. It is later also set true if the earlier frame shows
        // rain.
        boolean confirmedInTwoFrames = currentStats.cityRainPct >= 15 || currentStats.maxDbz >= 35 || currentStats.coveragePct >= 8;

        String movementText = "Estável";
        String intensityTrend = "Estável";
        boolean isApproaching = false;
        boolean isMovingAway = false;
        boolean willHitCity = false;
        int projectedHitDbz = 0;
        int etaMin = 0;
        double speedKmh = 0.0;

        // Motion analysis needs an earlier frame and rain now; otherwise movement and trend stay
        // "Estável" and every approach flag stays false.
        if (frame2 != null && currentStats.hasRain) {
            try {
                long frame2TimeSec = frame2.optLong("time", frameTimeSec);
                double deltaHours = (frameTimeSec - frame2TimeSec) / 3600.0;
                // Frames are compared only when they are about 4.8 to 60 minutes apart. An
                // oldest-frame fallback older than one hour therefore skips the comparison.
                if (deltaHours >= 0.08 && deltaHours <= 1.0) {
                    MosaicResult pastMosaic = fetchRadarMosaic(host, frame2.getString("path"), minTx, maxTx, minTy, maxTy, tilesPerSide);
                    if (pastMosaic.tilesOk > 0) {
                        ScanStats pastStats = analyzeMosaic(pastMosaic.pixels, pastMosaic.width, pastMosaic.height, centerXLocal, centerYLocal, kmPerPx);
                        if (pastStats.hasRain) confirmedInTwoFrames = true;

                        // Set before the comparison, so when the earlier frame had no rain the
                        // trend stays "Intensificando".
                        intensityTrend = "Intensificando";
                        if (pastStats.hasRain) {
                            if (currentStats.maxDbz >= pastStats.maxDbz + 5 ||
                                (currentStats.meanRainDbz >= pastStats.meanRainDbz + 2.5 && currentStats.rainPixelCount > pastStats.rainPixelCount * 1.15)) {
                                intensityTrend = "Intensificando";
                            } else if (currentStats.maxDbz <= pastStats.maxDbz - 5 ||
                                      (currentStats.meanRainDbz <= pastStats.meanRainDbz - 2.5 && currentStats.rainPixelCount < pastStats.rainPixelCount * 0.85)) {
                                intensityTrend = "Enfraquecendo";
                            } else {
                                intensityTrend = "Estável";
                            }
                        } else {
                            movementText = "Formando-se agora na região!";
                        }

                        // The branch below also covers speed, direction, ETA and projected
                        // intensity; each result decides whether movementText is rewritten.
                        if (!pastStats.hasRain) {
                            // Chuva nova: sem deslocamento mensurável, só a distância até a cidade conta
                            if (currentStats.closestDistKm <= 12.0) {
                                isApproaching = true;
                                willHitCity = currentStats.cityRainPct >= 10 || currentStats.closestDistKm <= 6.0;
                            }
                        } else {
                            try {
                                double vx;
                                double vy;
                                // A null result means no flow vector, and the centroid shift
                                // between the two frames is used instead. Velocity is in km/h
                                // along the mosaic's km axes.
                                double[] opticalFlow = estimateOpticalFlowKmH(pastStats, currentStats, deltaHours);
                                if (opticalFlow != null) {
                                    vx = opticalFlow[0];
                                    vy = opticalFlow[1];
                                } else {
                                    // Sem fluxo óptico: deslocamento do centroide entre os dois quadros
                                    boolean closeRadialApproach = currentStats.localRainCount >= 6 && pastStats.localRainCount >= 4;
                                    // The local centroid is used only when both frames have enough
                                    // nearby rain pixels (6 now, 4 before); otherwise whole-disk
                                    // centroids are compared.
                                    double currentPointX = closeRadialApproach ? currentStats.localCentroidXKm : currentStats.centroidXKm;
                                    double currentPointY = closeRadialApproach ? currentStats.localCentroidYKm : currentStats.centroidYKm;
                                    double pastPointX = closeRadialApproach ? pastStats.localCentroidXKm : pastStats.centroidXKm;
                                    double pastPointY = closeRadialApproach ? pastStats.localCentroidYKm : pastStats.centroidYKm;

                                    // Example: the centroid moves 5 km east over 0.25 h, giving vx
                                    // = 20 km/h.
                                    vx = (currentPointX - pastPointX) / deltaHours;
                                    vy = (currentPointY - pastPointY) / deltaHours;
                                }
                                double speed = Math.hypot(vx, vy);
                                speedKmh = speed;

                                // Speeds above 110 km/h are treated as cells forming or changing
                                // rather than moving. In that case only rain already over ≥ 12 %
                                // of the city counts as a hit.
                                if (speed > 110) {
                                    movementText = "Células isoladas se formando/mudando na região";
                                    if (currentStats.cityRainPct >= 12) {
                                        isApproaching = true;
                                        willHitCity = true;
                                    } else {
                                        isApproaching = false;
                                        willHitCity = false;
                                    }
                                } else if (speed < 4.5) {
                                    // Below 4.5 km/h the rain is treated as stationary. It counts
                                    // as hitting only if it already covers ≥ 10 % of the city or
                                    // lies within 6 km.
                                    movementText = "Praticamente estacionária";
                                    if (currentStats.cityRainPct >= 10 || currentStats.closestDistKm <= 6.0) {
                                        willHitCity = true;
                                        isApproaching = true;
                                    }
                                } else {
                                    String dirName = bearingToPt(vx, vy);
                                    // Result read as [cells that reach the city, arrival in
                                    // minutes, projected dBZ]; 7.0 and 90.0 are passed through as
                                    // given.
                                    int[] advection = projectAdvectionHit(currentStats, vx, vy, 7.0, 90.0);
                                    int hitCells = advection[0];
                                    int advectionEta = advection[1];
                                    int advectionDbz = advection[2];

                                    if (currentStats.cityRainPct >= 12) {
                                        isApproaching = true;
                                        willHitCity = true;
                                        projectedHitDbz = Math.max(currentStats.cityMaxDbz, advectionDbz);
                                        movementText = String.format(LOCALE_BR, "Sobre a cidade (deslocamento rumo %s a ~%.0f km/h | %s)", dirName, speed, intensityTrend);
                                    } else if (hitCells >= 4 && advectionEta > 0 && advectionEta <= 90) {
                                        // A route counts only with at least 4 arriving cells and
                                        // an ETA between 1 and 90 minutes; etaMin is set only
                                        // here.
                                        isApproaching = true;
                                        willHitCity = true;
                                        projectedHitDbz = advectionDbz;
                                        etaMin = advectionEta;
                                        movementText = String.format(LOCALE_BR, "EM ROTA PARA A CIDADE a ~%.0f km/h (rumo %s, chegada prevista em ~%d min | %s)", speed, dirName, etaMin, intensityTrend);
                                    } else {
                                        // Rain is neither over the city nor on route, so the sign
                                        // of the velocity component toward the city decides
                                        // between moving away and passing beside.
                                        boolean closeRadialApproach = currentStats.localRainCount >= 6;
                                        double radialX = closeRadialApproach ? currentStats.localCentroidXKm : currentStats.centroidXKm;
                                        double radialY = closeRadialApproach ? currentStats.localCentroidYKm : currentStats.centroidYKm;
                                        double norm = Math.hypot(radialX, radialY);
                                        double radialSpeed = speed;
                                        // The component is the dot product of velocity with the
                                        // unit vector from the centroid back to the origin.
                                        // Example: centroid (20, 0) and v = (10, 0) give −10 km/h,
                                        // which counts as moving away. With norm ≤ 1 km,
                                        // radialSpeed stays the positive speed and the result is
                                        // "passing beside".
                                        if (norm > 1.0) {
                                            radialSpeed = vx * (-radialX / norm) + vy * (-radialY / norm);
                                        }

                                        if (radialSpeed <= -5.0) {
                                            isMovingAway = true;
                                            movementText = String.format(LOCALE_BR, "Se afastando (rumo %s a ~%.0f km/h | %s)", dirName, speed, intensityTrend);
                                        } else {
                                            isMovingAway = false;
                                            movementText = String.format(LOCALE_BR, "Passando ao lado — fora da rota da cidade (rumo %s a ~%.0f km/h | %s)", dirName, speed, intensityTrend);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Resets only the approach fields. movementText, speedKmh and
                                // intensityTrend keep whatever was set before the failure.
                                isApproaching = false;
                                isMovingAway = false;
                                willHitCity = false;
                                projectedHitDbz = 0;
                                etaMin = 0;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while fetching or analysing the earlier frame leaves the
                // current-frame results untouched and only resets the trend.
                intensityTrend = "Estável";
            }
        }

        RadarReport report = new RadarReport();
        report.hasRain = currentStats.hasRain;
        report.maxLevel = currentStats.maxLevel;
        report.maxDbz = currentStats.maxDbz;
        // Both rain-rate estimates come from peak reflectivity through dbzToRainRateMmH, not from
        // measured rainfall.
        report.estRainRateMmH = dbzToRainRateMmH(currentStats.maxDbz);

        report.closestDistKm = currentStats.closestDistKm;
        report.closestDir = currentStats.closestDir;
        report.closestIntensity = intensityLabel(currentStats.closestLevel);

        report.strongestDistKm = currentStats.strongestDistKm;
        report.strongestDir = currentStats.strongestDir;
        report.strongestIntensity = intensityLabel(currentStats.maxLevel);

        // ---- Núcleos convectivos / risco de raios estimado por refletividade de radar ----
        report.hasLightningCore = currentStats.hasLightningCore;
        report.lightningDistKm = currentStats.lightningDistKm;
        report.lightningDir = currentStats.lightningDir;
        report.lightningDbz = currentStats.lightningDbz;
        report.lightningRainRateMmH = dbzToRainRateMmH(currentStats.lightningDbz);

        report.movementText = movementText;
        report.intensityTrend = intensityTrend;
        report.coveragePct = currentStats.coveragePct;

        report.cityRainPct = currentStats.cityRainPct;
        report.cityMaxDbz = currentStats.cityMaxDbz;

        report.isApproaching = isApproaching;
        report.isMovingAway = isMovingAway;
        report.willHitCity = willHitCity;
        report.projectedHitDbz = projectedHitDbz;
        report.etaMinutes = etaMin;
        report.speedKmh = speedKmh;

        report.confirmedInTwoFrames = confirmedInTwoFrames;
        report.tilesScanned = currentMosaic.tilesOk;
        report.frameEpochSec = frameTimeSec;
        report.frameTime = frameTimeStr;

        // ---- Resumo dos NÚCLEOS CONVECTIVOS / RAIOS estimados por radar ----
        if (!report.hasLightningCore) {
            // Without a strong core the text is fixed. With one, 15 km separates the close-range
            // alert from the general notice, which also appends movementText.
            report.lightningSummaryText = "ATIVIDADE ELÉTRICA NO RADAR (0 a 100 km): Nenhum núcleo convectivo forte (>= 40 dBZ) detectado num raio de 100 km de " + cityName + " (estimativa por refletividade do radar).";
        } else if (report.lightningDistKm <= 15.0) {
            report.lightningSummaryText = String.format(LOCALE_BR,
                    "ALERTA DE NÚCLEO CONVECTIVO / RISCO DE RAIOS: Núcleo forte (%d dBZ, ~%.0f mm/h) a apenas %.0f km a %s de %s! Alta probabilidade de raios e vento forte — evite áreas abertas!",
                    report.lightningDbz, report.lightningRainRateMmH, report.lightningDistKm, report.lightningDir, cityName);
        } else {
            report.lightningSummaryText = String.format(LOCALE_BR,
                    "ATIVIDADE ELÉTRICA ESTIMADA NO RADAR: Núcleo convectivo forte (>= 40 dBZ — %d dBZ, ~%.0f mm/h) a %.0f km a %s de %s (%s).",
                    report.lightningDbz, report.lightningRainRateMmH, report.lightningDistKm, report.lightningDir, cityName, movementText);
        }

        // With rain, the 12 % city-coverage threshold, the same one used for "over the city" in
        // the motion logic, picks the over-city wording instead of nearest-rain wording.
        if (!report.hasRain) {
            report.summaryText = String.format(LOCALE_BR,
                    "Radar ao vivo (%s, %d bloco(s) 360°): Sem chuva significativa (>= 20 dBZ) num raio de 100 km de %s.",
                    frameTimeStr, report.tilesScanned, cityName);
        } else {
            if (report.cityRainPct >= 12) {
                report.summaryText = String.format(LOCALE_BR,
                        "CHUVA CONFIRMADA EM CIMA DE %s AGORA (%s): %s cobrindo %d%% da área urbana (%d dBZ)! Núcleo mais forte (%s, %d dBZ / ~%.0f mm/h) a %.0f km a %s. Movimento: %s.",
                        cityName.toUpperCase(Locale.ROOT), frameTimeStr, report.closestIntensity, report.cityRainPct, report.cityMaxDbz,
                        report.strongestIntensity, report.maxDbz, report.estRainRateMmH, report.strongestDistKm, report.strongestDir, movementText);
            } else {
                report.summaryText = String.format(LOCALE_BR,
                        "RADAR AO VIVO (%s): %s mais próxima a %.0f km a %s de %s (%s). Núcleo mais forte: %s (%d dBZ, ~%.0f mm/h) a %.0f km a %s. Área com chuva: %d%%.",
                        frameTimeStr, report.closestIntensity, report.closestDistKm, report.closestDir, cityName, movementText,
                        report.strongestIntensity, report.maxDbz, report.estRainRateMmH, report.strongestDistKm, report.strongestDir, report.coveragePct);
            }
        }

        // The ringMax entries map to the 0–15, 15–35, 35–65 and 65–100 km bands in order; a level
        // of 0 means no rain in that band.
        report.ringDetails.add("Raio 0 a 15 km: " + (currentStats.ringMax[0] == 0 ? "Sem chuva" : intensityLabel(currentStats.ringMax[0])));
        report.ringDetails.add("Raio 15 a 35 km: " + (currentStats.ringMax[1] == 0 ? "Sem chuva" : intensityLabel(currentStats.ringMax[1])));
        report.ringDetails.add("Raio 35 a 65 km: " + (currentStats.ringMax[2] == 0 ? "Sem chuva" : intensityLabel(currentStats.ringMax[2])));
        report.ringDetails.add("Raio 65 a 100 km: " + (currentStats.ringMax[3] == 0 ? "Sem chuva" : intensityLabel(currentStats.ringMax[3])));

        return report;
    }

    /*
     * Turns radar tile images into rain statistics around a point, and pairs them with a point
     * forecast read from the Open-Meteo API. fetchRadarMosaic stitches downloaded tiles into one ARGB
     * pixel array. analyzeMosaic maps each pixel to dBZ through pixelToDbz, drops isolated echoes and
     * fills a ScanStats with distances, bearings, rings and centroids measured from the center pixel.
     * Two ScanStats from successive scans on the same grid feed estimateOpticalFlowKmH, and
     * projectAdvectionHit uses the resulting velocity to predict which echoes pass over the center and
     * when. fetchQuickRainNowcast works independently, reading current and 15-minute values from the
     * JSON response.
     */

    /**
     * Resultado do nowcast rápido de chuva para um ponto; ok stays false and numbers stay zero
     * until filled.
     */
    public static class QuickRainNowcast {
        public boolean rainingNow = false;
        /**
         * Set by the first of the first three 15-minute slots with at least 0.25 mm or a weather
         * code of 61 or higher.
         */
        public boolean rainSoon = false;
        public double currentPrecipMm = 0;
        public int currentCode = 0;
        /**
         * Sum of the precipitation in the first three 15-minute slots.
         */
        public double next30MinMm = 0;
        /**
         * Minutes until that slot: 0, 15 or 30. It is also 0 when rainSoon is false, so read it
         * only together with rainSoon.
         */
        public int etaMinutes = 0;
        public double dewPointC = 0;
        public int humidityPct = 0;
        /**
         * Highest CAPE among the first four 15-minute slots.
         */
        public double maxCape = 0;
        /**
         * True once the response had a current block, even if the 15-minute block is absent.
         */
        public boolean ok = false;
        /**
         * The current-conditions branch fills this first; the forecast branch writes it only while
         * it is still empty.
         */
        public String description = "";
    }

    /**
     * Baixa os tiles de radar em paralelo e monta um mosaico único
     * com os pixels de todos os tiles recebidos.
     */
    private static MosaicResult fetchRadarMosaic(String host, String path,
                                                 int minTX, int maxTX,
                                                 int minTY, int maxTY,
                                                 int worldTiles) {
        MosaicResult out = new MosaicResult();
        // Each tile adds 256 pixels; for example, tile columns 10 to 12 give a 768-pixel-wide
        // mosaic.
        out.width = (maxTX - minTX + 1) * TILE_SIZE;
        out.height = (maxTY - minTY + 1) * TILE_SIZE;
        out.pixels = new int[out.width * out.height];

        // Jobs are listed row by row and futures are added in the same order, so index i ties each
        // future back to its tile coordinates in the merge loop.
        List<int[]> jobs = new ArrayList<>();

        for (int ty = minTY; ty <= maxTY; ty++) {
            for (int tx = minTX; tx <= maxTX; tx++) {
                jobs.add(new int[]{tx, ty});
            }
        }

        // At most four downloads run at once, with fewer threads when fewer tiles are needed.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(4, jobs.size()));
        List<Future<Bitmap>> futures = new ArrayList<>();

        for (int[] job : jobs) {
            int tx = job[0];
            int ty = job[1];
            // Wraps the column into 0..worldTiles-1 so a range crossing the map edge still
            // requests an existing column, while tx keeps its unwrapped value for placement; with
            // worldTiles 8, tx -1 requests column 7.
            int safeX = Math.floorMod(tx, worldTiles);
            String url = host + path + "/" + TILE_SIZE + "/" + RADAR_ZOOM + "/" + safeX + "/" + ty + "/2/0_0.png";

            futures.add(pool.submit(() -> {
                try {
                    return httpGetBitmap(url);
                } catch (Exception e) {
                    return null;
                }
            }));
        }

        // One reusable buffer with stride 256. Only the w x h region just read is copied out, so
        // stale pixels from an earlier tile never reach the mosaic.
        int[] tile = new int[TILE_SIZE * TILE_SIZE];

        for (int i = 0; i < jobs.size(); i++) {
            int tx = jobs.get(i)[0];
            int ty = jobs.get(i)[1];
            Bitmap bmp = null;

            try {
                // Blocks until this tile finishes; a failure or interruption leaves bmp null.
                bmp = futures.get(i).get();
            } catch (Exception ignored) {
            }

            if (bmp == null) continue;

            out.tilesOk++;

            // Clamps to the bitmap size so a smaller image is read without going out of bounds.
            int w = Math.min(TILE_SIZE, bmp.getWidth());
            int h = Math.min(TILE_SIZE, bmp.getHeight());

            bmp.getPixels(tile, 0, TILE_SIZE, 0, 0, w, h);
            // Recycled only after getPixels has copied its contents into the buffer.
            bmp.recycle();

            // Offsets use the unwrapped tile indices, so tiles land in the same order as the
            // requested range.
            int ox = (tx - minTX) * TILE_SIZE;
            int oy = (ty - minTY) * TILE_SIZE;

            for (int y = 0; y < h; y++) {
                // Copies one row at a time because the tile stride (256) differs from the mosaic
                // stride (out.width).
                System.arraycopy(
                        tile,
                        y * TILE_SIZE,
                        out.pixels,
                        (oy + y) * out.width + ox,
                        w
                );
            }
        }

        // Releases the pool threads once every result has been collected.
        pool.shutdown();
        return out;
    }

    /**
     * Finds the grid shift that best aligns the previous scan's echoes with the current ones,
     * using a normalized weighted cross-correlation, and converts that shift to km/h. It returns
     * {vx, vy, score}, with y growing down the rows. It returns null when the grids differ in
     * size, when dtHours is 0.05 or less, when the previous scan has fewer than 8 sampled echoes,
     * or when the best score is below 0.25.
     */
    private static double[] estimateOpticalFlowKmH(
            ScanStats prev,
            ScanStats curr,
            double dtHours) {

        if (prev == null || curr == null || prev.cleanDbz == null || curr.cleanDbz == null) {
            return null;
        }

        if (prev.gridW != curr.gridW || prev.gridH != curr.gridH || dtHours <= 0.05) {
            return null;
        }

        int w = prev.gridW;
        int h = prev.gridH;

        // Large rain fields are sampled at every second pixel on both axes, which quarters the
        // work for each candidate shift.
        int step = prev.rainPixelCount > 900 ? 2 : 1;

        List<int[]> features = new ArrayList<>();
        double denom = 0;

        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                int dbz = prev.cleanDbz[y][x];

                if (dbz < 20) continue;

                // Echoes start at 20 dBZ, so weights start at 5 and grow with reflectivity; 35 dBZ
                // gives a weight of 20.
                int weight = Math.max(1, dbz - 15);
                features.add(new int[]{x, y, weight});
                // Sum of squared weights: the previous scan's energy, used to normalize the score.
                denom += weight * weight;
            }
        }

        if (features.size() < 8 || denom <= 0) {
            return null;
        }

        // The same energy for the current scan, sampled with the same step.
        double currentDenom = 0;

        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                int dbz = curr.cleanDbz[y][x];

                if (dbz < 20) continue;

                int weight = Math.max(1, dbz - 15);
                currentDenom += weight * weight;
            }
        }

        if (currentDenom <= 0) {
            return null;
        }

        // Geometric mean of both energies, so two identical fields aligned exactly score 1, as in
        // cosine similarity.
        double normDenom = Math.sqrt(denom * currentDenom);

        // The search radius covers motion up to 105 km/h over dtHours, clamped to 4..45 pixels.
        // For 10 minutes (dt 0.1667) at 1 km per pixel, ceil(17.5) gives 18.
        int maxShiftPx = Math.max(
                4,
                Math.min(45, (int) Math.ceil((105.0 * dtHours) / prev.kmPerPx))
        );

        double bestScore = -1;
        int bestDx = 0;
        int bestDy = 0;

        // Coarse pass over even offsets only, limited to a disk of radius maxShiftPx; on equal
        // scores the first shift found is kept.
        for (int dy = -maxShiftPx; dy <= maxShiftPx; dy += 2) {
            for (int dx = -maxShiftPx; dx <= maxShiftPx; dx += 2) {

                if (dx * dx + dy * dy > maxShiftPx * maxShiftPx) continue;

                double num = 0;

                for (int i = 0; i < features.size(); i++) {
                    int[] f = features.get(i);

                    int x2 = f[0] + dx;
                    int y2 = f[1] + dy;

                    // Shifted points that fall outside the grid or on a non-echo pixel add
                    // nothing.
                    if (x2 < 0 || x2 >= w || y2 < 0 || y2 >= h) continue;

                    int dbz2 = curr.cleanDbz[y2][x2];

                    if (dbz2 < 20) continue;

                    int weight = f[2];
                    int weight2 = Math.max(1, dbz2 - 15);

                    num += weight * weight2;
                }

                double score = num / normDenom;

                if (score > bestScore) {
                    bestScore = score;
                    bestDx = dx;
                    bestDy = dy;
                }
            }
        }

        // Fine pass at unit steps within 2 pixels of the coarse best. It can reach the odd offsets
        // the coarse pass skipped, and it replaces the shift only on a strictly higher score.
        int refineRadius = 2;
        int refinedDx = bestDx;
        int refinedDy = bestDy;

        for (int dy = bestDy - refineRadius; dy <= bestDy + refineRadius; dy++) {
            for (int dx = bestDx - refineRadius; dx <= bestDx + refineRadius; dx++) {

                if (dx * dx + dy * dy > maxShiftPx * maxShiftPx) continue;

                double num = 0;

                for (int i = 0; i < features.size(); i++) {
                    int[] f = features.get(i);

                    int x2 = f[0] + dx;
                    int y2 = f[1] + dy;

                    if (x2 < 0 || x2 >= w || y2 < 0 || y2 >= h) continue;

                    int dbz2 = curr.cleanDbz[y2][x2];

                    if (dbz2 < 20) continue;

                    int weight = f[2];
                    int weight2 = Math.max(1, dbz2 - 15);

                    num += weight * weight2;
                }

                double score = num / normDenom;

                if (score > bestScore) {
                    bestScore = score;
                    refinedDx = dx;
                    refinedDy = dy;
                }
            }
        }

        // A weak match gives no vector rather than an unreliable one.
        if (bestScore < 0.25) return null;

        // Pixel shift times km per pixel, divided by elapsed hours; a shift of 3 pixels at 2 km/px
        // over 0.25 h is 24 km/h.
        double vxKmH = (refinedDx * prev.kmPerPx) / dtHours;
        double vyKmH = (refinedDy * prev.kmPerPx) / dtHours;

        return new double[]{vxKmH, vyKmH, bestScore};
    }

    /**
     * Moves every echo of one scan in a straight line at the given velocity and counts those whose
     * closest approach to the center falls within targetKm during the next horizonMin minutes. It
     * returns {hit cells, minutes to the earliest such approach, highest dBZ among the hits}. The
     * result is all zeros when stats has no grid or the speed is below 3 km/h, and the minutes
     * stay 0 unless at least 4 cells hit.
     */
    private static int[] projectAdvectionHit(
            ScanStats stats,
            double vxKmH,
            double vyKmH,
            double targetKm,
            double horizonMin) {

        if (stats == null || stats.cleanDbz == null) {
            return new int[]{0, 0, 0};
        }

        double speed2 = vxKmH * vxKmH + vyKmH * vyKmH;

        // Movimento muito lento.
        if (speed2 < 3.0 * 3.0) {
            return new int[]{0, 0, 0};
        }

        double horizonH = horizonMin / 60.0;
        double target2 = targetKm * targetKm;

        int hitCells = 0;
        double bestHours = 999.0;
        int bestDbz = 0;

        for (int y = 0; y < stats.gridH; y++) {
            int[] row = stats.cleanDbz[y];

            // Row offset from the center in km, using mosaic coordinates because the grid starts
            // at gridMinY.
            double y0 = (stats.gridMinY + y - stats.cy) * stats.kmPerPx;

            for (int x = 0; x < stats.gridW; x++) {
                int dbz = row[x];

                if (dbz < 20) continue;

                double x0 = (stats.gridMinX + x - stats.cx) * stats.kmPerPx;

                // Instante (em horas) de maior aproximação do eco ao centro.
                double tEnter = -((x0 * vxKmH) + (y0 * vyKmH)) / speed2;

                // Minimizing the distance |p + v t| gives t = -(p·v)/|v|². An echo 20 km west (x0
                // -20, y0 0) moving east at 40 km/h gets t = 0.5 h. A negative t means the echo is
                // already moving away.
                if (tEnter < 0.0 || tEnter > horizonH) continue;

                double px = x0 + (vxKmH * tEnter);
                double py = y0 + (vyKmH * tEnter);

                // Position at that instant; in the example it lands on the center, counts as a hit
                // and gives 30 minutes.
                if ((px * px + py * py) <= target2) {
                    hitCells++;

                    if (tEnter < bestHours) {
                        bestHours = tEnter;
                    }

                    if (dbz > bestDbz) {
                        bestDbz = dbz;
                    }
                }
            }
        }

        int bestMinutes;

        // Fewer than 4 hit cells are treated as noise and yield no arrival time.
        if (hitCells >= 4 && bestHours < 900.0) {
            bestMinutes = Math.max(1, (int) Math.round(bestHours * 60.0));
        } else {
            bestMinutes = 0;
        }

        return new int[]{hitCells, bestMinutes, bestDbz};
    }

    /**
     * Builds ScanStats for the square around (cx, cy) in mosaic pixels, keeping only pixels within
     * 100 km. Each rain pixel must pass a 3x3 neighbor test, and isolated strong pixels are
     * demoted. Survivors go into cleanDbz, which stays 0 elsewhere, and into the counts, ring
     * maxima, nearest, strongest and lightning-core records, and the centroids, all measured in km
     * from the center.
     */
    private static ScanStats analyzeMosaic(
            int[] mosaic,
            int w,
            int h,
            double cx,
            double cy,
            double kmPerPx) {

        ScanStats s = new ScanStats();

        double analysisRadiusKm = 100.0;
        // Window half-width in pixels, at least 10; at 2 km per pixel it is 50.
        double analysisRadiusPx = Math.ceil(analysisRadiusKm / kmPerPx);
        analysisRadiusPx = Math.max(10, analysisRadiusPx);

        // Clamped to the mosaic, so a center near an edge gets a smaller, off-center grid.
        int startX = Math.max(0, (int) Math.floor(cx - analysisRadiusPx));
        int endX = Math.min(w - 1, (int) Math.ceil(cx + analysisRadiusPx));
        int startY = Math.max(0, (int) Math.floor(cy - analysisRadiusPx));
        int endY = Math.min(h - 1, (int) Math.ceil(cy + analysisRadiusPx));

        int localW = endX - startX + 1;
        int localH = endY - startY + 1;

        // Returns a ScanStats with no grid when the window has no pixels inside the mosaic.
        if (localW <= 0 || localH <= 0) return s;

        s.gridMinX = startX;
        s.gridMinY = startY;
        s.gridW = localW;
        s.gridH = localH;
        s.cx = cx;
        s.cy = cy;
        s.kmPerPx = kmPerPx;

        // Java zero-fills the array, so pixels that never pass the cleaning stay 0, below the 20
        // dBZ rain threshold used elsewhere.
        s.cleanDbz = new int[localH][localW];

        int[][] levels = new int[localH][localW];
        int[][] rawDbz = new int[localH][localW];

        // The first pass decodes every pixel once, so the neighbor checks below read precomputed
        // levels; pixels that pixelToDbz rejects get -1 and level 0.
        for (int y = startY; y <= endY; y++) {
            int row = y * w;

            for (int x = startX; x <= endX; x++) {
                int dbz = pixelToDbz(mosaic[row + x]);

                rawDbz[y - startY][x - startX] = dbz;
                levels[y - startY][x - startX] = dbzToLevel(dbz);
            }
        }

        double cleanWeightSum = 0;
        double cleanWeightX = 0;
        double cleanWeightY = 0;

        double coreWeightSum = 0;
        double coreWeightX = 0;
        double coreWeightY = 0;

        double localRainWeightSum = 0;
        double localRainWeightX = 0;
        double localRainWeightY = 0;

        double rainDbzSum = 0;

        int cleanRainCount = 0;
        int coreCount = 0;
        int localRainCount = 0;
        int scanned = 0;

        int cityScanned = 0;
        int cityRain = 0;

        for (int y = startY; y <= endY; y++) {
            for (int x = startX; x <= endX; x++) {

                double dx = x - cx;
                double dy = y - cy;
                double distKm = Math.hypot(dx, dy) * kmPerPx;

                // Corners of the square that lie outside the circle are skipped and not counted as
                // scanned.
                if (distKm > analysisRadiusKm) continue;

                scanned++;

                // The 6 km disk around the center feeds the city coverage and the city maximum.
                if (distKm <= 6.0) cityScanned++;

                int lx = x - startX;
                int ly = y - startY;
                int level = levels[ly][lx];

                if (level <= 0) continue;

                // Critério de "limpeza" sem blur.
                // Para ser chuva, a janela 3x3 (incluindo o próprio pixel) precisa ter pelo menos 4 pixels com chuva.
                // Isso elimina pixels isolados.
                int neighborRain = 0;

                // The window is clipped at grid edges, so border pixels have fewer possible
                // neighbors and are dropped more easily.
                for (int yy = Math.max(0, ly - 1); yy <= Math.min(localH - 1, ly + 1); yy++) {
                    for (int xx = Math.max(0, lx - 1); xx <= Math.min(localW - 1, lx + 1); xx++) {
                        // Counts raw levels rather than cleaned results, so the outcome does not
                        // depend on scan order.
                        if (levels[yy][xx] > 0) neighborRain++;
                    }
                }

                if (neighborRain < 4) continue;

                int dbzFixed = rawDbz[ly][lx];

                // Higiene de núcleo:
                // com menos de 4 px fortes na janela 5x5, o núcleo forte vira moderado.
                if (level >= 3) {
                    int strongNeighbors = 0;

                    for (int yy = Math.max(0, ly - 2); yy <= Math.min(localH - 1, ly + 2); yy++) {
                        for (int xx = Math.max(0, lx - 2); xx <= Math.min(localW - 1, lx + 2); xx++) {
                            if (levels[yy][xx] >= 3) strongNeighbors++;
                        }
                    }

                    // Capping at 39 keeps the dBZ consistent with level 2, whose top value is 39.
                    if (strongNeighbors < 4) {
                        level = 2;

                        if (dbzFixed > 39) dbzFixed = 39;
                    }
                }

                s.cleanDbz[ly][lx] = dbzFixed;

                cleanRainCount++;
                rainDbzSum += dbzFixed;
                s.hasRain = true;

                if (distKm <= 6.0) {
                    cityRain++;

                    if (dbzFixed > s.cityMaxDbz) {
                        s.cityMaxDbz = dbzFixed;
                    }
                }

                double kmX = dx * kmPerPx;
                double kmY = dy * kmPerPx;

                // Same weighting as the flow estimate: dBZ minus 15, at least 1.
                double weight = Math.max(1.0, dbzFixed - 15.0);

                cleanWeightSum += weight;
                cleanWeightX += kmX * weight;
                cleanWeightY += kmY * weight;

                // Centroide local: só ecos até 45 km, com peso ao quadrado.
                if (distKm <= 45.0) {
                    double locWeight = weight * weight;

                    localRainWeightSum += locWeight;
                    localRainWeightX += kmX * locWeight;
                    localRainWeightY += kmY * locWeight;
                    localRainCount++;
                }

                // Núcleos (nível 2+) ponderados pelo quadrado do peso.
                if (level >= 2) {
                    double coreWeight = weight * weight;

                    coreWeightSum += coreWeight;
                    coreWeightX += kmX * coreWeight;
                    coreWeightY += kmY * coreWeight;
                    coreCount++;
                }

                // Rings end at 15, 35 and 65 km, with a fourth ring beyond; ringMax keeps the
                // highest level seen in each.
                int ringIndex;

                if (distKm <= 15) ringIndex = 0;
                else if (distKm <= 35) ringIndex = 1;
                else if (distKm <= 65) ringIndex = 2;
                else ringIndex = 3;

                if (level > s.ringMax[ringIndex]) {
                    s.ringMax[ringIndex] = level;
                }

                // The strict comparison keeps the first pixel found at a given distance.
                if (distKm < s.closestDistKm) {
                    s.closestDistKm = distKm;
                    s.closestLevel = level;
                    s.closestDir = bearingToPt(dx, dy);
                }

                // Ties on dBZ go to the closer pixel, so strongestDir points at the nearest of
                // several equal maxima.
                boolean stronger = dbzFixed > s.maxDbz;
                boolean sameButCloser = dbzFixed == s.maxDbz && distKm < s.strongestDistKm;

                if (stronger || sameButCloser) {
                    s.maxDbz = dbzFixed;
                    s.maxLevel = Math.max(s.maxLevel, level);
                    s.strongestDistKm = distKm;
                    s.strongestDir = bearingToPt(dx, dy);
                }

                // The nearest pixel still at level 3 or higher after demotion stands for the
                // convective core.
                if (level >= 3 && distKm < s.lightningDistKm) {
                    s.hasLightningCore = true;
                    s.lightningDistKm = distKm;
                    s.lightningDir = bearingToPt(dx, dy);
                    s.lightningDbz = dbzFixed;
                }

            }
        }

        // Centroide dos núcleos (nível 2+); sem núcleos suficientes, usa toda a chuva limpa.
        if (coreCount >= 5 && coreWeightSum > 0) {
            s.centroidXKm = coreWeightX / coreWeightSum;
            s.centroidYKm = coreWeightY / coreWeightSum;
        } else if (cleanRainCount > 0 && cleanWeightSum > 0) {
            s.centroidXKm = cleanWeightX / cleanWeightSum;
            s.centroidYKm = cleanWeightY / cleanWeightSum;
        }

        // Centroide de precipitação local ponderada.
        s.localRainCount = localRainCount;

        s.rainPixelCount = cleanRainCount;
        s.meanRainDbz = cleanRainCount > 0 ? rainDbzSum / cleanRainCount : 0;

        if (localRainCount > 0 && localRainWeightSum > 0) {
            s.localCentroidXKm = localRainWeightX / localRainWeightSum;
            s.localCentroidYKm = localRainWeightY / localRainWeightSum;
        }

        // Percent of the scanned pixels in the 100 km disk that hold clean rain; 50 of 200 gives
        // 25.
        s.coveragePct = scanned > 0 ? Math.round((cleanRainCount * 100f) / scanned) : 0;
        s.cityRainPct = cityScanned > 0 ? Math.round((cityRain * 100f) / cityScanned) : 0;

        return s;
    }

    /**
     * Matches the pixel's color to the nearest UB_RGB row by squared RGB distance and returns that
     * row's index, which callers treat as dBZ. It returns -1 when alpha is below 100, or when even
     * the nearest row is more than 900 away in squared distance (30 in straight-line RGB).
     */
    public static int pixelToDbz(int pixel) {
        int alpha = Color.alpha(pixel);

        if (alpha < 100) return -1;

        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);

        int bestDistance = Integer.MAX_VALUE;
        int bestIndex = -1;

        for (int i = 0; i < UB_RGB.length; i++) {
            int dr = r - UB_RGB[i][0];
            int dg = g - UB_RGB[i][1];
            int db = b - UB_RGB[i][2];

            int distance = dr * dr + dg * dg + db * db;

            // An exact color match ends the search early.
            if (distance == 0) {
                return i;
            }

            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = i;
            }
        }

        return bestDistance <= 900 ? bestIndex : -1;
    }

    /**
     * Below 20 is level 0, 20–27 is 1, 28–39 is 2, 40–49 is 3, and 50 or more is 4; the -1 from
     * pixelToDbz maps to 0.
     */
    public static int dbzToLevel(int dbz) {
        if (dbz < 20) return 0;
        if (dbz <= 27) return 1;
        if (dbz <= 39) return 2;
        if (dbz <= 49) return 3;

        return 4;
    }

    /**
     * Solving dBZ = 10·log10(200·R^1.6) for R gives log10 R = (dBZ − 10·log10 200)/16; for 40 dBZ
     * this is 10^1.062, about 11.5 mm/h.
     */
    private static double dbzToRainRateMmH(int dbz) {
        if (dbz < 20) return 0.0;

        // Relação Z-R de Marshall-Palmer (Z = 200 * R^1,6).
        return Math.pow(10.0, (dbz - 23.0103) / 16.0);
    }

    /**
     * Queries Open-Meteo for current conditions and four 15-minute slots at the point, and fills a
     * QuickRainNowcast. Any network or parse failure is swallowed and the fields filled so far are
     * returned; ok stays false if the current block was never read.
     */
    public static QuickRainNowcast fetchQuickRainNowcast(double lat, double lon) {
        QuickRainNowcast out = new QuickRainNowcast();

        try {
            // Locale.US keeps a dot as the decimal separator in the coordinates, whatever the
            // device locale.
            String url = String.format(
                    Locale.US,
                    "https://api.open-meteo.com/v1/forecast"
                            + "?latitude=%.4f&longitude=%.4f"
                            + "&current=precipitation,rain,showers,weather_code,dew_point_2m,relative_humidity_2m"
                            + "&minutely_15=precipitation,weather_code,cape"
                            + "&forecast_minutely_15=4"
                            + "&timezone=auto",
                    lat,
                    lon
            );

            JSONObject j = new JSONObject(httpGet(url));

            JSONObject current = j.optJSONObject("current");

            if (current != null) {
                out.ok = true;

                double p = current.optDouble("precipitation", 0.0);
                double r = current.optDouble("rain", 0.0);
                double sh = current.optDouble("showers", 0.0);
                int code = current.optInt("weather_code", 0);

                out.dewPointC = current.optDouble("dew_point_2m", 0.0);
                out.humidityPct = current.optInt("relative_humidity_2m", 0);

                // Takes the largest of the three amounts rather than their sum.
                out.currentPrecipMm = Math.max(p, Math.max(r, sh));
                out.currentCode = code;

                // Chove agora se a precipitação atual chega a 0,15 mm ou o código WMO é 51 ou mais.
                if (out.currentPrecipMm >= 0.15 || code >= 51) {
                    out.rainingNow = true;
                    // For 2.3 mm the suffix reads " (2,3 mm/h)" in the Brazilian locale.
                    out.description = wmoToPt(code)
                            + (out.currentPrecipMm > 0
                            ? String.format(LOCALE_BR, " (%.1f mm/h)", out.currentPrecipMm)
                            : "");
                }
            }

            JSONObject minutely = j.optJSONObject("minutely_15");

            if (minutely != null) {
                JSONArray precip = minutely.optJSONArray("precipitation");
                JSONArray codes = minutely.optJSONArray("weather_code");
                JSONArray capeArr = minutely.optJSONArray("cape");

                if (capeArr != null) {
                    // Only the first four slots are read.
                    for (int i = 0; i < Math.min(4, capeArr.length()); i++) {
                        double cape = capeArr.optDouble(i, 0.0);

                        if (cape > out.maxCape) {
                            out.maxCape = cape;
                        }
                    }
                }

                if (precip != null) {
                    double acc = 0.0;

                    // Only the first three slots count toward rainSoon and the sum.
                    for (int i = 0; i < Math.min(3, precip.length()); i++) {
                        double p = precip.optDouble(i, 0.0);
                        int code = codes != null ? codes.optInt(i, 0) : 0;

                        if (i <= 2) {
                            acc += p;
                        }

                        // The flag makes only the earliest qualifying slot set the ETA; slot 1
                        // gives 15 minutes.
                        if ((p >= 0.25 || code >= 61) && !out.rainSoon) {
                            out.rainSoon = true;
                            out.etaMinutes = i * 15;

                            if (out.description.isEmpty()) {
                                out.description = wmoToPt(code)
                                        + String.format(LOCALE_BR, " (%.1f mm previstos)", p);
                            }
                        }
                    }

                    out.next30MinMm = acc;
                }
            }

        } catch (Exception ignored) {
        }

        return out;
    }

    /**
     * Maps levels 1 to 4 to display labels; any other value, including 0, reads as no rain.
     */
    private static String intensityLabel(int level) {
        if (level == 1) return "Chuva Fraca / Garoa";
        if (level == 2) return "Chuva Moderada";
        if (level == 3) return "Chuva Forte / N\u00facleo Convectivo";
        if (level == 4) return "TEMPESTADE SEVERA / RISCO DE GRANIZO";

        return "Sem chuva";
    }

    /**
     * Returns an eight-point compass name for a pixel offset; rows grow downward, so a negative dy
     * means north.
     */
    private static String bearingToPt(double dx, double dy) {
        // Offsets under half a pixel on both axes count as the center itself.
        if (Math.abs(dx) < 0.5 && Math.abs(dy) < 0.5) {
            return "sobre a cidade";
        }

        // atan2(dx, -dy) measures clockwise from north: east gives 90 and south gives 180.
        double angle = Math.toDegrees(Math.atan2(dx, -dy));

        if (angle < 0) angle += 360;

        String[] dirs = new String[]{
                "Norte",
                "Nordeste",
                "Leste",
                "Sudeste",
                "Sul",
                "Sudoeste",
                "Oeste",
                "Noroeste"
        };

        // Rounds to the nearest 45-degree sector, and the modulo folds the top sector back to
        // north: 350 gives round(7.78) = 8, which becomes 0.
        int index = (int) Math.round(angle / 45.0) % 8;

        return dirs[index];
    }

    /*
     * Turns several weather sources into one four-step warning level for a single city.
     * fetchInmetAlerts downloads the active national warnings, ranks each by severity and sorts them
     * into city, state-only, local and nationwide lists. computeCityAlertLevel then combines that
     * report with cyclone, satellite lightning and infrared, model forecast, radar and nearby METAR
     * data. Each source can only raise a shared running level through Math.max and files a text reason
     * under the level it justifies. The order of the source checks therefore changes only the order of
     * reasons, not the final level, which comes back with Portuguese labels and colours.
     */

    // =========================================================================
    //  CLASSES DE RESULTADO
    // =========================================================================
    /**
     * Alerts grouped for display; each list starts empty rather than null.
     */
    public static class InmetReport {
        /**
         * Alerts whose polygon or municipality list covers the target point or city; each one is
         * also in localAlerts.
         */
        public List<InmetAlert> cityAlerts = new ArrayList<>();
        /**
         * Alerts that match only by state, with no city match; each one is also in localAlerts.
         */
        public List<InmetAlert> stateOtherAlerts = new ArrayList<>();
        public List<InmetAlert> localAlerts = new ArrayList<>();
        /**
         * Every parsed alert, matched or not.
         */
        public List<InmetAlert> allBrazilAlerts = new ArrayList<>();
    }

    /**
     * One alert as shown to the user; matchesLocalCity, matchesLocalState, isFuture and
     * severityRank drive compareAlerts ordering.
     */
    public static class InmetAlert {
        public String alertKey, title, severity, colorLabel, colorEmoji;
        public String states, start, end, risks, instructions;
        /**
         * 1 yellow, 2 orange, 3 red, chosen from the severity text.
         */
        public int severityRank;
        /**
         * isFuture marks entries read from the "futuro" array; matchesLocalState is also true
         * whenever matchesLocalCity is.
         */
        public boolean isFuture, matchesLocalCity, matchesLocalState;
    }

    /**
     * Display state for an alert badge: numeric level, texts, colours as hex strings and the list
     * of reasons.
     */
    public static class AlertStatus {
        /**
         * 0 green to 3 red: the highest level that any source reached.
         */
        public int level;
        public String levelName, shortSummary, badgeTitle, bgHex, borderHex;
        /**
         * Reasons run from the highest level down; only the lists at or below the final level are
         * copied in.
         */
        public List<String> reasons = new ArrayList<>();
    }

    // =========================================================================
    //  INMET — Avisos meteorológicos ativos
    // =========================================================================
    public static InmetReport fetchInmetAlerts(double lat, double lon, String cityName, String stateName) throws Exception {
        // Makes one HTTP request and parses the whole body as a JSON object; a network or parse
        // failure propagates as the declared exception, so no partial report is ever returned. The
        // city and state names are normalized once here, so every alert is compared against the
        // same forms.
        String url = "https://apiprevmet3.inmet.gov.br/avisos/ativos";
        JSONObject root = new JSONObject(httpGet(url));
        InmetReport report = new InmetReport();
        String targetCityNorm = normalize(cityName);
        String targetStateNorm = normalizeState(stateName);

        // Current warnings come from "hoje" and upcoming ones from "futuro"; a missing array is
        // skipped, so a response with neither gives four empty lists.
        String[] days = {"hoje", "futuro"};
        for (int d = 0; d < days.length; d++) {
            String dayKey = days[d];
            boolean futureFlag = "futuro".equals(dayKey);
            JSONArray arr = root.optJSONArray(dayKey);
            if (arr == null) continue;

            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                InmetAlert alert = new InmetAlert();
                String idAviso = obj.optString("id_aviso", "");
                String codigo = obj.optString("codigo", "");
                alert.title = obj.optString("descricao", "Alerta Meteorológico");
                alert.severity = obj.optString("severidade", "Aviso");
                alert.isFuture = futureFlag;
                // The key falls back from id_aviso to codigo to the title, then gets the day
                // suffix, so the same warning listed in both arrays keeps distinct keys: id "123"
                // in the future array gives "123_futuro".
                alert.alertKey = (idAviso.isEmpty() ? (codigo.isEmpty() ? alert.title : codigo) : idAviso) + "_" + dayKey;

                // Order matters: "grande perigo" and "perigo potencial" both contain "perigo", so
                // both are tested before the bare word. "Perigo Potencial" becomes rank 1 yellow
                // and "Perigo" rank 2 orange; unrecognised text also falls to yellow.
                String sevLower = normalize(alert.severity);
                if (sevLower.contains("grande perigo")) {
                    alert.severityRank = 3;
                    alert.colorLabel = "ALERTA VERMELHO";
                    alert.colorEmoji = "🔴";
                } else if (sevLower.contains("perigo potencial")) {
                    alert.severityRank = 1;
                    alert.colorLabel = "ALERTA AMARELO";
                    alert.colorEmoji = "🟡";
                } else if (sevLower.contains("perigo")) {
                    alert.severityRank = 2;
                    alert.colorLabel = "ALERTA LARANJA";
                    alert.colorEmoji = "🟠";
                } else {
                    alert.severityRank = 1;
                    alert.colorLabel = "ALERTA AMARELO";
                    alert.colorEmoji = "🟡";
                }

                alert.states = obj.optString("estados", "");
                String startRaw = obj.optString("inicio", "");
                String dataInicio = obj.optString("data_inicio", "");
                String horaInicio = obj.optString("hora_inicio", "");
                // The combined field and the separate date and hour fields are all passed to
                // formatInmetTime, and the same is done for the end time.
                alert.start = formatInmetTime(startRaw, dataInicio, horaInicio);

                String endRaw = obj.optString("fim", "");
                String dataFim = obj.optString("data_fim", "");
                String horaFim = obj.optString("hora_fim", "");
                alert.end = formatInmetTime(endRaw, dataFim, horaFim);

                alert.risks = joinJsonArray(obj.optJSONArray("riscos"));
                alert.instructions = joinJsonArray(obj.optJSONArray("instrucoes"));

                // Three independent tests: the point against the alert's geometry, the normalized
                // city and state against the municipality text, and the state against the states
                // text. A city hit from either of the first two also counts as a state hit.
                boolean matchesPoly = pointInGeoJson(lat, lon, obj.optString("poligono", ""));
                boolean matchesList = cityInMunicipiosList(targetCityNorm, targetStateNorm, obj.optString("municipios", ""));
                boolean matchesState = stateInStatesList(targetStateNorm, alert.states);

                alert.matchesLocalCity = matchesPoly || matchesList;
                alert.matchesLocalState = matchesState || alert.matchesLocalCity;

                // Every alert goes into the nationwide list. A city match also goes to the city
                // and local lists, and a state-only match to the state and local lists, so
                // localAlerts is always the union of those two.
                report.allBrazilAlerts.add(alert);
                if (alert.matchesLocalCity) {
                    report.cityAlerts.add(alert);
                    report.localAlerts.add(alert);
                } else if (alert.matchesLocalState) {
                    report.stateOtherAlerts.add(alert);
                    report.localAlerts.add(alert);
                }
            }
        }
        
        // All four lists are ordered by the same comparator, and only after every alert has been
        // collected.
        Collections.sort(report.cityAlerts, (a, b) -> compareAlerts(a, b));
        Collections.sort(report.stateOtherAlerts, (a, b) -> compareAlerts(a, b));
        Collections.sort(report.localAlerts, (a, b) -> compareAlerts(a, b));
        Collections.sort(report.allBrazilAlerts, (a, b) -> compareAlerts(a, b));

        return report;
    }

    // =========================================================================
    //  COMPUTAÇÃO CENTRALIZADORA DO ALERTA
    // =========================================================================
    public static AlertStatus computeCityAlertLevel(String cityName, WeatherData weather, RadarReport radar, InmetReport inmet, MetarReport metar) {
        // Overload without telemetry or a cyclone report; both null sources are skipped.
        return computeCityAlertLevel(cityName, weather, radar, inmet, metar, null, null);
    }

    public static AlertStatus computeCityAlertLevel(String cityName, WeatherData weather, RadarReport radar, InmetReport inmet, MetarReport metar, TelemetryReport telemetry) {
        // Same as above, but without a cyclone report.
        return computeCityAlertLevel(cityName, weather, radar, inmet, metar, telemetry, null);
    }

    /**
     * Any argument except cityName may be null and then adds nothing. cityName is put into
     * messages and upper-cased for the badge, so it must be non-null.
     */
    public static AlertStatus computeCityAlertLevel(String cityName, WeatherData weather, RadarReport radar, InmetReport inmet, MetarReport metar, TelemetryReport telemetry, CycloneReport cyclone) {
        List<String> level3Reasons = new ArrayList<>();
        List<String> level2Reasons = new ArrayList<>();
        List<String> level1Reasons = new ArrayList<>();
        int finalLevel = 0;

        // A cyclone counts only when its report is ok with level 1 or more. Red needs level 3 plus
        // a city gust of at least 75 km/h, an active system or a peak within 24 hours. Orange
        // needs level 2 plus a 55 km/h gust, two-model agreement or activity; anything else is
        // yellow. A level-3 cyclone with a 60 km/h gust, inactive and 48 hours out, becomes orange
        // because 60 >= 55.
        if (cyclone != null && cyclone.ok && cyclone.level >= 1) {
            // The suffix names the models behind the forecast and ends every cyclone reason.
            String modelSuffix = cyclone.confirmedTwoModels ? " [ECMWF + GFS]" : " [ECMWF 9 km]";
            if (cyclone.level >= 3 && (cyclone.cityPeakGustKmh >= 75.0 || cyclone.activeNow || cyclone.hoursToPeak <= 24)) {
                finalLevel = Math.max(finalLevel, 3);
                level3Reasons.add(String.format(LOCALE_BR,
                        "%s (%s, %.0f hPa, rajadas até %.0f km/h na região / %.0f km/h em %s — %s)%s",
                        cyclone.isBombCyclone ? "CICLONE BOMBA" : "CICLONE SEVERO",
                        cyclone.corePosition, cyclone.minPressureHpa, cyclone.gridMaxGustKmh,
                        cyclone.cityPeakGustKmh, cityName, cyclone.peakTimeLabel, modelSuffix));
            } else if (cyclone.level >= 2 && (cyclone.cityPeakGustKmh >= 55.0 || cyclone.confirmedTwoModels || cyclone.activeNow)) {
                finalLevel = Math.max(finalLevel, 2);
                level2Reasons.add(String.format(LOCALE_BR,
                        "%s (%s, %.0f hPa, rajadas até %.0f km/h na região / %.0f km/h em %s — %s)%s",
                        cyclone.categoryTitle, cyclone.corePosition, cyclone.minPressureHpa,
                        cyclone.gridMaxGustKmh, cyclone.cityPeakGustKmh, cityName, cyclone.peakTimeLabel, modelSuffix));
            } else {
                finalLevel = Math.max(finalLevel, 1);
                level1Reasons.add(String.format(LOCALE_BR,
                        "%s (%s, %.0f hPa — pico %s)%s",
                        cyclone.categoryTitle, cyclone.corePosition, cyclone.minPressureHpa, cyclone.peakTimeLabel, modelSuffix));
            }
        }

        // Lightning only counts when the telemetry is ok and has at least one strike in 100 km.
        // Two strikes within 15 km, or one with the closest at 10 km or less, gives red; a single
        // strike at 12 km gives orange instead. Yellow needs three or more strikes in 100 km with
        // the closest within 60 km.
        if (telemetry != null && telemetry.lightningOk && telemetry.lightningTotal100km > 0) {
            if (telemetry.lightningCount15km >= 2 || (telemetry.lightningCount15km >= 1 && telemetry.lightningClosestKm <= 10.0)) {
                finalLevel = Math.max(finalLevel, 3);
                level3Reasons.add(String.format(LOCALE_BR, "Satélite GOES-19: %d raio(s) reais a %.0f km a %s de %s (últimos 15 min)", telemetry.lightningCount15km, telemetry.lightningClosestKm, telemetry.lightningClosestDir, cityName));
            } else if (telemetry.lightningCount35km >= 2 || telemetry.lightningCount15km >= 1) {
                finalLevel = Math.max(finalLevel, 2);
                // Shows the larger count, since either condition can trigger this branch.
                level2Reasons.add(String.format(LOCALE_BR, "Satélite GOES-19: %d raio(s) reais próximos (mais perto a %.0f km a %s)", Math.max(telemetry.lightningCount35km, telemetry.lightningCount15km), telemetry.lightningClosestKm, telemetry.lightningClosestDir));
            } else if (telemetry.lightningTotal100km >= 3 && telemetry.lightningClosestKm <= 60.0) {
                finalLevel = Math.max(finalLevel, 1);
                level1Reasons.add(String.format(LOCALE_BR, "Satélite GOES-19: %d raios reais a %.0f km a %s", telemetry.lightningTotal100km, telemetry.lightningClosestKm, telemetry.lightningClosestDir));
            }
        }

        // The model's storm-forming flag takes precedence. Infrared is consulted only when weather
        // is null or reports no forming storm, and infrared alone never goes above orange.
        if (weather != null && weather.stormForming) {
            if (weather.stormFormingLevel >= 2) {
                finalLevel = Math.max(finalLevel, 2);
                level2Reasons.add(weather.stormFormingTitle + ": " + weather.stormFormingSummary);
            } else {
                finalLevel = Math.max(finalLevel, 1);
                level1Reasons.add(weather.stormFormingTitle + ": " + weather.stormFormingSummary);
            }
        } else if (telemetry != null && telemetry.irOk && telemetry.irLevel >= 1) {
            if (telemetry.irLevel >= 3) {
                finalLevel = Math.max(finalLevel, 2);
                level2Reasons.add(String.format(LOCALE_BR, "Infravermelho GOES-19: Cumulonimbus severo (topo %.0f°C em %s / %.0f°C em 100 km)", telemetry.irCityTopC, cityName, telemetry.irMin100kmC));
            } else {
                // Rapid-formation orange applies only without a weather object: cooling of at
                // least 12 °C (irMaxCooling20mC of -12 or lower) with the forming top within 45
                // km. Math.abs turns the negative cooling into a positive figure for the message.
                // Otherwise a top at -50 °C or colder within 35 km gives yellow.
                if (weather == null && telemetry.irRapidFormation && telemetry.irFormingKm <= 45.0 && telemetry.irMaxCooling20mC <= -12.0) {
                    finalLevel = Math.max(finalLevel, 2);
                    level2Reasons.add(String.format(LOCALE_BR, "⛈️ TEMPESTADE SE FORMANDO RÁPIDO (GOES-19: esfriou %.0f°C em %d min, topo %.0f°C a %.0f km a %s)", Math.abs(telemetry.irMaxCooling20mC), telemetry.irDeltaWindowMin, telemetry.irFormingTopC, telemetry.irFormingKm, telemetry.irFormingDir));
                } else if (telemetry.irMin35kmC <= -50.0) {
                    finalLevel = Math.max(finalLevel, 1);
                    level1Reasons.add(String.format(LOCALE_BR, "Infravermelho GOES-19: nuvem profunda próxima (topo %.0f°C num raio de 35 km)", telemetry.irMin35kmC));
                }
            }
        }

        // Only city-matched alerts are scored. A current red or orange warning gives red or
        // orange; every other entry here, meaning future alerts of any colour and current yellow
        // ones, gives yellow, since all of them have matchesLocalCity set.
        if (inmet != null) {
            for (InmetAlert a : inmet.cityAlerts) {
                if (!a.isFuture && a.severityRank == 3) {
                    finalLevel = Math.max(finalLevel, 3);
                    level3Reasons.add("INMET " + a.colorLabel + " ativo em " + cityName + ": " + a.title + " (" + a.start + " até " + a.end + ")");
                } else if (!a.isFuture && a.severityRank == 2) {
                    finalLevel = Math.max(finalLevel, 2);
                    level2Reasons.add("INMET " + a.colorLabel + " ativo em " + cityName + ": " + a.title + " (" + a.start + " até " + a.end + ")");
                } else if (a.matchesLocalCity) {
                    finalLevel = Math.max(finalLevel, 1);
                    String type = a.isFuture ? "futuro" : "ativo";
                    level1Reasons.add("INMET " + a.colorLabel + " (" + type + ") em " + cityName + ": " + a.title + " (" + a.start + " até " + a.end + ")");
                }
            }
        }

        // Radar adds nothing unless it reports rain.
        if (radar != null && radar.hasRain) {
            // Chuva "relevante para a cidade": cai dentro da cidade, vai passar
            // por cima, ou não está se afastando.
            boolean relevant = radar.willHitCity
                    || radar.cityRainPct >= 12
                    || !radar.isMovingAway;

            // Tempestade SEVERA: eco forte (nível >= 4) em até 25 km, ou núcleo
            // com raios a até 15 km. Só vira alerta se a chuva for relevante
            // para a cidade.
            boolean severeCore =
                    ((radar.maxLevel >= 4 && radar.strongestDistKm <= 25.0) && relevant)
                 || ((radar.hasLightningCore && radar.lightningDistKm <= 15.0) && relevant);

            if (severeCore) {
                finalLevel = Math.max(finalLevel, 3);
                // The shown distance and direction come from the lightning core when it is within
                // 15 km, otherwise from the strongest echo: with a level-4 echo at 20 km and
                // lightning at 10 km the message says 10 km.
                double dKm = (radar.hasLightningCore && radar.lightningDistKm <= 15.0) ? radar.lightningDistKm : radar.strongestDistKm;
                String dDir = (radar.hasLightningCore && radar.lightningDistKm <= 15.0) ? radar.lightningDir : radar.strongestDir;
                level3Reasons.add(String.format(LOCALE_BR, "Radar: núcleo severo/convectivo (%d dBZ) a %.0f km a %s de %s", radar.maxDbz, dKm, dDir, cityName));
            } else {
                // Alerta AMARELO / LARANJA — atividade convectiva relevante para a cidade
                boolean mediumCore =
                        (radar.hasLightningCore && radar.lightningDistKm <= 40.0 && (radar.willHitCity || radar.lightningDistKm <= 20.0))
                     || (radar.maxLevel >= 4 && radar.strongestDistKm <= 55.0 && (radar.willHitCity || radar.strongestDistKm <= 25.0));

                // Orange needs lightning within 40 km or a level-4+ echo within 55 km, and in
                // either case rain on course for the city or a close core (20 km for lightning, 25
                // km for the echo). The shown distance prefers the lightning core whenever one
                // exists, even when the echo clause triggered.
                if (mediumCore) {
                    finalLevel = Math.max(finalLevel, 2);
                    double dKm = radar.hasLightningCore ? radar.lightningDistKm : radar.strongestDistKm;
                    String dDir = radar.hasLightningCore ? radar.lightningDir : radar.strongestDir;
                    level2Reasons.add(String.format(LOCALE_BR, "Radar: núcleo convectivo (%d dBZ) a %.0f km a %s (%s)", radar.maxDbz, dKm, dDir, radar.movementText));
                } else if (radar.cityRainPct >= 12 || (radar.willHitCity && radar.closestDistKm <= 35.0) || (radar.maxLevel >= 2 && radar.strongestDistKm <= 18.0 && !radar.isMovingAway) || (radar.hasLightningCore && radar.lightningDistKm <= 60.0 && !radar.isMovingAway)) {
                    finalLevel = Math.max(finalLevel, 1);
                    // The message prefers an arrival estimate, used only when it is positive, then
                    // the lightning core, then the nearest rain.
                    if (radar.willHitCity && radar.etaMinutes > 0) {
                        level1Reasons.add(String.format(LOCALE_BR, "Radar: chuva em rota para %s (chegada estimada em ~%d min)", cityName, radar.etaMinutes));
                    } else if (radar.hasLightningCore) {
                        level1Reasons.add(String.format(LOCALE_BR, "Radar: núcleo convectivo a %.0f km a %s (%s)", radar.lightningDistKm, radar.lightningDir, radar.movementText));
                    } else {
                        level1Reasons.add(String.format(LOCALE_BR, "Radar: chuva a %.0f km a %s (%s)", radar.closestDistKm, radar.closestDir, radar.movementText));
                    }
                }
            }
        }

        if (weather != null) {
            // Forecast red starts at 100 mm in 72 h, 30 mm/h or 85 km/h gusts; orange at a "RISCO
            // REAL" hail text, 70 mm, 20 mm/h or 60 km/h. The two steps exclude each other, but
            // the yellow block below still runs after either.
            if (weather.total72Mm >= 100.0 || weather.maxHourlyRain24 >= 30.0 || weather.maxGust24Kmh >= 85.0) {
                finalLevel = Math.max(finalLevel, 3);
                if (weather.total72Mm >= 100.0 || weather.maxHourlyRain24 >= 30.0) level3Reasons.add(String.format(LOCALE_BR, "Solo/Chuva crítica: acumulado 72h %.1f mm e pico %.1f mm/h", weather.total72Mm, weather.maxHourlyRain24));
                if (weather.maxGust24Kmh >= 85.0) level3Reasons.add(String.format(LOCALE_BR, "Rajada de vento severa prevista: até %.0f km/h", weather.maxGust24Kmh));
            } else if ((weather.hailRisk24h != null && weather.hailRisk24h.startsWith("RISCO REAL")) || weather.maxGust24Kmh >= 60.0 || weather.total72Mm >= 70.0 || weather.maxHourlyRain24 >= 20.0) {
                finalLevel = Math.max(finalLevel, 2);
                if (weather.hailRisk24h != null && weather.hailRisk24h.startsWith("RISCO REAL")) level2Reasons.add(weather.hailRisk24h);
                if (weather.maxGust24Kmh >= 60.0) level2Reasons.add(String.format(LOCALE_BR, "Rajadas fortes previstas nas próximas 24h: até %.0f km/h", weather.maxGust24Kmh));
                if (weather.total72Mm >= 70.0 || weather.maxHourlyRain24 >= 20.0) level2Reasons.add(String.format(LOCALE_BR, "Solo encharcado/chuva intensa: 72h %.1f mm | pico %.1f mm/h", weather.total72Mm, weather.maxHourlyRain24));
            }
            // Verdicts are recognised only by their leading word.
            boolean verdictWarning = weather.willStormVerdict != null && (weather.willStormVerdict.startsWith("SIM") || weather.willStormVerdict.startsWith("ATENÇÃO"));
            boolean triggerActive = weather.barometerVerdict != null && weather.barometerVerdict.startsWith("GATILHO");
            // The 50–70 mm and 45–60 km/h windows keep yellow from repeating a value already
            // reported higher: at 75 mm only the orange soil line appears, while verdict and
            // trigger lines are still added.
            if (verdictWarning || triggerActive || weather.total72Mm >= 50.0 || weather.maxGust24Kmh >= 45.0) {
                finalLevel = Math.max(finalLevel, 1);
                if (verdictWarning) {
                    // Só a primeira linha do veredito
                    int nl = weather.willStormVerdict.indexOf('\n');
                    // A newline at index 0 keeps the whole verdict.
                    level1Reasons.add(nl > 0 ? weather.willStormVerdict.substring(0, nl) : weather.willStormVerdict);
                }
                if (triggerActive) level1Reasons.add("Gatilho físico de pressão e umidade ativo");
                if (weather.total72Mm >= 50.0 && weather.total72Mm < 70.0) level1Reasons.add(String.format(LOCALE_BR, "Solo úmido em 72h: %.1f mm acumulados", weather.total72Mm));
                if (weather.maxGust24Kmh >= 45.0 && weather.maxGust24Kmh < 60.0) level1Reasons.add(String.format(LOCALE_BR, "Rajadas moderadas previstas (24h): %.0f km/h", weather.maxGust24Kmh));
            }
        }

        // A METAR station counts only within 50 km and with an observation at most 75 minutes old;
        // thunder or hail in its weather text raises the level to orange.
        if (metar != null && metar.distKm <= 50.0 && metar.obsAgeMin <= 75L && metar.wxPt != null) {
            // Lower-casing with Locale.ROOT keeps the text match independent of the device's
            // default locale.
            String ln = metar.wxPt.toLowerCase(Locale.ROOT);
            if (ln.contains("trovoada") || ln.contains("granizo")) {
                finalLevel = Math.max(finalLevel, 2);
                level2Reasons.add(String.format(LOCALE_BR, "Estação %s (%.0f km, há %d min) observando %s agora", metar.icao, metar.distKm, metar.obsAgeMin, metar.wxPt));
            }
        }

        // A lower level never holds reasons from a higher list, because adding any reason first
        // raises finalLevel to at least that level.
        AlertStatus status = new AlertStatus();
        status.level = finalLevel;
        if (finalLevel == 3) {
            status.levelName = "ALERTA VERMELHO";
            status.badgeTitle = "🔴 ALERTA VERMELHO — GRANDE PERIGO EM " + cityName.toUpperCase(Locale.ROOT);
            status.bgHex = "#991B1B";
            status.borderHex = "#F87171";
            status.shortSummary = "🔴 ALERTA VERMELHO";
            status.reasons.addAll(level3Reasons);
            status.reasons.addAll(level2Reasons);
            status.reasons.addAll(level1Reasons);
        } else if (finalLevel == 2) {
            status.levelName = "ALERTA LARANJA";
            status.badgeTitle = "🟠 ALERTA LARANJA — PERIGO EM " + cityName.toUpperCase(Locale.ROOT);
            status.bgHex = "#9A3412";
            status.borderHex = "#FB923C";
            status.shortSummary = "🟠 ALERTA LARANJA";
            status.reasons.addAll(level2Reasons);
            status.reasons.addAll(level1Reasons);
        } else if (finalLevel == 1) {
            status.levelName = "ALERTA AMARELO";
            status.badgeTitle = "🟡 ALERTA AMARELO — ATENÇÃO EM " + cityName.toUpperCase(Locale.ROOT);
            status.bgHex = "#854D0E";
            status.borderHex = "#FACC15";
            status.shortSummary = "🟡 ALERTA AMARELO";
            status.reasons.addAll(level1Reasons);
        } else {
            status.levelName = "NÍVEL VERDE";
            status.badgeTitle = "🟢 NÍVEL VERDE — TEMPO SEGURO EM " + cityName.toUpperCase(Locale.ROOT);
            status.bgHex = "#065F46";
            status.borderHex = "#34D399";
            status.shortSummary = "🟢 NÍVEL VERDE";
            // Green has no collected reasons, so a single fixed sentence stands in.
            status.reasons.add("Sem alertas ativos para " + cityName + ", radar limpo ou sem risco severo e ventos/solo dentro do normal.");
        }
        return status;
    }

    /*
     * Static helpers and plain data holders for a weather app centred on Brazil. The helpers normalize
     * place names and match alerts to a device's city or state by name, or to a point by GeoJSON
     * polygon, rank alerts for display, format times under a fixed UTC offset, measure great-circle
     * distance and turn weather codes into Portuguese text. The nested classes only carry values
     * between producers and consumers. The one shared state is the static UF_TO_STATE map read by
     * normalizeState. The name-matching methods compare against normalize/normalizeState output, so
     * callers must pass city and state already normalized the same way.
     */

    /**
     * Comparator for sorting alerts: city matches first, then state matches, then current before
     * future, then higher severityRank first; each Boolean.compare puts true first by swapping the
     * argument order.
     */
    private static int compareAlerts(InmetAlert a, InmetAlert b) {
        int cmp = Boolean.compare(b.matchesLocalCity, a.matchesLocalCity);
        if (cmp != 0) return cmp;
        cmp = Boolean.compare(b.matchesLocalState, a.matchesLocalState);
        if (cmp != 0) return cmp;
        // Arguments are not swapped here, so an alert with isFuture false sorts ahead of one with
        // isFuture true, e.g. two state-matching alerts where only the second starts later.
        cmp = Boolean.compare(a.isFuture, b.isFuture);
        if (cmp != 0) return cmp;
        return Integer.compare(b.severityRank, a.severityRank);
    }

    /**
     * True when any entry of a comma- or semicolon-separated state list normalizes to normState;
     * normState must already be a normalizeState result. Null or empty inputs give false.
     */
    private static boolean stateInStatesList(String normState, String statesRaw) {
        if (normState == null || normState.isEmpty() || statesRaw == null || statesRaw.isEmpty()) return false;
        // Each piece goes through normalizeState, so "SP; Estado de Minas Gerais" yields entries
        // compared in the same form as the device state.
        for (String s : statesRaw.split("[,;]")) {
            String ns = normalizeState(s);
            if (!ns.isEmpty() && ns.equals(normState)) return true;
        }
        return false;
    }

    /**
     * Scans a comma-separated municipality list for an entry whose name equals normCity after
     * normalize. Entries may carry a " (…)" suffix and a " - state" suffix, e.g. "São Paulo - SP
     * (x)" gives name "São Paulo" and state normalizeState("SP"). Null or empty city or list gives
     * false.
     */
    private static boolean cityInMunicipiosList(String normCity, String normDeviceState, String municipiosRaw) {
        if (normCity == null || normCity.isEmpty() || municipiosRaw == null || municipiosRaw.isEmpty()) return false;
        String[] entries = municipiosRaw.split(",");
        for (String entry : entries) {
            entry = entry.trim();
            String municipalityName = entry;
            // Text from the first " (" on is dropped before the state is looked for; parenIdx > 0
            // leaves an entry starting with " (" untouched.
            int parenIdx = municipalityName.indexOf(" (");
            if (parenIdx > 0) municipalityName = municipalityName.substring(0, parenIdx).trim();

            String stateFromEntry = "";
            // lastIndexOf takes only the final " - " as the state separator, so a name that itself
            // contains " - " keeps its earlier part.
            int dashIdx = municipalityName.lastIndexOf(" - ");
            if (dashIdx > 0) {
                stateFromEntry = normalizeState(municipalityName.substring(dashIdx + 3).trim());
                municipalityName = municipalityName.substring(0, dashIdx).trim();
            }

            String normEntryCity = normalize(municipalityName);
            // A name mismatch moves on to the next entry, so a list naming the same city in two
            // states is checked against each.
            if (!normEntryCity.equals(normCity)) continue;

            // A name match is accepted when the device state is unknown or the entry names no
            // state; otherwise both normalized states must be equal, and a mismatch keeps
            // scanning.
            if (normDeviceState == null || normDeviceState.isEmpty()) return true;
            if (stateFromEntry.isEmpty()) return true;
            if (stateFromEntry.equals(normDeviceState)) return true;
        }
        return false;
    }

    /**
     * True when (lat, lon) lies inside a GeoJSON Polygon or MultiPolygon; the type match ignores
     * case. Any other type, missing coordinates, or blank input returns false.
     */
    public static boolean pointInGeoJson(double lat, double lon, String geometryJson) {
        if (geometryJson == null || geometryJson.trim().isEmpty()) return false;
        // A parse failure or any exception from the JSON library is swallowed, falling through to
        // false rather than reaching the caller.
        try {
            JSONObject geo = new JSONObject(geometryJson);
            String type = geo.optString("type", "");
            JSONArray coords = geo.optJSONArray("coordinates");
            if (coords == null) return false;
            if ("Polygon".equalsIgnoreCase(type)) {
                return pointInPolygonRings(lat, lon, coords);
            }
            if ("MultiPolygon".equalsIgnoreCase(type)) {
                // A MultiPolygon contains the point if any member polygon does; null members are
                // skipped.
                for (int i = 0; i < coords.length(); i++) {
                    JSONArray poly = coords.optJSONArray(i);
                    if (poly != null && pointInPolygonRings(lat, lon, poly)) return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    // The first ring is the outer boundary; any further rings are holes.
    private static boolean pointInPolygonRings(double lat, double lon, JSONArray rings) {
        if (rings.length() == 0) return false;
        JSONArray ring0 = rings.optJSONArray(0);
        // A missing or non-containing outer ring ends the test at once, so holes are only checked
        // for points already inside the boundary.
        if (ring0 == null || !rayCastRing(lat, lon, ring0)) return false;
        for (int i = 1; i < rings.length(); i++) {
            JSONArray hole = rings.optJSONArray(i);
            if (hole != null && rayCastRing(lat, lon, hole)) return false;
        }
        return true;
    }

    // Even-odd ray casting; GeoJSON positions are [lon, lat].
    private static boolean rayCastRing(double lat, double lon, JSONArray ring) {
        // Returns false for fewer than three positions, since no area can be enclosed.
        int n = ring.length();
        if (n < 3) return false;
        boolean inside = false;
        // j starts at the last position and then trails i by one, so every consecutive pair and
        // the closing edge from last to first are tested; a repeated closing position forms a
        // zero-height edge that never flips the result.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            JSONArray pi = ring.optJSONArray(i);
            JSONArray pj = ring.optJSONArray(j);
            // Positions that are not arrays of at least two numbers are skipped, and the edges
            // through them are not counted.
            if (pi == null || pj == null || pi.length() < 2 || pj.length() < 2) continue;
            // Index 1 is latitude (y) and index 0 is longitude (x); absent numbers read as 0.
            double yi = pi.optDouble(1, 0), xi = pi.optDouble(0, 0);
            double yj = pj.optDouble(1, 0), xj = pj.optDouble(0, 0);
            // An edge counts when it straddles the point's latitude and the crossing longitude
            // lies east of the point. Example: edge from (x 0, y 0) to (x 2, y 2) and point lat 1,
            // lon 0.5 crosses at x 1, which is greater than 0.5, so inside toggles.
            boolean intersect =
                    ((yi > lat) != (yj > lat))
                            && (lon < (xj - xi) * (lat - yi) / ((yj - yi) == 0 ? 1e-12 : (yj - yi)) + xi);
            if (intersect) inside = !inside;
        }
        return inside;
    }

    /**
     * Builds a "dd/MM HH:mm" label, preferring a full ISO timestamp in rawIso, then a date in
     * isoDate plus a separate hour text, then the trimmed raw value as is (empty for null).
     */
    private static String formatInmetTime(String rawIso, String isoDate, String hourText) {
        String raw = rawIso != null ? rawIso.trim() : "";
        // Slices fixed positions of "yyyy-MM-ddTHH:mm…"; the length and the '-' at index 4 check
        // guard the slicing.
        if (raw.length() >= 16 && raw.charAt(4) == '-') {
            return raw.substring(8, 10) + "/" + raw.substring(5, 7) + " " + raw.substring(11, 16);
        }
        // Fallback gives "dd/MM", with hourText appended only when it has non-blank text.
        if (isoDate != null && isoDate.length() >= 10) {
            String day = isoDate.substring(8, 10) + "/" + isoDate.substring(5, 7);
            if (hourText != null && !hourText.trim().isEmpty()) return day + " " + hourText.trim();
            return day;
        }
        return raw;
    }

    /**
     * Canonical state key: normalize, strip one leading "estado de/do/da " or "state of ", then
     * swap in the UF_TO_STATE value when one exists.
     */
    private static String normalizeState(String s) {
        String n = normalize(s);
        // 10 is the length of each "estado d_ " prefix and 9 the length of "state of ".
        if (n.startsWith("estado de ")) n = n.substring(10).trim();
        else if (n.startsWith("estado do ")) n = n.substring(10).trim();
        else if (n.startsWith("estado da ")) n = n.substring(10).trim();
        else if (n.startsWith("state of ")) n = n.substring(9).trim();
        String fullName = UF_TO_STATE.get(n);
        return fullName != null ? fullName : n;
    }

    /**
     * Great-circle distance in kilometres between two lat/lon points in degrees, via the haversine
     * formula with a mean Earth radius of 6371 km.
     */
    private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The atan2 form stays numerically stable for both very small and near-antipodal
        // distances.
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Current wall-clock time "HH:mm" at the given UTC offset in seconds.
     */
    private static String formatNowInOffset(int utcOffsetSecond) {
        long utcSec = System.currentTimeMillis() / 1000L;
        return formatEpochInOffset(utcSec, utcOffsetSecond);
    }

    /**
     * Shifts the epoch by the offset and formats in UTC, so the result is the local wall-clock
     * time without any zone rules, e.g. 12:00 UTC with -10800 gives "09:00".
     */
    public static String formatEpochInOffset(long epochSec, int utcOffsetSecond) {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat sdf =
                new SimpleDateFormat("HH:mm", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date((epochSec + utcOffsetSecond) * 1000L));
    }

    /**
     * Joins array elements with single spaces; missing elements become empty strings, and only the
     * outer ends are trimmed.
     */
    private static String joinJsonArray(JSONArray arr) {
        if (arr == null || arr.length() == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length(); i++) {
            if (i > 0) sb.append(" ");
            sb.append(arr.optString(i, ""));
        }
        return sb.toString().trim();
    }

    /**
     * Comparison key for names: accents removed, lower case, trimmed, e.g. "São Paulo " becomes
     * "sao paulo"; null gives "".
     */
    private static String normalize(String s) {
        if (s == null) return "";
        // NFD splits accented letters into base letter plus combining mark, so the next line can
        // delete just the marks.
        String x = Normalizer.normalize(s, Normalizer.Form.NFD);
        x = x.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        // Locale.ROOT keeps lower-casing independent of the device locale.
        x = x.toLowerCase(Locale.ROOT).trim();
        return x;
    }

    /**
     * Turns "yyyy-MM-dd…" into "dd/MM"; shorter strings are returned unchanged and null becomes
     * "".
     */
    private static String formatDateBr(String isoDate10) {
        if (isoDate10 == null || isoDate10.length() < 10) return isoDate10 == null ? "" : isoDate10;
        return isoDate10.substring(8, 10) + "/" + isoDate10.substring(5, 7);
    }

    /**
     * Maps numeric weather codes to Portuguese condition text; codes not listed get a generic text
     * that embeds the number.
     */
    public static String wmoToPt(int code) {
        switch (code) {
            case 0:  return "Céu limpo";
            case 1:  return "Predominantemente limpo";
            case 2:  return "Parcialmente nublado";
            case 3:  return "Nublado";
            // Codes 45 and 48 share the same text.
            case 45:
            case 48: return "Nevoeiro";
            case 51: return "Garoa leve";
            case 53: return "Garoa moderada";
            case 55: return "Garoa intensa";
            case 61: return "Chuva fraca";
            case 63: return "Chuva moderada";
            case 65: return "Chuva forte";
            case 80: return "Pancadas leves de chuva";
            case 81: return "Pancadas moderadas de chuva";
            case 82: return "Pancadas fortes de chuva";
            case 95: return "Tempestade com trovoadas";
            case 96: return "Tempestade com granizo leve";
            case 99: return "Tempestade severa com granizo";
            default: return "Tempo variável (código " + code + ")";
        }
    }

    /**
     * Aggregate current conditions, trends, verdict texts and forecast lists for one place.
     */
    public static class WeatherData {
        public String timezoneId = "America/Sao_Paulo";
        /**
         * Default offset of -10800 seconds, in the form formatEpochInOffset expects.
         */
        public int utcOffsetSeconds = -3 * 3600;

        public double temp;
        public int humidity;
        public double feelsLike;
        public double precipMm;
        public double pressureHpa;
        public double windKmh;
        public double gustsKmh;
        public double dewPoint;
        public double total72Mm;
        public String updatedAt;
        public int weatherCode;
        public String conditionText;
        public double uvIndex;
        public double cape;
        public double cin;
        public double liftedIndex;
        public String stormRiskText;
        public double pressureTrend3h;
        public double pressureTrend24h;
        public double pressureTrendNext3h;
        public double sumRainNext24;
        public double maxGust24Kmh;
        public double maxHourlyRain24;
        public double maxShearConvKmh;

        public String willStormVerdict;
        public String barometerVerdict;
        public String regionalShieldSummary;
        public String tripleLayerSummary;
        public List<String> tripleLayerItems = new ArrayList<>();
        public String civilDefenseSummary;
        public String hailRisk24h;

        public String nowcast15mSummary;
        public double past48Mm;

        public boolean stormForming = false;
        public int stormFormingLevel = 0;
        public String stormFormingTitle = "";
        public String stormFormingSummary = "";
        public String stormFormingSpeech = "";
        public String calibrationNote = "";
        public String nowcastRadarHeadline = "";
        public boolean hourlyMultiModelUsed = false;

        public List<HourlySlot> hourlySlots = new ArrayList<>();
        public List<Minutely15Slot> minutely15Slots = new ArrayList<>();
        public List<String> nextHours = new ArrayList<>();
        public List<String> nextDays = new ArrayList<>();
    }

    /**
     * lightningOk, irOk and cemadenHasData start false; distance and age fields start at 999
     * rather than zero, so zero there is never the unset value.
     */
    public static class TelemetryReport {
        public boolean lightningOk = false;
        public int lightningDataAgeSec = 999;
        public int lightningTotal100km = 0;
        public int lightningCount15km = 0;
        public int lightningCount35km = 0;
        public int lightningCount65km = 0;
        public double lightningClosestKm = 999;
        public String lightningClosestDir = "";
        public int lightningClosestAgeMin = 999;
        public String lightningTrend = "Sem atividade";
        public String lightningSummaryText = "";

        public boolean irOk = false;
        public int irDataAgeMin = 999;
        public int irLevel = 0;
        public String irStage = "estavel";
        public String irStageLabel = "";
        public double irCityTopC = 0;
        public double irCityDelta20mC = 0;
        public double irMin15kmC = 0;
        public double irMin35kmC = 0;
        public double irMin100kmC = 0;
        public double irColdestKm = 999;
        public String irColdestDir = "";
        public boolean irRapidFormation = false;
        public double irMaxCooling20mC = 0;
        public double irFormingTopC = 0;
        public double irFormingKm = 999;
        public String irFormingDir = "";
        public int irDeltaWindowMin = 0;
        public String irSummaryText = "";

        public boolean cemadenHasData = false;
        public int cemadenStationsActive = 0;
        public int cemadenLatestAgeMin = 999;
        public double cemadenMax1h = 0;
        public double cemadenMax24h = 0;
        public double cemadenMax48h = 0;
        public double cemadenMax72h = 0;
        public double cemadenMean48h = 0;
        public String cemadenTopStation = "";
        public String cemadenSummaryText = "";
    }

    /**
     * Radar scan results: intensity, nearest and strongest echoes, lightning core, motion and
     * summary texts.
     */
    public static class RadarReport {
        public int maxDbz;
        public int maxLevel;
        public int coveragePct;
        public int cityRainPct;
        public int cityMaxDbz;
        public boolean hasRain;

        public String closestDir;
        public double closestDistKm;
        public String closestIntensity;

        public String strongestDir;
        public double strongestDistKm;
        public String strongestIntensity;

        public boolean hasLightningCore;
        public double lightningDistKm;
        public String lightningDir;
        public int lightningDbz;

        public List<String> ringDetails = new ArrayList<>();
        public double speedKmh;
        public String movementText;
        public boolean isApproaching;
        public boolean isMovingAway;
        public String intensityTrend = "Estável";
        public boolean willHitCity;
        public int etaMinutes;
        public int projectedHitDbz;
        public boolean confirmedInTwoFrames;

        public String summaryText;
        public String lightningSummaryText;

        public long frameEpochSec;
        public String frameTime;
        public int tilesScanned;
        public double estRainRateMmH;
        public double lightningRainRateMmH;
    }

    /**
     * Cyclone assessment for display; its pressure and threshold defaults match those of
     * CycloneModelScan.
     */
    public static class CycloneReport {
        public int level = 0;
        public boolean isBombCyclone = false;
        public boolean activeNow = false;
        public boolean equatorialZone = false;
        public boolean ok = false;

        public boolean confirmedTwoModels = false;
        public int gfsConfirmLevel = 0;

        public double minPressureHpa = 1013;
        public double pressureGradientHpa = 0;
        public double drop24hHpa = 0;
        public double bergeronThresholdHpa = 14.0;
        public double cyclonicSpinKmh = 0;

        public double gridMaxWindKmh = 0;
        public double gridMaxGustKmh = 0;
        public double cityPeakGustKmh = 0;
        public double cityMinPressureHpa = 1013;
        public int hoursToPeak = 0;
        public String corePosition = "";
        public String peakTimeLabel = "";

        public String categoryTitle = "";
        public String summaryText = "";

        public boolean extendedDetected = false;
        public String extendedSummaryText = "";
        public String extendedBriefingText = "";

        public List<String> detailLines = new ArrayList<>();
    }

    /**
     * Working statistics from one radar scan; closest, strongest and lightning distances start at
     * 999, and grid fields hold the pixel-to-km mapping.
     */
    private static class ScanStats {
        boolean hasRain = false;
        int maxLevel = 0, maxDbz = 0, closestLevel = 0;
        double closestDistKm = 999;
        String closestDir = "";
        double strongestDistKm = 999;
        String strongestDir = "";
        boolean hasLightningCore = false;
        double lightningDistKm = 999;
        String lightningDir = "";
        int lightningDbz = 0;
        int coveragePct = 0, cityRainPct = 0, cityMaxDbz = 0;

        /**
         * Fixed size of four entries.
         */
        int[] ringMax = new int[4];

        double centroidXKm = 0, centroidYKm = 0;
        double localCentroidXKm = 0, localCentroidYKm = 0;
        int localRainCount = 0;

        int rainPixelCount = 0;
        double meanRainDbz = 0;

        int gridW = 0, gridH = 0;
        int gridMinX = 0, gridMinY = 0;
        double cx = 0, cy = 0, kmPerPx = 1;

        int[][] cleanDbz = null;
    }
}
