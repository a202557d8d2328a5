/*
 * Holds a METAR observation record and estimates cyclone risk for a location from one Open-Meteo
 * multi-point forecast request. runCycloneGridModel builds 25 coordinates: a 3x3 grid around the
 * location, then an 8-point ring at 4.0 degrees and an 8-point ring at 5.8 degrees. It scans each
 * hour of the next 72 h, scores it, and keeps the strongest hour in a CycloneModelScan, recording
 * the deepest qualifying ring system separately. gridCorePositionPt and formatCyclonePeakTime turn
 * the scan's core cell and peak hour into Portuguese text. The three-argument reconcile overload
 * passes null as the fourth argument.
 */
package com.calvavo;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherEngine {

    /** METAR em tempo real. */
    public static class MetarReport {
        public String    stationName;
        public String    icao;
        public String    obsTimeLocal;
        public long      obsAgeMin;
        public long      obsEpochSec;
        public double    distKm;
        public double    tempC;
        public double    dewPointC;
        public double    windKmh;
        public double    gustKmh;
        public double    pressureHpa;
        public String    wxPt;
        public String    summaryText;
        public String    reliabilityNote;
        public String    rawOb;
    }

    /** Resultado da varredura de ciclone na grade do modelo. */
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
}
