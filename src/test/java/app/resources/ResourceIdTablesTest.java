/*
 * Checks by reflection that every public int[] field of ResourceIds and StyleableIds is already in
 * ascending order. Each array is compared with a sorted clone, and a failure is reported under the
 * table and field name, such as "StyleableIds.X".
 */
package app.resources;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

import res.ids.StyleableIds;

public class ResourceIdTablesTest {
    /** obtainStyledAttributes needs each attribute array in ascending order. */
    @Test
    public void attributeArraysAreAscending() throws Exception {
        for (Class<?> table : new Class<?>[] {ResourceIds.class, StyleableIds.class}) {
            for (Field field : table.getFields()) {
                if (field.getType() == int[].class) {
                    // The fields are static, so get takes null as the receiver.
                    int[] ids = (int[]) field.get(null);
                    int[] sorted = ids.clone();
                    Arrays.sort(sorted);
                    assertTrue(table.getSimpleName() + "." + field.getName(), Arrays.equals(sorted, ids));
                }
            }
        }
    }
}
