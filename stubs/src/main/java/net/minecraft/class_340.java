// Stand-in for Minecraft's F3 debug screen: its right-hand text.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_340 {
    public List<String> method_1839() {
        List<String> lines = new ArrayList<>();
        lines.add("Java: " + System.getProperty("java.version"));
        lines.add("Mem: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1_048_576 + "MB");
        return lines;
    }
}
