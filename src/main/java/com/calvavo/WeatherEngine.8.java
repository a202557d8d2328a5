/*
 * Builds a live weather-radar report for a point on the map from the most recent RainViewer frame,
 * covering a disk of about 100 km. scanRadar reads the frame list, turns latitude and longitude
 * into Web Mercator pixels at zoom 7, and fetches the tiles around the city as one mosaic. It then
 * measures rain statistics around the city centre. When rain is present it also compares an
 * earlier frame to estimate trend, speed and direction, and whether the rain will reach the city.
 * All of this goes into a RadarReport with Portuguese summary strings.
 */
package com.calvavo;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherEngine {

    /**
     * Locale passed to every String.format call that builds report text, so numbers follow pt-BR
     * formatting whatever the device default is.
     */
    public static final Locale LOCALE_BR = new Locale("pt", "BR");

    /**
     * Holds the stitched tile image that analyzeMosaic consumes, with pixels stored as width ×
     * height ints.
     */
    private static class MosaicResult {
        int[] pixels;
        int width;
        int height;
        /**
         * Number of tiles actually retrieved for the mosaic; zero makes the current-frame scan
         * fail and skips the past-frame comparison.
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
        int zoom = 7;
        double scale = Math.pow(2.0, zoom);
        double radarTileSize = 256;

        // Example: longitude -46.6 gives (133.4 / 360) × 32768 ≈ 12142.4 world pixels.
        double worldX = ((longitude + 180.0) / 360.0) * scale * radarTileSize;
        double latRad = Math.toRadians(latitude);
        // Standard Web Mercator y, measured from the top edge, so northern latitudes give smaller
        // values.
        double worldY = ((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0) * scale * radarTileSize;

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
        int minTx = Math.floorDiv(leftWorldX, 256);
        int maxTx = Math.floorDiv(rightWorldX, 256);
        int minTy = Math.floorDiv(topWorldY, 256);
        int maxTy = Math.floorDiv(bottomWorldY, 256);

        int tilesPerSide = (int) scale;
        int maxTileIndex = (1 << zoom) - 1;
        // Only the row range is clamped to 0..127. Column indices are left as computed, and
        // tilesPerSide is handed to the mosaic fetch together with them.
        if (minTy < 0) minTy = 0;
        if (maxTy > maxTileIndex) maxTy = maxTileIndex;

        // City position inside the mosaic, measured from the top-left of the first tile. In the
        // example this is 12142.4 − 47 × 256 = 110.4 px.
        double centerXLocal = worldX - (minTx * 256.0);
        double centerYLocal = worldY - (minTy * 256.0);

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

}
