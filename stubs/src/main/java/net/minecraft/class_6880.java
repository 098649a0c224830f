// Stand-in for Minecraft's RegistryEntry (stubs/, see README): a registered value by its key.
package net.minecraft;

import java.util.Optional;

public final class class_6880<T> {
    private final class_5321<T> key;

    public class_6880(class_5321<T> key) { this.key = key; }

    public Optional<class_5321<T>> method_40230() { return Optional.ofNullable(key); }
}
