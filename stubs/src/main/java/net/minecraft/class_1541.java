// Stand-in for Minecraft's lit TNT, with the living entity that lit it.
package net.minecraft;

public class class_1541 extends class_1297 {
    private final class_1309 owner;

    public class_1541(class_1299 type, class_3218 world, double x, double y, double z, class_1309 owner) {
        super(type, world, x, y, z);
        this.owner = owner;
    }

    public class_1309 method_6970() {
        return owner;
    }
}
