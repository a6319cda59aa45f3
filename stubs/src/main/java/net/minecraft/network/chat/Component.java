// Stand-in for Minecraft's Component: chat text; getString() is the plain text.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    String getString();

    MutableComponent copy();
}
