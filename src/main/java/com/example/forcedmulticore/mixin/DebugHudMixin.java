/*
 * Injects at the return of class_340's method_1839. While the client-side toggle is on, it adds
 * the lines from MultiCoreHelperFabric to the List<String> that method returns.
 */
package com.example.forcedmulticore.mixin;

import com.example.forcedmulticore.MultiCoreHelperFabric;
import com.example.forcedmulticore.MultiCoreHelperFabricClient;

import java.util.List;

import net.minecraft.class_340;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_340.class)
public abstract class DebugHudMixin {

    // Appends the mod's info lines to the F3 debug text when enabled.
    @Inject(method = "method_1839", at = @At("RETURN"))
    private void forcedmulticore$appendInfo(CallbackInfoReturnable<List<String>> cir) {
        // The toggle is read on every call, so switching it takes effect at the next invocation.
        if (MultiCoreHelperFabricClient.isF3InfoEnabled()) {
            // Adds to the returned list in place instead of replacing it, so the added lines come
            // after the method's own entries.
            cir.getReturnValue().addAll(MultiCoreHelperFabric.f3Lines());
        }
    }
}
