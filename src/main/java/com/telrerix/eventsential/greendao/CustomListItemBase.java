package com.telrerix.eventsential.greendao;

/** Hand-written superclass of the generated CustomListItem (schema: setSuperclass("CustomListItemBase")): members greenDAO does not generate. */
public abstract class CustomListItemBase {
    public abstract String getName();

    public abstract String getCustom1();

    public abstract String getCustom2();

    public abstract String getSearchKeywords();

    /** Name, custom fields and search keywords: CustomContentListFragment's search matches its text against this. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String s : new String[]{getName(), getCustom1(), getCustom2(), getSearchKeywords()}) {
            if (s != null) sb.append(s).append(' ');
        }
        return sb.toString().trim();
    }
}
