/*
 * Builds a view tree from a JSON layout template bound to one ad. It checks text binding, click
 * handlers, visibility, unknown widgets, an ad index past the end and a template that does not
 * parse.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.core.ICliBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PaserTest {

    @Test
    public void buildsTemplateRules() throws Exception {
        AdsObject ad = AdsObject.fromICliBundle(new ICliBundle("{\"native_material\":{\"title\":\"T\"}}"));
        // A one-element array lets the lambda record the click.
        boolean[] clicked = {false};
        // The map ties the template's click name "go" to a listener.
        Paser paser = new Paser(RuntimeEnvironment.getApplication(), ad,
                Collections.singletonMap("go", v -> clicked[0] = true));
        // Three children under a FrameLayout. t binds ${title} to the ad's "T", starts gone and
        // clicks "go". x names a widget the parser does not know. far binds title from ad index 3,
        // though only one ad exists.
        ViewGroup root = (ViewGroup) paser.json2vieWithRecode(new Pair<>("{\"view\":{\"widget\":\"FrameLayout\",\"children\":["
                + "{\"widget\":\"TextView\",\"id\":\"t\",\"text\":\"${title}\",\"click\":\"go\",\"visibility\":\"gone\"},"
                + "{\"widget\":\"NoSuchWidget\",\"id\":\"x\"},"
                + "{\"widget\":\"TextView\",\"id\":\"far\",\"text\":\"${3.title}\"}]}}", true));

        // getViewById finds views by the template's id field.
        TextView title = (TextView) paser.getViewById("t");
        assertEquals("T", title.getText().toString());
        assertEquals(View.GONE, title.getVisibility());
        title.performClick();
        assertTrue(clicked[0]);
        // 不认识的控件跳过；越界的广告序号绑定为空
        assertEquals(2, root.getChildCount());
        assertNull(paser.getViewById("x"));
        assertEquals("", ((TextView) paser.getViewById("far")).getText().toString());
        // 无法解析的模板
        assertNull(paser.json2vieWithRecode(new Pair<>("{not json", false)));
    }
}
