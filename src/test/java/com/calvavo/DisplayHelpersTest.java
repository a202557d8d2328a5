/*
 * Checks the engine's pure formatting and geometry helpers: speech cleanup, hourly lines, the
 * airport summary, radar colour decoding and point-in-polygon tests. Robolectric supplies
 * android.graphics.Color, which the radar colour cases build pixels with. No service is started,
 * so every result depends only on the arguments.
 */
package com.calvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.calvavo.WeatherEngine.HourlySlot;
import com.calvavo.WeatherEngine.MetarReport;
import com.calvavo.WeatherEngine.WeatherData;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Speech text and the helpers an app calls to show the engine's results. */
@RunWith(RobolectricTestRunner.class)
public class DisplayHelpersTest {

    @Test
    public void speechTextDropsSymbolsAndSpellsOutUnits() {
        // In this case the emoji are dropped, "•" becomes " . ", "|" becomes ", ", ">=" becomes
        // "acima de" and "~" becomes "cerca de". The units km/h, mm/h, hPa and dBZ are spelled out
        // in Portuguese. A null input yields an empty string.
        assertEquals("ALERTA LARANJA . Rajadas acima de 60 quilômetros por hora, cerca de 30 milímetros por hora"
                        + ", 1002 hectopascais, 45 decibéis",
                WeatherEngine.cleanForSpeech("🟠 ALERTA LARANJA • Rajadas >= 60 km/h | ~30 mm/h|1002 hPa, 45 dBZ ⛈️"));
        assertEquals("", WeatherEngine.cleanForSpeech(null));
    }

    /**
     * The fixed fields show the number formatting: 27.4 °C is printed as "27°C" and 1.25 mm as
     * "1,3 mm", with one decimal and a comma. Only the vote counts and the storm flag change the
     * tag at the end of the line.
     */
    static HourlySlot slot(String hh, int votes, int models, boolean storm) {
        HourlySlot s = new HourlySlot();
        s.hh = hh;
        s.tempC = 27.4;
        s.condText = "Chuva fraca";
        s.rainProb = 60;
        s.precipMm = 1.25;
        s.gustKmh = 31;
        s.rainVotes = votes;
        s.validModels = models;
        s.isStorm = storm;
        return s;
    }

    @Test
    public void nextHoursCarryTheModelsConsensus() {
        WeatherData d = new WeatherData();
        // The stale "old" entry is gone afterwards, so the list is rebuilt rather than appended
        // to.
        d.nextHours.add("old");
        d.hourlySlots.addAll(Arrays.asList(slot("13:00", 4, 4, false), slot("14:00", 0, 3, false),
                slot("15:00", 1, 3, true), slot("16:00", 1, 1, false)));
        WeatherEngine.rebuildNextHoursStrings(d);
        // 4 of 4 models voting rain tags "[Chuva 4/4]" and 0 of 3 tags "[Consenso 3/3]". 1 of 3
        // tags "[1/3 prevê chuva]", and the storm flag adds its warning. A single valid model gets
        // no tag.
        assertEquals(Arrays.asList(
                "13:00 — 27°C, Chuva fraca | Chuva 60% (1,3 mm) | Rajadas 31 km/h [Chuva 4/4]",
                "14:00 — 27°C, Chuva fraca | Chuva 60% (1,3 mm) | Rajadas 31 km/h [Consenso 3/3]",
                "15:00 — 27°C, Chuva fraca | Chuva 60% (1,3 mm) | Rajadas 31 km/h [1/3 prevê chuva] [RISCO DE TROVOADA/RAIOS!]",
                "16:00 — 27°C, Chuva fraca | Chuva 60% (1,3 mm) | Rajadas 31 km/h"), d.nextHours);
    }

