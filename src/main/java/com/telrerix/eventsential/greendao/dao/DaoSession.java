/*
 * Builds and holds one greenDAO session over a single Database. The constructor copies a per-DAO
 * configuration out of the supplied map for each of the 63 entity types and gives every copy an
 * identity scope of the requested type. It then creates one DAO per copy, bound to this session,
 * and registers each DAO under its entity class. The configs are the shared state: each DAO works
 * through its config, and clear() empties the identity caches held in those same configs. Callers
 * get DAOs from the getters or use the inherited session-level methods, which find the right DAO
 * through the class registrations made at the end of the constructor.
 */
package com.telrerix.eventsential.greendao.dao;

import com.telrerix.eventsential.greendao.Alert;
import com.telrerix.eventsential.greendao.Appointment;
import com.telrerix.eventsential.greendao.Beacon;
import com.telrerix.eventsential.greendao.BeaconMessage;
import com.telrerix.eventsential.greendao.CustomListDefinition;
import com.telrerix.eventsential.greendao.CustomListItem;
import com.telrerix.eventsential.greendao.CustomListItemTag;
import com.telrerix.eventsential.greendao.DashboardItem;
import com.telrerix.eventsential.greendao.DashboardWidgetItem;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.EventDirectoryEntry;
import com.telrerix.eventsential.greendao.EventItemLike;
import com.telrerix.eventsential.greendao.EventItemType;
import com.telrerix.eventsential.greendao.EventPushPreferences;
import com.telrerix.eventsential.greendao.EventTerminology;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.ExhibitorBooth;
import com.telrerix.eventsential.greendao.ExhibitorTag;
import com.telrerix.eventsential.greendao.ExternalIdentityProvider;
import com.telrerix.eventsential.greendao.FavoritePerson;
import com.telrerix.eventsential.greendao.Floorplan;
import com.telrerix.eventsential.greendao.Handout;
import com.telrerix.eventsential.greendao.IdentitySource;
import com.telrerix.eventsential.greendao.Information;
import com.telrerix.eventsential.greendao.Message;
import com.telrerix.eventsential.greendao.MutedUser;
import com.telrerix.eventsential.greendao.NavMenuItem;
import com.telrerix.eventsential.greendao.OrgExternalIdentity;
import com.telrerix.eventsential.greendao.QueuedRequest;
import com.telrerix.eventsential.greendao.SelectedTenant;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.SessionExhibitor;
import com.telrerix.eventsential.greendao.SessionSpeaker;
import com.telrerix.eventsential.greendao.SessionTag;
import com.telrerix.eventsential.greendao.SocialExternalIdentity;
import com.telrerix.eventsential.greendao.SocialParticipation;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.Speaker;
import com.telrerix.eventsential.greendao.SpeakerExhibitor;
import com.telrerix.eventsential.greendao.SpeakerTag;
import com.telrerix.eventsential.greendao.Tag;
import com.telrerix.eventsential.greendao.TagGroup;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TenantAlert;
import com.telrerix.eventsential.greendao.TenantCustomListItemTag;
import com.telrerix.eventsential.greendao.TenantNavMenuItem;
import com.telrerix.eventsential.greendao.TenantNavMenuItemGroup;
import com.telrerix.eventsential.greendao.TenantPushPreferences;
import com.telrerix.eventsential.greendao.TenantResource;
import com.telrerix.eventsential.greendao.TenantSocialProfile;
import com.telrerix.eventsential.greendao.TenantTag;
import com.telrerix.eventsential.greendao.TenantTagGroup;
import com.telrerix.eventsential.greendao.TimelineComment;
import com.telrerix.eventsential.greendao.TimelineLike;
import com.telrerix.eventsential.greendao.TimelinePost;
import com.telrerix.eventsential.greendao.TimelineSnapshot;
import com.telrerix.eventsential.greendao.TimelineSnapshotComment;
import com.telrerix.eventsential.greendao.TimelineSnapshotLike;
import com.telrerix.eventsential.greendao.TimelineSnapshotPost;
import com.telrerix.eventsential.greendao.UserExternalIdentity;
import com.telrerix.eventsential.greendao.UserProfile;
import com.telrerix.eventsential.greendao.UserRole;
import com.telrerix.eventsential.greendao.Widget;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * An entry point to access the DAO classes in this package. Holds references to all Data Access Objects (DAO) 
 * and also exposes methods to work with entities, execute queries, and reset the identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-entity configurations owned by this session, one for each of the 63 entity types. Each
     * is a clone of the map entry passed to the constructor, so it carries that entity's table
     * metadata plus this session's own identity scope. It is handed to exactly one DAO and is also
     * kept here so that clear() can reach the scope directly. All are final and assigned only in
     * the constructor.
     */
    private final DaoConfig tenantDaoConfig;
    private final DaoConfig eventDaoConfig;
    private final DaoConfig sessionDaoConfig;
    private final DaoConfig appointmentDaoConfig;
    private final DaoConfig exhibitorDaoConfig;
    private final DaoConfig speakerDaoConfig;
    private final DaoConfig sessionSpeakerDaoConfig;
    private final DaoConfig sessionExhibitorDaoConfig;
    private final DaoConfig speakerExhibitorDaoConfig;
    private final DaoConfig alertDaoConfig;
    private final DaoConfig tenantAlertDaoConfig;
    private final DaoConfig beaconDaoConfig;
    private final DaoConfig beaconMessageDaoConfig;
    private final DaoConfig handoutDaoConfig;
    private final DaoConfig floorplanDaoConfig;
    private final DaoConfig informationDaoConfig;
    private final DaoConfig navMenuItemDaoConfig;
    private final DaoConfig exhibitorBoothDaoConfig;
    private final DaoConfig tagGroupDaoConfig;
    private final DaoConfig tagDaoConfig;
    private final DaoConfig sessionTagDaoConfig;
    private final DaoConfig exhibitorTagDaoConfig;
    private final DaoConfig speakerTagDaoConfig;
    private final DaoConfig userProfileDaoConfig;
    private final DaoConfig socialProfileDaoConfig;
    private final DaoConfig tenantSocialProfileDaoConfig;
    private final DaoConfig eventDirectoryEntryDaoConfig;
    private final DaoConfig externalIdentityProviderDaoConfig;
    private final DaoConfig userExternalIdentityDaoConfig;
    private final DaoConfig socialExternalIdentityDaoConfig;
    private final DaoConfig socialParticipationDaoConfig;
    private final DaoConfig mutedUserDaoConfig;
    private final DaoConfig favoritePersonDaoConfig;
    private final DaoConfig selectedTenantDaoConfig;
    /**
     * The timeline post, comment and like types and their snapshot counterparts are seven separate
     * entity types here. Each has its own config and therefore its own cache, and nothing in this
     * class links the cache of one to another.
     */
    private final DaoConfig timelinePostDaoConfig;
    private final DaoConfig timelineCommentDaoConfig;
    private final DaoConfig timelineLikeDaoConfig;
    private final DaoConfig timelineSnapshotDaoConfig;
    private final DaoConfig timelineSnapshotPostDaoConfig;
    private final DaoConfig timelineSnapshotCommentDaoConfig;
    private final DaoConfig timelineSnapshotLikeDaoConfig;
    private final DaoConfig eventItemLikeDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig dashboardItemDaoConfig;
    private final DaoConfig tenantNavMenuItemDaoConfig;
    private final DaoConfig tenantNavMenuItemGroupDaoConfig;
    private final DaoConfig eventPushPreferencesDaoConfig;
    private final DaoConfig tenantPushPreferencesDaoConfig;
    private final DaoConfig queuedRequestDaoConfig;
    private final DaoConfig userRoleDaoConfig;
    private final DaoConfig widgetDaoConfig;
    private final DaoConfig dashboardWidgetItemDaoConfig;
    private final DaoConfig customListDefinitionDaoConfig;
    private final DaoConfig customListItemDaoConfig;
    private final DaoConfig customListItemTagDaoConfig;
    private final DaoConfig eventItemTypeDaoConfig;
    private final DaoConfig eventTerminologyDaoConfig;
    private final DaoConfig tenantResourceDaoConfig;
    private final DaoConfig identitySourceDaoConfig;
    private final DaoConfig orgExternalIdentityDaoConfig;
    private final DaoConfig tenantTagGroupDaoConfig;
    private final DaoConfig tenantTagDaoConfig;
    private final DaoConfig tenantCustomListItemTagDaoConfig;

    /**
     * One DAO per entity type, each built in the constructor from the matching config field above
     * and returned unchanged by its getter. The fields are final and never reassigned, so a caller
     * that keeps a DAO reference keeps working with this session's identity scope for that type. A
     * DAO of the same class taken from another DaoSession works with its own config copy and does
     * not share this cache.
     */
    private final TenantDao tenantDao;
    private final EventDao eventDao;
    private final SessionDao sessionDao;
    private final AppointmentDao appointmentDao;
    private final ExhibitorDao exhibitorDao;
    private final SpeakerDao speakerDao;
    private final SessionSpeakerDao sessionSpeakerDao;
    private final SessionExhibitorDao sessionExhibitorDao;
    private final SpeakerExhibitorDao speakerExhibitorDao;
    private final AlertDao alertDao;
    private final TenantAlertDao tenantAlertDao;
    private final BeaconDao beaconDao;
    private final BeaconMessageDao beaconMessageDao;
    private final HandoutDao handoutDao;
    private final FloorplanDao floorplanDao;
    private final InformationDao informationDao;
    private final NavMenuItemDao navMenuItemDao;
    private final ExhibitorBoothDao exhibitorBoothDao;
    private final TagGroupDao tagGroupDao;
    private final TagDao tagDao;
    private final SessionTagDao sessionTagDao;
    private final ExhibitorTagDao exhibitorTagDao;
    private final SpeakerTagDao speakerTagDao;
    private final UserProfileDao userProfileDao;
    private final SocialProfileDao socialProfileDao;
    private final TenantSocialProfileDao tenantSocialProfileDao;
    private final EventDirectoryEntryDao eventDirectoryEntryDao;
    private final ExternalIdentityProviderDao externalIdentityProviderDao;
    private final UserExternalIdentityDao userExternalIdentityDao;
    private final SocialExternalIdentityDao socialExternalIdentityDao;
    private final SocialParticipationDao socialParticipationDao;
    private final MutedUserDao mutedUserDao;
    private final FavoritePersonDao favoritePersonDao;
    private final SelectedTenantDao selectedTenantDao;
    private final TimelinePostDao timelinePostDao;
    private final TimelineCommentDao timelineCommentDao;
    private final TimelineLikeDao timelineLikeDao;
    private final TimelineSnapshotDao timelineSnapshotDao;
    private final TimelineSnapshotPostDao timelineSnapshotPostDao;
    private final TimelineSnapshotCommentDao timelineSnapshotCommentDao;
    private final TimelineSnapshotLikeDao timelineSnapshotLikeDao;
    private final EventItemLikeDao eventItemLikeDao;
    private final MessageDao messageDao;
    private final DashboardItemDao dashboardItemDao;
    private final TenantNavMenuItemDao tenantNavMenuItemDao;
    private final TenantNavMenuItemGroupDao tenantNavMenuItemGroupDao;
    private final EventPushPreferencesDao eventPushPreferencesDao;
    private final TenantPushPreferencesDao tenantPushPreferencesDao;
    private final QueuedRequestDao queuedRequestDao;
    private final UserRoleDao userRoleDao;
    private final WidgetDao widgetDao;
    private final DashboardWidgetItemDao dashboardWidgetItemDao;
    private final CustomListDefinitionDao customListDefinitionDao;
    private final CustomListItemDao customListItemDao;
    private final CustomListItemTagDao customListItemTagDao;
    private final EventItemTypeDao eventItemTypeDao;
    private final EventTerminologyDao eventTerminologyDao;
    private final TenantResourceDao tenantResourceDao;
    private final IdentitySourceDao identitySourceDao;
    private final OrgExternalIdentityDao orgExternalIdentityDao;
    private final TenantTagGroupDao tenantTagGroupDao;
    private final TenantTagDao tenantTagDao;
    private final TenantCustomListItemTagDao tenantCustomListItemTagDao;

    /**
     * Takes the database, the identity-scope policy to apply to every entity type, and a map from
     * DAO class to its base DaoConfig. The map must hold an entry for each of the 63 DAO classes
     * named below. A missing key makes get return null, and the clone() that follows then throws
     * NullPointerException, so construction aborts before any DAO exists. The map's configs are
     * only read and cloned here, so one map can be passed to several DaoSession constructors.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // Must come first, as Java requires for a superclass constructor call. It gives the base
        // session the database that its own helpers, such as its transaction methods, work
        // against.
        super(db);

        // Cloning first means the identity scope set on the next line lives in a config owned by
        // this session. The map's entry is left as it was, so another DaoSession built from the
        // same map gets its own separate Tenant cache rather than sharing this one.
        tenantDaoConfig = daoConfigMap.get(TenantDao.class).clone();
        // With IdentityScopeType.Session this creates a cache keyed by primary key. Loading the
        // Tenant with key 5 twice then returns the same Java object both times, and a change made
        // to that object is seen by every holder of it. With IdentityScopeType.None no cache is
        // created, and each load builds a fresh object from the row.
        tenantDaoConfig.initIdentityScope(type);

        // Each clone-and-init pair touches only its own config, so the pairs have no ordering
        // requirement among themselves. What matters is that every config is finished before the
        // DAO construction block reads it. The same two steps repeat for each remaining type, down
        // to the TenantCustomListItemTag config.
        eventDaoConfig = daoConfigMap.get(EventDao.class).clone();
        eventDaoConfig.initIdentityScope(type);

        sessionDaoConfig = daoConfigMap.get(SessionDao.class).clone();
        sessionDaoConfig.initIdentityScope(type);

        appointmentDaoConfig = daoConfigMap.get(AppointmentDao.class).clone();
        appointmentDaoConfig.initIdentityScope(type);

        exhibitorDaoConfig = daoConfigMap.get(ExhibitorDao.class).clone();
        exhibitorDaoConfig.initIdentityScope(type);

        speakerDaoConfig = daoConfigMap.get(SpeakerDao.class).clone();
        speakerDaoConfig.initIdentityScope(type);

        sessionSpeakerDaoConfig = daoConfigMap.get(SessionSpeakerDao.class).clone();
        sessionSpeakerDaoConfig.initIdentityScope(type);

        sessionExhibitorDaoConfig = daoConfigMap.get(SessionExhibitorDao.class).clone();
        sessionExhibitorDaoConfig.initIdentityScope(type);

        speakerExhibitorDaoConfig = daoConfigMap.get(SpeakerExhibitorDao.class).clone();
        speakerExhibitorDaoConfig.initIdentityScope(type);

        alertDaoConfig = daoConfigMap.get(AlertDao.class).clone();
        alertDaoConfig.initIdentityScope(type);

        tenantAlertDaoConfig = daoConfigMap.get(TenantAlertDao.class).clone();
        tenantAlertDaoConfig.initIdentityScope(type);

        beaconDaoConfig = daoConfigMap.get(BeaconDao.class).clone();
        beaconDaoConfig.initIdentityScope(type);

        beaconMessageDaoConfig = daoConfigMap.get(BeaconMessageDao.class).clone();
        beaconMessageDaoConfig.initIdentityScope(type);

        handoutDaoConfig = daoConfigMap.get(HandoutDao.class).clone();
        handoutDaoConfig.initIdentityScope(type);

        floorplanDaoConfig = daoConfigMap.get(FloorplanDao.class).clone();
        floorplanDaoConfig.initIdentityScope(type);

        informationDaoConfig = daoConfigMap.get(InformationDao.class).clone();
        informationDaoConfig.initIdentityScope(type);

        navMenuItemDaoConfig = daoConfigMap.get(NavMenuItemDao.class).clone();
        navMenuItemDaoConfig.initIdentityScope(type);

        exhibitorBoothDaoConfig = daoConfigMap.get(ExhibitorBoothDao.class).clone();
        exhibitorBoothDaoConfig.initIdentityScope(type);

        tagGroupDaoConfig = daoConfigMap.get(TagGroupDao.class).clone();
        tagGroupDaoConfig.initIdentityScope(type);

        tagDaoConfig = daoConfigMap.get(TagDao.class).clone();
        tagDaoConfig.initIdentityScope(type);

        sessionTagDaoConfig = daoConfigMap.get(SessionTagDao.class).clone();
        sessionTagDaoConfig.initIdentityScope(type);

        exhibitorTagDaoConfig = daoConfigMap.get(ExhibitorTagDao.class).clone();
        exhibitorTagDaoConfig.initIdentityScope(type);

        speakerTagDaoConfig = daoConfigMap.get(SpeakerTagDao.class).clone();
        speakerTagDaoConfig.initIdentityScope(type);

        userProfileDaoConfig = daoConfigMap.get(UserProfileDao.class).clone();
        userProfileDaoConfig.initIdentityScope(type);

        socialProfileDaoConfig = daoConfigMap.get(SocialProfileDao.class).clone();
        socialProfileDaoConfig.initIdentityScope(type);

        tenantSocialProfileDaoConfig = daoConfigMap.get(TenantSocialProfileDao.class).clone();
        tenantSocialProfileDaoConfig.initIdentityScope(type);

        eventDirectoryEntryDaoConfig = daoConfigMap.get(EventDirectoryEntryDao.class).clone();
        eventDirectoryEntryDaoConfig.initIdentityScope(type);

        externalIdentityProviderDaoConfig = daoConfigMap.get(ExternalIdentityProviderDao.class).clone();
        externalIdentityProviderDaoConfig.initIdentityScope(type);

        userExternalIdentityDaoConfig = daoConfigMap.get(UserExternalIdentityDao.class).clone();
        userExternalIdentityDaoConfig.initIdentityScope(type);

        socialExternalIdentityDaoConfig = daoConfigMap.get(SocialExternalIdentityDao.class).clone();
        socialExternalIdentityDaoConfig.initIdentityScope(type);

        socialParticipationDaoConfig = daoConfigMap.get(SocialParticipationDao.class).clone();
        socialParticipationDaoConfig.initIdentityScope(type);

        mutedUserDaoConfig = daoConfigMap.get(MutedUserDao.class).clone();
        mutedUserDaoConfig.initIdentityScope(type);

        favoritePersonDaoConfig = daoConfigMap.get(FavoritePersonDao.class).clone();
        favoritePersonDaoConfig.initIdentityScope(type);

        selectedTenantDaoConfig = daoConfigMap.get(SelectedTenantDao.class).clone();
        selectedTenantDaoConfig.initIdentityScope(type);

        timelinePostDaoConfig = daoConfigMap.get(TimelinePostDao.class).clone();
        timelinePostDaoConfig.initIdentityScope(type);

        timelineCommentDaoConfig = daoConfigMap.get(TimelineCommentDao.class).clone();
        timelineCommentDaoConfig.initIdentityScope(type);

        timelineLikeDaoConfig = daoConfigMap.get(TimelineLikeDao.class).clone();
        timelineLikeDaoConfig.initIdentityScope(type);

        timelineSnapshotDaoConfig = daoConfigMap.get(TimelineSnapshotDao.class).clone();
        timelineSnapshotDaoConfig.initIdentityScope(type);

        timelineSnapshotPostDaoConfig = daoConfigMap.get(TimelineSnapshotPostDao.class).clone();
        timelineSnapshotPostDaoConfig.initIdentityScope(type);

        timelineSnapshotCommentDaoConfig = daoConfigMap.get(TimelineSnapshotCommentDao.class).clone();
        timelineSnapshotCommentDaoConfig.initIdentityScope(type);

        timelineSnapshotLikeDaoConfig = daoConfigMap.get(TimelineSnapshotLikeDao.class).clone();
        timelineSnapshotLikeDaoConfig.initIdentityScope(type);

        eventItemLikeDaoConfig = daoConfigMap.get(EventItemLikeDao.class).clone();
        eventItemLikeDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        dashboardItemDaoConfig = daoConfigMap.get(DashboardItemDao.class).clone();
        dashboardItemDaoConfig.initIdentityScope(type);

        tenantNavMenuItemDaoConfig = daoConfigMap.get(TenantNavMenuItemDao.class).clone();
        tenantNavMenuItemDaoConfig.initIdentityScope(type);

        tenantNavMenuItemGroupDaoConfig = daoConfigMap.get(TenantNavMenuItemGroupDao.class).clone();
        tenantNavMenuItemGroupDaoConfig.initIdentityScope(type);

        eventPushPreferencesDaoConfig = daoConfigMap.get(EventPushPreferencesDao.class).clone();
        eventPushPreferencesDaoConfig.initIdentityScope(type);

        tenantPushPreferencesDaoConfig = daoConfigMap.get(TenantPushPreferencesDao.class).clone();
        tenantPushPreferencesDaoConfig.initIdentityScope(type);

        queuedRequestDaoConfig = daoConfigMap.get(QueuedRequestDao.class).clone();
        queuedRequestDaoConfig.initIdentityScope(type);

        userRoleDaoConfig = daoConfigMap.get(UserRoleDao.class).clone();
        userRoleDaoConfig.initIdentityScope(type);

        widgetDaoConfig = daoConfigMap.get(WidgetDao.class).clone();
        widgetDaoConfig.initIdentityScope(type);

        dashboardWidgetItemDaoConfig = daoConfigMap.get(DashboardWidgetItemDao.class).clone();
        dashboardWidgetItemDaoConfig.initIdentityScope(type);

        customListDefinitionDaoConfig = daoConfigMap.get(CustomListDefinitionDao.class).clone();
        customListDefinitionDaoConfig.initIdentityScope(type);

        customListItemDaoConfig = daoConfigMap.get(CustomListItemDao.class).clone();
        customListItemDaoConfig.initIdentityScope(type);

        customListItemTagDaoConfig = daoConfigMap.get(CustomListItemTagDao.class).clone();
        customListItemTagDaoConfig.initIdentityScope(type);

        eventItemTypeDaoConfig = daoConfigMap.get(EventItemTypeDao.class).clone();
        eventItemTypeDaoConfig.initIdentityScope(type);

        eventTerminologyDaoConfig = daoConfigMap.get(EventTerminologyDao.class).clone();
        eventTerminologyDaoConfig.initIdentityScope(type);

        tenantResourceDaoConfig = daoConfigMap.get(TenantResourceDao.class).clone();
        tenantResourceDaoConfig.initIdentityScope(type);

        identitySourceDaoConfig = daoConfigMap.get(IdentitySourceDao.class).clone();
        identitySourceDaoConfig.initIdentityScope(type);

        orgExternalIdentityDaoConfig = daoConfigMap.get(OrgExternalIdentityDao.class).clone();
        orgExternalIdentityDaoConfig.initIdentityScope(type);

        tenantTagGroupDaoConfig = daoConfigMap.get(TenantTagGroupDao.class).clone();
        tenantTagGroupDaoConfig.initIdentityScope(type);

        tenantTagDaoConfig = daoConfigMap.get(TenantTagDao.class).clone();
        tenantTagDaoConfig.initIdentityScope(type);

        // Last config of the block. A new entity type needs its own clone-and-init pair here, as
        // well as a field, a DAO construction, a registerDao call, a clearIdentityScope line and a
        // getter. Leaving out the pair leaves the final config field unassigned, which the
        // compiler rejects. Leaving out only the clear line still compiles, but that type's cache
        // then survives clear().
        tenantCustomListItemTagDaoConfig = daoConfigMap.get(TenantCustomListItemTagDao.class).clone();
        tenantCustomListItemTagDaoConfig.initIdentityScope(type);

        // DAOs are created only after all configs are ready, because each DAO takes its config,
        // with the identity scope already set, when it is constructed. Passing this gives every
        // DAO a reference to the session that created it, which AbstractDao exposes back through
        // getSession(). The session is still being constructed at this point, and nothing is
        // registered until the block below has run.
        tenantDao = new TenantDao(tenantDaoConfig, this);
        eventDao = new EventDao(eventDaoConfig, this);
        sessionDao = new SessionDao(sessionDaoConfig, this);
        appointmentDao = new AppointmentDao(appointmentDaoConfig, this);
        exhibitorDao = new ExhibitorDao(exhibitorDaoConfig, this);
        speakerDao = new SpeakerDao(speakerDaoConfig, this);
        // SessionSpeakerDao, SessionExhibitorDao and SpeakerExhibitorDao are created exactly like
        // the single-entity DAOs. This class keeps no link between their caches and those of
        // Session, Speaker or Exhibitor, so each cache fills and is cleared on its own.
        sessionSpeakerDao = new SessionSpeakerDao(sessionSpeakerDaoConfig, this);
        sessionExhibitorDao = new SessionExhibitorDao(sessionExhibitorDaoConfig, this);
        speakerExhibitorDao = new SpeakerExhibitorDao(speakerExhibitorDaoConfig, this);
        alertDao = new AlertDao(alertDaoConfig, this);
        tenantAlertDao = new TenantAlertDao(tenantAlertDaoConfig, this);
        beaconDao = new BeaconDao(beaconDaoConfig, this);
        beaconMessageDao = new BeaconMessageDao(beaconMessageDaoConfig, this);
        handoutDao = new HandoutDao(handoutDaoConfig, this);
        floorplanDao = new FloorplanDao(floorplanDaoConfig, this);
        informationDao = new InformationDao(informationDaoConfig, this);
        navMenuItemDao = new NavMenuItemDao(navMenuItemDaoConfig, this);
        exhibitorBoothDao = new ExhibitorBoothDao(exhibitorBoothDaoConfig, this);
        tagGroupDao = new TagGroupDao(tagGroupDaoConfig, this);
        tagDao = new TagDao(tagDaoConfig, this);
        sessionTagDao = new SessionTagDao(sessionTagDaoConfig, this);
        exhibitorTagDao = new ExhibitorTagDao(exhibitorTagDaoConfig, this);
        speakerTagDao = new SpeakerTagDao(speakerTagDaoConfig, this);
        userProfileDao = new UserProfileDao(userProfileDaoConfig, this);
        socialProfileDao = new SocialProfileDao(socialProfileDaoConfig, this);
        tenantSocialProfileDao = new TenantSocialProfileDao(tenantSocialProfileDaoConfig, this);
        eventDirectoryEntryDao = new EventDirectoryEntryDao(eventDirectoryEntryDaoConfig, this);
        externalIdentityProviderDao = new ExternalIdentityProviderDao(externalIdentityProviderDaoConfig, this);
        userExternalIdentityDao = new UserExternalIdentityDao(userExternalIdentityDaoConfig, this);
        socialExternalIdentityDao = new SocialExternalIdentityDao(socialExternalIdentityDaoConfig, this);
        socialParticipationDao = new SocialParticipationDao(socialParticipationDaoConfig, this);
        mutedUserDao = new MutedUserDao(mutedUserDaoConfig, this);
        favoritePersonDao = new FavoritePersonDao(favoritePersonDaoConfig, this);
        selectedTenantDao = new SelectedTenantDao(selectedTenantDaoConfig, this);
        timelinePostDao = new TimelinePostDao(timelinePostDaoConfig, this);
        timelineCommentDao = new TimelineCommentDao(timelineCommentDaoConfig, this);
        timelineLikeDao = new TimelineLikeDao(timelineLikeDaoConfig, this);
        timelineSnapshotDao = new TimelineSnapshotDao(timelineSnapshotDaoConfig, this);
        timelineSnapshotPostDao = new TimelineSnapshotPostDao(timelineSnapshotPostDaoConfig, this);
        timelineSnapshotCommentDao = new TimelineSnapshotCommentDao(timelineSnapshotCommentDaoConfig, this);
        timelineSnapshotLikeDao = new TimelineSnapshotLikeDao(timelineSnapshotLikeDaoConfig, this);
        eventItemLikeDao = new EventItemLikeDao(eventItemLikeDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        dashboardItemDao = new DashboardItemDao(dashboardItemDaoConfig, this);
        tenantNavMenuItemDao = new TenantNavMenuItemDao(tenantNavMenuItemDaoConfig, this);
        tenantNavMenuItemGroupDao = new TenantNavMenuItemGroupDao(tenantNavMenuItemGroupDaoConfig, this);
        eventPushPreferencesDao = new EventPushPreferencesDao(eventPushPreferencesDaoConfig, this);
        tenantPushPreferencesDao = new TenantPushPreferencesDao(tenantPushPreferencesDaoConfig, this);
        // Like every DAO here it receives the same (config, session) pair. The config fixes which
        // table and which cache it uses, and the session reference ties it to this DaoSession
        // rather than to any other built from the same map.
        queuedRequestDao = new QueuedRequestDao(queuedRequestDaoConfig, this);
        userRoleDao = new UserRoleDao(userRoleDaoConfig, this);
        widgetDao = new WidgetDao(widgetDaoConfig, this);
        dashboardWidgetItemDao = new DashboardWidgetItemDao(dashboardWidgetItemDaoConfig, this);
        customListDefinitionDao = new CustomListDefinitionDao(customListDefinitionDaoConfig, this);
        customListItemDao = new CustomListItemDao(customListItemDaoConfig, this);
        customListItemTagDao = new CustomListItemTagDao(customListItemTagDaoConfig, this);
        eventItemTypeDao = new EventItemTypeDao(eventItemTypeDaoConfig, this);
        eventTerminologyDao = new EventTerminologyDao(eventTerminologyDaoConfig, this);
        tenantResourceDao = new TenantResourceDao(tenantResourceDaoConfig, this);
        identitySourceDao = new IdentitySourceDao(identitySourceDaoConfig, this);
        orgExternalIdentityDao = new OrgExternalIdentityDao(orgExternalIdentityDaoConfig, this);
        tenantTagGroupDao = new TenantTagGroupDao(tenantTagGroupDaoConfig, this);
        tenantTagDao = new TenantTagDao(tenantTagDaoConfig, this);
        // Last DAO built. At this point every DAO exists but none is registered yet, so any call
        // that goes through the base session's class lookup would find nothing until the
        // registration block below completes.
        tenantCustomListItemTagDao = new TenantCustomListItemTagDao(tenantCustomListItemTagDaoConfig, this);

        // registerDao records each entity class against its DAO in the base session. Inherited
        // methods such as insert, update, delete, load and queryBuilder use this record to pick a
        // DAO, looking up the class of their argument. An entity class with no registration here
        // cannot be used through those methods, and the base session raises an exception for it.
        // The DAO obtained from its getter still works directly.
        registerDao(Tenant.class, tenantDao);
        registerDao(Event.class, eventDao);
        registerDao(Session.class, sessionDao);
        registerDao(Appointment.class, appointmentDao);
        registerDao(Exhibitor.class, exhibitorDao);
        registerDao(Speaker.class, speakerDao);
        registerDao(SessionSpeaker.class, sessionSpeakerDao);
        registerDao(SessionExhibitor.class, sessionExhibitorDao);
        registerDao(SpeakerExhibitor.class, speakerExhibitorDao);
        registerDao(Alert.class, alertDao);
        registerDao(TenantAlert.class, tenantAlertDao);
        registerDao(Beacon.class, beaconDao);
        registerDao(BeaconMessage.class, beaconMessageDao);
        registerDao(Handout.class, handoutDao);
        registerDao(Floorplan.class, floorplanDao);
        registerDao(Information.class, informationDao);
        registerDao(NavMenuItem.class, navMenuItemDao);
        registerDao(ExhibitorBooth.class, exhibitorBoothDao);
        registerDao(TagGroup.class, tagGroupDao);
        // Example of the lookup: session.insert(tag), where tag is an instance of Tag, resolves
        // Tag.class to tagDao. It does the same insert that getTagDao().insert(tag) would. The
        // lookup uses the exact runtime class of the object, so a subclass of Tag would not match
        // this entry.
        registerDao(Tag.class, tagDao);
        registerDao(SessionTag.class, sessionTagDao);
        registerDao(ExhibitorTag.class, exhibitorTagDao);
        registerDao(SpeakerTag.class, speakerTagDao);
        registerDao(UserProfile.class, userProfileDao);
        registerDao(SocialProfile.class, socialProfileDao);
        registerDao(TenantSocialProfile.class, tenantSocialProfileDao);
        registerDao(EventDirectoryEntry.class, eventDirectoryEntryDao);
        registerDao(ExternalIdentityProvider.class, externalIdentityProviderDao);
        registerDao(UserExternalIdentity.class, userExternalIdentityDao);
        registerDao(SocialExternalIdentity.class, socialExternalIdentityDao);
        registerDao(SocialParticipation.class, socialParticipationDao);
        registerDao(MutedUser.class, mutedUserDao);
        registerDao(FavoritePerson.class, favoritePersonDao);
        registerDao(SelectedTenant.class, selectedTenantDao);
        registerDao(TimelinePost.class, timelinePostDao);
        registerDao(TimelineComment.class, timelineCommentDao);
        registerDao(TimelineLike.class, timelineLikeDao);
        registerDao(TimelineSnapshot.class, timelineSnapshotDao);
        registerDao(TimelineSnapshotPost.class, timelineSnapshotPostDao);
        registerDao(TimelineSnapshotComment.class, timelineSnapshotCommentDao);
        registerDao(TimelineSnapshotLike.class, timelineSnapshotLikeDao);
        registerDao(EventItemLike.class, eventItemLikeDao);
        registerDao(Message.class, messageDao);
        registerDao(DashboardItem.class, dashboardItemDao);
        registerDao(TenantNavMenuItem.class, tenantNavMenuItemDao);
        registerDao(TenantNavMenuItemGroup.class, tenantNavMenuItemGroupDao);
        registerDao(EventPushPreferences.class, eventPushPreferencesDao);
        registerDao(TenantPushPreferences.class, tenantPushPreferencesDao);
        registerDao(QueuedRequest.class, queuedRequestDao);
        registerDao(UserRole.class, userRoleDao);
        registerDao(Widget.class, widgetDao);
        registerDao(DashboardWidgetItem.class, dashboardWidgetItemDao);
        registerDao(CustomListDefinition.class, customListDefinitionDao);
        registerDao(CustomListItem.class, customListItemDao);
        registerDao(CustomListItemTag.class, customListItemTagDao);
        registerDao(EventItemType.class, eventItemTypeDao);
        registerDao(EventTerminology.class, eventTerminologyDao);
        registerDao(TenantResource.class, tenantResourceDao);
        registerDao(IdentitySource.class, identitySourceDao);
        registerDao(OrgExternalIdentity.class, orgExternalIdentityDao);
        registerDao(TenantTagGroup.class, tenantTagGroupDao);
        registerDao(TenantTag.class, tenantTagDao);
        // Registration ends the constructor. Each of the 63 DAOs built above has exactly one
        // entry, each under a distinct entity class, so no registration overwrites another.
        registerDao(TenantCustomListItemTag.class, tenantCustomListItemTagDao);
    }
    
    /**
     * Empties the identity cache of every entity type at once by clearing the scope stored in each
     * config. It does not touch the database or the DAO objects, which stay usable. Objects loaded
     * before the call keep their field values but are no longer the cached instances. For example,
     * with IdentityScopeType.Session, loading Tenant key 5, calling clear(), then loading key 5
     * again yields two different objects. Unsaved changes to the first are not seen in the second.
     */
    public void clear() {
        // If the session was built with IdentityScopeType.None, the config has no identity scope
        // and clearing it does nothing. So clear() can be called whatever type was chosen in the
        // constructor.
        tenantDaoConfig.clearIdentityScope();
        eventDaoConfig.clearIdentityScope();
        sessionDaoConfig.clearIdentityScope();
        appointmentDaoConfig.clearIdentityScope();
        exhibitorDaoConfig.clearIdentityScope();
        speakerDaoConfig.clearIdentityScope();
        sessionSpeakerDaoConfig.clearIdentityScope();
        sessionExhibitorDaoConfig.clearIdentityScope();
        speakerExhibitorDaoConfig.clearIdentityScope();
        alertDaoConfig.clearIdentityScope();
        tenantAlertDaoConfig.clearIdentityScope();
        beaconDaoConfig.clearIdentityScope();
        beaconMessageDaoConfig.clearIdentityScope();
        handoutDaoConfig.clearIdentityScope();
        floorplanDaoConfig.clearIdentityScope();
        informationDaoConfig.clearIdentityScope();
        navMenuItemDaoConfig.clearIdentityScope();
        exhibitorBoothDaoConfig.clearIdentityScope();
        tagGroupDaoConfig.clearIdentityScope();
        tagDaoConfig.clearIdentityScope();
        sessionTagDaoConfig.clearIdentityScope();
        exhibitorTagDaoConfig.clearIdentityScope();
        speakerTagDaoConfig.clearIdentityScope();
        userProfileDaoConfig.clearIdentityScope();
        socialProfileDaoConfig.clearIdentityScope();
        tenantSocialProfileDaoConfig.clearIdentityScope();
        eventDirectoryEntryDaoConfig.clearIdentityScope();
        externalIdentityProviderDaoConfig.clearIdentityScope();
        userExternalIdentityDaoConfig.clearIdentityScope();
        socialExternalIdentityDaoConfig.clearIdentityScope();
        socialParticipationDaoConfig.clearIdentityScope();
        mutedUserDaoConfig.clearIdentityScope();
        favoritePersonDaoConfig.clearIdentityScope();
        selectedTenantDaoConfig.clearIdentityScope();
        timelinePostDaoConfig.clearIdentityScope();
        timelineCommentDaoConfig.clearIdentityScope();
        timelineLikeDaoConfig.clearIdentityScope();
        timelineSnapshotDaoConfig.clearIdentityScope();
        timelineSnapshotPostDaoConfig.clearIdentityScope();
        timelineSnapshotCommentDaoConfig.clearIdentityScope();
        timelineSnapshotLikeDaoConfig.clearIdentityScope();
        eventItemLikeDaoConfig.clearIdentityScope();
        messageDaoConfig.clearIdentityScope();
        dashboardItemDaoConfig.clearIdentityScope();
        tenantNavMenuItemDaoConfig.clearIdentityScope();
        tenantNavMenuItemGroupDaoConfig.clearIdentityScope();
        eventPushPreferencesDaoConfig.clearIdentityScope();
        tenantPushPreferencesDaoConfig.clearIdentityScope();
        queuedRequestDaoConfig.clearIdentityScope();
        userRoleDaoConfig.clearIdentityScope();
        widgetDaoConfig.clearIdentityScope();
        dashboardWidgetItemDaoConfig.clearIdentityScope();
        customListDefinitionDaoConfig.clearIdentityScope();
        customListItemDaoConfig.clearIdentityScope();
        customListItemTagDaoConfig.clearIdentityScope();
        eventItemTypeDaoConfig.clearIdentityScope();
        eventTerminologyDaoConfig.clearIdentityScope();
        tenantResourceDaoConfig.clearIdentityScope();
        identitySourceDaoConfig.clearIdentityScope();
        orgExternalIdentityDaoConfig.clearIdentityScope();
        tenantTagGroupDaoConfig.clearIdentityScope();
        tenantTagDaoConfig.clearIdentityScope();
        // Last of the per-type clears. They have no dependency on one another, and clear() reaches
        // a type's cache only if that type's config is named in this list.
        tenantCustomListItemTagDaoConfig.clearIdentityScope();
    }

    /**
     * Returns the TenantDao built in the constructor, and every call returns the same object. Its
     * cache is the Tenant identity scope that clear() empties. The base session also selects this
     * same DAO for Tenant instances, so getTenantDao().load(key) and session.load(Tenant.class,
     * key) go through one cache.
     */
    public TenantDao getTenantDao() {
        return tenantDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }

    /**
     * SessionDao serves the imported Session entity class. Its cache and registration are tied to
     * that entity's table and are unrelated to this DaoSession object itself.
     */
    public SessionDao getSessionDao() {
        return sessionDao;
    }

    public AppointmentDao getAppointmentDao() {
        return appointmentDao;
    }

    public ExhibitorDao getExhibitorDao() {
        return exhibitorDao;
    }

    public SpeakerDao getSpeakerDao() {
        return speakerDao;
    }

    public SessionSpeakerDao getSessionSpeakerDao() {
        return sessionSpeakerDao;
    }

    public SessionExhibitorDao getSessionExhibitorDao() {
        return sessionExhibitorDao;
    }

    public SpeakerExhibitorDao getSpeakerExhibitorDao() {
        return speakerExhibitorDao;
    }

    public AlertDao getAlertDao() {
        return alertDao;
    }

    public TenantAlertDao getTenantAlertDao() {
        return tenantAlertDao;
    }

    public BeaconDao getBeaconDao() {
        return beaconDao;
    }

    public BeaconMessageDao getBeaconMessageDao() {
        return beaconMessageDao;
    }

    public HandoutDao getHandoutDao() {
        return handoutDao;
    }

    public FloorplanDao getFloorplanDao() {
        return floorplanDao;
    }

    public InformationDao getInformationDao() {
        return informationDao;
    }

    public NavMenuItemDao getNavMenuItemDao() {
        return navMenuItemDao;
    }

    public ExhibitorBoothDao getExhibitorBoothDao() {
        return exhibitorBoothDao;
    }

    public TagGroupDao getTagGroupDao() {
        return tagGroupDao;
    }

    /**
     * Tag and the SessionTag, ExhibitorTag and SpeakerTag types each have their own DAO and cache.
     * Loading a Tag through this DAO does not fill any of the other three caches, and loading one
     * of them does not fill the Tag cache.
     */
    public TagDao getTagDao() {
        return tagDao;
    }

    public SessionTagDao getSessionTagDao() {
        return sessionTagDao;
    }

    public ExhibitorTagDao getExhibitorTagDao() {
        return exhibitorTagDao;
    }

    public SpeakerTagDao getSpeakerTagDao() {
        return speakerTagDao;
    }

    public UserProfileDao getUserProfileDao() {
        return userProfileDao;
    }

    public SocialProfileDao getSocialProfileDao() {
        return socialProfileDao;
    }

    public TenantSocialProfileDao getTenantSocialProfileDao() {
        return tenantSocialProfileDao;
    }

    /**
     * This and the neighbouring getters take no arguments and do no work beyond a field read.
     * Calling them repeatedly, even on every access, creates nothing new.
     */
    public EventDirectoryEntryDao getEventDirectoryEntryDao() {
        return eventDirectoryEntryDao;
    }

    public ExternalIdentityProviderDao getExternalIdentityProviderDao() {
        return externalIdentityProviderDao;
    }

    public UserExternalIdentityDao getUserExternalIdentityDao() {
        return userExternalIdentityDao;
    }

    public SocialExternalIdentityDao getSocialExternalIdentityDao() {
        return socialExternalIdentityDao;
    }

    public SocialParticipationDao getSocialParticipationDao() {
        return socialParticipationDao;
    }

    public MutedUserDao getMutedUserDao() {
        return mutedUserDao;
    }

    public FavoritePersonDao getFavoritePersonDao() {
        return favoritePersonDao;
    }

    /**
     * Never returns null: the field is final and is assigned a newly constructed DAO before the
     * constructor returns, so callers need no null check.
     */
    public SelectedTenantDao getSelectedTenantDao() {
        return selectedTenantDao;
    }

    public TimelinePostDao getTimelinePostDao() {
        return timelinePostDao;
    }

    public TimelineCommentDao getTimelineCommentDao() {
        return timelineCommentDao;
    }

    public TimelineLikeDao getTimelineLikeDao() {
        return timelineLikeDao;
    }

    public TimelineSnapshotDao getTimelineSnapshotDao() {
        return timelineSnapshotDao;
    }

    public TimelineSnapshotPostDao getTimelineSnapshotPostDao() {
        return timelineSnapshotPostDao;
    }

    public TimelineSnapshotCommentDao getTimelineSnapshotCommentDao() {
        return timelineSnapshotCommentDao;
    }

    public TimelineSnapshotLikeDao getTimelineSnapshotLikeDao() {
        return timelineSnapshotLikeDao;
    }

    /**
     * The identity scope type of the returned DAO was fixed by the constructor's type argument.
     * Nothing in this class changes it afterwards, because the configs are private and
     * initIdentityScope is called only in the constructor.
     */
    public EventItemLikeDao getEventItemLikeDao() {
        return eventItemLikeDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public DashboardItemDao getDashboardItemDao() {
        return dashboardItemDao;
    }

    public TenantNavMenuItemDao getTenantNavMenuItemDao() {
        return tenantNavMenuItemDao;
    }

    public TenantNavMenuItemGroupDao getTenantNavMenuItemGroupDao() {
        return tenantNavMenuItemGroupDao;
    }

    public EventPushPreferencesDao getEventPushPreferencesDao() {
        return eventPushPreferencesDao;
    }

    public TenantPushPreferencesDao getTenantPushPreferencesDao() {
        return tenantPushPreferencesDao;
    }

    public QueuedRequestDao getQueuedRequestDao() {
        return queuedRequestDao;
    }

    public UserRoleDao getUserRoleDao() {
        return userRoleDao;
    }

    public WidgetDao getWidgetDao() {
        return widgetDao;
    }

    public DashboardWidgetItemDao getDashboardWidgetItemDao() {
        return dashboardWidgetItemDao;
    }

    public CustomListDefinitionDao getCustomListDefinitionDao() {
        return customListDefinitionDao;
    }

    public CustomListItemDao getCustomListItemDao() {
        return customListItemDao;
    }

    public CustomListItemTagDao getCustomListItemTagDao() {
        return customListItemTagDao;
    }

    /**
     * Event item types and event terminology are stored through separate DAOs with independent
     * caches. This class offers no way to reset just one of them: clear() resets both together
     * with every other type.
     */
    public EventItemTypeDao getEventItemTypeDao() {
        return eventItemTypeDao;
    }

    public EventTerminologyDao getEventTerminologyDao() {
        return eventTerminologyDao;
    }

    public TenantResourceDao getTenantResourceDao() {
        return tenantResourceDao;
    }

    public IdentitySourceDao getIdentitySourceDao() {
        return identitySourceDao;
    }

    public OrgExternalIdentityDao getOrgExternalIdentityDao() {
        return orgExternalIdentityDao;
    }

    /**
     * TenantTagGroupDao and TenantTagDao are distinct from TagGroupDao and TagDao, each with its
     * own config, cache and registration. Because the lookup matches the exact class, a TagGroup
     * object is always routed to tagGroupDao and never to the tenant variant.
     */
    public TenantTagGroupDao getTenantTagGroupDao() {
        return tenantTagGroupDao;
    }

    public TenantTagDao getTenantTagDao() {
        return tenantTagDao;
    }

    /**
     * Returns the DAO for TenantCustomListItemTag, the last of the 63 types. As with the other
     * getters, it is the same object registered under TenantCustomListItemTag.class, so direct
     * calls and session-level calls on such entities share one cache.
     */
    public TenantCustomListItemTagDao getTenantCustomListItemTagDao() {
        return tenantCustomListItemTagDao;
    }
}
