// Stand-in for Minecraft's entity.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private final class_1299 type;
    private final class_3218 world;
    private final UUID uuid = UUID.randomUUID();
    /**
     * The position is fixed at construction in this stub, whereas Minecraft entities can move.
     */
    private final double x;
    private final double y;
    private final double z;

    public class_1297(class_1299 type, class_3218 world, double x, double y, double z) {
        this.type = type;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public class_1299 method_5864() {
        return type;
    }

    public void method_31472() {
        world.entities.remove(this);
    }

    public UUID method_5667() {
        return uuid;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }
}
