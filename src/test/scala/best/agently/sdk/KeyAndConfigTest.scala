/*
 * Checks that the PEM helpers treat multi-line and escaped one-line keys alike. It also checks
 * that constructing AgentlyAuth rejects a blank agent id or a key of the wrong kind, naming the
 * failing field.
 */
package best.agently.sdk

import best.agently.sdk.TestKeys.{config, escaped, pem}
import best.agently.sdk.utils.PemType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.concurrent.ExecutionContext.Implicits.global

class KeyAndConfigTest {
  @Test def readsAndClassifiesPemKeys(): Unit = {
    // Unescaping the one-line form restores the file text, minus surrounding whitespace.
    assertEquals(pem("agent-private").trim, readPem(escaped("agent-private")))
    assertEquals(PemType.Private, extractPemType(escaped("agent-private")))
    assertEquals(PemType.Public, extractPemType(pem("agent-public")))
    assertEquals(PemType.Unknown, extractPemType("junk"))
    assertTrue(validatePemFormat(escaped("agently-public")))
    // BEGIN and END lines with an empty body count as malformed.
    assertFalse(validatePemFormat("-----BEGIN PUBLIC KEY-----\n-----END PUBLIC KEY-----"))
    assertFalse(validatePemFormat("junk"))
  }

  @Test def constructorValidatesConfig(): Unit = {
    assertNotNull(AgentlyAuth(config()))
    val blankId = assertThrows(classOf[ConfigurationError], () => AgentlyAuth(config(agentId = " ")))
    assertTrue(blankId.getMessage.contains("agentId"))
    val wrongKind = assertThrows(classOf[ConfigurationError],
      () => AgentlyAuth(config().copy(signingPrivateKey = pem("agent-public"))))
    assertTrue(wrongKind.getMessage.contains("signingPrivateKey"))
  }
}
