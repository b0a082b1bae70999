// Stand-in for NeoForge's ItemTooltipEvent (plain stand-in: the lines of the tooltip being shown).
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;

public class ItemTooltipEvent extends Event {
    private final List<Component> toolTip;

    public ItemTooltipEvent(List<Component> toolTip) {
        this.toolTip = toolTip;
    }

    /** The lines shown; listeners may replace them. */
    public List<Component> getToolTip() {
        return toolTip;
    }
}
