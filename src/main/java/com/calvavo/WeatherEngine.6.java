/*
 * Merges a model-based WeatherData snapshot in place with live evidence from radar, a nearby METAR
 * station and satellite and rain-gauge telemetry. reconcileNowWithObservations works in a fixed
 * order. It first aligns the radar frame time and turns the inputs into boolean evidence flags. It
 * then applies at most one condition override from an else-if chain and nudges current and
 * near-term hourly values toward the station reading. Finally it rewrites the storm-risk and
 * soil-accumulation texts. Each step that acts appends a note to one list, which is joined into
 * calibrationNote at the end; every input except data may be null and each use is guarded.
 */
package com.calvavo;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WeatherEngine {

    /**
     * Shared Brazilian Portuguese locale, so every String.format here prints decimals with a
     * comma, e.g. 3.4 becomes "3,4".
     */
    public static final Locale LOCALE_BR = new Locale("pt", "BR");

    // ==========================================================================================
    // 1. ESTRUTURAS DE DADOS FUNDAMENTAIS
    // ==========================================================================================

    public static class MetarReport {
        public String icao;
        public String stationName;
        /**
         * Distance from the city to the station. Readings count only within 35 km, and get the
         * heavier calibration weight up to 22 km.
         */
        public double distKm;
        /**
         * Temperature, dew point and pressure are each checked with Double.isNaN before use, so a
         * NaN reading leaves the model value untouched.
         */
        public double tempC;
        public double dewPointC;
        public double windKmh;
        public double gustKmh;
        public double pressureHpa;
        /**
         * Portuguese present-weather text, matched case-insensitively by substrings such as
         * "trovoada", "chuva" or "garoa" to classify thunder and dry conditions.
         */
        public String wxPt;
        public String rawOb;
        public String obsTimeLocal;
        public long obsEpochSec;
        /**
         * Observation age in minutes. The condition fusion accepts up to 75, but the calibration
         * step accepts only up to 70.
         */
        public long obsAgeMin;
        public String reliabilityNote;
        public String summaryText;
    }

    // ==========================================================================================
    // 14. FUSÃO DE OBSERVAÇÃO AO VIVO (TEMPO REAL) E FILTRO ANTI-ALUCINAÇÃO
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
            String realLabel = obsFresh && obsDry
                    ? metar.wxPt + " (confirmado por " + metar.icao + ", radar e satélite; modelo estimou tempestade)"
                    : "Sem tempestade agora (confirmado por radar e satélite GOES-19; modelo estimou tempestade)";
            data.conditionText = realLabel;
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
            String realLabel = obsFresh && obsDry
                    ? metar.wxPt + " (confirmado por " + metar.icao + " e radar; modelo estimou chuva)"
                    : "Sem chuva agora (confirmado pelo Radar ao vivo; modelo estimou chuva)";
            data.conditionText = realLabel;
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
            String rainLabel = String.format(LOCALE_BR, "Chuva real confirmada no pluviômetro CEMADEN (%.1f mm na última hora)", telemetry.cemadenMax1h);
            data.conditionText = rainLabel;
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
            String w = String.format(LOCALE_BR,
                    "PERIGO REAL DE RAIOS AGORA (Satélite GOES-19: %d raio(s) a %.0f km a %s, há %d min | Tendência: %s)",
                    telemetry.lightningCount15km,
                    telemetry.lightningClosestKm,
                    telemetry.lightningClosestDir,
                    telemetry.lightningClosestAgeMin,
                    telemetry.lightningTrend);
            data.stormRiskText = w;
            fusionNotes.add("Raios reais detectados pelo Satélite GOES-19");
        } else if (telemetry != null && telemetry.lightningOk && telemetry.lightningCount35km >= 1) {
            String proximity = String.format(LOCALE_BR,
                    "RAIOS REAIS PRÓXIMOS (Satélite GOES-19: %d raio(s) em 35 km; mais próximo a %.0f km a %s, há %d min)",
                    telemetry.lightningCount35km,
                    telemetry.lightningClosestKm,
                    telemetry.lightningClosestDir,
                    telemetry.lightningClosestAgeMin);
            data.stormRiskText = proximity;
            fusionNotes.add("Raios reais próximos detectados pelo Satélite GOES-19");
        } else if (radar != null && radar.hasLightningCore && radar.lightningDistKm <= 25.0) {
            // Reached only without satellite strikes within 35 km. The text combines radar core
            // data with the model's CAPE and lifted index.
            String w = String.format(LOCALE_BR,
                    "ALTA CARGA ELÉTRICA CONFIRMADA NO RADAR (%d dBZ a %.0f km a %s | CAPE %.0f J/kg | Índice LI %.1f)",
                    radar.lightningDbz, radar.lightningDistKm, radar.lightningDir, data.cape, data.liftedIndex);
            data.stormRiskText = w;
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

}
