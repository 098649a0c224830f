/*
 * Draws a purple outline around the selected structure region's chunks in the world and puts a
 * marker with distance, name and dimension on the HUD. register hooks renderWorld to a world
 * render event and renderHud to the HUD callback. Both read the shared volatile selected, set
 * through setSelected, and draw nothing when it is null or when the current dimension differs from
 * the region's. renderWorld takes the live chunk set from StructureStore and walls only the chunk
 * edges whose neighbour lacks the structure name. renderHud projects the region's cached centre to
 * the screen and pins the marker to the screen border when the centre is off screen or behind.
 */
package net.zalnovia.chunktracking.structure;

import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.zalnovia.chunktracking.rename.RenameStore;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_9779;

import org.joml.Matrix4f;

/**
 * Outlines the selected structure region in the world and shows a HUD marker pointing to it.
 */
public class StructureHighlightRenderer {

    /**
     * Colour components for every line vertex, each in the 0 to 1 range.
     */
    private static final float R = 0.6f, G = 0.1f, B = 0.9f, A = 1.0f; // purple
    private static final int HUD_COLOR = 0xFFAA33FF; // purple ARGB

    /**
     * Each render callback copies this into a local once, so a setSelected during a frame cannot
     * swap the region halfway through drawing.
     */
    private static volatile StructureRegion selected = null;

    /**
     * Passing null turns both the outline and the HUD marker off.
     */
    public static void setSelected(StructureRegion region) { selected = region; }
    public static StructureRegion getSelected() { return selected; }

    /**
     * Each call adds both callbacks again, so this should run once.
     */
    public static void register() {
        WorldRenderEvents.BEFORE_DEBUG_RENDER.register(StructureHighlightRenderer::renderWorld);
        HudRenderCallback.EVENT.register(StructureHighlightRenderer::renderHud);
    }

    private static void renderWorld(WorldRenderContext ctx) {
        StructureRegion region = selected;
        if (region == null) return;

        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;

        // The dimension id string is compared with region.dimension, which StructureScanner builds
        // the same way.
        String currentDim = client.field_1687.method_27983().method_29177().toString();
        if (!currentDim.equals(region.dimension)) return;

        class_4587 matrices = ctx.matrixStack();
        // Only an immediate consumer can be flushed at the end of this method, so any other
        // consumer type skips the frame.
        class_4597.class_4598 immediate = ctx.consumers() instanceof class_4597.class_4598 imm ? imm : null;
        if (matrices == null || immediate == null) return;

        class_243 cam = ctx.camera().method_19326();
        // Pushing and translating by the negative camera position lets the code below pass plain
        // world coordinates; the matching pop is after the loop.
        matrices.method_22903();
        matrices.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);

        class_4588 lines = immediate.getBuffer(class_1921.field_21695);
        Matrix4f mat = matrices.method_23760().method_23761();

        // World bounds — tall enough for all structures
        int yMin = -64;
        // With the 16-block step in drawWall this gives 25 horizontal lines per wall, at -64, -48,
        // and so on up to 320.
        int yMax = 320;

        // Get live region so overlay updates in real time
        String dim = region.dimension;
        Set<Long> keys = region.chunkKeys;
        // The selected object keeps the chunk set from when it was chosen, so the region holding
        // its first chunk is looked up in StructureStore's latest rebuild. If no region matches,
        // the stored keys are drawn instead.
        StructureRegion live = StructureStore.getRegion(dim, region.displayName,
                StructureRegion.unpackX(keys.iterator().next()),
                StructureRegion.unpackZ(keys.iterator().next()));
        if (live != null) keys = live.chunkKeys;

