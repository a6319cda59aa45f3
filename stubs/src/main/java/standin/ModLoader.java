// Stand-in for Fabric Loader's mod initialisation: calls every "main" entrypoint that a fabric.mod.json names.
package standin;

import java.io.IOException;
import net.fabricmc.api.ModInitializer;

public final class ModLoader {
    private static boolean initialized;

    public static synchronized void initializeMods() {
        if (initialized) {
            return;
        }
        if (!MixinAgent.ran) {
            throw new IllegalStateException("The mixin agent did not run, so the mod's mixins are not applied:"
                    + " start the JVM with -javaagent:<the stand-in jar>");
        }
        initialized = true;
        try {
            // Each name is instantiated as a class; Fabric Loader also accepts Class::member
            // references to fields and methods.
            for (String name : MixinAgent.modJsonList("entrypoints.main", "value")) {
                ((ModInitializer) Class.forName(name).getConstructor().newInstance()).onInitialize();
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not start the mods", e);
        }
    }
}
