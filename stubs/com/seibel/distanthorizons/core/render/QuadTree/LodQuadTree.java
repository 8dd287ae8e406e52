// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree (only the members MC³ calls).
package com.seibel.distanthorizons.core.render.QuadTree;

import com.seibel.distanthorizons.core.level.IDhClientLevel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A level's render sections; here a flat list of the enabled ones. */
public class LodQuadTree {
    private final IDhClientLevel level;
    private final List<LodRenderSection> enabledSections = new CopyOnWriteArrayList<>();

    public LodQuadTree(IDhClientLevel level) {
        this.level = level;
    }

    public void populateListWithEnabledRenderSections(List<LodRenderSection> list) {
        // Nothing here ever fills this list, unlike DH's tree, which holds sections around the
        // player.
        list.addAll(this.enabledSections);
    }
}
