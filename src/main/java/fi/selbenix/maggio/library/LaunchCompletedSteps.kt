package fi.selbenix.maggio.library

/**
 * The launch steps in the order they complete; [value] is the launch progress once the step is done, so
 * the last step fills a progress bar whose maximum is the number of entries.
 */
enum class LaunchCompletedSteps(val value: Int) {
    SYNC_APP_CONFIG(1),
    REFRESH_ENTITLEMENTS(2),
    INIT_APP(3),
    APP_READY_TO_LAUNCH(4),
}
