/*
 * Holds the app's shared constants in one object: internal status and result codes, date patterns,
 * broadcast actions, intent extra keys and their allowed values, request codes, fragment and
 * dialog tags, menu identifiers, notification ids and tags, and the type strings that the app's
 * code compares against. Callers refer to these names instead of repeating literals, so a sender
 * and a receiver only match when both use the same constant. Many string values repeat across
 * groups, for example "URL", "Contributor", "Session" and "Name", so a bare string cannot tell
 * which group it came from. There is no state or logic beyond the values and the two enums.
 */
package com.telrerix.eventsential.model

object Constants {
    // Internal status codes
    const val SC_FORBIDDEN = -997
    /**
     * Together with the lines around it, these five codes run from -999 to -995 with no gaps and
     * no repeats. Because they are negative, they fall outside the range of standard HTTP status
     * codes, 100 to 599.
     */
    const val SC_IN_BACKOFF_STATE = -995
    const val SC_NOT_LOGGED_IN = -998
    const val SC_OFFLINE = -999
    const val SC_OS_PERMISSION_BLOCKED = -996

    // Activity result codes
    const val RESULT_CODE_CHANGED_TO_PRIMARY = -556
    /**
     * Android's built-in result codes are RESULT_CANCELED = 0, RESULT_OK = -1 and
     * RESULT_FIRST_USER = 1, so -555 and -556 cannot be mistaken for any of them.
     */
    const val RESULT_CODE_DELETED = -555

    // Time display constants
    const val TIMEZONE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
    /**
     * The two event kinds and the two time zone preferences are plain strings, and Kotlin's == on
     * strings is case-sensitive, so "inperson" would not match "InPerson".
     */
    const val TIME_DISPLAY_EVENT_IN_PERSON = "InPerson"
    const val TIME_DISPLAY_EVENT_VIRTUAL = "Virtual"
    const val TIME_DISPLAY_PREF_EVENT_TIME_ZONE = "EventTimeZone"
    const val TIME_DISPLAY_PREF_USER_TIME_ZONE = "UserTimeZone"
    /**
     * The pattern letter Z writes the zone offset. Text in this format therefore carries its own
     * offset, while TIMEZONE_DATE_FORMAT above carries none and is read in whatever zone the
     * formatter is set to.
     */
    const val UTC_DATE_FORMAT_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ssZZZZZ"
    /**
     * Here 'Z' is a quoted literal, so the formatter only prints the letter and adds no offset.
     * The output is only true UTC when the formatter's time zone is set to UTC; otherwise local
     * time is labelled Z.
     */
    const val UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    // Intent filters
    const val INTENT_FILTER_BEACON_MESSAGE_RECEIVED = "RD_Palermo_BeaconMessageReceived"
    /**
     * Unlike the other actions, this one holds the token "[id]". Used unchanged, it gives a single
     * action shared by every list. Replacing the token with a list id, say 42, gives the per-list
     * action "RD_CustomListID_42".
     */
    const val INTENT_FILTER_CUSTOM_LIST = "RD_CustomListID_[id]"
    const val INTENT_FILTER_DIRECTORY = "RD_Palermo_Directory"
    const val INTENT_FILTER_EVENTS = "RD_Palermo_EventsUpdated"
    const val INTENT_FILTER_EVENT_ALERTS = "RD_Palermo_AlertsUpdated"
    const val INTENT_FILTER_EVENT_DETAILS = "RD_Palermo_EventDetailsUpdated"
    const val INTENT_FILTER_EVENT_LOADED = "RD_Palermo_EventLoaded"
    const val INTENT_FILTER_EVENT_PRELOAD_PAGE_COMPLETED = "RD_Palermo_PreloadPageCompleted"
    const val INTENT_FILTER_EXHIBITORS = "RD_Palermo_ExhibitorsUpdated"
    const val INTENT_FILTER_FORCE_DESTINATION = "RD_Palermo_ForceDestination"
    const val INTENT_FILTER_INSTALL_REFERRER_UPDATED = "RD_Palermo_InstallReferrerUpdated"
    const val INTENT_FILTER_MESSAGES = "RD_Palermo_Messages"
    const val INTENT_FILTER_ORG_LOADED = "RD_Palermo_OrgLoaded"
    /**
     * The value is wrapped onto the next line only for length; it is one string like the others.
     */
    const val INTENT_FILTER_PERIODIC_UPDATE_JOB_FINISHED =
        "RD_Palermo_PeriodicUpdateJobFinished"
    const val INTENT_FILTER_PREVIEW_EVENT_LOADED = "RD_Palermo_PreviewEventLoaded"
    const val INTENT_FILTER_PREVIEW_ORG_LOADED = "RD_Palermo_PreviewOrgLoaded"
    const val INTENT_FILTER_PROFILE = "RD_Palermo_Profile"
    const val INTENT_FILTER_SCHEDULE = "RD_Palermo_ScheduleUpdated"
    const val INTENT_FILTER_SPEAKERS = "RD_Palermo_SpeakersUpdated"
    const val INTENT_FILTER_TENANTS = "RD_Palermo_TenantsUpdated"
    const val INTENT_FILTER_TENANT_ALERTS = "RD_Palermo_TenantAlertsUpdated"
    const val INTENT_FILTER_TIMELINE = "RD_Palermo_Timeline"
    const val INTENT_FILTER_UPDATE_STREAM = "RD_Palermo_UpdateStreamUpdated"

