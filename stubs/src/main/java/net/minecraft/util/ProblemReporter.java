// Stand-in for Minecraft's ProblemReporter: the stand-in reports no data problems.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
    };
}
