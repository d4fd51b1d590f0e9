package best.agently.sdk.types

/**
 * Metadata for encryption operations
 */
case class EncryptionMetadata(
  jti: Option[String] = None,
  timestamp: Option[Long] = None
)
