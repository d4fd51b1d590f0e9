package best.agently.sdk.utils

import best.agently.sdk.errors.ConfigurationError
import best.agently.sdk.types.AuthConfig

/**
 * Checks an AuthConfig before any key is read
 */
object ConfigValidator {

  /**
   * Validates the agent id and the kind of each PEM key
   * @param config the SDK configuration
   * @throws ConfigurationError naming the first field that is invalid
   */
  def validateAuthConfig(config: AuthConfig): Unit = {
    if (config.agentId == null || config.agentId.trim.isEmpty) {
      throw ConfigurationError("agentId is required")
    }
    // expirationTime is not checked here: a bad value fails at signing.
    requireKey("signingPrivateKey", config.signingPrivateKey, PemType.Private)
    requireKey("signingPublicKey", config.signingPublicKey, PemType.Public)
    requireKey("agentlyPublicKey", config.agentlyPublicKey, PemType.Public)
  }

  private def requireKey(field: String, pem: String, expected: PemType): Unit = {
    if (pem == null || !KeyHelpers.validatePemFormat(pem) || KeyHelpers.extractPemType(pem) != expected) {
      throw ConfigurationError(s"$field must be a PEM ${expected.toString.toLowerCase} key")
    }
  }
}
