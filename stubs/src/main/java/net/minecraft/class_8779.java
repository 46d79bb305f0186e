// Stand-in for Minecraft's loaded advancement: its identifier, title and criteria.
package net.minecraft;

import java.util.Set;

public record class_8779(class_2960 id, class_2561 title, Set<String> criteria) {
}
