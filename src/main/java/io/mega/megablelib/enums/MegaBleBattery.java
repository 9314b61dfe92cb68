/*
 * Maps the ring's numeric battery state codes 0-5 to fixed description strings.
 */
package io.mega.megablelib.enums;

public enum MegaBleBattery {
    normal(0, "normal"),
    charging(1, "charging"),
    full(2, "full"),
    lowPower(3, "lowPower"),
    error(4, "error"),
    shutdown(5, "shutdown"),
    ;

    private int index;
    private String desc;

    MegaBleBattery(int index, String desc) {
        this.index = index;
        this.desc = desc;
    }

    public static String getDescription(int index) {
        for (MegaBleBattery battery : MegaBleBattery.values()) {
            if (battery.index == index) {
                return battery.desc;
            }
        }
        // An index outside 0-5 returns null.
        return null;
    }
}
