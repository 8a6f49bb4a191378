package com.telrerix.eventsential.fragment

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.dao.FloorplanDao

import timber.log.Timber

internal object ExhibitorsDefaultMapUrl : () -> String? {
	/**
	 * Returns the event's default exhibitors map URL. When it is blank, the first active dynamic
	 * exhibitors floorplan is stored as the event's default map and its URL is returned.
	 */
	override fun invoke(): String? {
		val selectedEvent = ESApp.instance.getSelectedEvent() ?: return null
		if (selectedEvent.defaultMap.isNullOrBlank().not()) return selectedEvent.defaultMap
		// Sorting by Url makes the chosen floorplan the same on every call when several match.
		val firstActiveExhibitorsMap = ESApp.instance.daoSession.floorplanDao.queryBuilder()
			.where(
				FloorplanDao.Properties.EventId.eq(selectedEvent.id),
				FloorplanDao.Properties.Type.eq("Dynamic"),
				FloorplanDao.Properties.IsActive.eq(true),
				FloorplanDao.Properties.Area.eq("Exhibitors"),
				FloorplanDao.Properties.Url.notEq("")
			)
			.orderAsc(FloorplanDao.Properties.Url)
			.limit(1)
			.unique()
			?: return null
		// A blank floorplan URL is not stored, so the repair is tried again on the next call.
		if (firstActiveExhibitorsMap.url.isNullOrBlank()) return null
		Timber.v("Repairing default map property: ${firstActiveExhibitorsMap.url}")
		selectedEvent.defaultMap = firstActiveExhibitorsMap.url
		ESApp.instance.daoSession.eventDao.update(selectedEvent)
		ESApp.instance.setSelectedEvent(selectedEvent)
		return selectedEvent.defaultMap
	}
}
