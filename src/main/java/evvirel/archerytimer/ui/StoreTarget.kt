package evvirel.archerytimer.ui

/** What a store page can be opened for. */
enum class StoreTarget { app }
