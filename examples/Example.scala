/*
 * Builds an AgentlyAuth from the PEM files in stubs/keys, prints the validation and expiry split
 * of one live and one expired token, then runs the full user authentication against the given base
 * URL and blocks for its result.
 */
package examples

import best.agently.sdk._
import java.nio.file.{Files, Paths}
import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

/** Runs the SDK against the auth service stand-in started with stubs.AuthServiceStub. */
object Example {
  private def key(name: String): String = new String(Files.readAllBytes(Paths.get(s"stubs/keys/$name.pem")), "UTF-8")

  def main(args: Array[String]): Unit = {
    // With no argument the URL uses port 8089, the port AuthServiceStub.main listens on when it is
    // started without one.
    val auth = AgentlyAuth(AuthConfig(key("agent-private"), key("agent-public"), key("agently-public"), "example-agent",
      apiBaseUrl = args.headOption.getOrElse("http://localhost:8089")))

    // Token exp values are in epoch seconds, so the live token ends in one hour and the other
    // ended 60 seconds ago.
    val now = System.currentTimeMillis() / 1000
    val live = AgentlyToken("api", "live-secret", now + 3600, TokenLocation.Header, "Bearer {token}")
    val expired = AgentlyToken("session", "old-secret", now - 60, TokenLocation.Cookie, "{token}")
    println(validateTokens(Seq(live, expired), TokenValidationOptions()))
    println(filterExpiredTokens(Seq(live, expired), 0L))

    println(Await.result(auth.authenticateUser(AuthInputWithoutLinkCode(Context("user-42"), Seq(live))), 30.seconds))
  }
}
