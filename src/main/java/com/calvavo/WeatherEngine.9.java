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
package com.calvavo;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherEngine {
    /**
     * Brazilian Portuguese locale for user-facing numbers, so decimals print with a comma, unlike
     * the Locale.US used when building the query URL.
     */
    public static final Locale LOCALE_BR = new Locale("pt", "BR");

    /** Mosaico radar montado localmente e pronto para análise espacial. */
    private static class MosaicResult {
        /**
         * Row-major ARGB pixels, width * height long; slots for tiles that failed stay 0, and
         * their zero alpha makes pixelToDbz reject them as no echo.
         */
        int[] pixels;
        int width;
        int height;
        /**
         * Count of tiles actually drawn; 0 means the mosaic holds no radar data.
         */
        int tilesOk;
    }

    /** Resultado do nowcast rápido de chuva para um ponto. */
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
        int tileSize = 256;

        // Each tile adds 256 pixels; for example, tile columns 10 to 12 give a 768-pixel-wide
        // mosaic.
        out.width = (maxTX - minTX + 1) * tileSize;
        out.height = (maxTY - minTY + 1) * tileSize;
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
            String url = host + path + "/256/7/" + safeX + "/" + ty + "/2/0_0.png";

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
        int[] tile = new int[tileSize * tileSize];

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
            int w = Math.min(tileSize, bmp.getWidth());
            int h = Math.min(tileSize, bmp.getHeight());

            bmp.getPixels(tile, 0, tileSize, 0, 0, w, h);
            // Recycled only after getPixels has copied its contents into the buffer.
            bmp.recycle();

            // Offsets use the unwrapped tile indices, so tiles land in the same order as the
            // requested range.
            int ox = (tx - minTX) * tileSize;
            int oy = (ty - minTY) * tileSize;

            for (int y = 0; y < h; y++) {
                // Copies one row at a time because the tile stride (256) differs from the mosaic
                // stride (out.width).
                System.arraycopy(
                        tile,
                        y * tileSize,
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
        int center2Dx = bestDx;
        int center2Dy = bestDy;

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
                    center2Dx = dx;
                    center2Dy = dy;
                }
            }
        }

        // A weak match gives no vector rather than an unreliable one.
        if (bestScore < 0.25) return null;

        // Pixel shift times km per pixel, divided by elapsed hours; a shift of 3 pixels at 2 km/px
        // over 0.25 h is 24 km/h.
        double vxKmH = (center2Dx * prev.kmPerPx) / dtHours;
        double vyKmH = (center2Dy * prev.kmPerPx) / dtHours;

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
        double analysisRadiusPx = (int) Math.ceil(analysisRadiusKm / kmPerPx);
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

}
