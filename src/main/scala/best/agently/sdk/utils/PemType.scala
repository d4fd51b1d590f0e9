/*
 * A sealed trait with three case objects gives a closed set of PEM kinds: public, private or
 * unknown.
 */
package best.agently.sdk.utils

sealed trait PemType

object PemType {
  case object Public extends PemType
  case object Private extends PemType
  case object Unknown extends PemType
}
