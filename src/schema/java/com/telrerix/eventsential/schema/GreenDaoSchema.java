/*
 * Builds the app's database schema from three string tables and hands it to greenDAO's code
 * generator. main parses ENTITIES into entities and properties, and fills two maps: each entity by
 * name, and the builder of each entity's last column. The relation pass and the unique-pair pass
 * both read those maps, so they run only after every entity exists, which lets a relation point at
 * an entity declared further down. Superclasses and the active flag are set on the finished
 * entities, and only then is the code written out.
 */
package com.telrerix.eventsential.schema;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Property;
import org.greenrobot.greendao.generator.Schema;

/**
 * Build tooling, not app code: the pom runs it in generate-sources (java source launcher, greendao-generator 3.3.0)
 * to write the greenDAO entities, DAOs and DaoMaster into args[0]. The generated DaoSession is deleted: the one in
 * src/main/java is compiled. Custom entity members live in the hand-written superclasses EventBase, TenantBase,
 * SpeakerBase, ExhibitorBase, SessionBase, AppointmentBase, CustomListItemBase, DashboardItemBase, EventDirectoryEntryBase,
 * HandoutBase and TenantResourceBase.
 * Types L Long, S String, B Boolean, I Integer, D Date, F Double; * = primary key, + = autoincrement key.
 */
