package jp.co.zennoro.cafesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.api.model.GroupedItem;
import jp.co.zennoro.cafesnap.request.RegionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreRequestTest extends AppTestBase {

    @Test
    public void requestThroughTheAppQueueReachesTheServerAndIsParsed() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CafeSnapApplication);
        final List<GroupedItem> regions = new ArrayList<>();
        final List<VolleyError> errors = new ArrayList<>();
        CafeSnapApplication.getRequestQueue().add(new RegionRequest(
                response -> regions.addAll(response.getRecords()), errors::add));
        waitFor(() -> !regions.isEmpty() || !errors.isEmpty());
        assertEquals("[]", errors.toString());
        assertEquals("東京", regions.get(0).getName());
    }
}
