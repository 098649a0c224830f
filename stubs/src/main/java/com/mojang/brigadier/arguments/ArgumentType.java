// Stand-in for brigadier's ArgumentType (stubs/, see README).
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** How many characters of the remaining input this argument takes; 0 when it takes none. */
    int consumed(String remaining);

    /**
     * Gets the consumed text cut out; brigadier's parse reads from a StringReader.
     */
    T parse(String text);
}
