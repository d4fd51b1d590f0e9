/*
 * Represents an encryption outcome as either a JWE string with its metadata or an error message;
 * the factories return the sealed trait type.
 */
package best.agently.sdk.types

/**
 * Encryption result
 */
sealed trait EncryptionResult

object EncryptionResult {
  case class Success(jwe: String, metadata: EncryptionMetadata) extends EncryptionResult
  case class Failure(error: String) extends EncryptionResult

  def success(jwe: String, metadata: EncryptionMetadata): EncryptionResult =
    Success(jwe, metadata)

  def failure(error: String): EncryptionResult =
    Failure(error)
}
