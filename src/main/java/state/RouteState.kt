package state

/** Per-controller route state. */
class RouteState