        for (long key : keys) {
            int cx = StructureRegion.unpackX(key);
            int cz = StructureRegion.unpackZ(key);
            // Chunk cx = -2 spans x from -32 to -16.
            float x0 = cx * 16, x1 = cx * 16 + 16;
            float z0 = cz * 16, z1 = cz * 16 + 16;

            // Only draw edges facing non-structure chunks
            if (!StructureStore.isSameStructure(dim, region.displayName, cx, cz, cx, cz - 1)) drawWall(lines, mat, x0, z0, x1, z0, yMin, yMax);
            // The four checks look at z-1, z+1, x-1 and x+1 in that order and draw along z0, z1,
            // x0 and x1 respectively.
            if (!StructureStore.isSameStructure(dim, region.displayName, cx, cz, cx, cz + 1)) drawWall(lines, mat, x0, z1, x1, z1, yMin, yMax);
            if (!StructureStore.isSameStructure(dim, region.displayName, cx, cz, cx - 1, cz)) drawWall(lines, mat, x0, z0, x0, z1, yMin, yMax);
            if (!StructureStore.isSameStructure(dim, region.displayName, cx, cz, cx + 1, cz)) drawWall(lines, mat, x1, z0, x1, z1, yMin, yMax);
        }

        // The stack is popped before flushing; flushing the same layer the buffer came from draws
        // the queued lines this frame.
        matrices.method_22909();
        immediate.method_22994(class_1921.field_21695);
    }

    // Draws vertical lines at both ends + horizontal lines every 16 blocks
    private static void drawWall(class_4588 lines, Matrix4f mat, float x1, float z1, float x2, float z2, int yMin, int yMax) {
        // Vertical edges
        drawLine(lines, mat, x1, yMin, z1, x1, yMax, z1);
        drawLine(lines, mat, x2, yMin, z2, x2, yMax, z2);
        // Horizontal lines every 16 blocks
        for (int y = yMin; y <= yMax; y += 16) {
            // Each horizontal line joins the wall's two ends at height y. yMax is reached only
            // when yMax - yMin is a multiple of 16, as with -64 to 320.
            drawLine(lines, mat, x1, y, z1, x2, y, z2);
        }
    }

    /**
     * Places a small plus sign at the projected region centre, with distance, display name and
     * short dimension stacked beneath it.
     */
    private static void renderHud(class_332 context, class_9779 counter) {
        StructureRegion region = selected;
        if (region == null) return;

        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;

        String dim = client.field_1687.method_27983().method_29177().toString();
        if (!dim.equals(region.dimension)) return;

        class_1657 player = client.field_1724;
        if (player == null) return;

        // Hide HUD if F1 is active (HUD hidden)
        if (client.field_1690.field_1842) return;

        // The width and height are used both for the projection and for pinning the marker to the
        // border.
        int screenW = client.method_22683().method_4486();
        int screenH = client.method_22683().method_4502();

        // Target in world space
        double tx = region.centerX + 0.5;
        // The marker is placed at the centre of the block given by the region's cached center.
        double tz = region.centerZ + 0.5;

        // Camera-relative offset
        class_243 cam = client.field_1773.method_19418().method_19326();
        // With a cached centre of 8 the target is 8.5, the middle of that block.
        double dx = tx - cam.field_1352;
        double dz = tz - cam.field_1350;
        // This is horizontal distance only; the height difference is left out.
        double dist = Math.sqrt(dx * dx + dz * dz);

        // Rotate the horizontal offset into camera space using yaw and pitch
        float yaw = (float) Math.toRadians(player.method_36454());
        float pitch = (float) Math.toRadians(player.method_36455());
        // The offset is rotated by -yaw - pi, and the forward part is split by pitch into camY and
        // camZ. For yaw 0 and pitch 0: cosYaw = -1 and sinYaw = 0, so camX = -dx and camZ = -dz. A
        // target 10 blocks at +z then has camZ = -10, which counts as in front.
        float cosYaw = class_3532.method_15362(-yaw - (float) Math.PI);
        float sinYaw = class_3532.method_15374(-yaw - (float) Math.PI);
        float sinPitch = class_3532.method_15374(-pitch);
        float cosPitch = class_3532.method_15362(-pitch);
        float camX = (float) (dx * cosYaw - dz * sinYaw);
        float camY = (float) ((dx * sinYaw + dz * cosYaw) * sinPitch);
        float camZ = (float) ((dx * sinYaw + dz * cosYaw) * cosPitch);

        // Perspective projection
        float fov = (float) Math.toRadians(client.field_1690.method_41808().method_41753());
        // This converts the fov option (in degrees) to a focal length in pixels. Fov 70 with
        // height 480 gives 480 / (2 * tan 35°) ≈ 343.
        float halfH = (float)(screenH / (2.0 * Math.tan(fov / 2.0)));

        float sx, sy;
        // Points in front have negative camZ, so zero or positive means the target is not ahead.
        boolean behind = camZ >= 0.0f;

        if (!behind) {
            // Perspective divides by depth. With camX = -5, camZ = -10 and halfH = 343, sx =
            // screenW / 2 - 171.5.
            sx = screenW / 2.0f + camX / (-camZ) * halfH;
            sy = screenH / 2.0f - camY / (-camZ) * halfH;
        } else {
            // Target behind player — project direction to screen edge
            sx = screenW / 2.0f - camX / Math.max(Math.abs(camZ), 0.001f) * screenW;
            sy = screenH / 2.0f + camY / Math.max(Math.abs(camZ), 0.001f) * screenH;
        }

        int pad = 20;
        // The marker is pulled onto a rectangle inset 20 px from the border. It scales the
        // centre-to-point vector by whichever axis hits that rectangle first.
        if (sx < pad || sx > screenW - pad || sy < pad || sy > screenH - pad || behind) {
            float cx = screenW / 2.0f;
            float cy = screenH / 2.0f;
            float ex = sx - cx;
            float ey = sy - cy;
            if (behind) { ex = -ex; ey = -ey; } // flip for behind
            // On an 800x480 screen with ex = 600 and ey = 60: scaleX = 380 / 600 ≈ 0.63 and scaleY
            // = 220 / 60 ≈ 3.67. The smaller wins, giving sx = 780 and sy = 278.
            float scaleX = (cx - pad) / Math.max(Math.abs(ex), 0.001f);
            float scaleY = (cy - pad) / Math.max(Math.abs(ey), 0.001f);
            float scale = Math.min(scaleX, scaleY);
            sx = cx + ex * scale;
            sy = cy + ey * scale;
        }

        // The cast truncates toward zero.
        int ix = (int) sx;
        int iy = (int) sy;

        // Crosshair
        int xs = 3;
        // Two filled rectangles make a plus sign: 6 by 2 pixels across and 2 by 6 pixels down,
        // centred on (ix, iy).
        context.method_25294(ix - xs, iy - 1, ix + xs, iy + 1, HUD_COLOR);
        context.method_25294(ix - 1, iy - xs, ix + 1, iy + xs, HUD_COLOR);

        // Distance
        String distStr = dist >= 1000 ? String.format("%.1fkm", dist / 1000.0) : String.format("%.0fm", dist);
        // Look up user rename for this structure
        String renameKey = "structure:" + region.id;
        // A stored rename replaces the numbered id such as "Village 1"; without one, the id itself
        // is shown.
        String displayId = RenameStore.getOrDefault(renameKey, region.id);
        // "minecraft:the_nether" becomes "the_nether"; a name without a colon stays as it is.
        String dimShort = region.dimension.contains(":") ? region.dimension.split(":")[1] : region.dimension;

        // The three labels sit 8, 18 and 28 px below the marker. Each is centred by half the width
        // of the bare string, so the colour prefix is left out of the measurement.
        context.method_27535(client.field_1772, class_2561.method_43470("§5" + distStr),
                ix - client.field_1772.method_1727(distStr) / 2, iy + 8, -1);

        // Structure label
        context.method_27535(client.field_1772, class_2561.method_43470("§f" + displayId),
                ix - client.field_1772.method_1727(displayId) / 2, iy + 18, -1);

        // Dimension label
        context.method_27535(client.field_1772, class_2561.method_43470("§7" + dimShort),
                ix - client.field_1772.method_1727(dimShort) / 2, iy + 28, -1);
    }

    /**
     * Emits one segment as two vertices sharing the unit direction as their normal. A zero-length
     * segment is skipped because dividing by len = 0 would give a NaN normal.
     */
    private static void drawLine(class_4588 lines, Matrix4f mat,
                                  float x1, float y1, float z1,
                                  float x2, float y2, float z2) {
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len == 0) return;
        lines.method_22918(mat, x1, y1, z1).method_22915(R, G, B, A).method_22914(dx / len, dy / len, dz / len);
        lines.method_22918(mat, x2, y2, z2).method_22915(R, G, B, A).method_22914(dx / len, dy / len, dz / len);
    }
}
