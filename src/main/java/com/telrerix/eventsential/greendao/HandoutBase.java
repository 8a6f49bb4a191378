package com.telrerix.eventsential.greendao;

/** Hand-written superclass of the generated Handout (schema: setSuperclass("HandoutBase")): members greenDAO does not generate. */
public abstract class HandoutBase {
    public abstract String getName();

    /** The handout's title: CustomContentListFragment adds it to the search text of the list items it relates to. */
    @Override
    public String toString() {
        return getName();
    }
}
