/*
 * Turns weather inputs for one location into Portuguese text. It requests point forecasts and a
 * telemetry bundle over HTTP, maps the telemetry JSON into a TelemetryReport, and rewrites the
 * text fields of a WeatherData from slot lists it already holds. The nowcast builder weighs a
 * RadarReport against optional METAR and telemetry evidence, picks one of four storylines, and
 * annotates each 15-minute model slot. The hourly builder tags each slot with how far the models
 * agree. Both builders change the WeatherData passed in, so its slot lists must be filled first.
 */
package com.calvavo;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherEngine {

    /**
     * Display strings use pt-BR number formatting, so a decimal comes out as "2,5" rather than
     * "2.5". This matches the hard-coded "0,0 mm" text in the nowcast lines.
     */
    public static final Locale LOCALE_BR = new Locale("pt", "BR");

    /**
     * Holds one decoded station observation. In this file only distKm, obsAgeMin and wxPt are
     * read, to decide whether the station confirms rain near the city.
     */
    public static class MetarReport {
        public double tempC;
        public double dewPointC;
        public double pressureHpa;
        public double windKmh;
        public double gustKmh;
        /**
         * Portuguese weather text; it is matched case-insensitively against the words chuva,
         * pancada and trovoada.
         */
        public String wxPt;
        public String icao;
        public String stationName;
        public String obsTimeLocal;
        public String summaryText;
        public String rawOb;
        /**
         * Must be 35 km or less for the observation to count as rain confirmation.
         */
        public double distKm;
        /**
         * Must be 75 minutes or less for the observation to count as rain confirmation.
         */
        public long   obsAgeMin;
        public long   obsEpochSec;

        public String reliabilityNote;
    }

    public static class Minutely15Slot { public String hhmm; public double precipMm; public int weatherCode; }
    /**
     * rainVotes out of validModels drives the consensus tag, which only appears when validModels
     * is at least 2.
     */
    public static class HourlySlot { public String hh, condText; public double tempC, gustKmh, precipMm; public int rainProb, rainVotes, validModels; public boolean isStorm; }

    // Current conditions at four points around the location: north/south by a fixed latitude step, east/west by lonOffset.
    static JSONArray fetchForecastJson(double lat, double lon, double offset) throws Exception {
        // Locale.US keeps decimal points in the coordinates, because commas already separate the
        // four points. The points go in the order north, south, east, west. The response is parsed
        // as a JSON array, and any HTTP or parse failure propagates to the caller.
        String url = String.format(Locale.US, "https://api.open-meteo.com/v1/forecast" +
                "?latitude=%.4f,%.4f,%.4f,%.4f" +
                "&longitude=%.4f,%.4f,%.4f,%.4f" +
                "&current=temperature_2m,precipitation,weather_code,wind_gusts_10m&timezone=auto",
                lat + 0.31440891124685594, lat - 0.31440891124685594, lat, lat, lon, lon, lon + offset, lon - offset);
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
            double irradianceFloor = Math.max(0.2, radarMmh / 4.0);
            for (int i = 0; i < modelSlotsCount; i++) {
                Minutely15Slot b = t.minutely15Slots.get(i);
                if (i == 0) sb.append(String.format(LOCALE_BR, "• %s — %s (Radar ao vivo ~%.1f mm)\n", b.hhmm, radar.closestIntensity, Math.max(b.precipMm, irradianceFloor)));
                else if (i == 1 && !radar.isMovingAway) sb.append(String.format(LOCALE_BR, "• %s — %s (Radar projetado ~%.1f mm)\n", b.hhmm, radar.closestIntensity, Math.max(b.precipMm, irradianceFloor * 0.75)));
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
                    "https://weather-backend.example/clima/telemetry", lat, lon,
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

}
