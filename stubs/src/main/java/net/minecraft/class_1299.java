// Stand-in for Minecraft's entity type; its identifier comes from class_7923.field_41177.
package net.minecraft;

public final class class_1299 {
}
