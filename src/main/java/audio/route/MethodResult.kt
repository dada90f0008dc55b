package audio.route

/** The outcome of a method call from Dart: whether it worked, and the message sent back. */
class MethodResult(val result: Boolean, val message: String)