    // Intent extras
    const val INTENT_EXTRA_ACCOUNT_ACTION = "AccountAction"
    /**
     * These three are values for the INTENT_EXTRA_ACCOUNT_ACTION key, not keys themselves. The
     * floorplan type, product flavor and reason constants below follow the same key-and-values
     * pattern.
     */
    const val INTENT_EXTRA_ACCOUNT_ACTION_LOGIN = "AccountLogin"
    const val INTENT_EXTRA_ACCOUNT_ACTION_RESET = "AccountReset"
    const val INTENT_EXTRA_ACCOUNT_ACTION_SIGNUP = "AccountSignup"
    const val INTENT_EXTRA_ALERTID = "AlertID"
    const val INTENT_EXTRA_ALLOW_CLOSE = "AllowClose"
    const val INTENT_EXTRA_APPOINTMENTID = "AppointmentID"
    const val INTENT_EXTRA_ATTENDEEID = "AttendeeID"
    const val INTENT_EXTRA_AUTH = "Auth"
    const val INTENT_EXTRA_AUTOSCROLL = "Autoscroll"
    const val INTENT_EXTRA_AUTOSCROLL_EMAILS = "AutoscrollToEmails"
    const val INTENT_EXTRA_AUTO_LINK_PROFILE = "AutoLinkProfile"
    const val INTENT_EXTRA_BEACON_MESSAGE_ID = "BeaconMessageID"
    const val INTENT_EXTRA_BIO = "Bio"
    const val INTENT_EXTRA_BOOTHS = "Booths"
    const val INTENT_EXTRA_COMPANY = "Company"
    const val INTENT_EXTRA_CONTENT = "Content"
    const val INTENT_EXTRA_CONTENT_IS_HTML = "ContentIsHtml"
    const val INTENT_EXTRA_CONTENT_TYPE = "ContentType"
    const val INTENT_EXTRA_CONTACT_KEY = "ContactKey"
    const val INTENT_EXTRA_CONTEXT_EVENT_ID = "ContextEventID"
    const val INTENT_EXTRA_CONTEXT_TENANT_ID = "ContextTenantID"
    const val INTENT_EXTRA_DISABLE_NESTED_SCROLLING = "DisableNestedScrolling"
    const val INTENT_EXTRA_EMAIL_ADDRESS = "EmailAddress"
    const val INTENT_EXTRA_ERROR = "Error"
    const val INTENT_EXTRA_EVENTID = "EventID"
    const val INTENT_EXTRA_EVENT_DETAILS_LOADED = "EventDetailsLoaded"
    const val INTENT_EXTRA_EVENT_ITEM_ID = "EventItemID"
    const val INTENT_EXTRA_EVENT_PRELOAD_PAGES_LEFT = "PreloadPagesLeft"
    const val INTENT_EXTRA_EXHIBITORID = "ExhibitorID"
    const val INTENT_EXTRA_FAMILY_NAME = "FamilyName"
    const val INTENT_EXTRA_FLOORPLANTYPE = "FloorplanType"
    const val INTENT_EXTRA_FLOORPLANTYPE_EXHIBITORS = "Exhibitors"
    const val INTENT_EXTRA_FLOORPLANTYPE_OTHER = "Other"
    const val INTENT_EXTRA_FLOORPLANTYPE_SESSIONS = "Sessions"
    /**
     * Unlike the other floorplan values, this one starts with a lowercase letter. Comparisons are
     * case-sensitive, so "Unknown" would not match it.
     */
    const val INTENT_EXTRA_FLOORPLANTYPE_UNKNOWN = "unknown"
    const val INTENT_EXTRA_FORCE_UPDATE = "ForceUpdate"
    const val INTENT_EXTRA_FROM_NOTIFICATION = "FromNotification"
    const val INTENT_EXTRA_GIVEN_NAME = "GivenName"
    const val INTENT_EXTRA_HELP = "Help"
    const val INTENT_EXTRA_HIDE_SEND_MESSAGE_BUTTON = "HideSendMessageButton"
    const val INTENT_EXTRA_IN_RESPONSE_TO_ALERT_ID = "InResponseToAlertId"
    const val INTENT_EXTRA_IAMKEY = "IAMKey"
    const val INTENT_EXTRA_ID = "id"
    const val INTENT_EXTRA_INFOID = "InfoID"
    /**
     * The key string is "MapFilter", not a form of the constant's name. Code that reads this extra
     * with a literal must use "MapFilter".
     */
    const val INTENT_EXTRA_INTEREST_LEVEL = "MapFilter"
    const val INTENT_EXTRA_IS_ADDING_SECONDARY_ORG = "IsAddingSecondaryOrg"
    const val INTENT_EXTRA_ISPRIMARY = "IsPrimary"
    const val INTENT_EXTRA_ISVERIFIED = "IsVerified"
    const val INTENT_EXTRA_IS_AUTHENTICATING_FOR_RESTRICTED_EVENT =
        "IsAuthenticatingForRestricted"
    const val INTENT_EXTRA_IS_LINK = "IsLink"
    const val INTENT_EXTRA_IS_ONE_TIME_UPGRADE = "IsOneTimeUpgrade"
    const val INTENT_EXTRA_IS_PICKER_MODE = "IsPickerMode"
    const val INTENT_EXTRA_IS_RELOGIN_PROMPT = "IsReloginPrompt"
    const val INTENT_EXTRA_JUST_DOWNLOADED = "JustDownloaded"
    const val INTENT_EXTRA_LINK_CODE = "LinkCode"
    const val INTENT_EXTRA_LOADING = "Loading"
    const val INTENT_EXTRA_LOADING_FINISHED = "LoadingFinished"
    const val INTENT_EXTRA_LOGIN_MESSAGE = "LoginMessage"
    const val INTENT_EXTRA_MAP_IDS = "MapIds"
    const val INTENT_EXTRA_MESSAGE_TYPE = "MessageType"
    const val INTENT_EXTRA_NAME = "Name"
    const val INTENT_EXTRA_POSTID = "PostID"
    const val INTENT_EXTRA_PREVIEWCODE = "PreviewCode"
    const val INTENT_EXTRA_PRODUCT_FLAVOR = "ProductFlavor"
    /**
     * Both flavor values are capitalized words; string equality must match that spelling exactly.
     */
    const val INTENT_EXTRA_PRODUCT_FLAVOR_EVENTSENTIAL = "Eventsential"
    const val INTENT_EXTRA_PRODUCT_FLAVOR_ENGAGEFULLY = "Engagefully"
    const val INTENT_EXTRA_PROVIDER = "Provider"
    const val INTENT_EXTRA_RANKING_METRIC = "RankingMetric"
    const val INTENT_EXTRA_REASON = "Reason"
    /**
     * This is a value for the INTENT_EXTRA_REASON key, not a separate key.
     */
    const val INTENT_EXTRA_REASON_AUTHFAILED = "AuthFailed"
    const val INTENT_EXTRA_REFRESH = "Refresh"
    const val INTENT_EXTRA_SCHEMA_CHANGE_FORCE_UPDATE = "SchemaChangeForceUpdate"
    const val INTENT_EXTRA_SEARCH_PERFORMED = "SearchPerformed"
    const val INTENT_EXTRA_SELECTED_ITEM_HREF = "SelectedItemHref"
    const val INTENT_EXTRA_SELECTED_ITEM_ID = "SelectedItemId"
    const val INTENT_EXTRA_SESSIONID = "SessionID"
    const val INTENT_EXTRA_SESSION_NAME = "SessionName"
    const val INTENT_EXTRA_SHOW_PAST_EVENTS = "ShowPastEvents"
    const val INTENT_EXTRA_SOCIAL_PROFILE = "SocialProfile"
    const val INTENT_EXTRA_SOURCE_ID = "SourceID"
    const val INTENT_EXTRA_SPEAKERID = "SpeakerID"
    const val INTENT_EXTRA_SUBTITLE = "Subtitle"
    const val INTENT_EXTRA_SUCCESS = "Success"
    const val INTENT_EXTRA_SUMMARY = "Summary"
    const val INTENT_EXTRA_SUMMARY_IS_HTML = "SummaryIsHtml"
    const val INTENT_EXTRA_TENANTID = "TenantID"
    const val INTENT_EXTRA_TIMESTAMP = "Timestamp"
    const val INTENT_EXTRA_TITLE = "Title"
    const val INTENT_EXTRA_TRANSITION = "OverrideTransition"
    const val INTENT_EXTRA_URL = "URL"
    const val INTENT_EXTRA_USERID = "UserID"

