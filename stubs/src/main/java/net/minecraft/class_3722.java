// Stand-in for Minecraft's LecternBlockEntity (stubs/, see README).
package net.minecraft;

public class class_3722 extends class_2586 {
    private class_1799 book = class_1799.EMPTY;

    public class_3722(class_2338 pos) { super(pos); }

    public class_1799 method_17520() { return book; }

    public void setBook(class_1799 book) { this.book = book; }
}
