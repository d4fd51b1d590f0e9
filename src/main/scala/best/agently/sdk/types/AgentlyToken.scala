package best.agently.sdk.types

/**
 * Agently token configuration
 *
 * @param name Token name
 * @param value Token value
 * @param exp Expiration time
 * @param location Token location
 * @param format Token format (must contain "{token}" placeholder)
 */
case class AgentlyToken(
  name: String,
  value: String,
  exp: Long,
  location: TokenLocation,
  format: String
) {
  // Construction throws IllegalArgumentException without "{token}", so every instance has the
  // placeholder.
  require(format.contains("{token}"), s"Token format must contain '{token}' placeholder. Current format: '$format'")
}
