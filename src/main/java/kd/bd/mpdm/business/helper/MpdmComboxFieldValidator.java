/*
 * Reports groups of duplicate entry rows. verifyComboxFields compares each row with every later
 * row once, skipping rows that have an empty key and rows already put in a group. sameKeys
 * compares the key fields as strings, reading base-data keys by pk through keyValue. overlap
 * intersects the combo items that items parses, and flag reads the optional per-field Boolean
 * arrays.
 */
package kd.bd.mpdm.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 分录重复校验：关键字段相同且下拉（多选下拉）值有交集的行视为重复行
 */
public class MpdmComboxFieldValidator {

    /**
     * Finds the entry rows that repeat another row: every key field is equal (a base-data key by
     * its pk) and every combo field overlaps (a multi-select combo when its flag is true: the rows
     * share an item; otherwise the values are equal). Each group of repeated rows adds the template
     * with the rows' numbers ("1,3") in its %s. Rows with an empty key are not checked. Returns an
     * empty builder when no row repeats.
     */
    public static StringBuilder verifyComboxFields(IDataModel model, String entryKey, String[] keyFields,
            String[] comboFields, String template, Boolean[] keyIsBaseData, Boolean[] comboIsMulti) {
        StringBuilder message = new StringBuilder();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        // Holds 0-based indexes of rows already placed in a group; such rows are skipped both as a
        // start and as a candidate, so each row appears in at most one group. For example, rows 1,
        // 3 and 5 all alike give "1,3,5" once, not also "3,5".
        Set<Integer> reported = new HashSet<>();
        for (int i = 0; i < rows.size(); i++) {
            if (reported.contains(i) || hasEmptyKey(rows.get(i), keyFields, keyIsBaseData)) {
                continue;
            }
            List<String> group = new ArrayList<>();
            for (int j = i + 1; j < rows.size(); j++) {
                if (!reported.contains(j) && sameKeys(rows.get(i), rows.get(j), keyFields, keyIsBaseData)
                        && overlap(rows.get(i), rows.get(j), comboFields, comboIsMulti)) {
                    // Row numbers are 1-based, so entry index 2 is reported as "3".
                    group.add(String.valueOf(j + 1));
                    reported.add(j);
                }
            }
            if (!group.isEmpty()) {
                // The starting row goes first, so the group reads in entry order, e.g. "1,3"
                // rather than "3,1".
                group.add(0, String.valueOf(i + 1));
                // Groups are appended with nothing between them, so any separator has to be part
                // of the template.
                message.append(String.format(template, String.join(",", group)));
            }
        }
        return message;
    }

    /**
     * A base-data key yields its pk. Any other value, or a base-data flag on a value that is not a
     * DynamicObject, is returned as stored.
     */
    private static Object keyValue(DynamicObject row, String field, boolean baseData) {
        Object value = row.get(field);
        return baseData && value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean hasEmptyKey(DynamicObject row, String[] keyFields, Boolean[] keyIsBaseData) {
        for (int k = 0; k < keyFields.length; k++) {
            Object value = keyValue(row, keyFields[k], flag(keyIsBaseData, k));
            // A value that is blank or only whitespace counts as empty.
            if (value == null || "".equals(value.toString().trim())) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameKeys(DynamicObject a, DynamicObject b, String[] keyFields, Boolean[] keyIsBaseData) {
        for (int k = 0; k < keyFields.length; k++) {
            boolean baseData = flag(keyIsBaseData, k);
            // Comparing String.valueOf forms makes a Long pk 5 equal to the string "5".
            if (!Objects.equals(String.valueOf(keyValue(a, keyFields[k], baseData)), String.valueOf(keyValue(b, keyFields[k], baseData)))) {
                return false;
            }
        }
        return true;
    }

    private static boolean overlap(DynamicObject a, DynamicObject b, String[] comboFields, Boolean[] comboIsMulti) {
        for (int k = 0; k < comboFields.length; k++) {
            // A field that is empty in either row gives an empty intersection, so rows with an
            // empty combo never overlap.
            Set<String> left = items(a.getString(comboFields[k]), flag(comboIsMulti, k));
            left.retainAll(items(b.getString(comboFields[k]), flag(comboIsMulti, k)));
            if (left.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static Set<String> items(String value, boolean multi) {
        Set<String> items = new HashSet<>();
        // A multi-select value is split on commas and trimmed, e.g. ",A, B," gives {A, B}; a
        // single-select value is one item.
        for (String item : multi && value != null ? value.split(",") : new String[] {value}) {
            if (item != null && !item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    private static boolean flag(Boolean[] flags, int index) {
        // A null array, an index past its end, or a null entry all count as false.
        return flags != null && index < flags.length && Boolean.TRUE.equals(flags[index]);
    }
}
