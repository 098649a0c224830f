// Stand-in for Minecraft's Property (stubs/, see README): a named block state property.
package net.minecraft;

public class class_2769<T extends Comparable<T>> {
    private final String name;

    public class_2769(String name) { this.name = name; }

    public String method_11899() { return name; }

    @Override public boolean equals(Object o) { return o instanceof class_2769<?> p && p.name.equals(name); }

    @Override public int hashCode() { return name.hashCode(); }

    @Override public String toString() { return name; }
}