    // Transitions
    const val TRANSITION_REVEAL = "Reveal"
    /**
     * The two transition names are different strings, so one equality check picks between them.
     */
    const val TRANSITION_SLIDE = "Slide"

    // Special item IDs
    const val MENU_ITEM_HERO = -4214L
    /**
     * Together with MENU_ITEM_HERO here, EVENTDETAILS_DESCRIPTION and PAST_EVENTS, this makes four
     * Long sentinels, all negative and all different. LOAD_MORE_STR, TIMELINE_OLD_CONTENT and
     * DIRECTORY_CONVERSATIONS are the string-id counterparts; all three begin with "__ID_".
     */
    const val LOAD_MORE_LONG = -3864L
    /**
     * At -1 this is the sentinel closest to zero, and the only one that is not a multi-digit
     * arbitrary value.
     */
    const val EVENTDETAILS_DESCRIPTION = -1L
    /**
     * This string differs from NOTIFICATION_TYPE_EVENT_ANNOUNCEMENT ("announcement"), so the two
     * kinds of announcement can be told apart by exact match.
     */
    const val NOTIFICATION_TYPE_ORG_ANNOUNCEMENT = "org-announce"

    // Animation durations in milliseconds
    const val SNACKBAR_ANIMATION_DURATION = 200L
    /**
     * Both values are in milliseconds: 200 ms for the snackbar and 500 ms for the button.
     */
    const val NEW_ACTIVITY_BUTTON_ANIMATION_DURATION = 500L

