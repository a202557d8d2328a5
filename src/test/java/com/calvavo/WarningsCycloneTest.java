/*
 * Checks how fetchInmetAlerts sorts national warnings for a city, and how scanCyclone reports a
 * low-pressure system. Stubs.start first points the engine at local services. cityAlerts holds the
 * warnings that match the city, stateOtherAlerts holds those that only name its state, and
 * localAlerts joins the two, city first. allBrazilAlerts keeps every warning fetched. Each
 * alertKey joins the warning id with "_hoje" for a warning in force or "_futuro" for one still to
 * come.
 */
package com.calvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvavo.WeatherEngine.CycloneReport;
import com.calvavo.WeatherEngine.InmetAlert;
import com.calvavo.WeatherEngine.InmetReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** National warnings matched to a city, and the cyclone watch, against the stand-in services. */
@RunWith(RobolectricTestRunner.class)
public class WarningsCycloneTest {

    @Before
    public void services() throws Exception {
        Stubs.start();
    }

    /**
     * Reduces alerts to their keys so that the expected membership and order compare as plain
     * strings.
     */
    static List<String> keys(List<InmetAlert> alerts) {
        List<String> out = new ArrayList<>();
        for (InmetAlert a : alerts) out.add(a.alertKey);
        return out;
    }

    @Test
    public void warningsMatchByPolygonListAndState() throws Exception {
        // Recife lies in the polygon of 1001 (not in its list); 1003 only names the state.
        InmetReport recife = WeatherEngine.fetchInmetAlerts(-8.0539, -34.8811, "Recife", "Pernambuco");
        // The polygon alone places 1001 in cityAlerts, even though its city list does not name
        // Recife.
        assertEquals(Arrays.asList("1001_hoje"), keys(recife.cityAlerts));
        assertEquals(Arrays.asList("1003_hoje"), keys(recife.stateOtherAlerts));
        assertEquals(Arrays.asList("1001_hoje", "1003_hoje"), keys(recife.localAlerts));
        // All three warnings are kept nationally, including 1002, which matches neither Recife nor
        // Pernambuco.
        assertEquals(3, recife.allBrazilAlerts.size());
        InmetAlert a = recife.cityAlerts.get(0);
        assertEquals("ALERTA LARANJA", a.colorLabel);
        assertEquals("Acumulado de chuva", a.title);
        assertTrue(a.start.matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));

        // Porto Alegre is in the list of 1002, which starts in six hours.
        InmetReport poa = WeatherEngine.fetchInmetAlerts(-30.0331, -51.23, "Porto Alegre", "RS");
        assertEquals(Arrays.asList("1002_futuro"), keys(poa.cityAlerts));
        // A warning that has not started yet carries the "_futuro" key and has isFuture set.
        assertTrue(poa.cityAlerts.get(0).isFuture);
        assertTrue(poa.stateOtherAlerts.isEmpty());
    }

    @Test
    public void cycloneWatchSeesTheLowOffRioGrandeDoSul() {
        // Porto Alegre gets a non-zero level that two models confirm, with the pressure core about
        // 390 km to the south-east and below 1000 hPa.
        CycloneReport c = WeatherEngine.scanCyclone(-30.0331, -51.23, "Porto Alegre");
        assertTrue(c.ok);
        assertFalse(c.equatorialZone);
        assertTrue(c.level >= 1);
        assertTrue(c.confirmedTwoModels);
        assertEquals("~390 km a Sudeste", c.corePosition);
        assertTrue(c.minPressureHpa < 1000);
        assertTrue(c.summaryText, c.summaryText.contains("de Porto Alegre"));
    }

    @Test
    public void cycloneWatchSkipsTheEquatorialBelt() {
        // Manaus lies in the equatorial belt, so the report returns ok at level 0 with a fixed
        // title and no cyclone search.
        CycloneReport c = WeatherEngine.scanCyclone(-3.119, -60.0217, "Manaus");
        assertTrue(c.ok);
        assertTrue(c.equatorialZone);
        assertEquals(0, c.level);
        assertEquals("Sem risco de ciclone (faixa equatorial)", c.categoryTitle);
    }
}
