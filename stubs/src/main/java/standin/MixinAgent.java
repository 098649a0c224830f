// Part of the stand-in host (stubs/, see README): a java agent that applies the mixin configs named
// in fabric.mod.json with the real Mixin, as Fabric Loader does, to each class as it loads.
package standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class MixinAgent {
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "com/google/", "org/slf4j/", "standin/"};
    private static final ThreadLocal<Boolean> TRANSFORMING = ThreadLocal.withInitial(() -> false);

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        System.setProperty("mixin.service", MixinService.class.getName());
        MixinBootstrap.init();
        for (String config : ModMetadata.read().mixins()) Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinService.transformerFactory.createTransformer();

        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                // A class that loads on this thread while another is being woven is passed
                // unwoven, as is any redefinition.
                if (className == null || redefined != null || TRANSFORMING.get()) return null;
                // Classes in these packages, the host's own standin classes among them, are never
                // woven.
                for (String prefix : SKIPPED) if (className.startsWith(prefix)) return null;
                TRANSFORMING.set(true);
                try {
                    String name = className.replace('/', '.');
                    byte[] woven = transformer.transformClassBytes(name, name, bytes);
                    return woven == bytes ? null : woven;
                } catch (Throwable t) {
                    // The JVM would load the class unpatched; bytes it cannot read make the load fail.
                    System.err.println("[mixin] weaving " + className + " failed:");
                    t.printStackTrace();
                    return new byte[0];
                } finally {
                    TRANSFORMING.set(false);
                }
            }
        });
    }
}
