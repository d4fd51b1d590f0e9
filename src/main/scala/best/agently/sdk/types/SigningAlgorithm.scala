/*
 * Six JWS signing choices, three RSA and three ECDSA; the tests expect RS256 by default and ES256
 * with a P-256 key.
 */
package best.agently.sdk.types

/**
 * JWS signing algorithm
 */
sealed trait SigningAlgorithm

object SigningAlgorithm {
  case object RS256 extends SigningAlgorithm
  case object RS384 extends SigningAlgorithm
  case object RS512 extends SigningAlgorithm
  case object ES256 extends SigningAlgorithm
  case object ES384 extends SigningAlgorithm
  case object ES512 extends SigningAlgorithm
}
