package best.agently.sdk.utils

import best.agently.sdk.errors.TokenExpiredError
import best.agently.sdk.types.{AgentlyToken, ExpiringSoonResult, TokenFilterResult, TokenValidationOptions, TokenValidationResult, ValidationResult}

/**
 * Utility functions for token validation and expiry checking
 */
object TokenValidator {

  /**
   * Checks if a single token is valid and not expired
   * @param token the Agently token to validate
   * @param options validation options including clock tolerance
   * @return TokenValidationResult with validation details
   */
  def validateToken(token: AgentlyToken, options: TokenValidationOptions = TokenValidationOptions()): TokenValidationResult = {
    // Validate token structure first
    if (token.name == null || token.name.trim.isEmpty || token.value == null || token.value.trim.isEmpty) {
      return TokenValidationResult(
        valid = false,
        error = Some("Token missing required fields (name or value)")
      )
    }

    // Validate token format contains placeholder
    if (!token.format.contains("{token}")) {
      return TokenValidationResult(
        valid = false,
        error = Some(s"Token format must contain '{token}' placeholder. Current format: '${token.format}'")
      )
    }

    // Check expiration if enabled
    if (options.checkExpiration) {
      // Whole seconds since the epoch, so token.exp is compared as epoch seconds.
      val now = System.currentTimeMillis() / 1000
      // Tolerance extends validity past exp. With exp=1000 and tolerance 30, the token is accepted
      // up to and including now=1030.
      val expiryWithTolerance = token.exp + options.clockTolerance

      if (now > expiryWithTolerance) {
        // Measured from exp itself, not from exp plus tolerance.
        val expiredSince = now - token.exp
        TokenValidationResult(
          valid = false,
          expired = Some(true),
          error = Some(s"Token expired $expiredSince seconds ago"),
          remainingTime = Some(token.exp - now)
        )
      } else {
        // Inside the tolerance window this is negative but the token still counts as valid. For
        // example, exp=1000, tolerance 30 and now 1020 give -20.
        val remainingTime = token.exp - now
        TokenValidationResult(
          valid = true,
          expired = Some(false),
          remainingTime = Some(remainingTime)
        )
      }
    } else {
      // Only validate structure, skip expiration check
      TokenValidationResult(valid = true)
    }
  }

  /**
   * Validates each token of a list and collects the errors
   * @param tokens tokens to validate
   * @param options validation options including clock tolerance
   * @return ValidationResult with validation details
   */
  def validateTokens(tokens: Seq[AgentlyToken], options: TokenValidationOptions = TokenValidationOptions()): ValidationResult = {
    val results = tokens.zipWithIndex.map { case (token, index) =>
      val result = validateToken(token, options)
      (result, index, token)
    }

    val validationResults = results.map(_._1)
    val errors = results.collect {
      case (result, index, token) if !result.valid =>
        // The index is the token's zero-based position in the input sequence.
        s"Token $index (${token.name}): ${result.error.getOrElse("Unknown error")}"
    }

    ValidationResult(
      valid = errors.isEmpty,
      results = validationResults,
      errors = errors
    )
  }

  /**
   * Filters a list of tokens to only include valid tokens (not expired)
   * @param tokens tokens to filter
   * @param clockTolerance tolerance in seconds for clock skew (default: 0)
   * @return TokenFilterResult with filtered tokens and expired token information
   */
  def filterExpiredTokens(tokens: Seq[AgentlyToken], clockTolerance: Long = 0): TokenFilterResult = {
    val now = System.currentTimeMillis() / 1000

    val (valid, expired) = tokens.partition { token =>
      // Same inclusive boundary as validateToken, so both agree on which tokens have expired.
      now <= (token.exp + clockTolerance)
    }

    TokenFilterResult(valid, expired)
  }

  /**
   * Gets the next token that will expire (the earliest expiring token)
   * @param tokens tokens to check
   * @return the token that expires next, or None if no tokens provided
   */
  def getTokenExpiringNext(tokens: Seq[AgentlyToken]): Option[AgentlyToken] = {
    // Guard needed because minBy throws on an empty sequence.
    if (tokens.isEmpty) {
      None
    } else {
      // On equal exp values, the earliest in input order wins.
      Some(tokens.minBy(_.exp))
    }
  }

  /**
   * Checks if any tokens are about to expire within a given time threshold
   * @param tokens tokens to check
   * @param thresholdSeconds time threshold in seconds (default: 300 = 5 minutes)
   * @return object with boolean result and tokens expiring soon
   */
  def hasTokensExpiringSoon(tokens: Seq[AgentlyToken], thresholdSeconds: Long = 300): ExpiringSoonResult = {
    val now = System.currentTimeMillis() / 1000

    val expiringSoonTokens = tokens.filter { token =>
      val timeUntilExpiry = token.exp - now
      // A token expiring exactly now or earlier is excluded. Only tokens still live count, with
      // the threshold inclusive.
      timeUntilExpiry > 0 && timeUntilExpiry <= thresholdSeconds
    }

    // Stays None when no token falls inside the window.
    val earliestToken = getTokenExpiringNext(expiringSoonTokens)

    ExpiringSoonResult(
      expiringSoon = expiringSoonTokens.nonEmpty,
      tokens = expiringSoonTokens,
      earliestExpiry = earliestToken.map(_.exp)
    )
  }

  /**
   * Validates token and throws detailed error if invalid
   * @param token the token to validate
   * @param options validation options
   * @throws TokenExpiredError if token is expired
   * @throws RuntimeException for other validation failures
   */
  def assertTokenValid(token: AgentlyToken, options: TokenValidationOptions = TokenValidationOptions()): Unit = {
    val result = validateToken(token, options)

    if (!result.valid) {
      // Only the expiration branch sets expired to true. Structural failures leave it None and
      // fall through to RuntimeException.
      if (result.expired.contains(true)) {
        throw TokenExpiredError(
          result.error.getOrElse("Token is expired"),
          Some(Map(
            "tokenName" -> token.name,
            "expiredAt" -> token.exp,
            "remainingTime" -> result.remainingTime.getOrElse(0L)
          ))
        )
      } else {
        throw new RuntimeException(result.error.getOrElse("Token validation failed"))
      }
    }
  }
}
