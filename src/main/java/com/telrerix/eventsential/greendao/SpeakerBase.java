package com.telrerix.eventsential.greendao;

/** Hand-written superclass of the generated Speaker (schema: setSuperclass("SpeakerBase")): members greenDAO does not generate. */
public abstract class SpeakerBase {
    public abstract String getFirstName();

    public abstract String getLastName();

    public abstract String getTitle();

    public abstract String getCompany();

    /** Name, title and organization: SpeakersFragment's search matches its text against this. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String s : new String[]{getFirstName(), getLastName(), getTitle(), getCompany()}) {
            if (s != null) sb.append(s).append(' ');
        }
        return sb.toString().trim();
    }
}
