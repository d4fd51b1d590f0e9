package best.agently.sdk.errors

/** Base error of the SDK, carrying a machine-readable code and optional details. */
sealed abstract class AgentlyError(message: String, val code: String, val details: Option[Any] = None)
    extends Exception(message) {
  /**
   * Returns only the constructor text, without the code or details, so getMessage always matches
   * the subclass's message field; callers read the code from the code field.
   */
  override def getMessage: String = message
}

/** Raised when encrypting or decrypting fails. */
case class EncryptionError(message: String, override val details: Option[Any] = None)
    extends AgentlyError(message, "ENCRYPTION_ERROR", details)

/** Raised when input does not pass validation. */
case class ValidationError(message: String, override val details: Option[Any] = None)
    extends AgentlyError(message, "VALIDATION_ERROR", details)

/** Raised when the SDK is configured incorrectly. */
case class ConfigurationError(message: String, override val details: Option[Any] = None)
    extends AgentlyError(message, "CONFIGURATION_ERROR", details)

/** Raised when a token is no longer valid. */
case class TokenExpiredError(message: String, override val details: Option[Any] = None)
    extends AgentlyError(message, "TOKEN_EXPIRED", details)
