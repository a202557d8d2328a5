/*
 * Checks that WeatherEngine.computeCityAlertLevel folds forecast weather, radar, INMET warnings,
 * an airport observation, lightning telemetry and a cyclone report into one AlertStatus. The
 * AlertStatus carries a level from 0 to 3, its badge title, its colours and a list of reasons.
 * Every report is built by hand, so no service is contacted. The five-, six- and seven-argument
 * calls add telemetry and then the cyclone report, and any source may be passed as null.
 */
package com.calvavo;

import static org.junit.Assert.assertEquals;

import com.calvavo.WeatherEngine.AlertStatus;
import com.calvavo.WeatherEngine.CycloneReport;
import com.calvavo.WeatherEngine.InmetAlert;
import com.calvavo.WeatherEngine.InmetReport;
import com.calvavo.WeatherEngine.MetarReport;
import com.calvavo.WeatherEngine.RadarReport;
import com.calvavo.WeatherEngine.TelemetryReport;
import com.calvavo.WeatherEngine.WeatherData;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The city's one alert level from every source the app holds. */
@RunWith(RobolectricTestRunner.class)
public class AlertLevelTest {

    /**
     * Every alert built here already has matchesLocalCity set, so only the rank, the colour label
     * and the future flag vary. The title and the validity window reappear word for word in the
     * expected reason text.
     */
    static InmetAlert cityAlert(int rank, String color, boolean future) {
        InmetAlert a = new InmetAlert();
        a.severityRank = rank;
        a.colorLabel = color;
        a.title = "Acumulado de Chuva";
        a.start = "16/12 09:00";
        a.end = "17/12 09:00";
        a.isFuture = future;
        a.matchesLocalCity = true;
        return a;
    }

    /**
     * Thunder observed 12 km away and 20 minutes ago. The green case ages the same report to 120
     * minutes, where it no longer raises the level.
     */
    static MetarReport thunderStation() {
        MetarReport m = new MetarReport();
        m.icao = "SBRF";
        m.distKm = 12;
        m.obsAgeMin = 20;
        m.wxPt = "Trovoada / Chuva";
        return m;
    }

    @Test
    public void combinesSourcesIntoOneLevelWithReasonsHighestFirst() {
        // The satellite reason quotes lightningCount35km (2) and the closest strike, not
        // lightningTotal100km (5).
        TelemetryReport tel = new TelemetryReport();
        tel.lightningOk = true;
        tel.lightningTotal100km = 5;
        tel.lightningCount35km = 2;
        tel.lightningClosestKm = 22;
        tel.lightningClosestDir = "Sul";
        InmetReport inmet = new InmetReport();
        inmet.cityAlerts.add(cityAlert(2, "ALERTA LARANJA", true));
        WeatherData weather = new WeatherData();
        weather.maxGust24Kmh = 50;

        // The radar is null here, so the level and reasons come from telemetry, the station, INMET
        // and the forecast gusts.
        AlertStatus s = WeatherEngine.computeCityAlertLevel("Recife", weather, null, inmet, thunderStation(), tel);

        // Level 2 carries the orange name and colours, and the badge upper-cases the city name.
        assertEquals(2, s.level);
        assertEquals("ALERTA LARANJA", s.levelName);
        assertEquals("🟠 ALERTA LARANJA — PERIGO EM RECIFE", s.badgeTitle);
        assertEquals("#9A3412", s.bgHex);
        assertEquals("#FB923C", s.borderHex);
        // The reasons are expected in this order: satellite, station, INMET, then forecast gusts.
        // A 50 km/h gust is worded as moderate.
        assertEquals(Arrays.asList(
                "Satélite GOES-19: 2 raio(s) reais próximos (mais perto a 22 km a Sul)",
                "Estação SBRF (12 km, há 20 min) observando Trovoada / Chuva agora",
                "INMET ALERTA LARANJA (futuro) em Recife: Acumulado de Chuva (16/12 09:00 até 17/12 09:00)",
                "Rajadas moderadas previstas (24h): 50 km/h"), s.reasons);
    }

    @Test
    public void greenWithoutRiskAndRedFromAnySevereSource() {
        WeatherData calm = new WeatherData();
        RadarReport dry = new RadarReport();
        MetarReport oldThunder = thunderStation();
        oldThunder.obsAgeMin = 120;
        // The dry radar, the empty INMET report and the stale station together give level 0.
        AlertStatus green = WeatherEngine.computeCityAlertLevel("Recife", calm, dry, new InmetReport(), oldThunder);
        assertEquals(0, green.level);
        assertEquals("🟢 NÍVEL VERDE — TEMPO SEGURO EM RECIFE", green.badgeTitle);
        assertEquals("#065F46", green.bgHex);
        // At level 0 the reasons list holds one fixed sentence naming the city.
        assertEquals(Arrays.asList("Sem alertas ativos para Recife, radar limpo ou sem risco severo e ventos/solo dentro do normal."), green.reasons);

        // A red warning in force for the city.
        InmetReport inmet = new InmetReport();
        inmet.cityAlerts.add(cityAlert(3, "ALERTA VERMELHO", false));
        // A red warning already in force sets the level to 3 on its own.
        assertEquals(3, WeatherEngine.computeCityAlertLevel("Recife", calm, dry, inmet, null).level);
        // The same warning still to come only asks for attention.
        inmet.cityAlerts.set(0, cityAlert(3, "ALERTA VERMELHO", true));
        // The same warning with isFuture set only reaches level 1.
        assertEquals(1, WeatherEngine.computeCityAlertLevel("Recife", calm, dry, inmet, null).level);

        // A severe radar core near the city, unless it is moving away.
        RadarReport core = new RadarReport();
        core.hasRain = true;
        core.maxLevel = 4;
        core.maxDbz = 55;
        core.strongestDistKm = 20;
        core.strongestDir = "Leste";
        // A level-4, 55 dBZ core 20 km away gives red, and its radar line comes first among the
        // reasons.
        AlertStatus red = WeatherEngine.computeCityAlertLevel("Recife", null, core, null, null);
        assertEquals("🔴 ALERTA VERMELHO — GRANDE PERIGO EM RECIFE", red.badgeTitle);
        assertEquals("#991B1B", red.bgHex);
        assertEquals("Radar: núcleo severo/convectivo (55 dBZ) a 20 km a Leste de Recife", red.reasons.get(0));
        core.isMovingAway = true;
        // The same core with isMovingAway set drops to level 2.
        assertEquals(2, WeatherEngine.computeCityAlertLevel("Recife", null, core, null, null).level);

        // A cyclone at level 3 reaching the city within a day; the same system 48 h out with weak
        // gusts only warns.
        CycloneReport cyclone = new CycloneReport();
        cyclone.ok = true;
        cyclone.level = 3;
        cyclone.hoursToPeak = 12;
        cyclone.cityPeakGustKmh = 40;
        // A level-3 cyclone peaking in 12 hours gives level 3. At 48 hours the same system gives
        // level 1, with gusts of 40 km/h at the city.
        assertEquals(3, WeatherEngine.computeCityAlertLevel("Porto Alegre", null, null, null, null, null, cyclone).level);
        cyclone.hoursToPeak = 48;
        assertEquals(1, WeatherEngine.computeCityAlertLevel("Porto Alegre", null, null, null, null, null, cyclone).level);

        // Forecast rain over 100 mm in 72 h.
        WeatherData soaked = new WeatherData();
        soaked.total72Mm = 120;
        // 120 mm forecast over 72 hours is enough for level 3 with no other source.
        assertEquals(3, WeatherEngine.computeCityAlertLevel("Recife", soaked, null, null, null).level);
    }
}
