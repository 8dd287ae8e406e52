// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator (only the members MC³ calls).
package com.seibel.distanthorizons.api.interfaces.override.worldGenerator;

import com.seibel.distanthorizons.api.interfaces.data.IDhApiFullDataSource;
import com.seibel.distanthorizons.api.interfaces.override.IDhApiOverrideable;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** A level's LOD generator that replaces DH's own world generation. */
public interface IDhApiWorldGenerator extends IDhApiOverrideable {
    /**
     * Generates the LOD section whose lowest chunk is (chunkPosMinX, chunkPosMinZ): fills every data
     * column of {@code output} and hands it to {@code resultConsumer}. The future completes after the
     * answer, fails when the section is refused, and DH may cancel it when the section is no longer wanted.
     */
    CompletableFuture<Void> generateLod(int chunkPosMinX, int chunkPosMinZ, IDhApiFullDataSource output,
            Consumer<IDhApiFullDataSource> resultConsumer);
}
