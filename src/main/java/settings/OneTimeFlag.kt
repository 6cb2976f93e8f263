package settings

/**
 * Preference keys of things done or shown only once (dialogs, first sync, hints).
 */
enum class OneTimeFlag {
    CAN_ASK_PRO_USER_TO_RATE_FREE_APP,
    COUNTERS_INFO_CLICKED,
    CanShowBoxSetChildrenInconsistentCollectionNumbersDialogWhenAddingItem,
    CanShowFirstTimeAddingBoxSetInfoDialog,
    CanShowGroupWarningDialogWhenAddingItem,
    FIRST_SYNC_FINISHED,
    FIRST_SYNC_PERFORMED,
    LAST_SYNCHRONIZATION_TIMESTAMP,
    NEW_ITEM_DETAILS_SECTION_PART_OF_COLLECTION_WAS_PRESENTED_TO_USER,
    RECREATING_ACTIVITY_FROM_WELCOME_PAGE_TO_CHANGE_THEME
}
