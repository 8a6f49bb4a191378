package com.telrerix.eventsential.model;

import com.telrerix.eventsential.greendao.SocialProfile;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * One timeline reply: its posts (with comments and likes), the distinct profiles of everyone who
 * posted, commented or liked, the ids of posts the server has removed, and the paging state
 * (cursor for the next update, page size, discontinuity, next page).
 */
public final class PackedTimelinePostSet {
    private Long eventId;
    private Long cursor;
    private Integer pageSize;
    private Long discontinuity;
    private String nextPageUrl;
    private Set<String> removedPostIds;
    private List<PackedTimelinePost> posts;
    private Collection<SocialProfile> posters;

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public Long getCursor() {
        return cursor;
    }

    public void setCursor(Long cursor) {
        this.cursor = cursor;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Long getDiscontinuity() {
        return discontinuity;
    }

    public void setDiscontinuity(Long discontinuity) {
        this.discontinuity = discontinuity;
    }

    public String getNextPageUrl() {
        return nextPageUrl;
    }

    public void setNextPageUrl(String nextPageUrl) {
        this.nextPageUrl = nextPageUrl;
    }

    public Set<String> getRemovedPostIds() {
        return removedPostIds;
    }

    public void setRemovedPostIds(Set<String> removedPostIds) {
        this.removedPostIds = removedPostIds;
    }

    public List<PackedTimelinePost> getPosts() {
        return posts;
    }

    public void setPosts(List<PackedTimelinePost> posts) {
        this.posts = posts;
    }

    public Collection<SocialProfile> getPosters() {
        return posters;
    }

    public void setPosters(Collection<SocialProfile> posters) {
        this.posters = posters;
    }
}
