package com.telrerix.eventsential.greendao;

/** Hand-written superclass of the generated TenantResource (schema: setSuperclass("TenantResourceBase")): members greenDAO does not generate. */
public abstract class TenantResourceBase {
    public abstract String getName();

    /** The resource's title: CustomContentListFragment adds it to the search text of the list items it relates to. */
    @Override
    public String toString() {
        return getName();
    }
}
