// Stand-in for io.github.apace100.origins.screen.WaitForNextLayerScreen: waits for the server,
// then opens the next layer's choice or closes when none is left.
package io.github.apace100.origins.screen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class WaitForNextLayerScreen extends Screen {
    private final List<ResourceLocation> layerList;
    private final int currentLayerIndex;

    public WaitForNextLayerScreen(List<ResourceLocation> layerList, int currentLayerIndex) {
        super(Component.m_237119_()); // empty
        this.layerList = layerList;
        this.currentLayerIndex = currentLayerIndex;
    }

    public void openSelection() { // openSelection
        int next = currentLayerIndex + 1;
        Minecraft.m_91087_().m_91152_(next < layerList.size() ? new ChooseOriginScreen(layerList, next) : null); // getInstance, setScreen
    }
}
