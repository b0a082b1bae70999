/*
 * NeoForge loads this class through its annotation and passes the mod event bus on to the
 * client-side setup.
 */
package priberel.translatormod;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod(TranslatorMod.MOD_ID)
public class TranslatorMod {
    public static final String MOD_ID = "translatormod";

    /** NeoForge が Mod クラスをインスタンス化するエントリポイント。クライアント側の初期化を行う。 */
    public TranslatorMod(IEventBus modEventBus, ModContainer modContainer) {
        // Registers commands and key bindings on this bus, and chat and tooltip listeners on the
        // game bus.
        TranslatorModClient.init(modEventBus);
    }
}
