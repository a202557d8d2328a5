/*
 * Turns sensor and model readings into Portuguese weather text for one location. fetchNearestMetar
 * queries the aviation weather METAR API over a box around the point and picks one station by
 * distance plus an age penalty. It fills a MetarReport, translates its codes with translateMetarWx
 * and renders the text with buildMetarSummary. evaluateStormFormation combines such a report with
 * radar, telemetry and fields already on WeatherData to decide whether a storm is forming but not
 * yet active, and rewrites the alert, condition and risk texts in place. computeHonestConfidence
 * grades agreement between numeric models as a labelled percentage.
 */
package com.calvavo;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherEngine {

    /**
     * Shared Brazilian Portuguese locale for every user-facing String.format, so decimals print
     * with a comma; URL building uses Locale.US instead.
     */
    public static final Locale LOCALE_BR = new Locale("pt", "BR");

    /**
     * Mutable holder filled by fetchNearestMetar. Speeds are km/h and distKm is measured from the
     * queried point. obsAgeMin is 999 when the observation time is missing. dewPointC and
     * pressureHpa are NaN when absent, and buildMetarSummary checks for that before printing them.
     */
    public static class MetarReport { public double tempC, dewPointC, windKmh, gustKmh, pressureHpa, distKm; public String icao, stationName, wxPt, summaryText, obsTimeLocal, rawOb; public long obsEpochSec, obsAgeMin; public String reliabilityNote; }

    /**
     * Decides whether a storm is forming near the city without yet acting on it, and writes the
     * verdict into data. The storm-forming fields are reset first, so a call that returns early
     * leaves them cleared but leaves conditionText and stormRiskText untouched. radar, metar, tel
     * and the list may each be null; every signal checks its own source before reading it.
     */
    private static void evaluateStormFormation(WeatherData data, RadarReport radar, MetarReport metar, TelemetryReport tel, List<String> autoApprovedByStorm) {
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
        boolean rapidMclCore = tel != null && tel.irOk && tel.irRapidFormation && tel.irFormingKm <= cityProximityDist && tel.irMaxCooling20mC <= -9.5 && tel.irFormingTopC <= -20.0;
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
        // rapidMclCore. With unstable air and no decaying cell, it meets the second branch and
        // gets level 2.
        if ((extremeIrGrowth || (intenseCityCirrusGrowth && tel.irCityTopC <= -28.0 && tel.irCityDelta20mC <= -12.0)) && nearbyConvectiveFingerprint && !farOutboundDecayCell) level = 2;
        else if ((rapidMclCore && tel.irMaxCooling20mC <= -12.0 && tel.irFormingTopC <= -28.0 && (latentUnstableAir || barometricTrigger || approachingCbRadar || cbAircraftSig || distantUndevelopedLightning)) && !farOutboundDecayCell) level = 2;
        else if (approachingCbRadar && radar.maxDbz >= 35 && (radar.willHitCity || radar.closestDistKm <= 18.0) && (latentUnstableAir || barometricTrigger || rapidMclCore || intenseCityCirrusGrowth || distantUndevelopedLightning || cbAircraftSig)) level = 2;
        else if ((rapidMclCore || intenseCityCirrusGrowth) && nearbyConvectiveFingerprint && !farOutboundDecayCell) level = 1;
        else if (approachingCbRadar && (latentUnstableAir || barometricTrigger || cbAircraftSig || distantUndevelopedLightning)) level = 1;
        else if (cbAircraftSig && (latentUnstableAir || barometricTrigger || distantUndevelopedLightning) && !farOutboundDecayCell && !(radar != null && radar.hasRain && !radar.willHitCity && !(radar.closestDistKm <= 15.0))) level = 1;
        // When no branch matched, nothing is written beyond the reset.
        if (level == 0) return;

        List<String> drivers = new ArrayList<>();
        // At most one satellite driver is listed, and a forming core takes precedence over growth
        // over the city. The time window is shown as at least 10 minutes.
        if (rapidMclCore || extremeIrGrowth) {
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
        // One approval reason is appended for each call that reaches a nonzero level.
        if (autoApprovedByStorm != null) { autoApprovedByStorm.add("Formação de tempestade confirmada por cruzamento de sensores reais"); }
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
     * and showers. Intensity comes from the sign at the start of the whole string. A CB in the raw
     * report adds a storm-cloud label unless NSC also appears.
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
        
        if (raw.contains("CB") && !raw.contains("NSC")) parts.add("Nuvem de tempestade (CB)");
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
}
