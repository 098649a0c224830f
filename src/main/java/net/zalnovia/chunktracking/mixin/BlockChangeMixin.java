/*
 * Runs after the injected method of class_1937 returns and rescans the chunk holding pos through
 * ChunkScanner.scanChunkSilentForced. It does so only when the call returned true, the world is a
 * class_638 and method_8393 accepts the chunk coordinates.
 */
package net.zalnovia.chunktracking.mixin;

import net.zalnovia.chunktracking.scanner.ChunkScanner;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks successful block state changes in the world and, for client worlds,
 * rescans the changed chunk if it is loaded.
 */
@Mixin(class_1937.class)
public class BlockChangeMixin {

    @Inject(method = "method_8652", at = @At("RETURN"))
    private void onBlockChanged(class_2338 pos, class_2680 state, int flags, CallbackInfoReturnable<Boolean> cir) {
        // The handler runs after the target method returns; a false return value ends it without a
        // rescan.
        if(!cir.getReturnValue()) return;

        class_1937 world = (class_1937)(Object) this;
        if(!(world instanceof class_638 clientWorld)) return;

        // Shifting right by 4 floors the division by 16: -1 gives -1 and 31 gives 1, whereas -1 /
        // 16 would give 0.
        int cx = pos.method_10263() >> 4;
        int cz = pos.method_10260() >> 4;
        if(!clientWorld.method_8393(cx, cz)) return;

        class_2818 chunk = clientWorld.method_8497(cx, cz);
        ChunkScanner.scanChunkSilentForced(clientWorld, chunk);
    }
}
