package best.agently.sdk.types

/**
 * Token expiration warning result
 */
case class ExpiringSoonResult(
  expiringSoon: Boolean,
  tokens: Seq[AgentlyToken],
  earliestExpiry: Option[Long]
)
