/*
 * Checks radar scanning and telemetry for Recife against the local HTTP services that Stubs.start
 * launches once per JVM from scenario.properties. Those services point calvavo.apiBase at a free
 * local port. The radar values come from scanning image frames, so most checks use ranges rather
 * than exact numbers. Telemetry combines lightning, infrared cloud tops and CEMADEN rain gauges
 * into one report.
 */
package com.calvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvavo.WeatherEngine.RadarReport;
import com.calvavo.WeatherEngine.TelemetryReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Live radar from the stand-in's tiles, and the telemetry backend, around Recife. */
@RunWith(RobolectricTestRunner.class)
public class RadarTelemetryTest {
    static final double LAT = -8.0539, LON = -34.8811;

    @Before
    public void services() throws Exception {
        Stubs.start();
    }

    @Test
    public void radarFindsTheStormAndItsRouteFromTwoFrames() throws Exception {
        // The speed, the heading and the ETA need two frames, so they check the change between
        // frames as well as the current echo.
        RadarReport r = WeatherEngine.scanRadar(LAT, LON, "Recife");
        assertTrue(r.hasRain);
        assertTrue(r.tilesScanned >= 1);
        assertTrue(String.valueOf(r.closestDistKm), r.closestDistKm > 10 && r.closestDistKm < 30);
        assertEquals("Sudeste", r.closestDir);
        assertTrue(r.maxDbz >= 35);
        // The cell moves north-west at about 35 km/h, on the city's route.
        assertTrue(String.valueOf(r.speedKmh), r.speedKmh > 25 && r.speedKmh < 45);
        assertTrue(r.movementText, r.movementText.startsWith("EM ROTA PARA A CIDADE a ~"));
        assertTrue(r.movementText.contains("rumo Noroeste"));
        assertTrue(r.willHitCity);
        assertFalse(r.isMovingAway);
        assertTrue(r.etaMinutes > 0 && r.etaMinutes <= 90);
        // The report holds four distance rings, and the innermost one, 0 to 15 km, reports no
        // rain.
        assertEquals(4, r.ringDetails.size());
        assertEquals("Raio 0 a 15 km: Sem chuva", r.ringDetails.get(0));
        assertTrue(r.summaryText, r.summaryText.startsWith("RADAR AO VIVO ("));
    }

    @Test
    public void telemetryReportsLightningCloudTopsAndGauges() {
        // All four strikes within 100 km are also within 35 km, none within 15 km, and the closest
        // is about 30 km to the south-east.
        TelemetryReport t = WeatherEngine.fetchTelemetry(LAT, LON, "Recife", "PE");
        assertTrue(t.lightningOk);
        assertEquals(4, t.lightningTotal100km);
        assertEquals(0, t.lightningCount15km);
        assertEquals(4, t.lightningCount35km);
        assertEquals(30, t.lightningClosestKm, 1.0);
        assertEquals("Sudeste", t.lightningClosestDir);
        assertEquals("Intensificando", t.lightningTrend);
        assertTrue(t.irOk);
        assertEquals(2, t.irLevel);
        assertTrue(t.irRapidFormation);
        assertEquals(-9.0, t.irMaxCooling20mC, 1e-6);
        assertEquals("Sudeste", t.irFormingDir);
        assertTrue(t.cemadenHasData);
        assertEquals(3, t.cemadenStationsActive);
        assertEquals(0.0, t.cemadenMax1h, 1e-9);
        // The gauges show no rain in the last hour but more than 5 mm over 48 hours.
        assertTrue(t.cemadenMax48h > 5);
        assertTrue(t.cemadenTopStation.startsWith("Recife - "));
    }
}
