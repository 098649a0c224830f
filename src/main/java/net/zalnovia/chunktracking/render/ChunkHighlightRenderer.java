/*
 * Tracks one selected AlertEntry and draws two views of it: a yellow wireframe box around its
 * chunk column in the world, and a HUD marker with distance and name. The marker is projected from
 * the player's facing and, when off screen or behind, pushed to the screen edge. Both passes drop
 * the selection if it came from the alert list and AlertStore no longer contains it. register must
 * run once to hook both passes.
 */
package net.zalnovia.chunktracking.render;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.zalnovia.chunktracking.gui.AlertEntry;
import net.zalnovia.chunktracking.gui.AlertScreen;
import net.zalnovia.chunktracking.gui.AlertStore;
import net.zalnovia.chunktracking.rename.RenameStore;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_1923;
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

public class ChunkHighlightRenderer {

    /**
     * Volatile because setSelected may run on another thread than the render callbacks, which read
     * it once into a local.
     */
    private static volatile AlertEntry selected = null;
    private static volatile boolean selectedFromAlerts = false; // true = cleared once the alert leaves AlertStore

    /**
     * Highlight an alert entry.
     * @param entry       The alert to highlight.
     * @param fromAlerts  true  = cleared automatically when the alert is no longer in AlertStore.
     *                    false = stays selected until replaced.
     */
    public static void setSelected(AlertEntry entry, boolean fromAlerts) {
        selected = entry;
        selectedFromAlerts = fromAlerts;
    }

    /** Same as setSelected(entry, true). */
    public static void setSelected(AlertEntry entry) {
        setSelected(entry, true);
    }
    public static AlertEntry getSelected() { return selected; }

    public static void register() {
        WorldRenderEvents.BEFORE_DEBUG_RENDER.register(ChunkHighlightRenderer::renderWorld);
        HudRenderCallback.EVENT.register(ChunkHighlightRenderer::renderHud);
    }

    private static void renderWorld(WorldRenderContext ctx) {
        AlertEntry entry = selected;
        if (entry == null) return;
        // If this was an alert-list highlight, make sure the alert still exists
        if (selectedFromAlerts && !AlertStore.contains(entry)) {
            selected = null;
            return;
        }

        class_4587 matrices = ctx.matrixStack();
        // Only a consumer of this kind is used, because the lines are flushed explicitly at the
        // end; otherwise nothing is drawn.
        class_4597.class_4598 immediate = ctx.consumers() instanceof class_4597.class_4598 i ? i : null;
        if (matrices == null || immediate == null) return;

        class_243 cam = ctx.camera().method_19326();
        class_1923 chunkPos = new class_1923(entry.chunkX, entry.chunkZ);

        int minX = chunkPos.method_8326();
        // The +1 puts the edge on the far face of the last block: for a chunk whose blocks run 32
        // to 47 the box spans 32 to 48.
        int maxX = chunkPos.method_8327() + 1;
        int minZ = chunkPos.method_8328();
        int maxZ = chunkPos.method_8329() + 1;
        // Fixed height range, the same in every dimension.
        int minY = -64;
        int maxY = 320;

        matrices.method_22903();
        // Shifts the origin to the camera so vertices can be given in world coordinates; popped
        // after drawing.
        matrices.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);

        class_4588 lines = immediate.getBuffer(class_1921.field_21695);
        Matrix4f mat = matrices.method_23760().method_23761();

        float r = 1.0f, g = 1.0f, b = 0.0f, a = 1.0f; // bright yellow

        // Four vertical edges at the column's corners.
        drawLine(lines, mat, minX, minY, minZ, minX, maxY, minZ, r, g, b, a);
        drawLine(lines, mat, maxX, minY, minZ, maxX, maxY, minZ, r, g, b, a);
        drawLine(lines, mat, minX, minY, maxZ, minX, maxY, maxZ, r, g, b, a);
        drawLine(lines, mat, maxX, minY, maxZ, maxX, maxY, maxZ, r, g, b, a);
        // Horizontal rings every 16 blocks; from -64 to 320 that is 25 rings, the top one exactly
        // at 320 since 384 is a multiple of 16.
        for (int y = minY; y <= maxY; y += 16) {
            drawLine(lines, mat, minX, y, minZ, maxX, y, minZ, r, g, b, a);
            drawLine(lines, mat, maxX, y, minZ, maxX, y, maxZ, r, g, b, a);
            drawLine(lines, mat, maxX, y, maxZ, minX, y, maxZ, r, g, b, a);
            drawLine(lines, mat, minX, y, maxZ, minX, y, minZ, r, g, b, a);
        }

