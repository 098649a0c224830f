/*
 * Turns each block entity in a chunk into tagged text lines through a row of independent
 * instanceof checks. One block entity can add lines from several checks, always in the order name,
 * inventory, sign, banner, beacon, brewing stand, lectern. Each check sits in its own try block,
 * so an exception drops only that check's lines and the later checks still run. scanChunk keys the
 * results by position and leaves out positions that gave no lines.
 */
package net.zalnovia.chunktracking.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1263;
import net.minecraft.class_1275;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2573;
import net.minecraft.class_2580;
import net.minecraft.class_2586;
import net.minecraft.class_2589;
import net.minecraft.class_2625;
import net.minecraft.class_2818;
import net.minecraft.class_3722;
import net.minecraft.class_7923;
import net.minecraft.class_8242;

/**
 * Extracts simplified, human-readable data from any BlockEntity.
 * Each returned string is one field of block entity content.
 *
 * Formats:
 *   "ITEM§itemID§count§displayName" — an item, counts summed per item ID
 *   "TXT§text"                      — a line of plain text
 */
public class NbtFormatter {

    public static Map<String, List<String>> scanChunk(class_2818 chunk) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (class_2338 pos : chunk.method_12021()) {
            class_2586 be = chunk.method_8321(pos);
            if (be == null) continue;
            List<String> lines = format(be);
            if (!lines.isEmpty()) {
                // The key has the form "x,y,z", for example "12,64,-5", the same form
                // NbtStore.setChunkEntries expects after its dimension prefix.
                result.put(pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260(), lines);
            }
        }
        return result;
    }

    private static List<String> format(class_2586 be) {
        List<String> lines = new ArrayList<>();

        try {
            if (be instanceof class_1275 nameable && nameable.method_16914()) {
                lines.add("TXT§Name: " + nameable.method_5477().getString());
            }
        } catch (Exception ignored) {}

        // Items — group by item ID, sum counts
        try {
            if (be instanceof class_1263 inv) {
                Map<String, int[]>    itemData     = new LinkedHashMap<>();
                Map<String, String>   displayNames = new LinkedHashMap<>();

                for (int i = 0; i < inv.method_5439(); i++) {
                    class_1799 stack = inv.method_5438(i);
                    if (stack.method_7960()) continue;
                    String id         = class_7923.field_41178.method_10221(stack.method_7909()).toString();
                    // A one-element int array is a mutable counter, so stacks of 32 and 16 with
                    // the same id add up to 48 without putting the value back.
                    int[] arr         = itemData.computeIfAbsent(id, k -> new int[1]);
                    arr[0]           += stack.method_7947();
                    // Only the first stack of an id sets its display name; later stacks of that id
                    // with other names are ignored.
                    displayNames.putIfAbsent(id, stack.method_7964().getString());
                }

                if (!itemData.isEmpty()) {
                    for (Map.Entry<String, int[]> e : itemData.entrySet())
                        lines.add("ITEM§" + e.getKey() + "§" + e.getValue()[0] + "§" + displayNames.get(e.getKey()));
                } else {
                    // An inventory whose slots are all empty, or that has no slots, yields one
                    // "TXT§Empty" line instead of item lines.
                    lines.add("TXT§Empty");
                }
            }
        } catch (Exception ignored) {}

        try {
            if (be instanceof class_2625 sign) {
                List<String> frontLines = new ArrayList<>();
                class_8242 text = sign.method_49853();
                // Blank lines from method_49877(false) are dropped and the rest are joined, so
                // "Hi", "" and "there" give "TXT§Text: Hi / there". When every line is blank,
                // nothing is added.
                for (class_2561 line : text.method_49877(false)) {
                    String s = line.getString().trim();
                    if (!s.isEmpty()) frontLines.add(s);
                }
                if (!frontLines.isEmpty())
                    lines.add("TXT§Text: " + String.join(" / ", frontLines));
            }
        } catch (Exception ignored) {}

        try {
            // This check and the next two add fixed label lines and read nothing from the block
            // entity.
            if (be instanceof class_2573) lines.add("TXT§Banner (custom patterns)");
        } catch (Exception ignored) {}

        try {
            if (be instanceof class_2580) lines.add("TXT§Beacon");
        } catch (Exception ignored) {}

        try {
            if (be instanceof class_2589) lines.add("TXT§Brewing Stand");
        } catch (Exception ignored) {}

        try {
            if (be instanceof class_3722 lectern) {
                class_1799 book = lectern.method_17520();
                if (!book.method_7960()) {
                    String id = class_7923.field_41178.method_10221(book.method_7909()).toString();
                    // The lectern's item is reported with count 1 whatever the stack size.
                    lines.add("ITEM§" + id + "§1§" + book.method_7964().getString());
                }
            }
        } catch (Exception ignored) {}

        return lines;
    }
}
