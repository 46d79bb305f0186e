// Stand-in for Minecraft's key binding: counts presses of its key.
package net.minecraft;

public class class_304 {
    private final int keyCode;
    private int presses;

    /**
     * Keeps only keyCode, whereas the game's binding also stores its translation key and category.
     */
    public class_304(String translationKey, class_3675.class_307 type, int keyCode, String category) {
        this.keyCode = keyCode;
    }

    public boolean method_1436() {
        if (presses == 0) {
            return false;
        }
        presses -= 1;
        return true;
    }

    public void press(int keyCode) {
        if (keyCode == this.keyCode) {
            presses += 1;
        }
    }
}
