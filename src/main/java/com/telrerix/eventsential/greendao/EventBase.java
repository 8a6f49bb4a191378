package com.telrerix.eventsential.greendao;

import java.util.TimeZone;

/** Hand-written superclass of the generated Event (schema: setSuperclass("EventBase")): members greenDAO does not generate. */
public abstract class EventBase {
    public abstract String getName();

    public abstract String getSearchKeywords();

    public abstract String getTimeZoneName();

    /** The event's time zone, or null when it has no name (callers fall back with `?: TimeZone.getDefault()`). */
    public TimeZone getTimeZone() {
        String name = getTimeZoneName();
        return name == null || name.isEmpty() ? null : TimeZone.getTimeZone(name);
    }

    /** Name and search keywords: EventsFragment's search matches its text against this. */
    @Override
    public String toString() {
        return getSearchKeywords() == null ? String.valueOf(getName()) : getName() + " " + getSearchKeywords();
    }
}
