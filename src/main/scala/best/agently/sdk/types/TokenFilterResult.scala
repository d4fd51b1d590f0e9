package best.agently.sdk.types

/**
 * Token filter result, split into valid and expired tokens
 */
case class TokenFilterResult(
  valid: Seq[AgentlyToken],
  expired: Seq[AgentlyToken]
)
