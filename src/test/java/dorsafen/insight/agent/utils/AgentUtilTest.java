/*
 * Checks AgentUtil on its own: converting ContentInfoHolder and UserInfoHolder into agent API
 * objects, exact matching of content types, case-insensitive device types, and reading the agent
 * configuration from a raw resource. It runs under Robolectric to get an Application and a Context
 * for the configuration calls. The holders' own toJSON output is checked next to the converted
 * objects, because the two lay out fields differently.
 */
package dorsafen.insight.agent.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import com.dorsafen.insight.agent.api.VodContent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AgentUtilTest {

    /**
     * Fills every field the conversions read. The bitrates 12000 and 24000 should come back in
     * that order.
     */
    private static ContentInfoHolder content(String type) {
        ContentInfoHolder content = new ContentInfoHolder();
        content.setType(type);
        content.setContentId("c1");
        content.setContentName("Film");
        content.setChannelId("ch1");
        content.setEventName("News");
        content.setBitrates(Arrays.asList(12000, 24000));
        content.setDuration(6000);
        return content;
    }

    @Test
    public void holdersBecomeAgentContentAndUser() throws Exception {
        ContentInfoHolder holder = content("VOD");
        JSONObject vod = AgentUtil.getContent(holder).toJSON();
        assertEquals("VOD", vod.getString("type"));
        assertEquals("Film", vod.getString("contentName"));
        assertEquals(6000, vod.getLong("duration"));
        assertEquals("[12000,24000]", vod.getJSONArray("bitrates").toString());
        JSONObject holderJson = holder.toJSON();
        assertEquals("c1", holderJson.getString("contentId"));
        // A genre that is never set still serializes as an empty array.
        assertEquals("[]", holderJson.getJSONArray("genre").toString());

        UserInfoHolder user = new UserInfoHolder();
        user.setUserId("u1");
        user.setAge(40);
        user.setCity("Lyon");
        JSONObject userJson = AgentUtil.getUserInfo(user).toJSON();
        assertEquals("u1", userJson.getString("userId"));
        assertEquals("Lyon", userJson.getString("city"));
        assertEquals(40, user.toJSON().getInt("age"));
        // The holder's JSON nests city under address, while the converted user object has it at
        // top level. A fullName that is never set is left out.
        assertEquals("Lyon", user.toJSON().getJSONObject("address").getString("city"));
        assertFalse(user.toJSON().has("fullName"));
        // A null user holder converts to null rather than throwing.
        assertNull(AgentUtil.getUserInfo(null));
    }

    @Test
    public void onlyExactContentTypesAreBuiltAndOnlyVodAsVod() throws Exception {
        // Type matching is exact and case-sensitive. "VOD" builds a VodContent, and "LIVE" builds
        // an object with channelId and eventName but no contentId.
        assertTrue(AgentUtil.getContent(content("VOD")) instanceof VodContent);
        JSONObject live = AgentUtil.getContent(content("LIVE")).toJSON();
        assertEquals("LIVE", live.getString("type"));
        assertEquals("ch1", live.getString("channelId"));
        assertEquals("News", live.getString("eventName"));
        assertFalse(live.has("contentId"));
        // Lower-case "vod" matches no type, so no content object is built.
        assertNull(AgentUtil.getContent(content("vod")));
    }

    @Test
    public void deviceTypeIgnoresCaseAndAnUnknownOneIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        // "sTb" is accepted whatever its case. "phone" is refused with IllegalArgumentException,
        // and a null type fails with NullPointerException.
        assertEquals("d1", AgentUtil.getInsightConfig(app, "http://127.0.0.1/", 1, 1, "a", "1", "d1",
                "sTb", "op").getDeviceId());
        assertThrows(IllegalArgumentException.class, () -> AgentUtil.getInsightConfig(app,
                "http://127.0.0.1/", 1, 1, "a", "1", "d1", "phone", "op"));
        assertThrows(NullPointerException.class, () -> AgentUtil.getInsightConfig(app,
                "http://127.0.0.1/", 1, 1, "a", "1", "d1", null, "op"));
    }

    @Test
    public void aMissingRawConfigurationGivesNoConfig() {
        // A wrapper that differs from the application only in its package name. With it,
        // getAgentConfig returns null instead of a configuration.
        Context other = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.example.noconfig";
            }
        };
        assertNull(AgentUtil.getAgentConfig(other, "d1"));
    }
}
