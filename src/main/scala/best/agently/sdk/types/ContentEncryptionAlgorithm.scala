/*
 * Six JWE content encryption choices as case objects of a sealed trait, three AES-GCM sizes and
 * three AES-CBC with HMAC-SHA2, so matches over them are exhaustive.
 */
package best.agently.sdk.types

/**
 * JWE content encryption algorithm
 */
sealed trait ContentEncryptionAlgorithm

object ContentEncryptionAlgorithm {
  case object A128GCM extends ContentEncryptionAlgorithm
  case object A192GCM extends ContentEncryptionAlgorithm
  case object A256GCM extends ContentEncryptionAlgorithm
  case object A128CBC_HS256 extends ContentEncryptionAlgorithm
  case object A192CBC_HS384 extends ContentEncryptionAlgorithm
  case object A256CBC_HS512 extends ContentEncryptionAlgorithm
}
