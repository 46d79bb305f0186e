// Stand-in for Minecraft's server world: holds entities and fires ENTITY_LOAD for each one added.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;

public class class_3218 {
    final List<class_1297> entities = new ArrayList<>();

    public Iterable<class_1297> method_27909() {
        return new ArrayList<>(entities);
    }

    public void spawn(class_1297 entity) {
        entities.add(entity);
        ServerEntityEvents.ENTITY_LOAD.fire(listener -> listener.onLoad(entity, this));
    }
}
