/*
 * Gives each dashboard item a linked session, a linked appointment and a list of nested dashboard
 * items, each a plain getter and setter pair that stays null until its setter runs.
 */
package com.telrerix.eventsential.greendao;

import java.util.List;

/** Hand-written superclass of the generated DashboardItem (schema: setSuperclass("DashboardItemBase")): in-memory fields, not columns. */
public abstract class DashboardItemBase {
    private Session session;
    private Appointment appointment;
    /**
     * The setter stores the caller's list itself, so later changes to that list show here too.
     */
    private List<DashboardItem> innerItems;

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public Appointment getAppointment() {
        return appointment;
    }

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
    }

    public List<DashboardItem> getInnerItems() {
        return innerItems;
    }

    public void setInnerItems(List<DashboardItem> innerItems) {
        this.innerItems = innerItems;
    }
}
