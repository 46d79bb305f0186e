// Stand-in for Minecraft's creative tab and its builder.
package net.minecraft;

import java.util.function.Supplier;

public record class_1761(class_2561 name, Supplier<class_1799> icon, EntryCollector entries) {
    public interface EntryCollector {
        void collect(Object context, Entries entries);
    }

    public interface Entries {
        void method_45421(class_1792 item);
    }

    /**
     * An unset name, icon or entry collector stays null in this stub. The game's builder starts
     * them as empty text, an empty stack and no entries.
     */
    public static final class Builder {
        private class_2561 name;
        private Supplier<class_1799> icon;
        private EntryCollector entries;

        public Builder method_47321(class_2561 name) {
            this.name = name;
            return this;
        }

        public Builder method_47320(Supplier<class_1799> icon) {
            this.icon = icon;
            return this;
        }

        public Builder method_47317(EntryCollector entries) {
            this.entries = entries;
            return this;
        }

        public class_1761 method_47324() {
            return new class_1761(name, icon, entries);
        }
    }
}
