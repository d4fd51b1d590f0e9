package best.agently.sdk.types

/**
 * Token validation options
 *
 * @param clockTolerance Maximum clock skew (default: 0)
 * @param checkExpiration Whether to validate expiration (default: true)
 */
case class TokenValidationOptions(
  clockTolerance: Long = 0,
  checkExpiration: Boolean = true
)
