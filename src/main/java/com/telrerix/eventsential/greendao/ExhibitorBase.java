package com.telrerix.eventsential.greendao;

/** Hand-written superclass of the generated Exhibitor (schema: setSuperclass("ExhibitorBase")): members greenDAO does not generate. */
public abstract class ExhibitorBase {
    public abstract String getName();

    public abstract String getBooth();

    /** Name and booth: ExhibitorsFragment's search matches its text against this. */
    @Override
    public String toString() {
        return getBooth() == null ? String.valueOf(getName()) : getName() + " " + getBooth();
    }
}