    /**
     * Tab values restart at 0 for each screen: events, directory and custom lists all use 0 and 1.
     * A bare tab number therefore only has meaning together with the screen it belongs to.
     */
    const val EVENTS_TAB_UPCOMING = 0
    const val EVENTS_TAB_PAST = 1

    /**
     * This is a Long sentinel, unlike the Int tab values next to it, so it cannot be passed where
     * an Int tab index is expected without conversion.
     */
    const val PAST_EVENTS = -5112L
    /**
     * Here 0 and 1 overlap EVENTS_TAB_UPCOMING and EVENTS_TAB_PAST, so the same number means a
     * different tab on each screen.
     */
    const val DIRECTORY_TAB_PEOPLE = 0
    const val DIRECTORY_TAB_ORGANIZATIONS = 1

    // Activity request codes
    const val REQUEST_CODE_EDIT = 1001
    /**
     * The request codes run from 1001 to 1014 with no repeats, so each result can be told apart by
     * its code. All of them fit in the lower 16 bits that FragmentActivity allows for request
     * codes.
     */
    const val REQUEST_CODE_CAMERA = 1002
    const val REQUEST_CODE_GALLERY = 1003
    const val REQUEST_CODE_AVATAR = 1004
    const val REQUEST_CODE_BIO = 1005
    const val REQUEST_CODE_SESSION = 1006
    const val REQUEST_CODE_EMAIL = 1007
    const val REQUEST_CODE_COMPOSE_POST = 1008
    const val REQUEST_CODE_COMPOSE_COMMENT = 1009
    const val REQUEST_CODE_CHOOSE_RECIPIENT = 1010
    const val REQUEST_CODE_CHOOSE_ORG = 1011
    const val REQUEST_CODE_SHARE = 1012
    const val REQUEST_CODE_ATTACHMENT = 1013
    const val REQUEST_CODE_FILE_CHOOSER = 1014

    // Permissions requests
    const val REQUEST_CODE_PERMISSION_LOCATION = 201
    /**
     * The values 201 and 202 lie outside the 1001–1014 range, so permission results and activity
     * results never share a code.
     */
    const val REQUEST_CODE_PERMISSION_EXTERNAL_STORAGE = 202

    // Leaderboard ranking metrics
    const val LEADERBOARD_RANKING_METRIC_MOST_LIKED = "Most Liked"
    /**
     * These metric names contain spaces and mixed case, so they must match exactly, spaces
     * included.
     */
    const val LEADERBOARD_RANKING_METRIC_MOST_SELECTED = "Most Selected"
    const val LEADERBOARD_RANKING_METRIC_TOP_CONTRIBUTOR = "Top Contributor"
    const val LEADERBOARD_RANKING_METRIC_MOST_DISCUSSED = "Most Discussed"

    // Leaderboard item types
    const val LEADERBOARD_ITEM_TYPE_CONTRIBUTOR = "Contributor"
    /**
     * "Session" and "Exhibitor" are the same strings as RELATED_ITEM_TYPE_SESSION and
     * RELATED_ITEM_TYPE_EXHIBITOR, and "Contributor" is the same as CONTENT_TYPE_CONTRIBUTOR.
     * Comparing values cannot tell these groups apart.
     */
    const val LEADERBOARD_ITEM_TYPE_SESSION = "Session"
    const val LEADERBOARD_ITEM_TYPE_EXHIBITOR = "Exhibitor"

    // Content types
    const val CONTENT_TYPE_URL = "URL"
    /**
     * "URL" is also the value of ADDITIONAL_INFORMATION_TYPE_URL and of the INTENT_EXTRA_URL key.
     */
    const val CONTENT_TYPE_HTML = "HTML"
    const val CONTENT_TYPE_CONTRIBUTOR = "Contributor"
    const val CONTENT_TYPE_FEED_ITEM = "FeedItem"
    const val CONTENT_TYPE_TIMELINE_POST = "TimelinePost"
    const val CONTENT_TYPE_TIMELINE_COMMENT = "TimelineComment"

    // AdditionalInformation item types
    const val ADDITIONAL_INFORMATION_TYPE_URL = "URL"
    /**
     * Each of the three type values is written entirely in capitals.
     */
    const val ADDITIONAL_INFORMATION_TYPE_RSS = "RSS"
    const val ADDITIONAL_INFORMATION_TYPE_WYSIWYG = "WYSIWYG"

    // Theme styles
    const val THEME_STYLE_CLASSIC = "classic"
    /**
     * Theme style names are all lowercase, unlike most other groups in this object.
     */
    const val THEME_STYLE_SCALLOPED = "scalloped"
    const val THEME_STYLE_GEOMETRIC = "geometric"
    const val THEME_STYLE_RIBBONS = "ribbons"

