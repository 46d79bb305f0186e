// Stand-in for Minecraft's command registry access (handed on only).
package net.minecraft;

public final class class_7157 {
}
