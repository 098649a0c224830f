// Stand-in for Minecraft's KeyBinding (stubs/, see README): counts presses until they are consumed.
package net.minecraft;

public class class_304 {
    private final String translationKey;
    private final String category;
    private int timesPressed;

    /**
     * Drops the type and code, which the game keeps as the bound key.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.category = category;
    }

    public synchronized boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public synchronized void press() { timesPressed++; }

    public String getTranslationKey() { return translationKey; }

    public String getCategory() { return category; }
}
