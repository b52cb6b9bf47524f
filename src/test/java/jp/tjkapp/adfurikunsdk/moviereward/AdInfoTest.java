/*
 * Tests how AdInfo turns settings JSON into fields and how it orders ad-network details, run under
 * Robolectric so that android.util.Log output, including the stub error tracker's, can be read
 * back. Each test parses through parse() with the app id "app" and reads the resulting order
 * through keys(). Ordering depends on process-wide state: the default Locale, and the AdfurikunSdk
 * stub's test-device flag and order lists. Tests therefore set these before sorting, and tearDown
 * restores them after each test. Weight totals from calcWeightTotal must be in place before
 * sortOnWeighting or sortOnHybrid.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AdInfoTest {
    /**
     * The five settings mix full, single-region and missing maps: 6003 has only an "en" weight and
     * no mode, and 6004 only an "en" mode and no weight, so the sort tests meet each gap.
     */
    private static final String JSON = """
            {"next_load_interval": 30, "banner_kind": 2, "bg_color": "000000", "cycle_time": 45,
             "ta_off": 1, "server_time": 1700000000000, "initialize_cached_data": true,
             "delivery_weight_mode": 2, "hybrid_weight_ratio": 25, "hybrid_weight_waterfall": 100,
             "rotation_interval": 90, "event_body_compression": 1, "alternate": "alt",
             "debug_force_stop": 1,
             "config": {"pre_init_num": 3, "low_speed_init_num": 2, "adnw_timeout": 5000,
                        "load_mode": 1, "next_load_interval": 600,
                        "top_priority_loading_adnetwork_key": "6000"},
             "events": {"impression": {"url": "https://events.example/imp"}},
             "settings": [
               {"adnetwork_key": "6000", "weight": {"jp": 10, "en": 1}, "delivery_weight_mode": {"jp": 1, "en": 2}},
               {"adnetwork_key": "6001", "weight": {"jp": 5, "en": 30}, "delivery_weight_mode": {"jp": 1, "en": 2}},
               {"adnetwork_key": "6002", "weight": {"jp": 20}, "delivery_weight_mode": {"jp": 2, "en": 1}},
               {"adnetwork_key": "6003", "weight": {"en": 7}},
               {"adnetwork_key": "6004", "delivery_weight_mode": {"en": 2}}]}
            """;
    /**
     * JUnit makes a new instance for each test, so this holds the locale in force before that
     * test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        // Locale and the SDK stub are static, so without this reset one test's region or order
        // list would leak into the next.
        Locale.setDefault(locale);
        AdfurikunSdk.INSTANCE.setTestDevice(false);
        AdfurikunSdk.INSTANCE.getOrderAdNetworkLists().clear();
    }

    private static AdInfo parse(String json) {
        // false keeps event_body_compression as the JSON gives it;
        // convertRulesForIntervalsLoadModeAndAppear shows true forcing it to 0.
        return AdInfo.Companion.convertAdInfo("app", json, false);
    }

    private static List<String> keys(AdInfo info) {
        List<String> keys = new ArrayList<>();
        for (AdInfoDetail detail : info.getAdInfoDetailArray()) {
            keys.add(detail.getAdNetworkKey());
        }
        return keys;
    }

    @Test
    public void convertFillsTheAdInfoFromTheJson() {
        AdInfo info = parse(JSON);
        assertEquals("app", info.getAppId());
        assertEquals(2, info.getBannerKind());
        assertEquals("000000", info.getBgColor());
        assertEquals(45, info.getCycleTime());
        // ta_off 1 is read as true.
        assertTrue(info.getTransAnimOff());
        assertEquals(1700000000000L, info.getServerTime());
        // true in the JSON is stored as 1.
        assertEquals(1, info.getInitializeCachedData());
        // Top-level mode 2 maps to RANDOM; per detail below, 1 maps to WATERFALL and 2 to RANDOM.
        assertEquals(DeliveryWeightMode.RANDOM, info.getDeliveryWeightMode());
        assertEquals(25, info.getHybridRatio());
        assertEquals(100, info.getHybridWaterFall());
        assertEquals(90, info.getRotationInterval());
        assertEquals(1, info.getEventBodyCompression());
        assertEquals("alt", info.getAlternate());
        assertEquals(1, info.getDebugForceStop());

        assertEquals(3, info.getPreInitNum());
        // low_speed_init_num is the value exposed as the prepare maximum.
        assertEquals(2, info.getPrepareMaxNum());
        assertEquals(5000, info.getAdnwTimeout());
        assertEquals(1, info.getLoadMode());
        // The config's next_load_interval is kept apart as the passive interval, while the
        // top-level value is judged separately.
        assertEquals(600, info.getPassiveNextLoadInterval());
        assertEquals("6000", info.getTopPriorityLoadingAdNetworkKey());

        assertEquals(new HashSet<>(List.of("impression")), info.getAdInfoEventMap().keySet());
        assertEquals("https://events.example/imp",
                info.getAdInfoEventMap().get("impression").getParams().optString("url"));

        assertEquals(List.of("6000", "6001", "6002", "6003", "6004"), keys(info));
        AdInfoDetail first = info.getAdInfoDetailArray().get(0);
        assertEquals(Integer.valueOf(10), first.getWeight().get("jp"));
        assertEquals(DeliveryWeightMode.WATERFALL, first.getDeliveryWeightMode().get("jp"));
        assertEquals(DeliveryWeightMode.RANDOM, first.getDeliveryWeightMode().get("en"));
        // 6004 has no weight map, which leaves null rather than an empty map.
        assertNull(info.getAdInfoDetailArray().get(4).getWeight());
    }

    @Test
    public void convertRulesForIntervalsLoadModeAndAppear() {
        // next_load_interval under 60 keeps the earlier value.
        assertEquals(3600, parse(JSON).getNextLoadInterval());
        // 120 is at least 60, so it is taken.
        assertEquals(120, parse("{\"next_load_interval\": 120}").getNextLoadInterval());
        // With load mode 2 the config's interval wins, before or after the top-level key.
        assertEquals(600, parse("{\"config\": {\"load_mode\": 2, \"next_load_interval\": 600},"
                + " \"next_load_interval\": 120}").getNextLoadInterval());
        assertEquals(600, parse("{\"next_load_interval\": 120,"
                + " \"config\": {\"load_mode\": 2, \"next_load_interval\": 600}}").getNextLoadInterval());
        // With the flag true the compression reads 0 even though the JSON gives 1.
        assertEquals(0, AdInfo.Companion.convertAdInfo("app", JSON, true).getEventBodyCompression());
    }

    @Test
    public void blankGivesNullAndMalformedIsReported() {
        assertNull(parse(null));
        assertNull(parse("  "));
        // Null and blank input give null without reporting any error.
        assertTrue(ShadowLog.getLogsForTag("AdfurikunEventTracker").isEmpty());
        assertNull(parse("{\"settings\": [{\"weight\": {}}]}"));
        assertNull(parse("{not json"));
        // The settings entry without adnetwork_key and the malformed text each give null and one
        // severe-error log line, two in all.
        assertEquals(2, ShadowLog.getLogsForTag("AdfurikunEventTracker").size());
    }

    @Test
    public void weightingOrdersByRegionElseEnElseTestDeviceOrder() {
        AdInfo info = parse(JSON);
        info.calcWeightTotal();
        Locale.setDefault(Locale.US);
        // US selects "en": 6001 (30), 6003 (7), 6000 (1); 6002 has no "en" weight and 6004 has no
        // weights at all.
        info.sortOnWeighting("app");
        // Details without a weight for the region come last, in no set order.
        assertEquals(List.of("6001", "6003", "6000"), keys(info).subList(0, 3));

        Locale.setDefault(Locale.JAPAN);
        info.sortOnWeighting("app");
        // JAPAN selects "jp": 6002 (20), 6000 (10), 6001 (5).
        assertEquals(List.of("6002", "6000", "6001"), keys(info).subList(0, 3));

        AdfurikunSdk.INSTANCE.setTestDevice(true);
        info.sortOnWeighting("app");
        // Being a test device alone changes nothing while "app" has no order list.
        assertEquals(List.of("6002", "6000", "6001"), keys(info).subList(0, 3));
        AdfurikunSdk.INSTANCE.getOrderAdNetworkLists().put("app", List.of("6004", "6000", "6003", "6001", "6002"));
        info.sortOnWeighting("app");
        // With a list for "app" on a test device, the list fixes the whole order, all five
        // entries.
        assertEquals(List.of("6004", "6000", "6003", "6001", "6002"), keys(info));
    }

    @Test
    public void hybridPutsTheDrawnGroupFirst() {
        Locale.setDefault(Locale.US);
        AdInfo info = parse(JSON);
        info.calcWeightTotal();
        // "en": 6002 is WATERFALL; 6000 and 6001 are RANDOM; 6003 has no mode, 6004 no weight.
        info.setHybridRatio(0);
        info.sortOnHybrid();
        assertEquals("6002", keys(info).get(0));
        assertEquals(new HashSet<>(List.of("6000", "6001")), new HashSet<>(keys(info).subList(1, 3)));
        assertEquals(3, keys(info).size());

        info.setHybridRatio(25);
        info.setHybridWaterFall(0);
        info.sortOnHybrid();
        // Now ratio 25 against waterfall 0, so the random group always comes first.
        assertEquals(new HashSet<>(List.of("6000", "6001")), new HashSet<>(keys(info).subList(0, 2)));
        assertEquals("6002", keys(info).get(2));
        // Both hybrid weights zero: no draw is possible and the waterfall group comes first.
        info.setHybridRatio(0);
        info.sortOnHybrid();
        assertEquals("6002", keys(info).get(0));

        // Waterfall details of one ad network are tried one after another.
        AdInfo waterfall = parse("{\"settings\": ["
                + "{\"adnetwork_key\": \"6000\", \"delivery_weight_mode\": {\"en\": 1}},"
                + "{\"adnetwork_key\": \"6001\", \"delivery_weight_mode\": {\"en\": 1}},"
                + "{\"adnetwork_key\": \"6000\", \"delivery_weight_mode\": {\"en\": 1}}]}");
        waterfall.sortOnHybrid();
        // The second 6000 moves up next to the first, ahead of 6001.
        assertEquals(List.of("6000", "6000", "6001"), keys(waterfall));
    }

    @Test
    public void randomWeightOrderKeepsEveryEntryOnceHeaviestMostOftenFirst() {
        int heavyFirst = 0;
        for (int i = 0; i < 200; i++) {
            // A new selector each round, so every draw starts from the same four entries.
            RandomWeightSelector selector = new RandomWeightSelector();
            selector.add("light", 1, "l");
            selector.add("none", 0, "n");
            selector.add("heavy", 1000, "h");
            selector.add("middle", 5, "m");
            List<String> order = new ArrayList<>();
            for (RandomWeightSelector.Entity entity : selector.sortedList()) {
                order.add((String) entity.getUserdata());
            }
            assertEquals(new HashSet<>(Arrays.asList("l", "n", "h", "m")), new HashSet<>(order));
            assertEquals(4, order.size());
            // Weight 0 is never drawn ahead of a weighted entry, so it always ends up last.
            assertEquals("n", order.get(3));
            if (order.get(0).equals("h")) {
                heavyFirst++;
            }
        }
        // heavy holds 1000 of the 1006 total weight, about 99.4 % per round, so some 199 of 200
        // rounds are expected; 180 leaves room for chance.
        assertTrue(heavyFirst > 180);
    }

    @Test
    public void copyTakesTheListedFieldsAndExpiryFollowsTheSetTime() {
        Locale.setDefault(Locale.JAPAN);
        AdInfo info = parse(JSON);
        info.calcWeightTotal();
        // A freshly parsed AdInfo counts as expired until an expiry time in the future is set.
        assertTrue(info.isOverExpiration());
        info.setExpirationMs(System.currentTimeMillis() + 60_000);
        assertFalse(info.isOverExpiration());

        // The copy is expected to carry the expiry, banner kind, cycle time, colour, animation
        // flag, event map and weight totals, but not the app id, the pre-init count or the hybrid
        // ratio, which stay null or 0.
        AdInfo copy = new AdInfo(info);
        assertFalse(copy.isOverExpiration());
        assertEquals(info.getBannerKind(), copy.getBannerKind());
        assertEquals(info.getCycleTime(), copy.getCycleTime());
        assertEquals("000000", copy.getBgColor());
        assertTrue(copy.getTransAnimOff());
        assertEquals(info.getAdInfoEventMap(), copy.getAdInfoEventMap());
        assertNull(copy.getAppId());
        assertEquals(0, copy.getPreInitNum());
        assertEquals(0, copy.getHybridRatio());
        // The weight totals come along: the copy sorts by "jp" without calcWeightTotal.
        copy.sortOnWeighting("app");
        assertEquals(List.of("6002", "6000", "6001"), keys(copy).subList(0, 3));

        info.setExpirationMs(System.currentTimeMillis() - 1);
        // One millisecond in the past already counts as expired.
        assertTrue(info.isOverExpiration());
    }
}
