// Stand-in for Minecraft's item, named by its registry key.
package net.minecraft;

public class class_1792 {
    private final class_5321<class_1792> key;

    /**
     * This stub has no check for a missing key, whereas the game's item constructor throws when
     * its settings carry no id.
     */
    public class_1792(class_1793 settings) {
        this.key = settings.key;
    }

    public class_2561 getName() {
        return class_2561.method_43471("item." + key.value().namespace() + "." + key.value().path());
    }

    public static class class_1793 {
        private class_5321<class_1792> key;

        public class_1793 method_63686(class_5321<class_1792> key) {
            this.key = key;
            return this;
        }
    }
}