    // Directory types
    const val DIRECTORY_TYPE_CONVERSATIONS = "Conversations"

    // Special item ID for Directory conversations tab
    const val DIRECTORY_CONVERSATIONS = "__ID_CONVERSATIONS"

    // Special item ID for Timeline fragment
    const val TIMELINE_OLD_CONTENT = "__ID_OLD_CONTENT"

    // Special item ID for load more placeholders
    const val LOAD_MORE_STR = "__ID_LOAD_MORE"

    // Bologna content types
    const val BOLOGNA_CONTENT_TYPE_CUSTOM = "custom"
    /**
     * Both content type values are lowercase, like the Bologna menu item types further down.
     */
    const val BOLOGNA_CONTENT_TYPE_RESOURCE = "resource"

    // Floorplan map types
    const val MAP_TYPE_DYNAMIC = "Dynamic"
    /**
     * "PDF" is in capitals while "Dynamic" and "Image" are capitalized words; exact comparison
     * must keep each spelling.
     */
    const val MAP_TYPE_IMAGE = "Image"
    const val MAP_TYPE_PDF = "PDF"

    // Interest levels
    const val INTEREST_LEVEL_CUSTOM_DEFAULT = 0
    /**
     * In all three interest level groups, 0 is the default and 1 means selected. Only exhibitors
     * have a third level.
     */
    const val INTEREST_LEVEL_CUSTOM_SELECTED = 1
    /**
     * The exhibitor values reuse 0 and 1 from the custom group, so a level number does not say
     * which kind of item it came from.
     */
    const val INTEREST_LEVEL_EXHIBITOR_DEFAULT = 0
    const val INTEREST_LEVEL_EXHIBITOR_SELECTED = 1
    /**
     * VISITED = 2 is the highest level in any group. Code that treats levels as only 0 or 1 will
     * not cover exhibitors.
     */
    const val INTEREST_LEVEL_EXHIBITOR_VISITED = 2
    const val INTEREST_LEVEL_SCHEDULE_DEFAULT = 0
    const val INTEREST_LEVEL_SCHEDULE_SELECTED = 1

    // Ad sizes
    const val AD_SIZE_BANNER = "banner"
    /**
     * Ad size values are lowercase.
     */
    const val AD_SIZE_LEADERBOARD = "leaderboard"

    // Fragments
    const val FRAGMENT_DASHBOARD = "DashboardFragment"
    /**
     * Every fragment value below ends in "Fragment", and no two values are the same, so each can
     * serve as a distinct lookup string.
     */
    const val FRAGMENT_ACCESS_DENIED = "AccessDeniedFragment"
    const val FRAGMENT_TWITTER = "TwitterFragment"
    const val FRAGMENT_TIMELINE = "TimelineFragment"
    const val FRAGMENT_MAPS = "MapsFragment"
    const val FRAGMENT_CUSTOM_LIST = "CustomListFragment"
    const val FRAGMENT_CUSTOM_LIST_DETAIL = "CustomListDetailFragment"
    const val FRAGMENT_SCHEDULE = "ScheduleFragment"
    const val FRAGMENT_SESSION_DETAIL = "SessionDetailFragment"
    const val FRAGMENT_SESSION_PICKER = "SessionPickerFragment"
    const val FRAGMENT_RESOURCES = "SessionResourcesFragment"
    const val FRAGMENT_APPOINTMENT_DETAIL = "AppointmentDetailFragment"
    const val FRAGMENT_EVENTS = "EventsFragment"
    const val FRAGMENT_EVENT_DETAIL = "EventDetailFragment"
    const val FRAGMENT_INFO = "EventInfoDetailFragment"
    const val FRAGMENT_ALERTS = "AlertsFragment"
    const val FRAGMENT_ALERT_DETAIL = "AlertDetailFragment"
    const val FRAGMENT_TENANT_ALERTS = "OrgAlertsFragment"
    const val FRAGMENT_TENANT_ALERT_DETAIL = "OrgAlertDetailFragment"
    const val FRAGMENT_EXHIBITOR_DETAIL = "ExhibitorDetailFragment"
    const val FRAGMENT_EXHIBITORS = "ExhibitorsFragment"
    const val FRAGMENT_SPEAKER_DETAIL = "SpeakerDetailFragment"
    const val FRAGMENT_SPEAKERS = "SpeakersFragment"
    const val FRAGMENT_DIRECTORY = "DirectoryFragment"
    const val FRAGMENT_LEADERBOARD = "LeaderboardFragment"
    const val FRAGMENT_ABOUT_THIS_APP = "AboutThisAppFragment"
    const val FRAGMENT_SETTINGS = "SettingsFragment"
    const val FRAGMENT_CONVERSATIONS = "ConversationsFragment"
    const val FRAGMENT_TIMELINE_COMMENT_COMPOSE = "TimelineCommentComposeFragment"
    const val FRAGMENT_CONVERSATION_DETAIL = "ConversationDetailFragment"
    const val FRAGMENT_SOCIAL_LIKES = "SocialLikesFragment"
    const val FRAGMENT_TIMELINE_POST_DETAIL = "TimelinePostDetailFragment"
    const val FRAGMENT_TIMELINE_POST_COMPOSE = "TimelinePostComposeFragment"
    const val FRAGMENT_COMMUNITY = "CommunityFragment"
    const val FRAGMENT_WEBVIEW = "WebViewFragment"
    const val FRAGMENT_MY_ORGANIZATIONS = "MyOrgsFragment"
    const val FRAGMENT_SOCIAL_PROFILE = "SocialProfileFragment"
    /**
     * Several values differ from their constant names, for example "HLProfileFragment" here,
     * "SessionResourcesFragment" for FRAGMENT_RESOURCES and "OrgAlertsFragment" for
     * FRAGMENT_TENANT_ALERTS. A lookup by string must use the value, not the name.
     */
    const val FRAGMENT_HIGHER_LOGIC_PROFILE = "HLProfileFragment"
    const val FRAGMENT_CUSTOM = "CustomFragment"
    const val FRAGMENT_ORG_SHORTCUT_INFO = "OrgShortcutInfoFragment"
    const val FRAGMENT_FEED = "FeedFragment"
    const val FRAGMENT_FEED_ITEM_DETAIL = "FeedItemDetailFragment"
    const val FRAGMENT_HELP = "HelpFragment"
    const val FRAGMENT_HELP_APP_TIPS = "AppTipsFragment"
    const val FRAGMENT_WIDGET_INFO = "WidgetInfoFragment"

