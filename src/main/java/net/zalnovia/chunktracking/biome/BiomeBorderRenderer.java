/*
 * Outlines the selected biome around the player as line edges. requestRecompute records the
 * player's position and runs computeSilhouetteEdges on a background task. That method samples
 * biomes on a 4-block grid within 256 blocks horizontally and over the full world height, collects
 * boundary faces, and turns them into outline edges. The result is swapped into cachedEdges.
 * render, hooked before debug rendering, reads the selection from BiomeHighlightRenderer, clears
 * everything when none is selected, requests a new computation after large moves and draws the
 * cached edges. The computing flag keeps requestRecompute from starting a job while one is
 * running.
 */
package net.zalnovia.chunktracking.biome;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_6880;

import org.joml.Matrix4f;

public class BiomeBorderRenderer {

    private static final int STEP = 4;
    /**
     * With STEP 4 this spans 2·256/4 + 1 = 129 grid columns along each of x and z.
     */
    private static final int SCAN_RADIUS = 256;

    // Edge lines: x1,y1,z1,x2,y2,z2  in world coordinates
    private static volatile List<float[]> cachedEdges = new ArrayList<>();
    /**
     * Stays null until requestRecompute runs, and clear() resets it. render's distance check needs
     * it non-null, so movement-based recomputes begin only after a first request from elsewhere.
     */
    private static volatile class_2338 lastComputeCenter = null;
    /**
     * Set before the background job starts and reset in a finally block, so later requests are
     * accepted even if the computation throws.
     */
    private static final AtomicBoolean computing = new AtomicBoolean(false);

    private static volatile boolean enabled = true;

    // Teal/cyan
    private static final float R = 0.4f, G = 0.8f, B = 1.0f, A = 0.9f;

    public static void register() {
        WorldRenderEvents.BEFORE_DEBUG_RENDER.register(BiomeBorderRenderer::render);
    }


