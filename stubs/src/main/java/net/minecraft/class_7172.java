// Stand-in for Minecraft's SimpleOption (stubs/, see README).
package net.minecraft;

public class class_7172<T> {
    private T value;

    public class_7172(T value) { this.value = value; }

    public T method_41753() { return value; }

    public void setValue(T value) { this.value = value; }
}