    // Custom list fields
    const val CUSTOM_FIELD_ABOUT_CONTENT = "AboutContent"
    /**
     * "Name" is also the value of INTENT_EXTRA_NAME, and "Date" is also CUSTOM_DATE_STYLE_DATE.
     * Field keys share spellings with other groups.
     */
    const val CUSTOM_FIELD_CUSTOM1 = "Custom1"
    const val CUSTOM_FIELD_CUSTOM2 = "Custom2"
    /**
     * This field key "Date" is the same string as the date style value "Date" below.
     */
    const val CUSTOM_FIELD_DATE = "Date"
    const val CUSTOM_FIELD_EMAIL = "Email"
    const val CUSTOM_FIELD_LOGO_IMAGE = "LogoImage"
    const val CUSTOM_FIELD_NAME = "Name"
    const val CUSTOM_FIELD_PHONE = "Phone"
    const val CUSTOM_FIELD_PHOTO_IMAGE = "PhotoImage"
    const val CUSTOM_FIELD_WEBSITE_URL = "WebsiteUrl"
    const val CUSTOM_FIELD_SORTING = "Sorting"
    /**
     * The custom list tabs again use 0 and 1, overlapping the events and directory tab values.
     */
    const val CUSTOM_TAB_ALL = 0
    const val CUSTOM_TAB_SELECTED = 1

    // Custom date styles
    const val CUSTOM_DATE_STYLE_NONE = "None"
    /**
     * These four strings line up with the DateStyle entries NONE, DATE, DATETIME and SPAN. Enum
     * valueOf is case-sensitive, so valueOf("DateTime") throws, while
     * valueOf("DateTime".uppercase()) returns DATETIME; the same holds for "None", "Date" and
     * "Span".
     */
    const val CUSTOM_DATE_STYLE_DATE = "Date"
    const val CUSTOM_DATE_STYLE_DATETIME = "DateTime"
    const val CUSTOM_DATE_STYLE_SPAN = "Span"

    // Dashboard items
    const val DASHBOARD_ITEM_UNDEFINED = 0
    /**
     * Dashboard item values run from 0 (UNDEFINED) to 6 with no gaps. A new kind should use 7 so
     * that no existing value changes.
     */
    const val DASHBOARD_ITEM_PROMOTED_POST = 1
    const val DASHBOARD_ITEM_AGENDA = 2
    const val DASHBOARD_ITEM_CONVERSATIONS = 3
    const val DASHBOARD_ITEM_LATEST_TWEET = 4
    const val DASHBOARD_ITEM_TIMELINE_POST = 5
    const val DASHBOARD_ITEM_HIGHLIGHTS = 6

    /**
     * "Conversations" here is the same string as DIRECTORY_TYPE_CONVERSATIONS and
     * DASHBOARD_WIDGET_ITEM_CONVERSATIONS.
     */
    const val DASHBOARD_WIDGET_ITEM_ANNOUNCEMENTS = "Announcements"
    const val DASHBOARD_WIDGET_ITEM_EVENTS = "Events"
    const val DASHBOARD_WIDGET_ITEM_CONVERSATIONS = "Conversations"

