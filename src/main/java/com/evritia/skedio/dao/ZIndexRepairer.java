package com.evritia.skedio.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Map;
import java.util.TreeMap;

/**
 * Fills in a z-index of 0 on shape groups from the shapes they contain. Each shape's z-index is
 * carried up through its group's ancestors.
 */
public class ZIndexRepairer {

    private static class GroupEntry {
        /** group id */
        int id;
        /** id of group parent */
        int groupId;
        /** z-index of group */
        int zIndex;

        public GroupEntry(int id, int groupId, int zIndex) {
            this.id = id;
            this.groupId = groupId;
            this.zIndex = zIndex;
        }
    }

    /**
     * Only sketches with at least two groups are repaired. The outer cursor stays open while each
     * sketch is being updated.
     */
    public static void repairAllSketches(SQLiteDatabase db) {
        /* Shape groups with a z-index of 0 get the z-index of the lowest shape found in them,
         * walking up from each shape's group through its parent groups. */

        // filter sketches with more than one group
        final String query = "SELECT sketch_id, COUNT(*) AS groups_count " +
                "FROM shape_group WHERE 1 GROUP BY sketch_id HAVING groups_count > 1";
        Cursor c = db.rawQuery(query, null);
        for (; c.moveToNext(); ) {
            repairSketch(db, c.getInt(0));
        }
        c.close();
    }

    public static void repairSketch(SQLiteDatabase db, int sketchId) {
        // groups of the sketch by id; m counts the groups still to resolve
        Map<Integer, GroupEntry> groups = loadGroupMap(db, sketchId);
        // m starts at the number of all groups in the sketch and drops by one for each zero-z
        // group resolved. The scan stops once it reaches 0.
        int m = groups.size();

        final String query = "SELECT group_id, z_index " +
                "FROM shape WHERE sketch_id = ? ORDER BY z_index ASC";
        // Ascending order makes the lowest shape in each group reach it first, so that shape's
        // z-index is the one kept.
        Cursor c = db.rawQuery(query, new String[]{Integer.toString(sketchId)});
        for (boolean isZeroFound = false; c.moveToNext() && (m > 0);) {
            int groupId = c.getInt(0);
            int zIndex = c.getInt(1);

            // Ids 0 and 1 are never climbed into, so the walk stops below them.
            for (; groupId > 1;) {
                GroupEntry entry = groups.get(groupId);
                if (entry == null) {
                    break; // can not repair from this node, go to the next z-index value
                } else if (entry.zIndex == 0) {
                    // A shape at z-index 0 leaves the group at 0 with no write, but the group
                    // still counts as resolved.
                    if (zIndex == 0) {
                        isZeroFound = true;
                    } else {
                        setGroupZIndex(db, sketchId, groupId, zIndex);
                    }
                    m --;
                    // with one group left and no shape at z-index 0, place a remaining zero group above this shape
                    if ((isZeroFound == false) && (m == 1)) {
                        // Example: the shape here has z-index 3, so the one remaining zero group
                        // gets 4.
                        final int shift = zIndex + 1;
                        setFirstZIndex(db, sketchId, shift);
                        m --;
                    }
                    if (m > 0) {
                        // The group is marked resolved in memory so later shapes skip it, then its
                        // parent is tried. A shape at 5 in group 7, whose parent 3 is also 0, sets
                        // both groups to 5.
                        entry.zIndex = zIndex;
                        groupId = entry.groupId;
                    } else {
                        break; // all groups resolved
                    }
                } else {
                    break; // group already has a z-index, go to the next z-index value
                }
            }
        }
        c.close();
    }

    private static void setFirstZIndex(SQLiteDatabase db, int sketchId, int zIndex) {
        // LIMIT 1 changes a single zero-z group. Which one is not fixed, because the subquery has
        // no ORDER BY.
        String query = "UPDATE shape_group SET z_index = ? WHERE sketch_id = ? " +
                "AND id IN (SELECT id FROM shape_group WHERE sketch_id = ? AND z_index = 0 LIMIT 1)";
        SQLiteStatement sqLiteStatement = db.compileStatement(query);
        sqLiteStatement.bindLong(1, zIndex);
        sqLiteStatement.bindLong(2, sketchId);
        sqLiteStatement.bindLong(3, sketchId);
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();
    }

    private static void setGroupZIndex(SQLiteDatabase db, int sketchId, int groupId, int zIndex) {
        String query = "UPDATE shape_group SET z_index = ? WHERE sketch_id = ? AND id = ?";
        SQLiteStatement sqLiteStatement = db.compileStatement(query);
        sqLiteStatement.bindLong(1, zIndex);
        sqLiteStatement.bindLong(2, sketchId);
        sqLiteStatement.bindLong(3, groupId);
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();
    }

    private static Map<Integer, GroupEntry> loadGroupMap(SQLiteDatabase db, int sketchId) {
        final String query = "SELECT id, group_id, z_index FROM shape_group WHERE sketch_id = ?";
        Cursor cursor = db.rawQuery(query, new String[]{Integer.toString(sketchId)});

        // Keyed by group id; if an id repeats, the last row read wins.
        Map<Integer, GroupEntry> map = new TreeMap<>();
        for (; cursor.moveToNext(); ) {
            final int id = cursor.getInt(0);
            final int groupId = cursor.getInt(1);
            final int zIndex = cursor.getInt(2);
            map.put(id, new GroupEntry(id, groupId, zIndex));
        }
        cursor.close();
        return map;
    }
}
