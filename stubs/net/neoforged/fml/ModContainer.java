// Stand-in for NeoForge's ModContainer (plain stand-in: the loaded mod's id).
package net.neoforged.fml;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }
}
