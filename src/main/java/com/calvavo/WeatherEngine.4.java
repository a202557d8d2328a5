/*
 * Builds a cyclone risk report for a city from numerical model scans of the grid around it. Points
 * within 10 degrees of the Equator get a fixed no-risk report without any model call. Elsewhere
 * the ECMWF scan sets the initial level, and a GFS scan, run only when ECMWF shows a signal, can
 * confirm, downgrade or upgrade it. CycloneModelScan carries each model's values into scanCyclone,
 * which copies them into the CycloneReport and writes the Portuguese summary and detail lines. A
 * null scan or any exception gives null instead of a report.
 */
package com.calvavo;
import java.util.Locale;

public class WeatherEngine {

    /** Locale fixo para formatação de números/strings nos textos e briefings regionais. */
    public static final Locale LOCALE_BR = new Locale("pt", "BR");

    /** Resultado da varredura de um modelo numérico sobre a grade ao redor da cidade. */
    private static class CycloneModelScan {
        int level = 0;
        boolean isBomb = false;
        boolean activeNow = false;
        double minP = 1013.0;
        double gradP = 0.0;
        double dp24 = 0.0;
        double bergeron = 14.0;
        double spin = 0.0;
        double maxWind = 0.0;
        double maxGust = 0.0;
        double cityGust = 0.0;
        double cityP = 1013.0;
        double overallMinP = 1013.0;
        double overallCityMinP = 1013.0;
        double overallCityMaxGust = 0.0;
        double overallGridMaxGust = 0.0;
        int hoursToPeak = 0;
        int coreRow = 1;
        int coreCol = 1;
        String peakIso = "";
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
                    Double.valueOf(lat), cityName);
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
                    dropText = String.format(LOCALE_BR, ", queda de %.0f hPa em 24h", Double.valueOf(Math.abs(scan.extDp24)));
                }
                extSummary = String.format(LOCALE_BR,
                        "Radar Sin\u00f3tico Estendido (~445 a 910 km): Sistema de baixa press\u00e3o distante detectado a ~%.0f km a %s de %s (%s) \u2014 press\u00e3o %.1f hPa%s, rajadas at\u00e9 %.0f km/h (fora da \u00e1rea de impacto direto).",
                        Double.valueOf(scan.extDistKm), scan.extDir, cityName, extPeakLabel, Double.valueOf(scan.extMinP), dropText,
                        Double.valueOf(scan.extMaxGust));
                String extBriefing = String.format(LOCALE_BR,
                        "No anel sin\u00f3tico estendido, h\u00e1 um sistema de baixa press\u00e3o distante a cerca de %.0f quil\u00f4metros a %s, com %.0f hectopascais e rajadas de at\u00e9 %.0f quil\u00f4metros por hora, fora da rota de impacto direto.",
                        Double.valueOf(scan.extDistKm), scan.extDir, Double.valueOf(scan.extMinP),
                        Double.valueOf(scan.extMaxGust));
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
                        Double.valueOf(scan.overallMinP), Double.valueOf(scan.overallCityMinP), cityName));
                report.detailLines.add(String.format(LOCALE_BR,
                        "Rajada m\u00e1xima prevista em 72h: %.0f km/h em %s (%.0f km/h no entorno de 400 km)",
                        Double.valueOf(scan.overallCityMaxGust), cityName, Double.valueOf(scan.overallGridMaxGust)));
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
                            Double.valueOf(gfsScan.minP), Double.valueOf(gfsScan.maxGust));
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
                    report.categoryTitle, statusText, report.corePosition, cityName, Double.valueOf(scan.minP),
                    Double.valueOf(scan.dp24), Double.valueOf(scan.gradP), Double.valueOf(scan.maxGust),
                    Double.valueOf(report.cityPeakGustKmh), cityName, confirmationText);
            report.detailLines.add(String.format(LOCALE_BR, "Status: %s (%s)", report.categoryTitle, statusText));
            report.detailLines.add(String.format(LOCALE_BR,
                    "Centro da baixa press\u00e3o: %s de %s \u2014 %.1f hPa (press\u00e3o na cidade: %.1f hPa)",
                    report.corePosition, cityName, Double.valueOf(scan.minP), Double.valueOf(scan.cityP)));
            // The bomb threshold is printed as a negative rate from the positive bergeron value,
            // e.g. 14.0 prints as "-14,0 hPa/24h".
            report.detailLines.add(String.format(LOCALE_BR,
                    "Aprofundamento 24h: %+.1f hPa (limiar Ciclone Bomba nesta latitude: -%.1f hPa/24h) | Gradiente: %.1f hPa",
                    Double.valueOf(scan.dp24), Double.valueOf(scan.bergeron), Double.valueOf(scan.gradP)));
            // The rotation label depends only on the sign of lat, and lat near 0 cannot reach this
            // line because of the equatorial check.
            report.detailLines.add(String.format(LOCALE_BR,
                    "Vorticidade cicl\u00f4nica (%s): +%.0f km/h | Vento m\u00e1x.: %.0f km/h | Rajadas: %.0f km/h no sistema / %.0f km/h em %s",
                    lat < 0.0 ? "rota\u00e7\u00e3o hor\u00e1ria Hem. Sul"
                    : "rota\u00e7\u00e3o anti-hor\u00e1ria Hem. Norte", Double.valueOf(scan.spin),
                    Double.valueOf(scan.maxWind), Double.valueOf(scan.maxGust),
                    Double.valueOf(report.cityPeakGustKmh), cityName));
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
}