public class GreenDaoSchema {
    /**
     * Each entry is Name=field:type,... with the fields in column order. Any marker after the type
     * letter makes the field the key, and + also makes it autoincrement. Field order matters for
     * SessionSpeaker, SessionExhibitor and SpeakerExhibitor: their last field must stay sortOrder,
     * because UNIQUE_PAIRS attaches its clause to whichever column comes last. An entity such as
     * ExternalIdentityProvider has no marked field and so gets no key from this table.
     */
    static final String[] ENTITIES = {
        "Tenant=id:L*,name:S,logoUrl:S,iconUrl:S,brandingColor:I,isActive:B,isPreview:B,isComplete:B,searchKeywords:S,lastUpdated:D,previewCode:S,hasBologna:B,hasAdvertising:B,hasTwitter:B,twitterTimelineType:S,twitterTimelineKeyword:S,twitterTimelineResultsType:S,twitterTimelineIncludeReplies:B,twitterTimelineIncludeRetweets:B,hasMemberCentric:B,memberCentricAppName:S,memberCentricPackageId:S,memberCentricTenantCode:S,memberCentricLabel:S,memberCentricIconUrl:S,memberCentricPlayStoreUrl:S,alertsLatestVersion:S,isBranded:B,appIconIdentifier:S,latestLocalContentVersion:S,latestServerContentVersion:S,changesAfterVersion:S,lockedMenuInstructions:S,userHasIdentities:B",
        "Event=id:L*,tenantId:L,name:S,startDate:D,endDate:D,venue:S,locality:S,timeZoneName:S,aboutContent:S,logoUrl:S,secondaryImageUrl:S,hashtag:S,twitterContentUrl:S,brandingColor:I,searchKeywords:S,authentication:S,authInstructions:S,externalAuthLoginUrl:S,externalAuthSuccessUrl:S,hasSessions:B,hasExhibitors:B,hasSpeakerArea:B,hasTwitter:B,hasConcierge:B,conciergeEmail:S,conciergeSms:S,hasAdvertising:B,adSpaceUrl:S,hasMemberCentric:B,memberCentricAppName:S,memberCentricPackageId:S,memberCentricTenantCode:S,memberCentricLabel:S,memberCentricIconUrl:S,memberCentricPlayStoreUrl:S,hasBeacons:B,venueLatitude:F,venueLongitude:F,venueRegionRadius:I,isActive:B,lastVersion:S,lastUpdated:D,isSelected:B,syncEnabled:B,previewCode:S,isPreview:B,defaultMap:S,hasSocial:B,socialDirectoryDefault:B,socialMessagingDefault:B,socialShowEmailDefault:B,socialDirectoryCustom1Label:S,socialDirectoryCustom2Label:S,sessionCustom1Label:S,sessionCustom2Label:S,speakerCustom1Label:S,speakerCustom2Label:S,exhibitorCustom1Label:S,exhibitorCustom2Label:S,isSelectedInApi:B,twitterTimelineType:S,twitterTimelineKeyword:S,twitterTimelineResultsType:S,twitterTimelineIncludeReplies:B,twitterTimelineIncludeRetweets:B,socialTimelinePageSize:I,socialTimelineCursor:L,lastSocialTimelineDiscontinuity:L,lockedMenuInstructions:S,lockedItemInstructions:S,sessionResourceRequirementId:S,speakerResourceRequirementId:S,exhibitorResourceRequirementId:S,sessionResourceAccessInstructions:S,speakerResourceAccessInstructions:S,exhibitorResourceAccessInstructions:S,catchUpFrom:I,caughtUpThrough:S,childSessionsLabel:S,profileAccessRoleId:S,lastDirectoryVersion:S,themeIdentifier:S,signaturePhotoIdentifier:S,timeDisplay:S,showExhibitorCustomSorting:B,exhibitorCustomSortingLabel:S,hideSectionsExhibitorCustomSorting:B",
        "Session=id:L*,eventId:L,name:S,aboutContent:S,location:S,startTime:D,endTime:D,interestLevel:I,notes:S,isActive:B,isModified:B,lastModified:D,custom1:S,custom2:S,parentSessionId:L,relatedCustomItemIds:S,relationshipType:S,childSessionIds:S,videoContentUrl:S,visibility:S,accessRequirements:S,lockedItemInstructions:S,videoAdditionalText:S,videoButtonLabel:S",
        "Appointment=id:L*,clientIdentifier:S,apiId:L,eventId:L,name:S,aboutContent:S,location:S,startTime:D,endTime:D,version:S,notes:S,isActive:B,isReadOnly:B,lastModified:D,isModified:B",
        "Exhibitor=id:L*,eventId:L,name:S,aboutContent:S,logoUrl:S,booth:S,boothNumber:S,url:S,email:S,phone:S,isFeatured:B,interestLevel:I,notes:S,isActive:B,custom1:S,custom2:S,address:S,fax:S,facebookUrl:S,linkedinUrl:S,twitterUrl:S,youtubeUrl:S,relatedCustomItemIds:S,sorting:S,scheduleAppointmentUrl:S",
        "Speaker=id:L*,eventId:L,firstName:S,lastName:S,name:S,title:S,company:S,bio:S,photoUrl:S,email:S,phone:S,twitter:S,websiteUrl:S,version:S,isActive:B,custom1:S,custom2:S,relatedCustomItemIds:S",
        "SessionSpeaker=id:L+,sessionId:L,speakerId:L,sortOrder:I",
        "SessionExhibitor=id:L+,sessionId:L,exhibitorId:L,sortOrder:I",
        "SpeakerExhibitor=id:L+,speakerId:L,exhibitorId:L,sortOrder:I",
        "Alert=id:L*,eventId:L,title:S,datestamp:D,text:S,seen:B,isActive:B",
        "TenantAlert=id:L*,tenantId:L,title:S,datestamp:D,text:S,isUrgent:B,seen:B,isActive:B,timestamp:L,version:S,accessRequirements:S",
        "Beacon=id:L*,eventId:L,uuid:S,major:I,minor:I,lastDetected:D",
        "BeaconMessage=id:L*,eventId:L,title:S,content:S,timestamp:D,isRead:B,hasShownNotification:B",
        "Handout=id:L*,sessionId:L,exhibitorId:L,speakerId:L,name:S,aboutContent:S,fileUrl:S,isActive:B,isGateway:B,sortOrder:I",
        "Floorplan=id:L*,eventId:L,name:S,type:S,area:S,url:S,filePath:S,isActive:B,needToDownload:B,mapId:S,dynamicMapProvider:S",
        "Information=id:L*,eventId:L,name:S,aboutContent:S,contentUrl:S,isActive:B,informationType:S,custom1:S,custom2:S,extractedContent:S,isGateway:B",
        "NavMenuItem=id:L*,eventId:L,title:S,href:S,icon:S,eventItemId:L,isEntry:B,listDefinitionId:S,visibility:S,accessRequirements:S,isGateway:B",
        "ExhibitorBooth=id:L*,eventId:L,exhibitorId:L,booth:S,mapId:S",
        "TagGroup=id:L*,eventId:L,name:S,itemType:S,sortOrder:I,role:S",
        "Tag=id:L*,groupId:L,name:S,sortLabel:S",
        "SessionTag=id:L*,sessionId:L,tagId:L",
        "ExhibitorTag=id:L*,exhibitorId:L,tagId:L",
        "SpeakerTag=id:L*",
        "UserProfile=id:S*,emailAddress:S,emailHash:S,givenName:S,familyName:S,name:S,title:S,company:S,websiteUrl:S,phoneNumber:S,bio:S,pictureUrl:S,displayPictureUrl:S,version:S",
        "SocialProfile=id:S*,eventId:L,type:S,userId:S,emailAddress:S,emailHash:S,givenName:S,familyName:S,title:S,company:S,organizationCode:S,role:S,typeLabel:S,pictureUrl:S,alternateIds:S,phoneNumber:S,mobileNumber:S,messagingOption:B,hideEmail:B,isCurrent:B,updatedOn:D",
        "TenantSocialProfile=id:L*,userId:S,tenantId:L,emailHash:S,givenName:S,familyName:S,title:S,company:S,pictureUrl:S,lastViewedConversation:D,messagingOption:B,isKnownContact:B,isFavorite:B,latestMessageDate:D",
        "EventDirectoryEntry=id:S*,eventId:L,type:S,emailAddress:S,emailHash:S,givenName:S,familyName:S,title:S,organization:S,websiteUrl:S,phoneNumber:S,pictureUrl:S,bio:S,custom1:S,custom2:S,messagingOption:B,hideEmail:B,alternateIds:S,version:S,updatedOn:D",
        "ExternalIdentityProvider=name:S,auth:S,provider:S,helpUrl:S",
        "UserExternalIdentity=id:S*,name:S,auth:S,provider:S,externalName:S,externalKey:S,profileUrl:S",
        "SocialExternalIdentity=id:L+,userId:S,eventId:L,source:S,name:S,value:S,key:S,provider:S,url:S",
        "SocialParticipation=eventId:L*,isApproved:B,directoryOption:B,messagingOption:B,showEmail:B,updatedOn:D,version:S",
        "MutedUser=userId:S*,name:S,isActive:B,updatedOn:D,isModified:B",
        "FavoritePerson=emailHash:S*,isActive:B,updatedOn:D,isModified:B",
        "SelectedTenant=tenantId:L*,isActive:B,updatedOn:D,isModified:B,hasShownWidgetOnboarding:B",
        "TimelinePost=id:S*,eventId:L,userId:S,content:S,photoUrl:S,eventItemId:L,eventItemType:S,eventItemName:S,postedOn:D,timestamp:L,latestContentOn:D,commentsCount:I,likesCount:I,likedByUser:B,isRemoved:B,hasBeenReportedByUser:B",
        "TimelineComment=id:S*,timelinePostId:S,userId:S,content:S,postedOn:D,isRemoved:B,hasBeenReportedByUser:B",
        "TimelineLike=id:L+,timelinePostId:S,userId:S",
        "TimelineSnapshot=id:L+,eventId:L,eventItemId:L,mostRecentActivityTimestamp:L,oldestPostTimestamp:L,oldContentMarkerTimestamp:L,isOutdated:B",
        "TimelineSnapshotPost=id:L+,snapshotId:L,postId:S,userId:S,content:S,photoUrl:S,eventItemId:L,eventItemType:S,eventItemName:S,postedOn:D,timestamp:L,latestContentOn:D,commentsCount:I,likesCount:I,likedByUser:B,isRemoved:B,hasBeenReportedByUser:B",
        "TimelineSnapshotComment=id:L+,snapshotId:L,snapshotPostId:S,commentId:S,userId:S,content:S,postedOn:D,isRemoved:B,hasBeenReportedByUser:B",
        "TimelineSnapshotLike=id:L+,snapshotId:L,snapshotPostId:S,userId:S",
        "EventItemLike=id:L*",
        "Message=id:S*,otherPartyId:S,tenantId:L,eventId:L,isOutgoing:B,content:S,sentOn:D,timestamp:L,isRead:B",
        "DashboardItem=eventId:L,id:S*,sortOrder:I,itemType:I,contentJson:S",
        "TenantNavMenuItem=id:L*,tenantId:L,name:S,icon:S,href:S,itemType:S,groupId:L,sortOrder:I,eventItemId:L,iconUrl:S,isEntry:B,visibility:S,accessRequirements:S,listDefinitionId:S,isGateway:B,content:S",
        "TenantNavMenuItemGroup=id:L*,name:S",
        "EventPushPreferences=eventId:L*,announcements:B,privateMessages:B,flag3:B,flag4:B",
        "TenantPushPreferences=tenantId:L*,announcements:B,privateMessages:B",
        "QueuedRequest=id:L+,url:S,requestMethod:S,requestBody:S",
        "UserRole=id:L+,tenantId:L,eventId:L,roleId:S",
        "Widget=id:L*,type:S,tenantId:L",
        "DashboardWidgetItem=id:L*",
        "CustomListDefinition=id:S*,eventId:L,tenantId:L,name:S,sectionTitle:S,headerText:S,headerImageUrl:S,dateStyle:S,isSelectable:B,listDisplayFields:S,includedFields:S,sortByFields:S,relatedItemTypes:S,custom1Label:S,custom2Label:S,resourceRequirementId:S,hideTimeComponents:B,defaultTimeZone:S,isGrouped:B,hideDetails:B,resourceAccessInstructions:S",
        "CustomListItem=id:L*,listDefinitionId:S,tenantId:L,name:S,startTime:D,endTime:D,overrideTimeZone:S,photoImageUrl:S,email:S,phone:S,websiteUrl:S,custom1:S,custom2:S,sorting:S,interestLevel:I,isActive:B,searchKeywords:S,relatedItemIds:S,logoImageUrl:S,aboutContent:S,handoutIds:S",
        "CustomListItemTag=id:L*,customListItemId:L,tagId:L",
        "EventItemType=itemId:L*,itemType:S",
        "EventTerminology=eventId:L*,sessionNameSingular:S,sessionNameCollective:S,subSessionNameCollective:S,speakerNameSingular:S,speakerNameCollective:S,speakerPropertyOrganization:S,exhibitorNameSingular:S,exhibitorNameCollective:S,exhibitorPropertyBooth:S,resourceNameSingular:S,resourceNameCollective:S,exhibitorPropertyContact:S",
        "TenantResource=id:L*,name:S,aboutContent:S,associatedAssetUrl:S,isActive:B,isGateway:B",
        "IdentitySource=sourceId:L*,tenantId:L,profileCardTitle:S,cardDescriptionLinked:S,cardDescriptionUnlinked:S,emailInstructions:S,supportsAuthentication:B,supportsEmailLookup:B",
        "OrgExternalIdentity=id:S*,sourceId:L,tenantId:L,linkMethod:S,externalKey:S,authIdentifier:S,emailAddress:S,isActive:B",
        "TenantTagGroup=id:L*,tenantId:L,name:S,itemType:S,sortOrder:I",
        "TenantTag=id:L*,groupId:L,name:S,sortLabel:S",
        "TenantCustomListItemTag=id:L*,customListItemId:L,tenantTagId:L",
    };
    /** Owner.name>Target.fk = to-one over Owner.fk; Owner.name<Target.fk = to-many over Target.fk */
    static final String[] RELATIONS = { "Event.tenant>Tenant.tenantId", "Event.beacons<Beacon.eventId", "Event.navMenuItems<NavMenuItem.eventId", "Session.tags<SessionTag.sessionId", "Session.parent>Session.parentSessionId", "Exhibitor.booths<ExhibitorBooth.exhibitorId", "Exhibitor.tags<ExhibitorTag.exhibitorId", "TagGroup.tags<Tag.groupId", "Tag.tagGroup>TagGroup.groupId", "TenantNavMenuItem.group>TenantNavMenuItemGroup.groupId", "TenantTagGroup.tags<TenantTag.groupId", "CustomListItem.tags<CustomListItemTag.customListItemId", "CustomListItem.tenantTags<TenantCustomListItemTag.customListItemId" };
    /** Join tables as DBMigrationHelper's SQL creates them (versions 8 and 28), so a fresh install gets the same rule. */
    static final String[] UNIQUE_PAIRS = { "SessionSpeaker=SESSION_ID,SPEAKER_ID", "SessionExhibitor=SESSION_ID,EXHIBITOR_ID", "SpeakerExhibitor=SPEAKER_ID,EXHIBITOR_ID" };

