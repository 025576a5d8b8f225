// Stand-in for net.minecraftforge.fml.config.IConfigSpec: a config layout that accepts loaded data.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec<T extends IConfigSpec<T>> {
    /** Takes the loaded data; values are read from it from now on. */
    void acceptConfig(CommentedConfig data);

    boolean isCorrect(CommentedConfig commentedFileConfig);

    /** Fills missing or invalid entries with defaults; returns how many were changed. */
    int correct(CommentedConfig commentedFileConfig);
}
