package best.agently.sdk

import scala.io.Source
import scala.util.Using

/** Reads the key pairs in stubs/keys and builds tokens and configs for the tests. */
object TestKeys {
  def pem(name: String): String = Using.resource(Source.fromFile(s"stubs/keys/$name.pem"))(_.mkString)

  /** The PEM on one line, its line breaks written as the two characters `\n`, as in a setting. */
  def escaped(name: String): String = pem(name).replace("\n", "\\n")

  def config(agentId: String = "agent-1"): AuthConfig =
    AuthConfig(escaped("agent-private"), escaped("agent-public"), escaped("agently-public"), agentId)

  def token(name: String, secondsLeft: Long, location: TokenLocation = TokenLocation.Header): AgentlyToken =
    AgentlyToken(name, s"$name-value", System.currentTimeMillis() / 1000 + secondsLeft, location, "Bearer {token}")
}
