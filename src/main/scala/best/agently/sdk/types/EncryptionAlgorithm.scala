/*
 * Four RSA-OAEP key management choices; under the default config the tests expect RSA-OAEP-256 in
 * the outer JWE header.
 */
package best.agently.sdk.types

/**
 * JWE key management algorithm
 */
sealed trait EncryptionAlgorithm

object EncryptionAlgorithm {
  case object RSA_OAEP extends EncryptionAlgorithm
  case object RSA_OAEP_256 extends EncryptionAlgorithm
  case object RSA_OAEP_384 extends EncryptionAlgorithm
  case object RSA_OAEP_512 extends EncryptionAlgorithm
}
