package com.calvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvavo.WeatherEngine.HourlySlot;
import com.calvavo.WeatherEngine.MetarReport;
import com.calvavo.WeatherEngine.Minutely15Slot;
import com.calvavo.WeatherEngine.RadarReport;
import com.calvavo.WeatherEngine.TelemetryReport;
import com.calvavo.WeatherEngine.WeatherData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Live fusion: the model forecast reconciled with radar, an airport station and telemetry. */
@RunWith(RobolectricTestRunner.class)
public class FusionTest {

    /** A model hour with thunder, unstable air and four hourly and eight 15-minute slots. */
    static WeatherData modelStorm() {
        WeatherData d = new WeatherData();
        d.weatherCode = 95;
        d.conditionText = WeatherEngine.wmoToPt(95);
        d.temp = 24.0;
        d.feelsLike = 26.0;
        d.dewPoint = 21.0;
        d.pressureHpa = 1008.0;
        d.cape = 1200;
        d.liftedIndex = -3.0;
        d.cin = 20;
        for (int i = 0; i < 4; i++) {
            HourlySlot h = new HourlySlot();
            h.hh = String.format("%02d:00", 14 + i);
            h.tempC = 24.0;
            h.condText = "Nublado";
            d.hourlySlots.add(h);
        }
        for (int i = 0; i < 8; i++) {
            Minutely15Slot m = new Minutely15Slot();
            m.hhmm = String.format("14:%02d", (i % 4) * 15);
            m.weatherCode = 3;
            d.minutely15Slots.add(m);
        }
        return d;
    }

    /** Rain 28 km away, not on the city's route, in a frame stamped at 12:00 UTC. */
    static RadarReport distantRain() {
        RadarReport r = new RadarReport();
        r.hasRain = true;
        r.closestDistKm = 28;
        r.closestDir = "Sul";
        r.maxDbz = 38;
        r.intensityTrend = "Intensificando";
        r.movementText = "Estável";
        r.frameEpochSec = 1_800_000_000L - 1_800_000_000L % 86400 + 12 * 3600;
        r.frameTime = "99:99";
        r.summaryText = "RADAR AO VIVO (99:99): chuva a 28 km";
        return r;
    }

    static MetarReport station(String wx, double tempC) {
        MetarReport m = new MetarReport();
        m.icao = "SBRF";
        m.distKm = 15;
        m.obsAgeMin = 30;
        m.wxPt = wx;
        m.tempC = tempC;
        m.dewPointC = Double.NaN;
        m.pressureHpa = Double.NaN;
        return m;
    }

    /** No lightning within 35 km; tops over the city cooling 10 °C to -25 °C. */
    static TelemetryReport quietLightningGrowingCloud() {
        TelemetryReport t = new TelemetryReport();
        t.lightningOk = true;
        t.irOk = true;
        t.irLevel = 1;
        t.irCityTopC = -25;
        t.irCityDelta20mC = -10;
        t.irMin15kmC = -25;
        return t;
    }

    @Test
    public void reconcilesForecastWithRadarStationAndSatellite() {
        WeatherData d = modelStorm();
        RadarReport radar = distantRain();
        WeatherEngine.reconcileNowWithObservations(d, radar, station("Nublado", 26.0), quietLightningGrowingCloud());

        // The model's storm is cleared by the dry station, the dry radar and the quiet satellite.
        assertEquals(2, d.weatherCode);
        // Station 15 km away: 65% of the 2 °C difference, fading over the first hours.
        assertEquals(25.3, d.temp, 1e-9);
        assertEquals(25.3, d.hourlySlots.get(0).tempC, 1e-9);
        assertEquals(24.91, d.hourlySlots.get(1).tempC, 1e-9);
        assertEquals("14:00 — 25°C, Nublado | Chuva 0% (0,0 mm) | Rajadas 0 km/h", d.nextHours.get(0));
        // The radar frame time is put on the city's clock (UTC-3).
        assertEquals("09:00", radar.frameTime);
        assertEquals("RADAR AO VIVO (09:00): chuva a 28 km", radar.summaryText);
        assertEquals("Radar limpo nos arredores, sem chuva nas próximas 2 horas.", d.nowcastRadarHeadline);
        assertTrue(d.nowcast15mSummary.startsWith("Nowcast Híbrido (Radar ao Vivo + Modelo): Radar limpo nos arredores"));
        assertTrue(d.nowcast15mSummary.contains("• 14:00 — Nublado (0,0 mm — confirmado seco pelo Radar)"));
        // The cloud growing over the city in unstable air is a storm forming.
        assertTrue(d.stormForming);
        assertEquals(1, d.stormFormingLevel);
        assertEquals("⛈️ ATENÇÃO: TEMPESTADE SE FORMANDO NA REGIÃO", d.stormFormingTitle);
        assertEquals("⛈️ Tempestade se formando na região (Nublado)", d.conditionText);
        assertEquals("Atenção: há sinais reais de tempestade se formando na região. "
                + "nuvem crescendo sobre a cidade no satélite GOES-19 (esfriou 10°C em 10 min, topo em -25°C)"
                + " + ar abafado e instável (CAPE 1200 J/kg, orvalho 21,0°C).", d.stormFormingSpeech);
        assertTrue(d.stormRiskText.startsWith("MODERADO A ALTO — Tempestade em formação (nuvem crescendo"));
        assertEquals("Tempestade falsa do modelo suprimida por observação real (SBRF + Radar + GOES-19)"
                + " • Calibrado com estação real SBRF (15 km, há 30 min)"
                + " • Nowcast 15 min fundido com Radar ao vivo"
                + " • Formação de tempestade confirmada por cruzamento de sensores reais", d.calibrationNote);
    }

