package best.agently.sdk.types

/**
 * Where a token is sent: in a header or in a cookie
 */
sealed trait TokenLocation

object TokenLocation {
  case object Header extends TokenLocation
  case object Cookie extends TokenLocation
}
