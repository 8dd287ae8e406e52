// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.objects.DhApiResult (only the members MC³ calls).
package com.seibel.distanthorizons.api.objects;

/**
 * Keeps no payload of T, unlike Distant Horizons' DhApiResult.
 */
public class DhApiResult<T> {
    public final boolean success;
    public final String message;

    public DhApiResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static <T> DhApiResult<T> createSuccess() {
        return new DhApiResult<>(true, "");
    }

    public static <T> DhApiResult<T> createFail(String message) {
        return new DhApiResult<>(false, message);
    }
}
