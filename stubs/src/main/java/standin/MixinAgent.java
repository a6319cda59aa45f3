// Stand-in for Fabric Loader's mixin bootstrap: a Java agent that applies the mod's mixin configs with the real Mixin.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {
    private static final List<String> SKIPPED = List.of("java/", "javax/", "jdk/", "sun/", "com/sun/",
            "org/spongepowered/", "org/objectweb/asm/", "com/google/", "standin/");
    static volatile boolean ran;

    public static void premain(String args, Instrumentation instrumentation) throws IOException {
        System.setProperty("mixin.service", StandinService.class.getName());
        MixinBootstrap.init();
        // Every config is added whatever its environment entry says; Fabric Loader skips configs
        // whose environment does not match the running side.
        for (String config : modJsonList("mixins", "config")) {
            Mixins.addConfiguration(config);
        }
        StandinService.Agent.phases.accept(Phase.INIT);
        StandinService.Agent.phases.accept(Phase.DEFAULT);
        IMixinTransformer transformer = ((StandinService) MixinService.getService()).createTransformer();
        ClassLoader app = ClassLoader.getSystemClassLoader();
        // Transforms through a Java agent on the system class loader, while Fabric Loader loads
        // game and mod classes through its own class loader.
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader != app || name == null || SKIPPED.stream().anyMatch(name::startsWith)) {
                    return null;
                }
                String dotted = name.replace('/', '.');
                try {
                    return transformer.transformClassBytes(dotted, dotted, bytes);
                } catch (Throwable t) {
                    System.err.println("!!! MIXIN FAILED: " + dotted + " could not be transformed and loads WITHOUT its mixins !!!");
                    t.printStackTrace();
                    return null;
                } finally {
                    StandinService.LOADED.add(dotted);
                }
            }
        });
        ran = true;
    }

    /** The strings of the array at {@code path} in every fabric.mod.json; object items give their {@code key}. */
    static List<String> modJsonList(String path, String key) throws IOException {
        List<String> values = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonElement element = JsonParser.parseReader(reader);
                for (String part : path.split("\\.")) {
                    element = element != null && element.isJsonObject() ? element.getAsJsonObject().get(part) : null;
                }
                if (element != null) {
                    for (JsonElement item : element.getAsJsonArray()) {
                        values.add((item.isJsonObject() ? item.getAsJsonObject().get(key) : item).getAsString());
                    }
                }
            }
        }
        return values;
    }
}
