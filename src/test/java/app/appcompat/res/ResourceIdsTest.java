/*
 * Checks under Robolectric that every public field of DrawableIds and LayoutIds holds the id of a
 * resource whose entry name equals the field's name and whose type matches its table, drawable or
 * layout. It then loads one drawable and inflates one layout to show that the ids resolve to
 * usable resources.
 */
package app.appcompat.res;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void everyConstantNamesItsOwnResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> table : new Class<?>[]{DrawableIds.class, LayoutIds.class}) {
            // Only these two tables are looped over, so any table other than DrawableIds is
            // checked as layout.
            String type = table == DrawableIds.class ? "drawable" : "layout";
            for (Field field : table.getFields()) {
                // getInt(null) reads a static int field; a field that is not a static int would
                // throw here.
                int id = field.getInt(null);
                assertEquals(field.getName(), resources.getResourceEntryName(id));
                // The field name is the assertion message, so a failure names the constant.
                assertEquals(field.getName(), type, resources.getResourceTypeName(id));
            }
        }
        assertNotNull(resources.getDrawable(DrawableIds.tooltip_frame_light, null));
        assertTrue(LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(LayoutIds.select_dialog_item_material, null) instanceof FrameLayout);
    }
}
