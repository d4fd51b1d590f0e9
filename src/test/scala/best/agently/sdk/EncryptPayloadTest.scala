/*
 * Encrypts an AuthInput with the SDK, then opens the JWE with the stub's jose4j consumer, using
 * the service private key and the agent public key. It checks the headers of both layers, the
 * claims and the metadata. Two further cases cover signing with an EC key and a bad expiration
 * time. The last case shows that a signing error becomes a Failure value rather than a thrown
 * exception.
 */
package best.agently.sdk

import best.agently.sdk.TestKeys.{config, token}
import best.agently.sdk.types.SigningAlgorithm
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import stubs.AuthServiceStub

class EncryptPayloadTest {
  private val input = AuthInput(Context("user-42", Map("plan" -> "pro")),
    Seq(token("api", 3600), token("sid", 3600, TokenLocation.Cookie)), "code-1")

  @Test def encryptsASignedPayloadForTheService(): Unit = {
    val (jwe, metadata) = Await.result(AgentlyAuth(config()).encryptPayload(input), 30.seconds) match {
      case EncryptionResult.Success(jwe, metadata) => (jwe, metadata)
      case other => fail(other.toString)
    }
    val opened = AuthServiceStub.consumer(AuthServiceStub.privateKey("stubs/keys/agently-private.pem"),
      AuthServiceStub.publicKey("stubs/keys/agent-public.pem"), "agent-1").process(jwe)
    // jose4j lists nested objects innermost first, so the signed JWS comes before the outer JWE.
    val Seq(jws, outer) = opened.getJoseObjects.asScala.toSeq
    assertEquals(Seq("RSA-OAEP-256", "A256GCM", "JWT"), Seq("alg", "enc", "cty").map(outer.getHeader))
    assertEquals(Seq("RS256", "JWT"), Seq("alg", "typ").map(jws.getHeader))
    assertNotNull(outer.getKeyIdHeaderValue)
    assertNotNull(jws.getKeyIdHeaderValue)

    val claims = opened.getJwtClaims
    assertEquals("code-1", claims.getStringClaimValue("linkCode"))
    // The context claim merges the Context identifier with its extra attributes into one flat map.
    assertEquals(Map("identifier" -> "user-42", "plan" -> "pro"), claims.getClaimValue("context").asInstanceOf[java.util.Map[String, Any]].asScala)
    val tokens = claims.getClaimValue("tokens").asInstanceOf[java.util.List[java.util.Map[String, Any]]].asScala
    // Token locations are serialized in lower case, in input order.
    assertEquals(Seq("header", "cookie"), tokens.map(_.get("location")))
    assertEquals("agent-1", claims.getIssuer)
    assertEquals(List("agently.webhook"), claims.getAudience.asScala)
    // With the default expiration time, exp lies 300 seconds after iat.
    assertEquals(300L, claims.getExpirationTime.getValue - claims.getIssuedAt.getValue)
    // The jti returned in the metadata must be the same value the signed claims carry.
    assertEquals(metadata.jti, Some(claims.getJwtId))
  }

  @Test def signsWithAnEcKeyForES256(): Unit = {
    val generator = KeyPairGenerator.getInstance("EC")
    generator.initialize(new ECGenParameterSpec("secp256r1"))
    val pair = generator.generateKeyPair()
    // getEncoded gives PKCS#8 DER for the private key and X.509 DER for the public one, matching
    // the PRIVATE KEY and PUBLIC KEY labels; the MIME encoder breaks the base64 into lines.
    def pem(label: String, der: Array[Byte]) = s"-----BEGIN $label-----\n${Base64.getMimeEncoder.encodeToString(der)}\n-----END $label-----"
    val ecConfig = config().copy(signingPrivateKey = pem("PRIVATE KEY", pair.getPrivate.getEncoded),
      signingPublicKey = pem("PUBLIC KEY", pair.getPublic.getEncoded), signingAlgorithm = SigningAlgorithm.ES256)
    Await.result(AgentlyAuth(ecConfig).encryptPayload(input), 30.seconds) match {
      case EncryptionResult.Success(jwe, _) =>
        // Verification uses the freshly generated public key, so only an ES256 signature by the
        // matching private key passes.
        val opened = AuthServiceStub.consumer(AuthServiceStub.privateKey("stubs/keys/agently-private.pem"), pair.getPublic, "agent-1").process(jwe)
        assertEquals("ES256", opened.getJoseObjects.get(0).getHeader("alg"))
      case other => fail(other.toString)
    }
  }

  @Test def badExpirationTimeGivesAFailureResult(): Unit = {
    // "xm" passes config validation, which does not check expirationTime, and is only rejected
    // when the payload is signed.
    Await.result(AgentlyAuth(config().copy(expirationTime = "xm")).encryptPayload(input), 30.seconds) match {
      case EncryptionResult.Failure(error) => assertTrue(error.startsWith("Failed to sign payload"), error)
      case other => fail(other.toString)
    }
  }
}
