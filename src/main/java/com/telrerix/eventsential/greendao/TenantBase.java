package com.telrerix.eventsential.greendao;

/** Hand-written superclass of the generated Tenant (schema: setSuperclass("TenantBase")): members greenDAO does not generate. */
public abstract class TenantBase {
    public abstract String getName();

    /** The organization's name: OrgAddActivity matches search terms against it. */
    @Override
    public String toString() {
        return getName();
    }
}
