// Stand-in for io.github.apace100.origins.screen.ChooseOriginScreen: the origin choice of one layer.
package io.github.apace100.origins.screen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class ChooseOriginScreen extends Screen {
    private final List<ResourceLocation> layerList;
    private final int currentLayerIndex;

    public ChooseOriginScreen(List<ResourceLocation> layerList, int currentLayerIndex) {
        super(Component.m_237115_("origins.gui.choose_origin.title")); // translatable
        this.layerList = layerList;
        this.currentLayerIndex = currentLayerIndex;
    }

    /** After the choice is sent: wait for the server before the next layer. */
    public void openNextLayerScreen() { // openNextLayerScreen
        Minecraft.m_91087_().m_91152_(new WaitForNextLayerScreen(layerList, currentLayerIndex)); // getInstance, setScreen
    }
}
