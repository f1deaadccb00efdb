/*
 * Value holder for a titled schedule with two times, each an hour, a minute and an enabled flag,
 * all set by the constructor.
 */
package ru.cyvobex.therminal;

public class ScheduleObject {
    String title;
    int hh1, mm1, hh2, mm2;
    boolean enabled1, enabled2;

    public ScheduleObject(String title, int hh1, int mm1, boolean enabled1, int hh2, int mm2, boolean enabled2) {
        this.title = title;
        this.hh1 = hh1;
        this.hh2 = hh2;
        this.mm1 = mm1;
        this.mm2 = mm2;
        this.enabled1 = enabled1;
        this.enabled2 = enabled2;
    }
}
