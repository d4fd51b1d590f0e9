// Stands in for the auth service, which can't be had here: it serves session init, link codes and
// authentication on this machine, for the tests and the example. Not part of the SDK.
package stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import java.net.{InetAddress, InetSocketAddress}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import java.security.{KeyFactory, PrivateKey, PublicKey}
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Instant
import java.util.{Base64, UUID}
import org.jose4j.jwt.consumer.{JwtConsumer, JwtConsumerBuilder}
import org.jose4j.keys.RsaKeyUtil
import org.json4s._
import org.json4s.native.JsonMethods._
import org.json4s.native.Serialization
import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * Answers on the loopback address, port 0 meaning any free port. Sessions and link codes live in
 * memory; a link code is good once, for 10 minutes.
 */
class AuthServiceStub(port: Int, servicePrivateKey: PrivateKey, agentPublicKey: PublicKey) {
  private implicit val formats: Formats = DefaultFormats
  private val sessions = java.util.concurrent.ConcurrentHashMap.newKeySet[String]()
  private val linkCodes = TrieMap.empty[String, Instant]
  private val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)

  handle("/v1/client/session/init") { (_, request) =>
    request.get("agentId").collect { case id: String if id.trim.nonEmpty => id } match {
      case Some(_) =>
        val sessionId = UUID.randomUUID().toString
        sessions.add(sessionId)
        (200, Map("sessionId" -> sessionId))
      case None => (400, Map("error" -> "agentId is required"))
    }
  }

  handle("/v1/client/session/link-code") { (_, request) =>
    request.get("sessionId").collect { case id: String if sessions.contains(id) => id } match {
      case Some(_) =>
        val linkCode = UUID.randomUUID().toString.take(8)
        val expiresAt = Instant.now().plusSeconds(600)
        linkCodes.put(linkCode, expiresAt)
        (200, Map("linkCode" -> linkCode, "expiresAt" -> expiresAt.toString))
      case None => (404, Map("error" -> "Unknown session"))
    }
  }

  handle("/v1/client/auth/") { (path, request) =>
    Try {
      val agentId = path.stripPrefix("/v1/client/auth/")
      val claims = AuthServiceStub.consumer(servicePrivateKey, agentPublicKey, agentId)
        .processToClaims(request.getOrElse("jwe", "").toString)
      val linkCode = claims.getStringClaimValue("linkCode")
      // Removed on first use, so each code is good once.
      if (!linkCodes.remove(linkCode).exists(Instant.now().isBefore)) {
        throw new IllegalArgumentException(s"Unknown, used or expired link code: $linkCode")
      }
      val context = claims.getClaimValue("context").asInstanceOf[java.util.Map[String, Any]]
      val tokens = claims.getClaimValue("tokens").asInstanceOf[java.util.List[java.util.Map[String, Any]]]
      Map("identifier" -> context.get("identifier"), "linkCode" -> linkCode, "tokens" -> tokens.asScala.map(_.get("name")).toList)
    }.fold(e => (401, Map("error" -> e.getMessage)), data => (200, data))
  }

  server.start()

  def baseUrl: String = s"http://localhost:${server.getAddress.getPort}"

  def stop(): Unit = server.stop(0)

  private def handle(path: String)(answer: (String, Map[String, Any]) => (Int, Map[String, Any])): Unit =
    server.createContext(path, (exchange: HttpExchange) => {
      val request = Try(parse(new String(exchange.getRequestBody.readAllBytes(), UTF_8)).extract[Map[String, Any]])
      val (status, body) = request.fold(e => (400, Map("error" -> s"Invalid JSON: ${e.getMessage}")),
        answer(exchange.getRequestURI.getPath, _))
      val bytes = Serialization.write(body).getBytes(UTF_8)
      exchange.getResponseHeaders.set("Content-Type", "application/json")
      exchange.sendResponseHeaders(status, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
}

object AuthServiceStub {
  private def pemBody(path: String): String = new String(Files.readAllBytes(Paths.get(path)), UTF_8)

  def privateKey(path: String): PrivateKey = {
    val base64 = pemBody(path).linesIterator.filterNot(_.startsWith("-----")).mkString
    KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder.decode(base64)))
  }

  def publicKey(path: String): PublicKey = new RsaKeyUtil().fromPemEncoded(pemBody(path))

  /** Decrypts the JWE, verifies the nested JWS and requires iss = agentId, the audience and exp. */
  def consumer(servicePrivateKey: PrivateKey, agentPublicKey: PublicKey, agentId: String): JwtConsumer =
    new JwtConsumerBuilder()
      .setDecryptionKey(servicePrivateKey)
      .setVerificationKey(agentPublicKey)
      .setExpectedIssuer(agentId)
      .setExpectedAudience("agently.webhook")
      .setRequireExpirationTime()
      .build()

  def fromKeyFiles(port: Int): AuthServiceStub =
    new AuthServiceStub(port, privateKey("stubs/keys/agently-private.pem"), publicKey("stubs/keys/agent-public.pem"))

  def main(args: Array[String]): Unit =
    println(fromKeyFiles(args.headOption.map(_.toInt).getOrElse(8089)).baseUrl)
}