    @Test
    public void modelThunderIsSuppressedOnlyWithoutObservedThunder() {
        // Observed thunder at the station keeps the model's storm.
        WeatherData kept = modelStorm();
        WeatherEngine.reconcileNowWithObservations(kept, distantRain(), station("Trovoada / Chuva", 24.0), null);
        assertEquals(95, kept.weatherCode);
        assertFalse(kept.calibrationNote.contains("suprimida"));

        // Real lightning within 35 km keeps it too, even with a dry station.
        WeatherData lightning = modelStorm();
        TelemetryReport strikes = quietLightningGrowingCloud();
        strikes.lightningCount35km = 1;
        WeatherEngine.reconcileNowWithObservations(lightning, distantRain(), station("Nublado", 24.0), strikes);
        assertEquals(95, lightning.weatherCode);

        // Without telemetry, the dry station alone stands for "no lightning" and the storm goes.
        WeatherData suppressed = modelStorm();
        WeatherEngine.reconcileNowWithObservations(suppressed, distantRain(), station("Nublado", 24.0), null);
        assertEquals(2, suppressed.weatherCode);

        // A model without thunder takes the station's observed thunder as its condition.
        WeatherData cloudy = modelStorm();
        cloudy.weatherCode = 3;
        WeatherEngine.reconcileNowWithObservations(cloudy, null, station("Trovoada / Chuva", 24.0), null);
        assertEquals("Trovoada / Chuva (observada na estação SBRF)", cloudy.conditionText);
        assertTrue(cloudy.calibrationNote.startsWith("Trovoada confirmada por estação real SBRF"));
    }

    @Test
    public void radarNowcastFollowsRainOverOrApproachingTheCity() {
        WeatherData over = modelStorm();
        RadarReport rain = distantRain();
        rain.closestDistKm = 0;
        rain.cityRainPct = 40;
        rain.cityMaxDbz = 45;
        rain.closestIntensity = "Chuva Forte / Núcleo Convectivo";
        WeatherEngine.reconcileNowWithObservations(over, rain, null, null);
        assertEquals("Chuva ativa sobre a cidade no radar agora (45 dBZ).", over.nowcastRadarHeadline);
        assertTrue(over.nowcast15mSummary.contains("• 14:00 — Chuva Forte / Núcleo Convectivo (Radar ao vivo ~"));

        WeatherData coming = modelStorm();
        RadarReport route = distantRain();
        route.willHitCity = true;
        route.etaMinutes = 40;
        route.projectedHitDbz = 35;
        WeatherEngine.reconcileNowWithObservations(coming, route, null, null);
        assertEquals("Radar prevê chegada de chuva em cerca de 40 minutos (Chuva Moderada).", coming.nowcastRadarHeadline);
        // 40 minutes is the fourth 15-minute slot.
        assertTrue(coming.nowcast15mSummary.contains("• 14:45 — Chuva Moderada (~"));
        assertTrue(coming.nowcast15mSummary.contains("• 14:30 — Sem chuva ainda (núcleo se aproximando — Radar)"));
    }
}
