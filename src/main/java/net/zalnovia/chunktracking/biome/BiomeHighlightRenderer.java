/*
 * Draws an outline of the one selected biome region in the world and a marker for it on the HUD.
 * The outline is vertical line walls along the region's outer chunk edges, and the marker shows
 * distance, name and dimension. register hooks renderWorld and renderHud into the client render
 * events. Both read the shared `selected` field once per frame and return early when it is null or
 * when the loaded world's dimension id differs from the region's. Before drawing, renderWorld
 * swaps the region's chunk set for the newest rebuilt region in BiomeStore that contains one of
 * its chunks, so the outline follows rebuilds that happen after selection.
 */
package net.zalnovia.chunktracking.biome;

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

public class BiomeHighlightRenderer {

    /**
     * Volatile so that a value set by another thread is seen by the render callbacks; null means
     * nothing is drawn.
     */
    private static volatile BiomeRegion selected = null;

    public static void setSelected(BiomeRegion region) { selected = region; }
    public static BiomeRegion getSelected() { return selected; }

    public static void register() {
        WorldRenderEvents.BEFORE_DEBUG_RENDER.register(BiomeHighlightRenderer::renderWorld);
        HudRenderCallback.EVENT.register(BiomeHighlightRenderer::renderHud);
    }

    private static void renderWorld(WorldRenderContext ctx) {
        // Copied to a local once, so a concurrent setSelected(null) cannot change the region
        // partway through a frame.
        BiomeRegion region = selected;
        if (region == null) return;

        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        String currentDim = client.field_1687.method_27983().method_29177().toString();
        if (!currentDim.equals(region.dimension)) return;

        class_4587 matrices = ctx.matrixStack();
        // Drawing only proceeds when the consumers are this concrete type, because the layer is
        // flushed through it at the end; otherwise the frame is skipped.
        class_4597.class_4598 immediate =
            ctx.consumers() instanceof class_4597.class_4598 im ? im : null;
        if (matrices == null || immediate == null) return;

        class_243 cam = ctx.camera().method_19326();
        matrices.method_22903();
        // Shifting by minus the camera position lets the vertices below be given in absolute block
        // coordinates; the matching call on the last lines restores the stack.
        matrices.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);

        class_4588 lines = immediate.getBuffer(class_1921.field_21695);
        Matrix4f mat = matrices.method_23760().method_23761();

        float r = 0.4f, g = 0.8f, b = 1.0f, a = 1.0f;
        // Walls always span Y -64 to 320, whatever the dimension.
        int minY = -64, maxY = 320;

        String dim = region.dimension;
        // Prefer the chunk keys of the current rebuilt region containing this one
        Set<Long> keys = region.chunkKeys;
        // Any one chunk of the selected snapshot is enough to find the live region, since rebuilt
        // regions do not overlap. If no live region contains it, the stale snapshot set is drawn.
        if (!keys.isEmpty()) {
            long anyKey = keys.iterator().next();
            BiomeRegion live = BiomeStore.getRegion(dim,
                BiomeRegion.unpackX(anyKey), BiomeRegion.unpackZ(anyKey));
            if (live != null) keys = live.chunkKeys;
        }

        for (long key : keys) {
            int cx = BiomeRegion.unpackX(key), cz = BiomeRegion.unpackZ(key);
            // Chunk (2,-1) gives X 32..48 and Z -16..0.
            float minX = cx * 16, maxX = cx * 16 + 16, minZ = cz * 16, maxZ = cz * 16 + 16;

            // A face is drawn only where the neighbour chunk is known and holds a different biome.
            // Faces toward unscanned chunks are skipped, so the outline stays open where
            // exploration stops.
            if (!BiomeStore.isSameBiome(dim, cx, cz, cx, cz - 1))
                drawVerticalWall(lines, mat, minX, minZ, maxX, minZ, minY, maxY, r, g, b, a);
            if (!BiomeStore.isSameBiome(dim, cx, cz, cx, cz + 1))
                drawVerticalWall(lines, mat, minX, maxZ, maxX, maxZ, minY, maxY, r, g, b, a);
            if (!BiomeStore.isSameBiome(dim, cx, cz, cx - 1, cz))
                drawVerticalWall(lines, mat, minX, minZ, minX, maxZ, minY, maxY, r, g, b, a);
            if (!BiomeStore.isSameBiome(dim, cx, cz, cx + 1, cz))
                drawVerticalWall(lines, mat, maxX, minZ, maxX, maxZ, minY, maxY, r, g, b, a);
        }