    // Menu item identifiers
    const val MENU_ITEM_DASHBOARD = "screen://dashboard"
    const val MENU_ITEM_ANNOUNCEMENTS = "screen://announcements"
    const val MENU_ITEM_ABOUT = "screen://about"
    const val MENU_ITEM_SPEAKERS = "screen://speakers"
    const val MENU_ITEM_MAPS = "screen://maps"
    const val MENU_ITEM_COMMUNITY = "screen://community"
    const val MENU_ITEM_TIMELINE = "screen://timeline"
    const val MENU_ITEM_DIRECTORY = "screen://directory"
    const val MENU_ITEM_HELP = "screen://help"
    const val MENU_ITEM_TWITTER = "screen://twitter"
    const val MENU_ITEM_CONVERSATIONS = "screen://conversations"
    const val MENU_ITEM_SCHEDULE = "screen://schedule"
    const val MENU_ITEM_EXHIBITORS = "screen://exhibitors"
    const val MENU_ITEM_TOP_CONTRIBUTOR = "screen://top-contributor"
    const val MENU_ITEM_EVENTS = "screen://events"
    const val MENU_ITEM_EVENT_DETAILS = "screen://event-details"
    const val MENU_ITEM_EVENT_INFO_ITEM = "screen://info/"
    const val MENU_ITEM_FEED_INFO_ITEM = "screen://feed.info/"
    const val MENU_ITEM_MY_ORGANIZATIONS = "screen://my-organizations"
    const val MENU_ITEM_ORG_SHORTCUT = "screen://org-shortcut"
    const val MENU_ITEM_CUSTOM_LIST = "screen://custom-list"
    const val MENU_ITEM_DASHBOARD_WIDGET = "screen://widget-dashboard"

    // Notification IDs
    const val NOTIFICATION_ID_UPCOMING = 999998
    /**
     * The four notification ids run from 999996 to 999999 with no repeats. Android identifies a
     * posted notification by its tag and id together, so each id here stays separate from the
     * others.
     */
    const val NOTIFICATION_ID_MESSAGES = 999997
    const val NOTIFICATION_ID_ORG_ALERTS = 999996
    const val NOTIFICATION_ID_EVENT_ALERTS = 999999

    // Notification tags
    const val NOTIFICATION_TAG_PRIVATE_MESSAGE_EVENT = "E=[eventId]/S=[senderId]"
    /**
     * The bracketed tokens are placeholders inside the tag text. Replacing [orgId] with 12 and
     * [senderId] with 34 gives "O=12/S=34". The E=, O= and bare S= forms never produce the same
     * tag for the same sender.
     */
    const val NOTIFICATION_TAG_PRIVATE_MESSAGE_ORG = "O=[orgId]/S=[senderId]"
    const val NOTIFICATION_TAG_PRIVATE_MESSAGE_GLOBAL = "S=[senderId]"

    // Push notification types
    const val NOTIFICATION_TYPE_INVALIDATE_SESSION = "invalidateSession"
    /**
     * The push types are camelCase or lowercase words and must match the incoming type exactly.
     */
    const val NOTIFICATION_TYPE_EVENT_ANNOUNCEMENT = "announcement"
    const val NOTIFICATION_TYPE_PRIVATE_MESSAGE = "privateMessage"

    // Organization shortcut ID prefixes
    const val ORG_PINNED_SHORTCUT_PREFIX = "ps-"
    /**
     * Both prefixes are three characters long and differ, so the first three characters of a
     * shortcut id tell pinned from dynamic; "ps-" followed by an id marks a pinned one.
     */
    const val ORG_DYNAMIC_SHORTCUT_PREFIX = "ds-"

    // Organization identity link methods
    const val ORG_IDENTITY_LINK_METHOD_AUTH = "Authentication"
    /**
     * The two link methods are distinct capitalized strings, so an exact comparison picks between
     * them.
     */
    const val ORG_IDENTITY_LINK_METHOD_EMAIL = "EmailLookup"

    // External identity providers
    const val EXTERNAL_IDENTITY_AUTH_FACEBOOK = "Facebook"
    /**
     * Provider names keep their mixed capitals, as in "HigherLogic" and "LinkedIn".
     */
    const val EXTERNAL_IDENTITY_AUTH_HIGHERLOGIC = "HigherLogic"
    const val EXTERNAL_IDENTITY_AUTH_LINKEDIN = "LinkedIn"
    const val EXTERNAL_IDENTITY_AUTH_TWITTER = "Twitter"

    // Contact search types
    const val CONTACT_SEARCH_TYPE_DIRECTORY = "Directory"
    /**
     * "Messaging" is also the value of LOGIN_MESSAGE_MESSAGING.
     */
    const val CONTACT_SEARCH_TYPE_MESSAGING = "Messaging"

    // Job IDs
    const val JOB_ID_PERIODIC_UPDATE = 876748

    // Crashlytics custom keys
    const val CRASHLYTICS_CUSTOM_KEY_ORGID = "organizationId"
    /**
     * Crashlytics stores custom keys by name, so setting "eventId" again replaces the earlier
     * value instead of adding a second one.
     */
    const val CRASHLYTICS_CUSTOM_KEY_EVENTID = "eventId"

    /**
     * ORIGIN_X and ORIGIN_Y are a matching pair of keys whose values differ only in the last
     * letter.
     */
    const val ORIGIN_X = "OriginX"
    const val ORIGIN_Y = "OriginY"

    /**
     * The exclamation marks at both ends make this marker text unlike the other values here.
     */
    const val INVALIDATED = "!INVALIDATED!"