    public static void requestRecompute(BiomeRegion region) {
        if (!enabled || computing.get()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        // The biome is matched by this display string, compared in isBiome against the formatted
        // key path.
        String biomeName = region.displayName;
        class_2338 playerPos = mc.field_1724.method_24515();
        computing.set(true);
        lastComputeCenter = playerPos;

        class_638 world = mc.field_1687;
        CompletableFuture.runAsync(() -> {
            try {
                // The whole list is replaced in one volatile write, so render sees either the old
                // list or the new one.
                cachedEdges = computeSilhouetteEdges(world, biomeName, playerPos);
            } finally {
                computing.set(false);
            }
        });
    }

    public static void clear() {
        cachedEdges = new ArrayList<>();
        lastComputeCenter = null;
    }

    // -------------------------------------------------------------------------
    // Compute
    // -------------------------------------------------------------------------

    private static List<float[]> computeSilhouetteEdges(class_638 world, String biomeName, class_2338 center) {
        // floorDiv snaps the bounds down to multiples of STEP, also for negatives: centre x = -7
        // gives -263 → -264 and 249 → 248.
        int minX = Math.floorDiv(center.method_10263() - SCAN_RADIUS, STEP) * STEP;
        int maxX = Math.floorDiv(center.method_10263() + SCAN_RADIUS, STEP) * STEP;
        int minY = Math.floorDiv(world.method_31607(), STEP) * STEP;
        int maxY = Math.floorDiv(world.method_31600(), STEP) * STEP;
        int minZ = Math.floorDiv(center.method_10260() - SCAN_RADIUS, STEP) * STEP;
        int maxZ = Math.floorDiv(center.method_10260() + SCAN_RADIUS, STEP) * STEP;

        // Boundary faces of the biome's grid cells, packed by faceKey
        // axis: 0=x, 1=y, 2=z; dir: 1=positive side, 0=negative side
        Set<Long> faceSet = new HashSet<>();

        for (int x = minX; x <= maxX; x += STEP) {
            for (int z = minZ; z <= maxZ; z += STEP) {
                // maxY is exclusive, so the top cell starts below the world's upper bound.
                for (int y = minY; y < maxY; y += STEP) {
                    if (!isBiome(world, x, y, z, biomeName)) continue;
                    // Exact division, since every x, y and z here is a multiple of STEP: -264 / 4
                    // = -66.
                    int gx = x / STEP, gy = y / STEP, gz = z / STEP;

                    // A face is recorded on each side whose neighbouring cell is not the biome.
                    // Neighbours beyond the scan box are still sampled, so the box itself only
                    // shows up as an outline where the biome really ends.
                    if (!isBiome(world, x + STEP, y, z, biomeName)) faceSet.add(faceKey(gx,  gy,  gz,  0, 1));
                    if (!isBiome(world, x - STEP, y, z, biomeName)) faceSet.add(faceKey(gx,  gy,  gz,  0, 0));
                    if (!isBiome(world, x, y + STEP, z, biomeName)) faceSet.add(faceKey(gx,  gy,  gz,  1, 1));
                    if (!isBiome(world, x, y - STEP, z, biomeName)) faceSet.add(faceKey(gx,  gy,  gz,  1, 0));
                    if (!isBiome(world, x, y, z + STEP, biomeName)) faceSet.add(faceKey(gx,  gy,  gz,  2, 1));
                    if (!isBiome(world, x, y, z - STEP, biomeName)) faceSet.add(faceKey(gx,  gy,  gz,  2, 0));
                }
            }
        }

        List<float[]> edges = new ArrayList<>();
        float s = STEP;

        // Each side edge of a face is emitted only when the coplanar neighbouring face with the
        // same axis and direction is absent. A flat wall of faces therefore draws only its
        // perimeter.
        for (long fk : faceSet) {
            int[] f = decodeFace(fk);
            int gx = f[0], gy = f[1], gz = f[2], axis = f[3], dir = f[4];
            float fx = gx * s, fy = gy * s, fz = gz * s;
            // Positive-side faces sit on the far side of the cell: cell gx = 3 puts the negative
            // x-face at 12 and the positive one at 16.
            float fo = dir == 1 ? s : 0f;

            if (axis == 0) {
                float wx = fx + fo;
                // four edges of this x-face, skipped where a neighbouring face continues the surface
                if (!faceSet.contains(faceKey(gx, gy-1, gz, 0, dir))) edges.add(new float[]{wx, fy,   fz,   wx, fy,   fz+s});
                if (!faceSet.contains(faceKey(gx, gy+1, gz, 0, dir))) edges.add(new float[]{wx, fy+s, fz,   wx, fy+s, fz+s});
                if (!faceSet.contains(faceKey(gx, gy, gz-1, 0, dir))) edges.add(new float[]{wx, fy,   fz,   wx, fy+s, fz  });
                if (!faceSet.contains(faceKey(gx, gy, gz+1, 0, dir))) edges.add(new float[]{wx, fy,   fz+s, wx, fy+s, fz+s});

            } else if (axis == 1) {
                float wy = fy + fo;
                if (!faceSet.contains(faceKey(gx-1, gy, gz, 1, dir))) edges.add(new float[]{fx,   wy, fz,   fx,   wy, fz+s});
                if (!faceSet.contains(faceKey(gx+1, gy, gz, 1, dir))) edges.add(new float[]{fx+s, wy, fz,   fx+s, wy, fz+s});
                if (!faceSet.contains(faceKey(gx, gy, gz-1, 1, dir))) edges.add(new float[]{fx,   wy, fz,   fx+s, wy, fz  });
                if (!faceSet.contains(faceKey(gx, gy, gz+1, 1, dir))) edges.add(new float[]{fx,   wy, fz+s, fx+s, wy, fz+s});

            } else {
                float wz = fz + fo;
                if (!faceSet.contains(faceKey(gx-1, gy, gz, 2, dir))) edges.add(new float[]{fx,   fy,   wz, fx,   fy+s, wz});
                if (!faceSet.contains(faceKey(gx+1, gy, gz, 2, dir))) edges.add(new float[]{fx+s, fy,   wz, fx+s, fy+s, wz});
                if (!faceSet.contains(faceKey(gx, gy-1, gz, 2, dir))) edges.add(new float[]{fx,   fy,   wz, fx+s, fy,   wz});
                if (!faceSet.contains(faceKey(gx, gy+1, gz, 2, dir))) edges.add(new float[]{fx,   fy+s, wz, fx+s, fy+s, wz});
            }
        }

        return edges;
    }

    // Pack gx (24 bits, offset 2^23), gy (11 bits, offset 1024), gz (24 bits, offset 2^23), axis (2), dir (1).
    // 24 bits hold every grid x and z of a world 30 million blocks wide each way.
    private static long faceKey(int gx, int gy, int gz, int axis, int dir) {
        // Bits 0–23 hold gx, 24–34 hold gy, 35–58 hold gz, 59–60 hold axis and bit 61 holds dir.
        // Offsets make negatives fit: gy = -16 is stored as 1008.
        return ((long)(gx + 0x800000) & 0xFFFFFFL)
             | (((long)(gy + 1024) & 0x7FFL) << 24)
             | (((long)(gz + 0x800000) & 0xFFFFFFL) << 35)
             | ((long) axis << 59)
             | ((long) dir  << 61);
    }

    /**
     * Reverses faceKey with the same shifts, masks and offsets, returning {gx, gy, gz, axis, dir}.
     */
    private static int[] decodeFace(long key) {
        return new int[]{
            (int)(key & 0xFFFFFFL) - 0x800000,
            (int)((key >> 24) & 0x7FFL) - 1024,
            (int)((key >> 35) & 0xFFFFFFL) - 0x800000,
            (int)((key >> 59) & 0x3L),
            (int)((key >> 61) & 0x1L)
        };
    }

    /**
     * One mutable position is reused by every isBiome call instead of allocating one per sample.
     */
    private static final class_2338.class_2339 MUTABLE = new class_2338.class_2339();

    private static boolean isBiome(class_638 world, int x, int y, int z, String biomeName) {
        // Cells outside the world's height count as not the biome, so outlines close at the top
        // and bottom limits.
        if (y < world.method_31607() || y >= world.method_31600()) return false;
        try {
            class_6880<class_1959> entry = world.method_23753(MUTABLE.method_10103(x, y, z));
            Optional<class_5321<class_1959>> key = entry.method_40230();
            if (key.isEmpty()) return false;
            // Only the key path is formatted and compared, so "dark_forest" matches "Dark Forest"
            // whatever the namespace.
            return formatName(key.get().method_29177().method_12832()).equals(biomeName);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same transformation as the server's formatName: underscores become spaces, each part gets a
     * capital first letter, and empty parts are dropped.
     */
    private static String formatName(String path) {
        String[] words = path.split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return sb.toString();
    }

    // -------------------------------------------------------------------------
    // Render
    // -------------------------------------------------------------------------

    private static void render(WorldRenderContext ctx) {
        BiomeRegion region = BiomeHighlightRenderer.getSelected();
        // Deselecting wipes the cached edges and the compute centre, which also stops
        // movement-based recomputes.
        if (region == null) { clear(); return; }

        // Recompute if player has moved more than 128 blocks (Manhattan distance) from last compute center
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && lastComputeCenter != null
                && mc.field_1724.method_24515().method_19455(lastComputeCenter) > 128) {
            // requestRecompute ignores this while a job is running, so repeated frames past the
            // threshold do not stack jobs.
            requestRecompute(region);
        }

        List<float[]> edges = cachedEdges;
        if (edges.isEmpty()) return;

        class_4587 matrices = ctx.matrixStack();
        class_4597.class_4598 immediate =
            ctx.consumers() instanceof class_4597.class_4598 i ? i : null;
        if (matrices == null || immediate == null) return;

        class_243 cam = ctx.camera().method_19326();
        matrices.method_22903();
        // The edges are stored in world coordinates, so translating by the negative camera
        // position places them relative to the view.
        matrices.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);

        class_4588 lines = immediate.getBuffer(class_1921.field_21695);
        Matrix4f mat = matrices.method_23760().method_23761();

        for (float[] e : edges) {
            drawLine(lines, mat, e[0], e[1], e[2], e[3], e[4], e[5]);
        }

        matrices.method_22909();
        // Drawing the line layer here flushes this frame's edges right away.
        immediate.method_22994(class_1921.field_21695);
    }

    private static void drawLine(class_4588 lines, Matrix4f mat,
                                  float x1, float y1, float z1,
                                  float x2, float y2, float z2) {
        float dx = x2-x1, dy = y2-y1, dz = z2-z1;
        float len = (float) Math.sqrt(dx*dx + dy*dy + dz*dz);
        // A zero-length edge has no direction to normalise, so it is skipped rather than dividing
        // by zero.
        if (len == 0) return;
        // Both vertices carry the same unit direction as their normal, computed from the segment
        // itself.
        lines.method_22918(mat, x1, y1, z1).method_22915(R, G, B, A).method_22914(dx/len, dy/len, dz/len);
        lines.method_22918(mat, x2, y2, z2).method_22915(R, G, B, A).method_22914(dx/len, dy/len, dz/len);
    }
}
