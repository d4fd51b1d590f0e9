package best.agently.sdk.types

/**
 * SDK configuration for authentication
 *
 * @param signingPrivateKey Application's private key for signing tokens
 * @param signingPublicKey Application's public key for signing verification
 * @param agentlyPublicKey Agently's public key for encryption
 * @param agentId Agent identifier
 * @param expirationTime Expiration time for auth tokens (default: 5m)
 * @param signingAlgorithm JWS signing algorithm (default: RS256)
 * @param encryptionAlgorithm JWE key management algorithm (default: RSA-OAEP-256)
 * @param contentEncryptionAlgorithm JWE content encryption algorithm (default: A256GCM)
 * @param apiBaseUrl Base URL of the auth service (default: https://api.auth-service.example)
 */
case class AuthConfig(
  signingPrivateKey: String,
  signingPublicKey: String,
  agentlyPublicKey: String,
  agentId: String,
  expirationTime: String = "5m",
  signingAlgorithm: SigningAlgorithm = SigningAlgorithm.RS256,
  encryptionAlgorithm: EncryptionAlgorithm = EncryptionAlgorithm.RSA_OAEP_256,
  contentEncryptionAlgorithm: ContentEncryptionAlgorithm = ContentEncryptionAlgorithm.A256GCM,
  apiBaseUrl: String = "https://api.auth-service.example"
)