        matrices.method_22909();
        // Flushes the line layer now so the walls appear in this pass rather than with a later
        // batch.
        immediate.method_22994(class_1921.field_21695);
    }

    /**
     * Draws a post at each end of the edge, then horizontal rungs every 16 blocks. With the span
     * -64..320, that gives 25 rungs at -64, -48, … 320.
     */
    private static void drawVerticalWall(class_4588 lines, Matrix4f mat,
            float x1, float z1, float x2, float z2, int minY, int maxY,
            float r, float g, float b, float a) {
        drawLine(lines, mat, x1, minY, z1, x1, maxY, z1, r, g, b, a);
        drawLine(lines, mat, x2, minY, z2, x2, maxY, z2, r, g, b, a);
        for (int y = minY; y <= maxY; y += 16)
            drawLine(lines, mat, x1, y, z1, x2, y, z2, r, g, b, a);
    }

    private static void renderHud(class_332 context, class_9779 tickCounter) {
        // Project the biome center's world position onto the screen using the
        // player's view direction and FOV, then draw a crosshair + labels at that point
        BiomeRegion region = selected;
        // The callback-level comment above describes the overall flow; the same null and dimension
        // checks as the world pass apply here.
        if (region == null) return;

        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        if (!client.field_1687.method_27983().method_29177().toString().equals(region.dimension)) return;

        class_1657 player = client.field_1724;
        // Nothing is drawn without a player or while the client option flag read here is set.
        if (player == null || client.field_1690.field_1842) return;

        int screenW = client.method_22683().method_4486();
        int screenH = client.method_22683().method_4502();

        // Biome center in world coordinates
        double wx = region.centerX + 0.5;
        // centerX already sits at a chunk's block 8, so adding 0.5 aims at the middle of that
        // block. Height is ignored, so both the distance and the projection are purely horizontal.
        double wz = region.centerZ + 0.5;

        // Horizontal vector from the camera to the biome
        class_243 cam = client.field_1773.method_19418().method_19326();
        double dx = wx - cam.field_1352;
        double dz = wz - cam.field_1350;
        double dist = Math.sqrt(dx * dx + dz * dz);

        // Project into screen space
        float yaw = (float) Math.toRadians(player.method_36454());
        float pitch = (float) Math.toRadians(player.method_36455());

        // Rotate the offset into camera-relative space
        float cosYaw = class_3532.method_15362(-yaw - (float) Math.PI);
        float sinYaw = class_3532.method_15374(-yaw - (float) Math.PI);
        float sinPitch = class_3532.method_15374(-pitch);
        float cosPitch = class_3532.method_15362(-pitch);

        float camX = (float)(dx * cosYaw - dz * sinYaw);
        float camY = (float)((dx * sinYaw + dz * cosYaw) * sinPitch);
        float camZ = (float)((dx * sinYaw + dz * cosYaw) * cosPitch);

        // Field of view to calculate focal length
        float fov = (float) Math.toRadians(client.field_1690.method_41808().method_41753());
        // Focal length in pixels, taken from the vertical FOV. For example, a 70° FOV and a 540 px
        // screen give 540 / (2·tan 35°) ≈ 385.6.
        float focalLength = (float)(screenH / (2.0 * Math.tan(fov / 2.0)));

        float screenX, screenY;
        // camZ of exactly 0 counts as behind, which keeps the perspective branch from dividing by
        // zero.
        boolean behind = camZ >= 0;
        if (!behind) {
            screenX = screenW / 2f + (camX / -camZ) * focalLength;
            screenY = screenH / 2f - (camY / -camZ) * focalLength;
        } else {
            // Behind camera -- point indicator toward edge in the right direction
            screenX = screenW / 2f - (camX / Math.max(Math.abs(camZ), 0.001f)) * screenW;
            screenY = screenH / 2f + (camY / Math.max(Math.abs(camZ), 0.001f)) * screenH;
        }

        // Clamp to screen edges if off screen
        int pad = 20;
        // Off-screen or behind points are pulled along the line from the screen centre until they
        // touch the padded border on whichever axis is reached first. For example, with a 960×540
        // screen, (1200,270) gives ex = 720, ey = 0 and scale = 460/720, so it lands at x = 940,
        // 20 px inside the right edge. For behind points the offset is negated again.
        if (screenX < pad || screenX > screenW - pad || screenY < pad || screenY > screenH - pad || behind) {
            float cx = screenW / 2f, cy = screenH / 2f;
            float ex = screenX - cx, ey = screenY - cy;
            if (behind) { ex = -ex; ey = -ey; }
            float scale = Math.min(
                (cx - pad) / Math.max(Math.abs(ex), 0.001f),
                (cy - pad) / Math.max(Math.abs(ey), 0.001f)
            );
            screenX = cx + ex * scale;
            screenY = cy + ey * scale;
        }

        int ix = (int) screenX;
        int iy = (int) screenY;

        // Draw crosshair target
        int crossSize = 3;
        // Two bars, 6×2 and 2×6 pixels around (ix,iy), form a plus in this ARGB colour.
        int crossColor = 0xFF66CCFF;
        context.method_25294(ix - crossSize, iy - 1, ix + crossSize, iy + 1, crossColor);
        context.method_25294(ix - 1, iy - crossSize, ix + 1, iy + crossSize, crossColor);

        // Draw distance and biome name
        String distLabel = dist >= 1000 ? String.format("%.1fkm", dist / 1000) : String.format("%.0fm", dist);
        String renameKey = RenameStore.biomeKey(region.id);
        // A stored rename wins; otherwise the generated id, such as a biome name plus its number,
        // is shown.
        String displayId = RenameStore.getOrDefault(renameKey, region.id);
        // Only the part between the first and second colon is kept, so "ns:path" becomes "path".
        String dimShort = region.dimension.contains(":") ? region.dimension.split(":")[1] : region.dimension;

        // Each label is centred by subtracting half its measured width, and the three labels sit
        // 8, 18 and 28 px below the marker. The § colour prefix is added to the drawn text but is
        // not part of the measured string.
        context.method_27535(client.field_1772,
            class_2561.method_43470("§b" + distLabel),
            ix - client.field_1772.method_1727(distLabel) / 2, iy + 8, -1);
        context.method_27535(client.field_1772,
            class_2561.method_43470("§f" + displayId),
            ix - client.field_1772.method_1727(displayId) / 2, iy + 18, -1);
        context.method_27535(client.field_1772,
            class_2561.method_43470("§7" + dimShort),
            ix - client.field_1772.method_1727(dimShort) / 2, iy + 28, -1);
    }

    /**
     * Emits the two end vertices of one segment, each carrying the colour and the unit direction
     * as its normal. Zero-length segments return early, since dividing by len would give NaN
     * normals.
     */
    private static void drawLine(class_4588 lines, Matrix4f mat,
            float x1, float y1, float z1, float x2, float y2, float z2,
            float r, float g, float b, float a) {
        float ddx = x2 - x1, ddy = y2 - y1, ddz = z2 - z1;
        float len = (float) Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
        if (len == 0) return;
        lines.method_22918(mat, x1, y1, z1).method_22915(r, g, b, a).method_22914(ddx / len, ddy / len, ddz / len);
        lines.method_22918(mat, x2, y2, z2).method_22915(r, g, b, a).method_22914(ddx / len, ddy / len, ddz / len);
    }
}