    @Test
    public void metarSummaryLeavesOutMissingReadings() {
        MetarReport m = new MetarReport();
        m.icao = "SBRF";
        m.stationName = "Recife/Guararapes";
        m.distKm = 9.6;
        m.obsTimeLocal = "14:00";
        m.obsAgeMin = 25;
        m.tempC = 29.4;
        // With a NaN dew point, no dew point appears anywhere in the summary.
        m.dewPointC = Double.NaN;
        m.pressureHpa = 1011.2;
        m.wxPt = "Pancadas / Chuva";
        m.windKmh = 18.5;
        m.gustKmh = 37.0;
        m.reliabilityNote = "Alta confiabilidade local";
        // Readings are rounded for display: 9.6 km shows as 10 km, 1011.2 hPa as 1011 and 18.5
        // km/h as 19.
        assertEquals("Estação SBRF (Recife/Guararapes) a 10 km — medição real às 14:00 (há 25 min):\n"
                + "• Temperatura real: 29°C | Pressão (QNH): 1011 hPa\n"
                + "• Condição observada: Pancadas / Chuva | Vento: 19 km/h (rajadas 37 km/h)\n"
                + "• Precisão da estação: Alta confiabilidade local", WeatherEngine.buildMetarSummary(m));
    }

    @Test
    public void radarColoursReadAsDbzAndLevels() {
        // Row 45 of the colour table is (255, 68, 0).
        assertEquals(45, WeatherEngine.pixelToDbz(Color.argb(255, 255, 68, 0)));
        // A colour a few units off the table row still decodes to 45, so the match is not exact.
        assertEquals(45, WeatherEngine.pixelToDbz(Color.argb(255, 250, 70, 4)));
        // Dark grey and a fully transparent pixel both decode to -1, meaning no echo.
        assertEquals(-1, WeatherEngine.pixelToDbz(Color.argb(255, 40, 40, 40)));
        assertEquals(-1, WeatherEngine.pixelToDbz(Color.argb(0, 255, 68, 0)));
        // These points fix the level mapping: -1 gives 0, 20 gives 1, 39 gives 2, 45 gives 3 and
        // 50 gives 4.
        assertEquals(3, WeatherEngine.dbzToLevel(45));
        assertEquals(0, WeatherEngine.dbzToLevel(-1));
        assertEquals(1, WeatherEngine.dbzToLevel(20));
        assertEquals(2, WeatherEngine.dbzToLevel(39));
        assertEquals(4, WeatherEngine.dbzToLevel(50));
    }

    @Test
    public void pointInGeoJsonHonoursHolesAndMultiPolygons() {
        // GeoJSON lists each position as [lon, lat], while pointInGeoJson takes lat before lon.
        // The outer square spans lon -35 to -34 and lat -9 to -8, and the second ring is a hole
        // around (-8.5, -34.5).
        String square = "[[-35,-9],[-34,-9],[-34,-8],[-35,-8],[-35,-9]]";
        String hole = "[[-34.6,-8.6],[-34.4,-8.6],[-34.4,-8.4],[-34.6,-8.4],[-34.6,-8.6]]";
        String polygon = "{\"type\":\"Polygon\",\"coordinates\":[" + square + "," + hole + "]}";
        assertTrue(WeatherEngine.pointInGeoJson(-8.05, -34.9, polygon));
        assertFalse(WeatherEngine.pointInGeoJson(-8.5, -34.5, polygon));
        assertFalse(WeatherEngine.pointInGeoJson(-30.0, -51.2, polygon));
        String far = "[[[-52,-31],[-51,-31],[-51,-30],[-52,-30],[-52,-31]]]";
        // The lower-case "multipolygon" type is still read, and a point inside either polygon
        // counts. Truncated JSON yields false.
        String multi = "{\"type\":\"multipolygon\",\"coordinates\":[" + far + ",[" + square + "]]}";
        assertTrue(WeatherEngine.pointInGeoJson(-30.03, -51.23, multi));
        assertTrue(WeatherEngine.pointInGeoJson(-8.05, -34.9, multi));
        assertFalse(WeatherEngine.pointInGeoJson(-8.05, -34.9, "{\"type\":\"Polygon\","));
    }
}
