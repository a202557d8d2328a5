/*
 * Turns several weather sources into one four-step warning level for a single city.
 * fetchInmetAlerts downloads the active national warnings, ranks each by severity and sorts them
 * into city, state-only, local and nationwide lists. computeCityAlertLevel then combines that
 * report with cyclone, satellite lightning and infrared, model forecast, radar and nearby METAR
 * data. Each source can only raise a shared running level through Math.max and files a text reason
 * under the level it justifies. The order of the source checks therefore changes only the order of
 * reasons, not the final level, which comes back with Portuguese labels and colours.
 */
package com.calvavo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherEngine {
    /**
     * Brazilian Portuguese locale used by every String.format here, so decimals print with a
     * comma: %.1f of 72.5 gives "72,5".
     */
    public static final Locale LOCALE_BR = new Locale("pt", "BR");

    // =========================================================================
    //  CLASSES DE RESULTADO
    // =========================================================================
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

    public static class MetarReport {
        /**
         * Only icao, distKm, obsAgeMin and wxPt are read here, and wxPt must be non-null for the
         * station to count at all.
         */
        public String icao, stationName, rawOb, obsTimeLocal, wxPt, summaryText, reliabilityNote;
        public double distKm, tempC, dewPointC, windKmh, gustKmh, pressureHpa;
        public long obsEpochSec, obsAgeMin;
    }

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
}
