package com.telrerix.eventsential.greendao;

/** Hand-written superclass of the generated Appointment (schema: setSuperclass("AppointmentBase")): members greenDAO does not generate. */
public abstract class AppointmentBase {
    public abstract String getName();

    public abstract String getLocation();

    /** Name and location: ScheduleFragment's search matches its text against this. */
    @Override
    public String toString() {
        return getLocation() == null ? String.valueOf(getName()) : getName() + " " + getLocation();
    }
}
