package audio.route

/** The handler of the route request in progress, if any. */
class RouteHandler
