/*
 * Checks under Robolectric that TaskCenterWelfareNewView builds its view from a JSON template in
 * the app's JsonCache folder. The test writes a "welfare" template with four TextView slots, then
 * renders four ad bundles. It asserts that each slot shows its ad's title, or the app name when
 * the title is absent. It also asserts that the view is null with only three ads or with a style
 * that has no template.
 */
package com.elvenor.advlib.__remote__.ui.incite.taskcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.elvenor.advlib.__remote__.ui.banner.json2view.cache.JsonCache;
import com.elvenor.advlib.core.ICliBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskCenterWelfareNewViewTest {

    private static List<ICliBundle> ads(int count) {
        List<ICliBundle> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Ad 2 gets no "title" key at all, so its material carries only app_name.
            String title = i == 2 ? "" : "\"title\":\"ad" + i + "\",";
            list.add(new ICliBundle("{\"search_id\":\"s" + i + "\",\"native_material\":{" + title + "\"app_name\":\"app" + i + "\"}}"));
        }
        return list;
    }

    private static View show(Context context, int count, String style) {
        // The lambda can't assign a local, so it writes into this one-slot array; the result stays
        // null unless getView calls back before returning.
        final View[] shown = new View[1];
        new TaskCenterWelfareNewView(context, ads(count), style).getView(view -> shown[0] = view);
        return shown[0];
    }

    @Test
    public void showsFourAdsFromTheCachedTemplate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Slot i binds to ad i, e.g. "${2.title|app_name}" for the third slot.
            items.append(i == 0 ? "" : ",").append("{\"widget\":\"TextView\",\"text\":\"${").append(i).append(".title|app_name}\"}");
        }
        File dir = new File(context.getFilesDir(), JsonCache.CACHE_DIR);
        dir.mkdirs();
        Files.write(new File(dir, "welfare.json").toPath(), ("{\"styleId\":\"welfare\",\"minSdkVersion\":2.1,"
                + "\"view\":{\"widget\":\"LinearLayout\",\"orientation\":\"vertical\",\"children\":[" + items + "]}}").getBytes("UTF-8"));

        ViewGroup root = (ViewGroup) show(context, 4, "welfare");
        assertEquals(4, root.getChildCount());
        String[] expected = {"ad0", "ad1", "app2", "ad3"};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], ((TextView) root.getChildAt(i)).getText().toString());
        }
        // The same four-slot template with only three ads gives no view.
        assertNull(show(context, 3, "welfare"));
        assertNull(show(context, 4, "other"));
    }
}
