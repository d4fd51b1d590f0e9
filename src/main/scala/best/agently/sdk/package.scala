/*
 * Gathers the SDK's client factory, data types, error types and helper functions under the
 * `best.agently.sdk` package, so callers need one import instead of reaching into the `types`,
 * `errors` and `utils` subpackages. Nothing here holds state or logic of its own: each member
 * forwards to its definition elsewhere.
 */
package best.agently

/**
 * Agently Identity Authentication Client SDK
 *
 * Entry point that re-exports the SDK's main class, core types,
 * error types and utility functions.
 */

package object sdk {
  // Main SDK class
  def AgentlyAuth(config: types.AuthConfig)(implicit ec: scala.concurrent.ExecutionContext): AgentlyAuth = 
    // The implicit execution context is passed on explicitly, so the client is built with the
    // caller's context in scope.
    new AgentlyAuth(config)(ec)

  // Core types
  type AgentlyToken = types.AgentlyToken
  /**
   * Each type alias is paired with a val for its companion object, so companion members such as
   * constructors are reachable through the short name as well as the type.
   */
  val AgentlyToken = types.AgentlyToken
  
  type Context = types.Context
  val Context = types.Context
  
  type AuthInput = types.AuthInput
  val AuthInput = types.AuthInput
  
  type AuthInputWithoutLinkCode = types.AuthInputWithoutLinkCode
  val AuthInputWithoutLinkCode = types.AuthInputWithoutLinkCode
  
  type AuthConfig = types.AuthConfig
  val AuthConfig = types.AuthConfig
  
  type EncryptionResult = types.EncryptionResult
  val EncryptionResult = types.EncryptionResult
  
  type TokenValidationResult = types.TokenValidationResult
  val TokenValidationResult = types.TokenValidationResult
  
  type TokenValidationOptions = types.TokenValidationOptions
  val TokenValidationOptions = types.TokenValidationOptions
  
  type AuthResult = types.AuthResult
  val AuthResult = types.AuthResult
  
  type TokenLocation = types.TokenLocation
  val TokenLocation = types.TokenLocation

  // Error types
  type AgentlyError = errors.AgentlyError
  /**
   * Error types get type aliases only, so their companion objects must still be reached through
   * the `errors` package.
   */
  type EncryptionError = errors.EncryptionError
  type ValidationError = errors.ValidationError
  type ConfigurationError = errors.ConfigurationError
  type TokenExpiredError = errors.TokenExpiredError

  // Utility functions
  val validateToken = utils.TokenValidator.validateToken
  val validateTokens = utils.TokenValidator.validateTokens
  val filterExpiredTokens = utils.TokenValidator.filterExpiredTokens
  val getTokenExpiringNext = utils.TokenValidator.getTokenExpiringNext
  val hasTokensExpiringSoon = utils.TokenValidator.hasTokensExpiringSoon
  val assertTokenValid = utils.TokenValidator.assertTokenValid
  val validateAuthConfig = utils.ConfigValidator.validateAuthConfig
  val readPem = utils.KeyHelpers.readPem
  val validatePemFormat = utils.KeyHelpers.validatePemFormat
  val extractPemType = utils.KeyHelpers.extractPemType
}
