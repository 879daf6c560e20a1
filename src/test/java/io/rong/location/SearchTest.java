/*
 * Calls the keyword search on LocationSDKManager and the nearby search on the current adapter,
 * once per engine, and collects each reply through the Answer callback. Both replies arrive via
 * the main looper, so each helper drains it before reading the answer. The cases cover paging by
 * page size and number, filtering by city, empty results, and the checked entry for the queried
 * point that leads the first nearby page.
 */
package io.rong.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import io.rong.location.api.LocationSDKManager;
import io.rong.location.api.MapNearbyInfo;
import io.rong.location.api.SearchLocationInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Search by keyword and places nearby, on each engine. */
public class SearchTest extends MapTestSupport {
    /** Answers of one call; null until the callback has come. */
    private static class Answer<T> implements LocationSDKManager.LocationSearchCallBack<T> {
        /**
         * Stays null if searchSuccess never runs, which tells a missing callback apart from an
         * empty list.
         */
        List<T> list;

        @Override
        public void searchSuccess(List<T> responses) {
            list = responses;
        }
    }

    private static List<SearchLocationInfo> search(String keyword, String city, int pageSize, int page) {
        Answer<SearchLocationInfo> answer = new Answer<>();
        LocationSDKManager.getInstance()
                .searchLocation(RuntimeEnvironment.getApplication(), keyword, city, pageSize, page, answer);
        // Nothing has arrived yet: the answer is posted to the main thread, not given inside the
        // call.
        assertNull(answer.list);
        idle();
        return answer.list;
    }

    private static List<MapNearbyInfo> nearby(double lat, double lng, int pageSize, int page) {
        // A bare activity that has not been set up is enough as the context the nearby search
        // needs.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Answer<MapNearbyInfo> answer = new Answer<>();
        // The given name labels the entry for the queried point itself.
        LocationSDKManager.getInstance().getAdapter().searchNearbyInfo(activity, "我的位置", lat, lng, pageSize, page, answer);
        idle();
        return answer.list;
    }

    private static List<String> names(List<? extends SearchLocationInfo> infos) {
        List<String> names = new ArrayList<>();
        for (SearchLocationInfo info : infos) {
            names.add(info.getName());
        }
        return names;
    }

    @Test
    public void keywordSearchAnswersTheCitysMatchesPageByPage() {
        List<SearchLocationInfo> first = search("大街", "北京", 2, 1);
        assertEquals(List.of("王府井百货大楼", "全聚德前门店"), names(first));
        SearchLocationInfo store = first.get(0);
        assertEquals("王府井大街255号", store.getAddress());
        assertEquals(39.91414, store.getLatitude(), 1e-9);
        assertEquals(116.4109, store.getLongitude(), 1e-9);
        assertEquals("王府井百货大楼", store.getPoi());
        // Page 2 with size 2 holds the third match, page 3 is past the end and empty, and a
        // different city has no matches.
        assertEquals(List.of("西单大悦城"), names(search("大街", "北京", 2, 2)));
        assertTrue(search("大街", "北京", 2, 3).isEmpty());
        assertTrue(search("大街", "上海", 2, 1).isEmpty());
    }

    @Test
    public void searchWithNoMatchOrThatCannotBeBuiltAnswersEmpty() {
        assertTrue(search("没有这个地方", "", 20, 1).isEmpty());
        Answer<SearchLocationInfo> answer = new Answer<>();
        // A null context gets its answer at once, with no idle, as an empty list rather than null.
        LocationSDKManager.getInstance().searchLocation(null, "大街", "北京", 20, 1, answer);
        assertTrue(answer.list.isEmpty());
    }

    @Test
    public void nearbyPageOneStartsWithTheGivenPointCheckedThenNearestWithinRange() {
        List<MapNearbyInfo> first = nearby(39.90374, 116.397827, 3, 1);
        // Page one is the queried point, checked and carrying its own coordinates, followed by
        // pageSize nearest places, so a page size of 3 gives 4 entries; page 2 continues with the
        // next 3 and no extra point.
        assertEquals(List.of("我的位置", "天安门广场", "国家大剧院", "全聚德前门店"), names(first));
        assertTrue(first.get(0).isChecked());
        assertEquals(116.397827, first.get(0).getLongitude(), 1e-9);
        assertFalse(first.get(1).isChecked());

        List<MapNearbyInfo> second = nearby(39.90374, 116.397827, 3, 2);
        assertEquals(List.of("故宫博物院", "王府井百货大楼", "西单大悦城"), names(second));
        // Even a 20-entry page leaves out places beyond the search range.
        assertFalse(names(nearby(39.90374, 116.397827, 20, 1)).contains("北京大学"));
    }

    @Test
    public void nearbyWithNothingInRangeAnswersEmpty() {
        // With nothing in range the answer is empty, and the queried point is not added on its
        // own.
        assertTrue(nearby(0, 0, 20, 1).isEmpty());
    }
}
