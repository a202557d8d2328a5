package com.calvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvavo.WeatherEngine.HourlySlot;
import com.calvavo.WeatherEngine.MetarReport;
import com.calvavo.WeatherEngine.QuickRainNowcast;
import com.calvavo.WeatherEngine.WeatherData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Forecast, quick nowcast and the nearest airport against the stand-in services, for Recife with a
 * thunderstorm 30 km away heading for the city and yesterday's rain in the soil.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastTest {
    static final double LAT = -8.0539, LON = -34.8811;

    @Before
    public void services() throws Exception {
        Stubs.start();
    }

    @Test
    public void fullForecastBlendsModelsEnsembleAndVerdicts() throws Exception {
        WeatherData w = WeatherEngine.fetchWeather(LAT, LON);

        assertEquals(-10800, w.utcOffsetSeconds);
        assertTrue(w.temp >= 19.5 && w.temp <= 30.5);
        assertEquals(22.0, w.dewPoint, 1e-9);
        assertEquals(1012.0, w.pressureHpa, 1e-9);
        assertTrue(w.updatedAt.matches("\\d\\d:\\d\\d"));
        // Eight quarter hours, the storm arriving within them.
        assertEquals(8, w.minutely15Slots.size());
        assertTrue(w.nowcast15mSummary, w.nowcast15mSummary.startsWith("Previsão de modelo (15 em 15 min): chuva a partir de"));
        // Twelve hours, each voted on by the four hourly models, the storm among them.
        assertEquals(12, w.hourlySlots.size());
        assertEquals(12, w.nextHours.size());
        assertTrue(w.hourlyMultiModelUsed);
        int stormHours = 0;
        for (HourlySlot h : w.hourlySlots) {
            assertEquals(4, h.validModels);
            if (h.isStorm) stormHours++;
        }
        assertTrue(stormHours >= 1);
        assertTrue(w.nextHours.get(11), w.nextHours.get(11).endsWith("[Consenso 4/4]"));
        // Seven day lines from the six daily models, today's header quoting the 50-member ensemble.
        assertEquals(7, w.nextDays.size());
        assertTrue(w.nextDays.get(0).startsWith("Hoje ("));
        assertTrue(w.nextDays.get(1).startsWith("Amanhã ("));
        assertTrue(w.tripleLayerSummary, w.tripleLayerSummary.contains("| Ensemble 50 cenários: "));
        assertEquals(8, w.tripleLayerItems.size());
        assertTrue(w.willStormVerdict, w.willStormVerdict.startsWith("SIM! Há previsão de tempestade"));
        // Severe or isolated hail, depending on which hour the strongest core falls in.
        assertFalse(w.hailRisk24h, w.hailRisk24h.startsWith("Baixo risco de granizo"));
        assertTrue(w.barometerVerdict.startsWith("Barômetro (nível do mar): 1012,0 hPa"));
        assertTrue(w.stormRiskText.startsWith("Potencial alto para tempestade/raios (CAPE 1600 J/kg"));
        // Yesterday's rain is in the soil.
        assertTrue(w.past48Mm > 5);
        assertTrue(w.civilDefenseSummary, w.civilDefenseSummary.contains(String.format(WeatherEngine.LOCALE_BR,
                "• Chuva já caída nas últimas 48h exatas (umidade do solo): %.1f mm", w.past48Mm)));
        assertTrue(w.regionalShieldSummary.startsWith("Monitoramento por modelo"));
    }

    @Test
    public void forecastHostDownFallsBackToTheNearestStation() throws Exception {
        WeatherData w = Stubs.withHostsDown("api.open-meteo.com", () -> WeatherEngine.fetchWeather(LAT, LON));
        assertTrue(w.conditionText, w.conditionText.endsWith("(via estação oficial SBRF)"));
        assertTrue(w.nowcast15mSummary.startsWith("Servidor de previsão por modelo temporariamente instável"));
        assertEquals(70, w.humidity);
        assertTrue(w.hourlySlots.isEmpty());
    }

    @Test
    public void quickNowcastSeesRainUnderTheCellOnly() {
        // 10 km behind the storm's centre, along its track: under it for the last half hour.
        QuickRainNowcast storm = WeatherEngine.fetchQuickRainNowcast(-8.308, -34.625);
        assertTrue(storm.ok);
        assertTrue(storm.rainingNow);
        assertTrue(storm.currentCode >= 51);
        assertTrue(storm.description, storm.description.endsWith(" mm/h)"));
        assertEquals(1600, storm.maxCape, 1e-9);

        QuickRainNowcast dry = WeatherEngine.fetchQuickRainNowcast(-3.1190, -60.0217);
        assertTrue(dry.ok);
        assertFalse(dry.rainingNow);
        assertFalse(dry.rainSoon);
        assertEquals(22.0, dry.dewPointC, 1e-9);
        assertEquals("", dry.description);
    }

    @Test
    public void nearestAirportObservation() {
        MetarReport m = WeatherEngine.fetchNearestMetar(LAT, LON, -10800);
        assertEquals("SBRF", m.icao);
        assertEquals("Recife/Guararapes", m.stationName);
        assertTrue(m.distKm > 5 && m.distKm < 15);
        assertTrue(Math.abs(m.obsAgeMin - 20) <= 1);
        assertEquals(1012.0, m.pressureHpa, 1e-9);
        assertEquals("Alta confiabilidade local", m.reliabilityNote);
        assertTrue(m.summaryText, m.summaryText.startsWith("Estação SBRF (Recife/Guararapes) a "));
        assertTrue(m.summaryText.contains("| Pressão (QNH): 1012 hPa"));
        // "CB" in the identifier alone is no storm cloud.
        assertFalse(WeatherEngine.fetchNearestMetar(-22.8894, -42.0286, -10800).wxPt.contains("CB"));
    }
}
