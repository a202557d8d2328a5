/*
 * Builds a WeatherData snapshot for one coordinate from Open-Meteo forecasts. It tries a full
 * forecast request first, then a smaller one, and as a last resort a nearby METAR observation.
 * After the main payload is parsed, four more requests run in parallel on a fixed pool: per-model
 * hourly, four surrounding points at 15-minute steps, per-model daily, and an ECMWF ensemble. Each
 * future is awaited only at the step that consumes it. Hourly rows from the main response are
 * blended with per-model rows through a shared time-to-index map, and daily lines prefer the
 * multi-model path, falling back to the main response's daily block. The pool is shut down in a
 * finally block however the method leaves.
 */
package com.calvavo;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * motor OpenMeteo API.
 * Extração de camadas individuais por modelo numérico de previsão
 * (ECMWF IFS, ECMWF AIFS IA, DWD ICON, NOAA GFS) rodando em paralelo.
 *
 * • Atmosfera Vertical: Wind Shear altitude vs superfície, CAPE, CIN, LI e Altura Isoterma de 0°C (granizo).
 * • Estruturas de Defesa Civil: Cálculos de saturação de solo e Pico Horário (perigo de alagamentos e quedas de árvores).
 * • Multi-Modelos Horários Cruzados com Voto Majoritário para detecção de trovoadas com risco de raios.
 * • Pressão ao Nível do Mar e tendências de 3h/24h para gatilhos físicos de tempestades.
 */
public class WeatherEngine {

    /**
     * Every user-facing String.format below uses this locale, so decimals print with a comma. The
     * URL formats use Locale.US instead, so coordinates keep a dot and do not break the query
     * string.
     */
    public static final Locale LOCALE_BR = new Locale("pt", "BR");

    /**
     * Holds one airport observation as returned by fetchNearestMetar. This method reads only
     * tempC, dewPointC, pressureHpa, windKmh, gustKmh, wxPt and icao, and it treats NaN in tempC,
     * dewPointC or pressureHpa as a missing reading.
     */
    public static class MetarReport {
        public String icao;
        public String stationName;
        public double distKm;
        public double tempC;
        public double dewPointC;
        public double pressureHpa;
        public double windKmh;
        public double gustKmh;
        public String wxPt;
        public String summaryText;
        public String rawOb;
        public String obsTimeLocal;
        public long obsEpochSec;
        public long obsAgeMin;
        public String reliabilityNote;
    }

    /**
     * One entry per position of the minutely_15 time array; hhmm keeps only the HH:mm part of the
     * timestamp, and a null precipitation value is stored as 0.
     */
    public static class Minutely15Slot {
        public String hhmm;
        public double precipMm;
        public int weatherCode;
    }

    /**
     * One of the first 12 forecast hours from the current hour on. rainVotes and validModels come
     * from the per-model vote and stay 0 when the hour's timestamp has no match in the per-model
     * response.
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
                    String[] km = {"ecmwf_ifs", "ecmwf_aifs025_single", "icon_seamless", "gfs_seamless", "meteofrance_seamless", "gem_seamless"};
                    String[] labels = {"1. Europeu (ECMWF 9 km)", "2. Europeu IA (ECMWF AIFS)", "3. Alemão (DWD ICON)", "4. Americano (NOAA GFS)", "5. Francês (Météo-France)", "6. Canadense (CMC GEM)"};
                    double[] w = {1.5, 1.35, 1.1, 1.0, 0.75, 0.7};
                    
                    JSONArray[] fwc = new JSONArray[6], fmn = new JSONArray[6], fmx = new JSONArray[6], frn = new JSONArray[6], fpr = new JSONArray[6];
                    for (int j = 0; j < 6; j++) {
                        fwc[j] = fmd.optJSONArray("weather_code_" + km[j]); fmn[j] = fmd.optJSONArray("temperature_2m_min_" + km[j]);
                        fmx[j] = fmd.optJSONArray("temperature_2m_max_" + km[j]); frn[j] = fmd.optJSONArray("precipitation_sum_" + km[j]);
                        fpr[j] = fmd.optJSONArray("precipitation_probability_max_" + km[j]);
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
                        String aiH;
                        int bestHCnt = 0, evtHDays = 0, totalHM = 6;
                        for (int di = 0; di < dates.length(); di++) {
                            int cH = 0, cM = 0;
                            // Codes of 96 or more count as hail. bestHCnt is the highest number of
                            // such models on any single day, and totalHM is how many models
                            // reported that day; it stays 6 when no day has a hail code.
                            for (int k = 0; k < 6; k++) if (isValidIdx(fwc[k], di)) { cM++; if (fwc[k].optInt(di, 0) >= 96) cH++; }
                            if (cH > 0) { evtHDays++; if (cH > bestHCnt) { bestHCnt = cH; totalHM = cM; } }
                        }
                        if(bestHCnt >= 3) aiH = String.format(LOCALE_BR, "Sinal consistente de granizo em %d de %d modelos em %d dia(s) — confira também o risco físico e o radar.", bestHCnt, totalHM, evtHDays); 
                        else if(evtHDays > 0) aiH = String.format(LOCALE_BR, "Sinal pontual de granizo em %d de %d modelos em %d dia(s) (confirme sempre pelo risco físico e pelo radar).", bestHCnt, totalHM, evtHDays); 
                        else aiH = "Sem código explícito de granizo nos modelos nos próximos 7 dias (acompanhe o radar em dias quentes).";
                        
                        // With 20 or more members the header quotes the ensemble's chance of rain,
                        // its median and its p10 to p90 range; otherwise it quotes the weighted
                        // consensus of the models.
                        String eLabel0 = (ensembleMembers >= 20 && probRainOut != null && probRainOut.length > 0) ? String.format(LOCALE_BR, " | Ensemble %d cenários: %d%% chance de chuva, %d%% de chuva forte acima de 15 mm, mediana %.1f mm (faixa %.0f a %.0f mm)", ensembleMembers, probRainOut[0], probHeavyOut[0], ensembleMedOut[0], ensembleP10Out[0], ensembleP90Out[0]) : String.format(LOCALE_BR, " | Consenso ponderado %.1f mm", pMedFinal0);
                        
                        String hdrT = String.format(LOCALE_BR, "Precisão Cruzada Hoje: %s | Chuva %d de %d | Trovoada %d de %d%s", confTxt, r0, valid0, actStormCount, valid0, eLabel0);
                        // tripleLayerItems holds the header, one line per model and the hail line;
                        // tripleLayerSummary holds the same content as one bulleted text.
                        wd.tripleLayerItems.add(hdrT); wd.tripleLayerItems.addAll(m0Strs); wd.tripleLayerItems.add("Granizo (7 dias): " + aiH);
                        StringBuilder tr = new StringBuilder(hdrT).append("\n"); for (String x : m0Strs) tr.append("• ").append(x).append("\n"); tr.append("\n• ").append(aiH); wd.tripleLayerSummary = tr.toString().trim();

                        for (int d = 0; d < dates.length(); d++) {
                            // d is the day offset directly, since row 0 is today.
                            int dofs = d; String ds = dates.optString(d, ""), dl = (dofs == 0) ? "Hoje (" + formatDateBr(ds) + ")" : (dofs == 1) ? "Amanhã (" + formatDateBr(ds) + ")" : formatDateBr(ds);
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
}
