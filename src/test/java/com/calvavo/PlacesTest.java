package com.calvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvavo.WeatherEngine.CityItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** City search by name and the place from coordinates, against the stand-in geocoders. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    @Before
    public void services() throws Exception {
        Stubs.start();
    }

    static List<String> labels(List<CityItem> cities) {
        List<String> out = new ArrayList<>();
        for (CityItem c : cities) out.add(c.label());
        return out;
    }

    @Test
    public void searchFindsCitiesIgnoringCaseAndAccents() throws Exception {
        List<CityItem> sao = WeatherEngine.searchCitiesBrazil(" sao ");
        assertEquals(Arrays.asList("São Paulo - São Paulo", "São Luís - Maranhão"), labels(sao));
        assertEquals(-23.5475, sao.get(0).lat, 1e-4);
        assertEquals(-46.6361, sao.get(0).lon, 1e-4);
        assertTrue(WeatherEngine.searchCitiesBrazil("").isEmpty());
        assertTrue(WeatherEngine.searchCitiesBrazil("Atlântida").isEmpty());
    }

    @Test
    public void reverseGeocodingNamesTheNearestCityOrNothing() {
        CityItem recife = WeatherEngine.reverseGeocodeBrazil(-8.10, -34.95);
        assertEquals("Recife - Pernambuco", recife.label());
        assertEquals(-8.10, recife.lat, 1e-9);
        // 70 km away the city is only the locality, which the engine still takes.
        assertEquals("Recife", WeatherEngine.reverseGeocodeBrazil(-8.60, -35.30).name);
        // In the middle of the Atlantic there is no place.
        assertNull(WeatherEngine.reverseGeocodeBrazil(-20.0, -20.0));
    }
}
