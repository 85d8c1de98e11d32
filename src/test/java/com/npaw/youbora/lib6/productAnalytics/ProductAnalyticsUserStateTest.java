package com.npaw.youbora.lib6.productAnalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.npaw.youbora.lib6.plugin.Options;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class ProductAnalyticsUserStateTest {

    @Test
    public void theNamedDimensionFollowsTheUserState() throws Exception {
        Options options = new Options();
        List<String> fired = new CopyOnWriteArrayList<>();
        ProductAnalyticsUserState userState = new ProductAnalyticsUserState(3, 100,
                (name, dimensions, values, metrics) -> {
                    fired.add(name + " " + dimensions.get("stateFromTo"));
                    return kotlin.Unit.INSTANCE;
                }, new AtomicReference<>(options));
        assertEquals("ACTIVE", dimension(options));

        userState.setActive("play", true);
        long end = System.currentTimeMillis() + 5000;
        while (fired.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("PASSIVE", dimension(options));
        userState.setActive("tap", false);
        assertEquals("ACTIVE", dimension(options));
        userState.dispose();
        assertEquals(List.of("[PLAYBACK STATE] Switch to Passive ACTIVE to PASSIVE",
                "[PLAYBACK STATE] Switch to Active PASSIVE to ACTIVE"), fired);
    }

    @Test
    public void eachCountdownThreadEndsWhenReplacedOrDisposed() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ProductAnalyticsUserState userState = new ProductAnalyticsUserState(3, 60000,
                (name, dimensions, values, metrics) -> kotlin.Unit.INSTANCE,
                new AtomicReference<>(new Options()));
        userState.setActive("play", true);
        userState.setActive("tap", false);
        userState.setActive("tap", false);
        userState.dispose();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    private static String dimension(Options options) throws Exception {
        Field field = Options.class.getDeclaredField("contentCustomDimension3");
        field.setAccessible(true);
        return (String) field.get(options);
    }
}
