// Stand-in for brigadier's Message (stubs/, see README).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
