package com.telrerix.eventsential.greendao;

/** Hand-written superclass of the generated EventDirectoryEntry (schema: setSuperclass("EventDirectoryEntryBase")): members greenDAO does not generate. */
public abstract class EventDirectoryEntryBase {
    public abstract String getGivenName();

    public abstract String getFamilyName();

    public abstract String getTitle();

    public abstract String getOrganization();

    /** Name, title and organization: DirectoryFragment's search matches its text against this. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String s : new String[]{getGivenName(), getFamilyName(), getTitle(), getOrganization()}) {
            if (s != null) sb.append(s).append(' ');
        }
        return sb.toString().trim();
    }
}
