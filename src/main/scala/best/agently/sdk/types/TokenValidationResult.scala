package best.agently.sdk.types

/**
 * Token validation result for individual token
 */
case class TokenValidationResult(
  valid: Boolean,
  expired: Option[Boolean] = None,
  error: Option[String] = None,
  remainingTime: Option[Long] = None
)
