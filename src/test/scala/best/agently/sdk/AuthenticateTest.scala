/*
 * Drives AgentlyAuth against a local AuthServiceStub. The full flow must succeed with the user's
 * identifier and token names echoed back. An unissued link code must come back as a Failure value
 * carrying the status. A broken session init must instead fail the Future itself.
 */
package best.agently.sdk

import best.agently.sdk.TestKeys.{config, token}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import stubs.AuthServiceStub

class AuthenticateTest {
  /**
   * Port 0 picks a free port; JUnit creates a fresh instance per test, so each test gets its own
   * server, which stop shuts down afterwards.
   */
  private val service = AuthServiceStub.fromKeyFiles(0)
  private val tokens = Seq(token("api", 3600), token("sid", 3600, TokenLocation.Cookie))

  @AfterEach def stop(): Unit = service.stop()

  private def auth(baseUrl: String = service.baseUrl) = AgentlyAuth(config().copy(apiBaseUrl = baseUrl))
  private def await[T](future: Future[T]): T = Await.result(future, 30.seconds)

  @Test def authenticateUserRunsSessionLinkCodeAndAuthentication(): Unit = {
    await(auth().authenticateUser(AuthInputWithoutLinkCode(Context("user-42"), tokens))) match {
      case AuthResult.Success(200, Some(data: Map[String, Any] @unchecked), sessionId) =>
        assertEquals("user-42", data("identifier"))
        // The stub answers with the token names in the order they were sent.
        assertEquals(List("api", "sid"), data("tokens"))
        assertTrue(sessionId.isDefined)
      case other => fail(other.toString)
    }
  }

  @Test def unknownLinkCodeGivesAFailureWithTheStatus(): Unit = {
    // The stub only accepts link codes it has issued, so "never-issued" draws a 401 whose message
    // the SDK prefixes with "HTTP 401: ".
    await(auth().authenticateUserWithCode(AuthInput(Context("user-42"), tokens, "never-issued"))) match {
      case AuthResult.Failure(Some(401), error, Some(_), None) => assertTrue(error.startsWith("HTTP 401: "), error)
      case other => fail(other.toString)
    }
  }

  @Test def failedSessionInitFailsTheFuture(): Unit = {
    val error = assertThrows(classOf[RuntimeException],
      () => await(auth(service.baseUrl + "/elsewhere").authenticateUser(AuthInputWithoutLinkCode(Context("user-42"), tokens))))
    assertTrue(error.getMessage.startsWith("HTTP 404"), error.getMessage)
  }
}
