/*
 * Two handlers run after their injected methods of class_634 return. Each takes the world from
 * method_2890 and stops if it is null. It then turns each packet position into a class_1923,
 * fetches that chunk with method_8497 and passes it to ChunkScanner.scanChunkSilentForced.
 */
package net.zalnovia.chunktracking.mixin;

import net.zalnovia.chunktracking.scanner.ChunkScanner;
import net.minecraft.class_1923;
import net.minecraft.class_2626;
import net.minecraft.class_2637;
import net.minecraft.class_2818;
import net.minecraft.class_634;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rescans chunks when the server sends block update packets.
 * Injects into ClientPlayNetworkHandler to hook block update packets.
 */
@Mixin(class_634.class)
public class BlockUpdateMixin {

    /** Single block update. */
    @Inject(method = "method_11136", at = @At("RETURN"))
    private void onBlockUpdate(class_2626 packet, CallbackInfo ci) {
        class_634 self = (class_634)(Object) this;
        class_638 world = self.method_2890();
        // A null world leaves nothing to fetch chunks from, so the packet is left alone.
        if(world == null) return;
        class_1923 chunkPos = new class_1923(packet.method_11309());
        class_2818 chunk = world.method_8497(chunkPos.field_9181, chunkPos.field_9180);
        ChunkScanner.scanChunkSilentForced(world, chunk);
    }

    /** Multi-block update: rescans the chunk of every changed position. */
    @Inject(method = "method_11100", at = @At("RETURN"))
    private void onChunkDeltaUpdate(class_2637 packet, CallbackInfo ci) {
        class_634 self = (class_634)(Object) this;
        class_638 world = self.method_2890();
        if(world == null) return;
        // The callback runs once per changed position, so a packet with five positions in one
        // chunk rescans that chunk five times; repeats are not merged.
        packet.method_30621((pos, state) -> {
            class_1923 chunkPos = new class_1923(pos);
            class_2818 chunk = world.method_8497(chunkPos.field_9181, chunkPos.field_9180);
            ChunkScanner.scanChunkSilentForced(world, chunk);
        });
    }
}
