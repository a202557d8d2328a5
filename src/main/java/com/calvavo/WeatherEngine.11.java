/*
 * Static helpers and plain data holders for a weather app centred on Brazil. The helpers normalize
 * place names and match alerts to a device's city or state by name, or to a point by GeoJSON
 * polygon, rank alerts for display, format times under a fixed UTC offset, measure great-circle
 * distance and turn weather codes into Portuguese text. The nested classes only carry values
 * between producers and consumers. The one shared state is the static UF_TO_STATE map read by
 * normalizeState. The name-matching methods compare against normalize/normalizeState output, so
 * callers must pass city and state already normalized the same way.
 */
package com.calvavo;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherEngine {

    /**
     * Lookup used by normalizeState after accents, case and any "estado de"-style prefix are
     * removed; a key found here is replaced by its value, so both sides of a state comparison end
     * up in the same form.
     */
    private static final Map<String, String> UF_TO_STATE = new HashMap<>();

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
    private static String formatInmetTime(String rawIso, String isoDate, String phora) {
        String raw = rawIso != null ? rawIso.trim() : "";
        // Slices fixed positions of "yyyy-MM-ddTHH:mm…"; the length and the '-' at index 4 check
        // guard the slicing.
        if (raw.length() >= 16 && raw.charAt(4) == '-') {
            return raw.substring(8, 10) + "/" + raw.substring(5, 7) + " " + raw.substring(11, 16);
        }
        // Fallback gives "dd/MM", with phora appended only when it has non-blank text.
        if (isoDate != null && isoDate.length() >= 10) {
            String day = isoDate.substring(8, 10) + "/" + isoDate.substring(5, 7);
            if (phora != null && !phora.trim().isEmpty()) return day + " " + phora.trim();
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
        String uf = UF_TO_STATE.get(n);
        return uf != null ? uf : n;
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
     * Display state for an alert badge: numeric level, texts, colours as hex strings and the list
     * of reasons.
     */
    public static class AlertStatus {
        public int level;
        public String levelName;
        public String badgeTitle;
        public String shortSummary;
        public String bgHex;
        public String borderHex;
        public List<String> reasons = new ArrayList<>();
    }

    /**
     * One alert as shown to the user; matchesLocalCity, matchesLocalState, isFuture and
     * severityRank drive compareAlerts ordering.
     */
    public static class InmetAlert {
        public String title;
        public String severity;
        public String start;
        public String end;
        public String instructions;
        public String states;
        public String colorLabel, colorEmoji;
        public String risks;
        public boolean isFuture;
        public boolean matchesLocalCity;
        public boolean matchesLocalState;
        public int severityRank;
        public String alertKey;
    }

    /**
     * Alerts grouped for display; each list starts empty rather than null.
     */
    public static class InmetReport {
        public List<InmetAlert> cityAlerts = new ArrayList<>();
        public List<InmetAlert> stateOtherAlerts = new ArrayList<>();
        public List<InmetAlert> localAlerts = new ArrayList<>();
        public List<InmetAlert> allBrazilAlerts = new ArrayList<>();
    }

    /**
     * Short-range rain estimate; ok stays false and numbers stay zero until filled.
     */
    public static class QuickRainNowcast {
        public boolean ok = false;
        public boolean rainingNow = false;
        public boolean rainSoon = false;
        public int currentCode = 0;
        public double currentPrecipMm = 0;
        public double next30MinMm = 0;
        public int etaMinutes = 0;
        public double dewPointC = 0;
        public int humidityPct = 0;
        public double maxCape = 0;
        public String description = "";
    }

    /**
     * One forecast hour; rainVotes and validModels hold counts across forecast sources.
     */
    public static class HourlySlot {
        public String hh;
        public double tempC;
        public double gustKmh;
        public double precipMm;
        public String condText;
        public boolean isStorm;
        public int rainVotes;
        public int validModels;
        public int rainProb;
    }

    /**
     * One 15-minute step with its precipitation and weather code.
     */
    public static class Minutely15Slot {
        public String hhmm;
        public double precipMm;
        public int weatherCode;
    }

    /**
     * One observation report with station identity, distance, parsed values and texts.
     */
    public static class MetarReport {
        public String icao;
        public String stationName;
        public double distKm;
        public String rawOb;
        public long obsEpochSec;
        public long obsAgeMin;
        public String obsTimeLocal;
        public double tempC;
        public double dewPointC;
        public double pressureHpa;
        public double windKmh;
        public double gustKmh;
        public String wxPt;
        public String reliabilityNote;
        public String summaryText;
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
     * A selectable city with coordinates.
     */
    public static class CityItem {
        public String name;
        public String state;
        public double lat;
        public double lon;

        public CityItem(String n, String s, double la, double lo) {
            name = n;
            state = s;
            lat = la;
            lon = lo;
        }

        /**
         * Gives "name - state", or just the name when state is null or empty.
         */
        public String label() {
            return (state != null && !state.isEmpty()) ? name + " - " + state : name;
        }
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
     * Working values from scanning one model, with separate fields for the extended detection.
     */
    private static class CycloneModelScan {
        int level = 0;
        boolean isBomb = false;
        boolean activeNow = false;

        double minP = 1013, gradP = 0, dp24 = 0, bergeron = 14.0, spin = 0;
        double maxWind = 0, maxGust = 0, cityGust = 0, cityP = 1013;
        double overallMinP = 1013, overallCityMinP = 1013;
        double overallCityMaxGust = 0;
        double overallGridMaxGust = 0;
        int hoursToPeak = 0;

        int coreRow = 1, coreCol = 1;
        String peakIso = "";

        boolean extDetected = false;
        double extMinP = 1013;
        double extDp24 = 0;
        double extMaxGust = 0;
        double extMaxWind = 0;
        double extDistKm = 0;
        String extDir = "";
        int extHoursToPeak = 0;
        String extPeakIso = "";
    }

    /**
     * Pixel data with its width, height and count of tiles loaded.
     */
    private static class MosaicResult {
        int[] pixels;
        int width, height, tilesOk;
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
