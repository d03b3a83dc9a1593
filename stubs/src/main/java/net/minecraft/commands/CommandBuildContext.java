// Stand-in for Minecraft's CommandBuildContext (stubs/, not the real game): the stand-in has no registries.
package net.minecraft.commands;

public interface CommandBuildContext {
}
