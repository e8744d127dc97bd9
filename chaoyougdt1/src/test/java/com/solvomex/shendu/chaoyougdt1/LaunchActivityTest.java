package com.solvomex.shendu.chaoyougdt1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchActivityTest extends GameServerTestBase {

    @Test
    public void launchFetchesPackageVersionThenInitsSdkAndChecksVersion() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        TextView text = activity.findViewById(R.id.update_pro_text);
        waitFor(() -> text.getText().toString().startsWith("Checking for updates"));
        assertTrue(server.requests.get(0).startsWith("GET /api/packageVersion"));
        assertEquals("http://api.example/game/gameNative.html", com.solvomex.shendu.chaoyougdt1.utils.PackageUtils.gameUrl);
        waitFor(() -> dialog() != null);
        assertEquals(activity.getString(R.string.has_update_title), title(dialog()));
    }
}
