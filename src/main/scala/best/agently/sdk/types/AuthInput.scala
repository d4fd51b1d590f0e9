package best.agently.sdk.types

/**
 * Authentication input payload
 *
 * @param context User context information
 * @param tokens Sequence of Agently tokens
 * @param linkCode Link code
 */
case class AuthInput(
  context: Context,
  tokens: Seq[AgentlyToken],
  linkCode: String
)