    public static void main(String[] args) throws Exception {
        // The number is greenDAO's schema version, which the generated DaoMaster carries. Entities
        // are generated into this package and the DAOs into the package set on the next line.
        Schema schema = new Schema(40, "com.telrerix.eventsential.greendao");
        schema.setDefaultJavaPackageDao("com.telrerix.eventsential.greendao.dao");
        // byName lets the relation and superclass steps find entities by the names used in the
        // tables. lastColumn keeps one builder per entity for the unique-pair step.
        Map<String, Entity> byName = new HashMap<>();
        Map<String, Property.PropertyBuilder> lastColumn = new HashMap<>();
        for (String spec : ENTITIES) {
            // The first part is the entity name and the second part is its comma-separated field
            // list. A field name is everything before the first colon.
            String[] parts = spec.split("=");
            Entity e = schema.addEntity(parts[0]);
            byName.put(parts[0], e);
            for (String field : parts[1].split(",")) {
                String name = field.substring(0, field.indexOf(':'));
                String t = field.substring(field.indexOf(':') + 1);
                // Example: "id:L+" gives t = "L+", so pk and auto are both true, while "name:S"
                // gives pk false. Any second character counts as a key marker, not only * or +.
                boolean pk = t.length() > 1, auto = t.endsWith("+");
                Property.PropertyBuilder b;
                switch (t.charAt(0)) {
                    // Only a Long field named id uses addIdProperty, which already makes it the
                    // key. A Long key under another name, such as SocialParticipation's
                    // eventId:L*, is added as a plain long and made the key on the line after the
                    // switch.
                    case 'L': b = (pk && name.equals("id")) ? e.addIdProperty() : e.addLongProperty(name); break;
                    case 'S': b = e.addStringProperty(name); break;
                    case 'B': b = e.addBooleanProperty(name); break;
                    case 'I': b = e.addIntProperty(name); break;
                    case 'D': b = e.addDateProperty(name); break;
                    default:  b = e.addDoubleProperty(name);
                }
                // The Long id case is excluded because addIdProperty has already set the key.
                // Every other marked field, for example UserProfile's String id or MutedUser's
                // userId, is made the key here.
                if (pk && !(t.charAt(0) == 'L' && name.equals("id"))) b.primaryKey();
                if (auto) b.autoincrement();
                // This is overwritten for each field, so after the loop it holds the entity's
                // final field, for example sortOrder for SessionSpeaker.
                lastColumn.put(parts[0], b);
            }
        }
        for (String r : RELATIONS) {
            // The arrow decides the kind of relation, and the string is split on that same
            // character, so an entry must hold exactly one of them.
            boolean toOne = r.contains(">");
            String[] sides = r.split(toOne ? ">" : "<");
            // An entity name not in ENTITIES gives null here, and the relation call below then
            // fails, which stops the generator before any file is written.
            Entity owner = byName.get(sides[0].split("\\.")[0]);
            Entity target = byName.get(sides[1].split("\\.")[0]);
            // Example: "Event.beacons<Beacon.eventId" gives owner Event, target Beacon, name
            // beacons and fk eventId.
            String name = sides[0].split("\\.")[1], fk = sides[1].split("\\.")[1];
            // For to-one, the foreign key is looked up on the owner: Event.tenant uses Event's
            // tenantId. For to-many it is looked up on the target: Event.beacons uses Beacon's
            // eventId.
            if (toOne) owner.addToOne(target, prop(owner, fk), name);
            else owner.addToMany(target, prop(target, fk), name);
        }
        // greenDAO has no table constraints: the last column's (SORT_ORDER INTEGER) type carries the UNIQUE clause
        for (String u : UNIQUE_PAIRS) {
            String[] parts = u.split("=");
            // Example: SessionSpeaker's sortOrder column gets the type "INTEGER,
            // UNIQUE(SESSION_ID,SPEAKER_ID) ON CONFLICT REPLACE", so the CREATE TABLE statement
            // ends with the table constraint. Because of ON CONFLICT REPLACE, inserting a pair
            // that already exists replaces the old row instead of failing. An entity missing from
            // the map would give null here.
            lastColumn.get(parts[0]).dbType("INTEGER, UNIQUE(" + parts[1] + ") ON CONFLICT REPLACE");
        }
        byName.get("Tenant").setActive(true);                                   // refresh() is called on Tenant
        // setSuperclass only names the class, so each Base class must be found from the entity
        // package when the generated code is compiled.
        byName.get("Event").setSuperclass("EventBase");                         // getTimeZone(), toString() = what the search matches
        byName.get("Tenant").setSuperclass("TenantBase");                       // toString() = name
        byName.get("Speaker").setSuperclass("SpeakerBase");                     // toString() = what the search matches
        byName.get("Exhibitor").setSuperclass("ExhibitorBase");                 // toString() = what the search matches
        byName.get("Session").setSuperclass("SessionBase");                     // toString() = what the search matches
        byName.get("Appointment").setSuperclass("AppointmentBase");             // toString() = what the search matches
        byName.get("CustomListItem").setSuperclass("CustomListItemBase");       // toString() = what the search matches
        byName.get("EventDirectoryEntry").setSuperclass("EventDirectoryEntryBase"); // toString() = what the search matches
        byName.get("DashboardItem").setSuperclass("DashboardItemBase");         // session / appointment / innerItems
        byName.get("Handout").setSuperclass("HandoutBase");                     // toString() = what the search matches
        byName.get("TenantResource").setSuperclass("TenantResourceBase");       // toString() = what the search matches
        // args[0] is required; running without an argument throws before anything is generated.
        // mkdirs lets the generator write into a directory that does not exist yet.
        File out = new File(args[0]);
        out.mkdirs();
        new DaoGenerator().generateAll(schema, out.getPath());
        // The path follows the DAO package set at the start of main. The result of delete is
        // ignored, so a missing file raises no error.
        new File(out, "com/telrerix/eventsential/greendao/dao/DaoSession.java").delete();
    }

    /**
     * Finds a property by its Java name, not its column name, with a linear search. A name in
     * RELATIONS that matches no field throws with the Entity.field text, so a bad relation stops
     * generation.
     */
    static Property prop(Entity e, String name) {
        for (Property p : e.getProperties()) if (p.getPropertyName().equals(name)) return p;
        throw new IllegalArgumentException(e.getClassName() + "." + name);
    }
}
