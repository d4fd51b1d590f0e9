package best.agently.sdk.types

/**
 * Authentication token payload
 *
 * @param context User context information
 * @param tokens Sequence of Agently tokens
 * @param linkCode Link code
 * @param jti JWT ID
 * @param iss Optional issuer
 * @param aud Optional audience
 */
case class AuthPayload(
  context: Context,
  tokens: Seq[AgentlyToken],
  linkCode: String,
  jti: String,
  iss: Option[String] = None,
  aud: Option[String] = None
)
