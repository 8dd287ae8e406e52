// Stand-in for Voxy's me.cortex.voxy.common.config.section.SectionStorage (only the members MC³ names).
package me.cortex.voxy.common.config.section;

public class SectionStorage {
    private final String path;

    public SectionStorage(String path) {
        this.path = path;
    }

    public String path() {
        return this.path;
    }
}