        matrices.method_22909();
        // Flushes the line layer so this frame shows the box.
        immediate.method_22994(class_1921.field_21695);
    }

    private static void renderHud(class_332 context, class_9779 tickCounter) {
        AlertEntry entry = selected;
        if (entry == null) return;
        // If this was an alert-list highlight, make sure the alert still exists
        if (selectedFromAlerts && !AlertStore.contains(entry)) {
            selected = null;
            return;
        }

        class_310 client = class_310.method_1551();
        class_1657 player = client.field_1724;
        if (player == null) return;
        // No marker is drawn while this option flag is set.
        if (client.field_1690.field_1842) return;

        int screenW = client.method_22683().method_4486();
        int screenH = client.method_22683().method_4502();

        // Horizontal centre of the target block
        double cx = entry.centerX + 0.5;
        // +0.5 aims at the middle of the stored block rather than its corner.
        double cz = entry.centerZ + 0.5;

        class_243 cam = client.field_1773.method_19418().method_19326();
        double dx = cx - cam.field_1352;
        double dz = cz - cam.field_1350;
        // Horizontal distance only; height is ignored. Offsets 300 and 400 give 500, shown as
        // "500m"; 1500 is shown as "1.5km".
        double dist = Math.sqrt(dx * dx + dz * dz);

        // Project world offset into screen space using player facing
        float yaw   = (float) Math.toRadians(player.method_36454());
        float pitch = (float) Math.toRadians(player.method_36455());

        // Rotates the horizontal offset by yaw into a sideways part camX and a forward part, which
        // the next two lines split by pitch into camY and camZ; negative camZ means in front.
        float camX = (float)  (dx * class_3532.method_15362(-yaw - (float)Math.PI) - dz * class_3532.method_15374(-yaw - (float)Math.PI));
        float camY = (float) ((dx * class_3532.method_15374(-yaw - (float)Math.PI) + dz * class_3532.method_15362(-yaw - (float)Math.PI)) * class_3532.method_15374(-pitch));
        float camZ = (float) ((dx * class_3532.method_15374(-yaw - (float)Math.PI) + dz * class_3532.method_15362(-yaw - (float)Math.PI)) * class_3532.method_15362(-pitch));

        float fov = (float) Math.toRadians(client.field_1690.method_41808().method_41753());
        // Pixels per unit at depth 1: with screenH 480 and a 70° field of view, 480 / (2 * tan
        // 35°) is about 343.
        float scale = (float) (screenH / (2.0 * Math.tan(fov / 2.0)));

        boolean behind = camZ >= 0;
        // In front this is a perspective divide; behind, it scales by screen size instead, with
        // the divisor held at 0.001 or more to avoid dividing by zero.
        float sx = screenW / 2f + (behind ?  (-camX / Math.max(Math.abs(camZ), 0.001f)) * screenW
                : ( camX / -camZ) * scale);
        float sy = screenH / 2f - (behind ? (-camY / Math.max(Math.abs(camZ), 0.001f)) * screenH
                : (camY / -camZ) * scale);

        // Clamp to screen edge with padding for off-screen / behind indicator
        int pad = 20;
        // Off-screen or behind points are moved along their direction from the centre onto the
        // padded border.
        if (sx < pad || sx > screenW - pad || sy < pad || sy > screenH - pad || behind) {
            float centerX = screenW / 2f;
            float centerY = screenH / 2f;
            float rx = sx - centerX;
            float ry = sy - centerY;
            if (behind) { rx = -rx; ry = -ry; } // flip direction
            float scaleX = (centerX - pad) / Math.max(Math.abs(rx), 0.001f);
            float scaleY = (centerY - pad) / Math.max(Math.abs(ry), 0.001f);
            // The smaller factor lands on the nearer border: on a 400x300 screen, offset (400,50)
            // gives scaleX 180/400 = 0.45 and scaleY 130/50 = 2.6, so the point becomes (380,
            // 172.5).
            float edgeScale = Math.min(scaleX, scaleY);
            sx = centerX + rx * edgeScale;
            sy = centerY + ry * edgeScale;
        }

        int ix = (int) sx, iy = (int) sy;

        // Draw a small cross
        int arm = 3;
        // Two thin rectangles, 6x2 and 2x6, form an opaque yellow cross centred on the point.
        context.method_25294(ix - arm, iy - 1, ix + arm, iy + 1, 0xFFFFFF00);
        context.method_25294(ix - 1, iy - arm, ix + 1, iy + arm, 0xFFFFFF00);

        // Distance label
        String distText = dist >= 1000 ? String.format("%.1fkm", dist / 1000) : String.format("%.0fm", dist);

        // Custom name if available
        String renameKey = AlertScreen.alertRenameKey(entry);
        // "minecraft:chest" becomes "chest"; ids without a colon are used whole.
        String blockShort = entry.blockId.contains(":") ? entry.blockId.split(":")[1] : entry.blockId;
        String displayName = RenameStore.getOrDefault(renameKey, blockShort);

        // Distance in yellow 8 px below the cross and name in white 18 px below, each centred on
        // its text width.
        context.method_27535(client.field_1772, class_2561.method_43470("§e" + distText),
                ix - client.field_1772.method_1727(distText) / 2, iy + 8, -1);
        context.method_27535(client.field_1772, class_2561.method_43470("§f" + displayName),
                ix - client.field_1772.method_1727(displayName) / 2, iy + 18, -1);
    }

    /** Emits one line segment; the normal is the segment's direction. */
    private static void drawLine(class_4588 lines, Matrix4f mat,
                                 float x1, float y1, float z1,
                                 float x2, float y2, float z2,
                                 float r, float g, float b, float a) {
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length segment is skipped, since its normal would divide by zero.
        if (len == 0) return;
        // Each segment is two vertices sharing the unit direction as normal.
        lines.method_22918(mat, x1, y1, z1).method_22915(r, g, b, a).method_22914(dx / len, dy / len, dz / len);
        lines.method_22918(mat, x2, y2, z2).method_22915(r, g, b, a).method_22914(dx / len, dy / len, dz / len);
    }
}
