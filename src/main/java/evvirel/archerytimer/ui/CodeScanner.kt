package evvirel.archerytimer.ui

/** Scans a pairing link's code with a camera, where the platform has one. */
interface CodeScanner
