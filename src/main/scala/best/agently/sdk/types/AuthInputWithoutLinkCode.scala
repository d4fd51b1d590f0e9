package best.agently.sdk.types

/**
 * Authentication input payload, before a link code is obtained
 *
 * @param context User context information
 * @param tokens Sequence of Agently tokens
 */
case class AuthInputWithoutLinkCode(
  context: Context,
  tokens: Seq[AgentlyToken]
)