    // Suffix appended to the application ID for the FileProvider authority
    const val FILE_PROVIDER_SUFFIX = ".fileprovider"

    // Login prompt messages
    const val LOGIN_MESSAGE_NONE = "none"
    /**
     * "TimelinePost" for LOGIN_MESSAGE_TIMELINE_COMPOSE below is the same string as
     * CONTENT_TYPE_TIMELINE_POST, even though the constant names differ.
     */
    const val LOGIN_MESSAGE_MESSAGING = "Messaging"
    const val LOGIN_MESSAGE_LIKE_OR_COMMENT = "LikeOrComment"
    const val LOGIN_MESSAGE_TIMELINE_COMPOSE = "TimelinePost"
    const val LOGIN_MESSAGE_ONE_TIME_UPGRADE = "OneTimeUpgrade"
    const val LOGIN_MESSAGE_RESTRICTED_EVENT = "RestrictedEvent"
    const val LOGIN_MESSAGE_REPORT = "ReportContent"

    // System message keys
    const val SYSTEM_MESSAGE_ES2_PROTECTED_EVENTS_PROMPT =
        "ES2ProtectedEventsPrompt"
    /**
     * This one is named with REASON_ but sits with the system message keys; its value is
     * "LoginRequired".
     */
    const val REASON_LOGINREQUIRED = "LoginRequired"

    // Access control states
    const val ACCESS_CONTROL_HIDDEN = "Hidden"
    /**
     * The three access states are distinct capitalized words compared by exact match.
     */
    const val ACCESS_CONTROL_LOCKED = "Locked"
    const val ACCESS_CONTROL_VISIBLE = "Visible"

    // Session relationship
    const val SESSION_RELATIONSHIP_STANDALONE = "Standalone"
    /**
     * The three relationship values are distinct, so a session's relationship resolves to exactly
     * one of them.
     */
    const val SESSION_RELATIONSHIP_PARENT = "Parent"
    const val SESSION_RELATIONSHIP_CHILD = "Child"

    // Sorting options
    const val SORT_BY_NAME = "SortByName"
    /**
     * Every sort option value starts with "SortBy", so the prefix alone does not identify which
     * option is meant.
     */
    const val SORT_BY_FAMILY_NAME = "SortByFamilyName"
    const val SORT_BY_GIVEN_NAME = "SortByGivenName"
    const val SORT_BY_ORGANIZATION = "SortByOrganization"
    const val SORT_BY_BOOTH = "SortByBooth"

    // Directory item types
    const val DIRECTORY_ITEM_TYPE_PROFILE = "Profile"
    /**
     * The directory item types are two distinct capitalized strings.
     */
    const val DIRECTORY_ITEM_TYPE_ROSTER = "Roster"

    // Dialog tags
    const val DIALOG_ALERT = "AlertDialogFragment"
    /**
     * The dialog tag values all end in "DialogFragment" and no two are the same.
     */
    const val DIALOG_DATEPICKER = "DatePickerDialogFragment"
    const val DIALOG_ERROR = "ErrorDialogFragment"
    const val DIALOG_LOADING = "LoadingDialogFragment"
    const val DIALOG_LOGINPROMPT = "LoginPromptDialogFragment"
    const val DIALOG_TIMEPICKER = "TimePickerDialogFragment"
    const val DIALOG_YESNO = "YesNoDialogFragment"

    // Related items
    const val RELATED_ITEM_TYPE_SESSION = "Session"
    const val RELATED_ITEM_TYPE_SPEAKER = "Speaker"
    const val RELATED_ITEM_TYPE_EXHIBITOR = "Exhibitor"
    /**
     * Some values differ from their constant names: RESOURCE is stored as "Handout" and
     * CUSTOM_LIST_ITEM as "Custom".
     */
    const val RELATED_ITEM_TYPE_RESOURCE = "Handout"
    const val RELATED_ITEM_TYPE_CUSTOM_LIST_ITEM = "Custom"

    // Widget types
    const val WIDGET_TYPE_DASHBOARD = "Dashboard"

    // Context an item belongs to
    enum class ESContext {
        /**
         * This enum has exactly two entries. Their ordinals are EVENT = 0 and ORGANIZATION = 1, so
         * reordering them changes any stored ordinal.
         */
        EVENT, ORGANIZATION
    }

    // Date styles
    enum class DateStyle { NONE, DATE, DATETIME, SPAN }

    // Fatal error codes
    const val FATAL_ERROR_UNSUPPORTED_TLS_VERSION = "FatalErrorTLSUnsupported"

    // Bologna menu item types
    const val BOLOGNA_MENU_ITEM_TYPE_FEED = "feed"
    /**
     * The five Bologna menu types are short lowercase words, and comparisons against them are
     * case-sensitive.
     */
    const val BOLOGNA_MENU_ITEM_TYPE_HTML = "html"
    const val BOLOGNA_MENU_ITEM_TYPE_LIST = "list"
    const val BOLOGNA_MENU_ITEM_TYPE_STOCK = "stock"
    const val BOLOGNA_MENU_ITEM_TYPE_URL = "url"
}
