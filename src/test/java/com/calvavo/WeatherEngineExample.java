package com.calvavo;

import com.calvavo.WeatherEngine.AlertStatus;
import com.calvavo.WeatherEngine.CityItem;
import com.calvavo.WeatherEngine.CycloneReport;
import com.calvavo.WeatherEngine.InmetAlert;
import com.calvavo.WeatherEngine.InmetReport;
import com.calvavo.WeatherEngine.MetarReport;
import com.calvavo.WeatherEngine.QuickRainNowcast;
import com.calvavo.WeatherEngine.RadarReport;
import com.calvavo.WeatherEngine.TelemetryReport;
import com.calvavo.WeatherEngine.WeatherData;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One city through every job, as an app calls the engine, printing each result as it comes.
 * Run it against the stand-in services (see README): a job that fails prints so and the rest go on.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherEngineExample {

    static <T> T job(String name, Callable<T> call) {
        System.out.println("\n=== " + name);
        try {
            T result = call.call();
            if (result == null) System.out.println("(sem resultado)");
            return result;
        } catch (Exception e) {
            System.out.println("FALHOU: " + e);
            return null;
        }
    }

    static void print(String label, Object value) {
        System.out.println(label + ": " + value);
    }

    @Test
    public void run() {
        List<CityItem> found = job("searchCitiesBrazil", () -> WeatherEngine.searchCitiesBrazil(System.getProperty("city", "Recife")));
        if (found == null || found.isEmpty()) return;
        for (CityItem c : found) System.out.println(c.label());
        CityItem city = found.get(0);
        print("Cidade", city.name + " / " + city.state + " (" + city.lat + ", " + city.lon + ")");
        CityItem back = job("reverseGeocodeBrazil", () -> WeatherEngine.reverseGeocodeBrazil(city.lat, city.lon));
        if (back != null) System.out.println(back.label());

        WeatherData w = job("fetchWeather", () -> WeatherEngine.fetchWeather(city.lat, city.lon));
        if (w != null) {
            print("Condição", String.format(WeatherEngine.LOCALE_BR, "%s | %.1f°C (sensação %.1f°C) | atualizado %s",
                    w.conditionText, w.temp, w.feelsLike, w.updatedAt));
            print("Nowcast 15 min", w.nowcast15mSummary);
            print("Próximas horas", String.join("\n", w.nextHours));
            print("Próximos dias", String.join("\n", w.nextDays));
            print("Modelos", w.tripleLayerSummary);
            print("Tempestade", w.willStormVerdict);
            print("Granizo", w.hailRisk24h);
            print("Barômetro", w.barometerVerdict);
            print("Defesa Civil", w.civilDefenseSummary);
            print("Arredores", w.regionalShieldSummary);
        }
        QuickRainNowcast quick = job("fetchQuickRainNowcast", () -> WeatherEngine.fetchQuickRainNowcast(city.lat, city.lon));
        if (quick != null) print("Chuva agora/em breve", quick.rainingNow + "/" + quick.rainSoon + " " + quick.description);
        MetarReport metar = job("fetchNearestMetar", () -> WeatherEngine.fetchNearestMetar(city.lat, city.lon, w != null ? w.utcOffsetSeconds : -10800));
        if (metar != null) System.out.println(metar.summaryText);
        RadarReport radar = job("scanRadar", () -> WeatherEngine.scanRadar(city.lat, city.lon, city.name));
        if (radar != null) {
            System.out.println(radar.summaryText);
            System.out.println(radar.lightningSummaryText);
            print("Movimento", radar.movementText);
            System.out.println(String.join("\n", radar.ringDetails));
        }
        TelemetryReport tel = job("fetchTelemetry", () -> WeatherEngine.fetchTelemetry(city.lat, city.lon, city.name, city.state));
        if (tel != null) {
            System.out.println(tel.lightningSummaryText);
            System.out.println(tel.irSummaryText);
            System.out.println(tel.cemadenSummaryText);
        }
        CycloneReport cyclone = job("scanCyclone", () -> WeatherEngine.scanCyclone(city.lat, city.lon, city.name));
        if (cyclone != null) {
            System.out.println(cyclone.categoryTitle);
            System.out.println(cyclone.summaryText);
            System.out.println(String.join("\n", cyclone.detailLines));
        }
        InmetReport inmet = job("fetchInmetAlerts", () -> WeatherEngine.fetchInmetAlerts(city.lat, city.lon, city.name, city.state));
        if (inmet != null) {
            printAlerts("Na cidade", inmet.cityAlerts);
            printAlerts("Só no estado", inmet.stateOtherAlerts);
            printAlerts("Todo o Brasil", inmet.allBrazilAlerts);
        }
        if (w != null) {
            job("reconcileNowWithObservations", () -> {
                WeatherEngine.reconcileNowWithObservations(w, radar, metar, tel);
                print("Condição", w.conditionText);
                print("Radar", w.nowcastRadarHeadline);
                print("Formação", w.stormFormingTitle);
                print("Fala", w.stormFormingSpeech);
                print("Calibração", w.calibrationNote);
                return w;
            });
        }
        AlertStatus status = job("computeCityAlertLevel", () -> WeatherEngine.computeCityAlertLevel(city.name, w, radar, inmet, metar, tel, cyclone));
        if (status != null) {
            System.out.println(status.badgeTitle);
            System.out.println(String.join("\n", status.reasons));
            job("cleanForSpeech", () -> {
                System.out.println(WeatherEngine.cleanForSpeech(status.badgeTitle));
                System.out.println(WeatherEngine.cleanForSpeech(w != null ? w.nowcast15mSummary : null));
                return status;
            });
        }
    }

    static void printAlerts(String label, List<InmetAlert> alerts) {
        print(label, alerts.size() + " aviso(s)");
        for (InmetAlert a : alerts) {
            System.out.println(a.colorEmoji + " " + a.colorLabel + " — " + a.title + " (" + a.start + " até " + a.end + ")"
                    + (a.isFuture ? " [futuro]" : "") + " — " + a.states);
        }
    }
}
