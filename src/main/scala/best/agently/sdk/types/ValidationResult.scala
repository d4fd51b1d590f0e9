package best.agently.sdk.types

/**
 * Validation result for multiple tokens
 */
case class ValidationResult(
  valid: Boolean,
  results: Seq[TokenValidationResult],
  errors: Seq[String]
)
