/*
 * Authenticates an agent's user with a remote service by signing a claims payload into a compact
 * JWS with the agent's own key pair, wrapping that JWS in a JWE for the service's RSA public key,
 * and posting the JWE. authenticateUserWithCode does the sign, encrypt and send steps for input
 * that already has a link code. authenticateUser first opens a session and requests a link code,
 * then calls authenticateUserWithCode and tags its result with the session id. encryptPayload
 * stops after encryption. All methods share the normalized config and one blocking HTTP backend,
 * and each step runs in a Future on the caller's ExecutionContext.
 */
package best.agently.sdk

import best.agently.sdk.types._
import best.agently.sdk.errors._
import best.agently.sdk.utils._
import java.security._
import java.security.spec._
import java.util.Base64
import java.util.Date
import java.time.Instant
import org.jose4j.jwe.JsonWebEncryption
import org.jose4j.jws.JsonWebSignature
import org.jose4j.jwk.JsonWebKey
import sttp.client3._
import scala.concurrent.{Future, ExecutionContext}
import scala.util.Try
import org.json4s._
import org.json4s.native.JsonMethods._

/**
 * Construction calls ConfigValidator.validateAuthConfig before the PEM fields are normalized, so a
 * config it rejects never reaches key loading.
 */
class AgentlyAuth(config: AuthConfig)(implicit ec: ExecutionContext) {
  /**
   * The version feeds USER_AGENT, which is set on the session, link-code and authentication
   * requests.
   */
  private val SDK_VERSION = "1.1.9"
  private val USER_AGENT = s"agently-sdk/$SDK_VERSION"
  ConfigValidator.validateAuthConfig(config)

  // Normalize PEM keys at the beginning
  private val normalizedConfig = config.copy(
    signingPrivateKey = KeyHelpers.readPem(config.signingPrivateKey),
    signingPublicKey = KeyHelpers.readPem(config.signingPublicKey),
    agentlyPublicKey = KeyHelpers.readPem(config.agentlyPublicKey)
  )

  /**
   * HttpURLConnectionBackend is synchronous: send blocks the calling thread, which is why each
   * HTTP method wraps its request in Future { }.
   */
  private implicit val backend = HttpURLConnectionBackend()
  /**
   * Used both by extract when reading response bodies and by Serialization.write when building
   * request and claim JSON.
   */
  implicit val formats: Formats = DefaultFormats

  /**
   * Each call draws a new random UUID for jti, so two calls with the same input give different
   * tokens; iss is always the agent id and aud is always "agently.webhook".
   */
  private def buildPayload(input: AuthInput): AuthPayload = {
    AuthPayload(
      context = input.context,
      tokens = input.tokens,
      linkCode = input.linkCode,
      jti = java.util.UUID.randomUUID().toString,
      iss = Some(normalizedConfig.agentId),
      aud = Some("agently.webhook")
    )
  }

  /**
   * Fails the Future with EncryptionError on any exception while loading keys, building claims or
   * signing, so callers see a failed Future rather than a result object.
   */
  private def signPayload(payload: AuthPayload): Future[String] = Future {
    try {
      val alg = convertSigningAlgorithm(normalizedConfig.signingAlgorithm)
      // ES algorithms sign with an EC key pair, the RS ones with an RSA pair.
      val keyAlgorithm = if (alg.startsWith("ES")) "EC" else "RSA"
      // Both keys are parsed with the same algorithm, so an ES algorithm with RSA keys (or the
      // reverse) throws here and becomes EncryptionError.
      val privateKey = loadPrivateKey(normalizedConfig.signingPrivateKey, keyAlgorithm)
      val publicKey = loadPublicKey(normalizedConfig.signingPublicKey, keyAlgorithm)

      // Calculate JWS Key ID (kid) from signing public key
      val jwk = JsonWebKey.Factory.newJwk(publicKey)
      // The JWK thumbprint of the public key becomes kid; SHA-256 gives 32 bytes, which base64url
      // without padding encodes as 43 characters.
      val jwsKidBytes = jwk.calculateThumbprint("SHA-256")
      val jwsKid = Base64.getUrlEncoder.withoutPadding().encodeToString(jwsKidBytes)

      // Serialize payload with iat and exp claims
      val now = System.currentTimeMillis() / 1000
      // A malformed expirationTime such as "xm" throws NumberFormatException here, which the catch
      // below turns into EncryptionError.
      val exp = parseExpirationTime(normalizedConfig.expirationTime, now)
      val payloadJson = serializePayloadWithClaims(payload, now, exp)
      
      // Create JWS using jose4j
      val jws = new JsonWebSignature()
      jws.setPayload(payloadJson)
      jws.setKey(privateKey)
      jws.setAlgorithmHeaderValue(alg)
      jws.setKeyIdHeaderValue(jwsKid)
      jws.setHeader("typ", "JWT")

      // Compact form is header.payload.signature in base64url, which becomes the plaintext of the
      // JWE.
      jws.getCompactSerialization()
    } catch {
      // When a cause exists its message goes into both the text and the details map; otherwise the
      // details record the exception class name instead.
      case e: Exception =>
        val errorMsg = s"Failed to sign payload: ${e.getMessage}"
        if (e.getCause != null) {
          throw EncryptionError(s"$errorMsg (cause: ${e.getCause.getMessage})", Some(Map("originalError" -> e.getMessage, "cause" -> e.getCause.getMessage)))
        } else {
          throw EncryptionError(errorMsg, Some(Map("originalError" -> e.getMessage, "exceptionType" -> e.getClass.getName)))
        }
    }
  }

  /**
   * Wraps the signed JWS as a nested JWT for the service; errors become EncryptionError exactly as
   * in signPayload.
   */
  private def encryptJws(jwsString: String): Future[String] = Future {
    try {
      // No algorithm is passed, so the service key is always parsed as RSA, which the RSA-OAEP
      // key-management algorithms need.
      val recipientPublicKey = loadPublicKey(normalizedConfig.agentlyPublicKey)

      // Calculate JWE Key ID (kid) from the recipient public key
      val jwk = JsonWebKey.Factory.newJwk(recipientPublicKey)
      val jweKidBytes = jwk.calculateThumbprint("SHA-256")
      val jweKid = Base64.getUrlEncoder.withoutPadding().encodeToString(jweKidBytes)

      // Create JWE using jose4j
      val jwe = new JsonWebEncryption()
      jwe.setPlaintext(jwsString)
      jwe.setAlgorithmHeaderValue(convertEncryptionAlgorithm(normalizedConfig.encryptionAlgorithm))
      jwe.setEncryptionMethodHeaderParameter(convertContentEncryptionAlgorithm(normalizedConfig.contentEncryptionAlgorithm))
      jwe.setKeyIdHeaderValue(jweKid)
      // cty "JWT" marks the plaintext as a nested signed JWT.
      jwe.setHeader("cty", "JWT")
      jwe.setKey(recipientPublicKey)

      jwe.getCompactSerialization()
    } catch {
      case e: Exception =>
        val errorMsg = s"Failed to encrypt payload: ${e.getMessage}"
        if (e.getCause != null) {
          throw EncryptionError(s"$errorMsg (cause: ${e.getCause.getMessage})", Some(Map("originalError" -> e.getMessage, "cause" -> e.getCause.getMessage)))
        } else {
          throw EncryptionError(errorMsg, Some(Map("originalError" -> e.getMessage, "exceptionType" -> e.getClass.getName)))
        }
    }
  }

  /**
   * Signing must finish before encryption; if signing fails, encryptJws never runs and the failure
   * propagates.
   */
  private def encryptPayloadSimple(payload: AuthPayload): Future[String] = {
    for {
      jwsString <- signPayload(payload)
      jwe <- encryptJws(jwsString)
    } yield jwe
  }

  /**
   * recover turns any Exception from signing or encryption into EncryptionResult.failure, so the
   * returned Future succeeds in both cases.
   */
  def encryptPayload(input: AuthInput): Future[EncryptionResult] = {
    // One payload serves both the signature and the metadata, so metadata.jti is the token's jti.
    val payload = buildPayload(input)
    encryptPayloadSimple(payload).map { jwe =>
      EncryptionResult.success(
        jwe,
        EncryptionMetadata(
          jti = Some(payload.jti),
          timestamp = Some(System.currentTimeMillis())
        )
      )
    }.recover {
      case e: Exception => EncryptionResult.failure(e.getMessage)
    }
  }

  /**
   * Sends the agent id both in the JSON body and as the "agent" cookie; every outcome, including
   * exceptions, becomes a SessionInitResult instead of a failed Future.
   */
  private def initSession(): Future[SessionInitResult] = Future {
    try {
      val sessionUrl = uri"${normalizedConfig.apiBaseUrl}/v1/client/session/init"
      val requestBody = Map("agentId" -> normalizedConfig.agentId)
      
      val response = basicRequest
        .post(sessionUrl)
        .header("Content-Type", "application/json")
        .header("User-Agent", USER_AGENT)
        .cookie("agent", normalizedConfig.agentId)
        .body(org.json4s.native.Serialization.write(requestBody))
        .send(backend)

      // A 2xx with a missing sessionId still yields success = true but sessionId = None;
      // authenticateUser treats that as a failure.
      if (response.code.isSuccess) {
        // A body that is not a JSON object throws during extract and lands in the catch, giving
        // success = false with no status.
        val data = parse(response.body.getOrElse("{}")).extract[Map[String, Any]]
        
        SessionInitResult(
          success = true,
          status = Some(response.code.code),
          sessionId = data.get("sessionId").map(_.toString)
        )
      } else {
        SessionInitResult(
          success = false,
          status = Some(response.code.code),
          error = Some(s"HTTP ${response.code.code}: ${response.statusText}")
        )
      }
    } catch {
      // Network or parse errors carry no status, which separates them from HTTP errors.
      case e: Exception =>
        SessionInitResult(
          success = false,
          error = Some(e.getMessage)
        )
    }
  }

  /**
   * The session id is sent in the body and as the "session" cookie, alongside the "agent" cookie.
   */
  private def generateLinkCode(sessionId: String): Future[LinkCodeResult] = Future {
    try {
      val linkCodeUrl = uri"${normalizedConfig.apiBaseUrl}/v1/client/session/link-code"
      val requestBody = Map("sessionId" -> sessionId)
      
      val response = basicRequest
        .post(linkCodeUrl)
        .header("Content-Type", "application/json")
        .header("User-Agent", USER_AGENT)
        .cookie("agent", normalizedConfig.agentId)
        .cookie("session", sessionId)
        .body(org.json4s.native.Serialization.write(requestBody))
        .send(backend)

      if (response.code.isSuccess) {
        val data = parse(response.body.getOrElse("{}")).extract[Map[String, Any]]
        
        LinkCodeResult(
          success = true,
          status = Some(response.code.code),
          linkCode = data.get("linkCode").map(_.toString),
          expiresAt = data.get("expiresAt").map(_.toString).map(parseDate)
        )
      } else {
        LinkCodeResult(
          success = false,
          status = Some(response.code.code),
          error = Some(s"HTTP ${response.code.code}: ${response.statusText}")
        )
      }
    } catch {
      case e: Exception =>
        LinkCodeResult(
          success = false,
          error = Some(e.getMessage)
        )
    }
  }

  /**
   * Failures in signing or encryption fail the Future, while HTTP and network errors come back as
   * AuthResult.failure from sendAuthenticationRequest.
   */
  def authenticateUserWithCode(input: AuthInput): Future[AuthResult] = {
    encryptPayloadSimple(buildPayload(input)).flatMap { jwe =>
      sendAuthenticationRequest(jwe)
    }
  }

  /**
   * Runs session init, link-code generation and authentication in strict order, each step waiting
   * for the previous one.
   */
  def authenticateUser(input: AuthInputWithoutLinkCode): Future[AuthResult] = {
    for {
      sessionResult <- initSession()
      // A failed or id-less session is raised as a failed Future with RuntimeException, so
      // authenticateUser can fail instead of returning AuthResult.failure.
      _ <- if (sessionResult.success && sessionResult.sessionId.isDefined) {
        Future.successful(())
      } else {
        Future.failed(new RuntimeException(sessionResult.error.getOrElse("Failed to initialize session")))
      }
      // The guard above has confirmed sessionId is defined, so .get does not throw here.
      linkCodeResult <- generateLinkCode(sessionResult.sessionId.get)
      _ <- if (linkCodeResult.success && linkCodeResult.linkCode.isDefined) {
        Future.successful(())
      } else {
        Future.failed(new RuntimeException(linkCodeResult.error.getOrElse("Failed to generate link code")))
      }
      // Create a new input with the linkCode included
      inputWithCode = AuthInput(input.context, input.tokens, linkCodeResult.linkCode.get)
      authResult <- authenticateUserWithCode(inputWithCode)
    } yield {
      // Rebuilds the result with the session id; the link code's expiresAt is not carried into it.
      authResult match {
        case success: AuthResult.Success =>
          AuthResult.success(
            status = success.status,
            data = success.data,
            sessionId = sessionResult.sessionId
          )
        case failure: AuthResult.Failure =>
          AuthResult.failure(
            status = failure.status,
            error = failure.error,
            data = failure.data,
            sessionId = sessionResult.sessionId
          )
      }
    }
  }

  /**
   * Posts the JWE to a path that includes the agent id; unlike the session calls it sends no
   * cookies.
   */
  private def sendAuthenticationRequest(jwe: String): Future[AuthResult] = Future {
    try {
      val webhookUrl = uri"${normalizedConfig.apiBaseUrl}/v1/client/auth/${normalizedConfig.agentId}"
      val requestBody = Map("jwe" -> jwe)
      
      val response = basicRequest
        .post(webhookUrl)
        .header("Content-Type", "application/json")
        .header("User-Agent", USER_AGENT)
        .body(org.json4s.native.Serialization.write(requestBody))
        .send(backend)

      // data is always Some: the parsed map when the body is a JSON object, otherwise the raw body
      // text. For non-2xx, basicRequest puts the body in Left, so getOrElse gives "{}" and data
      // becomes an empty map.
      val data: Option[Any] = Try {
        parse(response.body.getOrElse("{}")).extract[Map[String, Any]]
      } match {
        case scala.util.Success(parsed) => Some(parsed)
        case scala.util.Failure(_) => Some(response.body.getOrElse("{}"))
      }

      // Success takes the status as a plain Int, while failure takes it as an Option so the
      // exception path can leave it empty.
      if (response.code.isSuccess) {
        AuthResult.success(
          status = response.code.code,
          data = data
        )
      } else {
        AuthResult.failure(
          status = Some(response.code.code),
          error = s"HTTP ${response.code.code}: ${response.statusText}",
          data = data
        )
      }
    } catch {
      // Exceptions such as connection errors give a failure with no status and no data.
      case e: Exception =>
        AuthResult.failure(
          error = e.getMessage
        )
    }
  }

  /**
   * Expects a PKCS#8 key ("BEGIN PRIVATE KEY") of keyAlgorithm ("RSA" or "EC"). A PKCS#1 body
   * makes KeyFactory throw InvalidKeySpecException.
   */
  private def loadPrivateKey(pemKey: String, keyAlgorithm: String): PrivateKey = {
    val keyBytes = extractKeyBytes(pemKey)
    val keySpec = new PKCS8EncodedKeySpec(keyBytes)
    val keyFactory = KeyFactory.getInstance(keyAlgorithm)
    keyFactory.generatePrivate(keySpec)
  }

  /**
   * Expects an X.509 SubjectPublicKeyInfo key ("BEGIN PUBLIC KEY") of keyAlgorithm, RSA unless
   * given.
   */
  private def loadPublicKey(pemKey: String, keyAlgorithm: String = "RSA"): PublicKey = {
    val keyBytes = extractKeyBytes(pemKey)
    val keySpec = new X509EncodedKeySpec(keyBytes)
    val keyFactory = KeyFactory.getInstance(keyAlgorithm)
    keyFactory.generatePublic(keySpec)
  }

  /**
   * Example: "-----BEGIN PUBLIC KEY-----\nMIIB\nIjAN\n-----END PUBLIC KEY-----" keeps "MIIB" and
   * "IjAN" and joins them to "MIIBIjAN".
   */
  private def extractKeyBytes(pem: String): Array[Byte] = {
    val normalizedPem = KeyHelpers.readPem(pem)
    val lines = normalizedPem.split("\n")
    val contentLines = lines.filter { line =>
      val trimmed = line.trim
      !trimmed.startsWith("-----BEGIN") && !trimmed.startsWith("-----END") && trimmed.nonEmpty
    }
    
    // Join all lines and clean the base64 string
    val pemContent = contentLines
      .mkString("")
      .replaceAll("\\s", "")
      .trim
    
    if (pemContent.isEmpty) {
      throw new IllegalArgumentException("PEM key content is empty after removing headers")
    }
    
    // Validate base64 characters (base64 standard alphabet: A-Z, a-z, 0-9, +, /, =)
    val invalidChars = pemContent.filterNot { c =>
      (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/' || c == '='
    }
    
    if (invalidChars.nonEmpty) {
      throw new IllegalArgumentException(s"Invalid characters found in base64 content: ${invalidChars.distinct.mkString(", ")}. Key length: ${pemContent.length}, First 50 chars: ${pemContent.take(50)}")
    }
    
    try {
      // A string with only valid characters can still fail, for example on bad padding; the
      // decoder's error is rethrown with length and prefix details.
      Base64.getDecoder.decode(pemContent)
    } catch {
      case e: IllegalArgumentException =>
        throw new IllegalArgumentException(s"Invalid base64 in PEM key: ${e.getMessage}. Key length: ${pemContent.length}, First 50 chars: ${pemContent.take(50)}", e)
    }
  }

  /**
   * Tokens become plain maps because the location enum must be written as the strings "header" or
   * "cookie".
   */
  private def serializePayloadWithClaims(payload: AuthPayload, iat: Long, exp: Long): String = {
    import org.json4s.native.Serialization
    
    // Convert tokens to JSON-serializable format
    val tokenMaps = payload.tokens.map { token =>
      Map(
        "name" -> token.name,
        "value" -> token.value,
        "exp" -> token.exp,
        "location" -> (token.location match {
          case TokenLocation.Header => "header"
          case TokenLocation.Cookie => "cookie"
        }),
        "format" -> token.format
      )
    }
    
    // Create a map with payload fields plus iat and exp claims
    val payloadMap = Map(
      "context" -> payload.context.toMap,
      "tokens" -> tokenMaps,
      "linkCode" -> payload.linkCode,
      "jti" -> payload.jti,
      "iat" -> iat,
      "exp" -> exp
    ) ++ payload.iss.map("iss" -> _) ++ payload.aud.map("aud" -> _)
    
    Serialization.write(payloadMap)
  }

  /**
   * Suffix gives the unit, e.g. now 1000 and "10m" gives 1000 + 10*60 = 1600, and "2h" adds 7200.
   * Any other form, including "300" or an uppercase "5M", falls to the 300-second default.
   */
  private def parseExpirationTime(expTime: String, now: Long): Long = {
    expTime match {
      case s if s.endsWith("s") => now + s.dropRight(1).toLong
      case s if s.endsWith("m") => now + s.dropRight(1).toLong * 60
      case s if s.endsWith("h") => now + s.dropRight(1).toLong * 3600
      case s if s.endsWith("d") => now + s.dropRight(1).toLong * 86400
      case _ => now + 300 // default 5 minutes
    }
  }

  // Parse ISO date string to Date
  private def parseDate(dateStr: String): Date = {
    // Expects an ISO-8601 instant string; any other form throws DateTimeParseException.
    new Date(Instant.parse(dateStr).toEpochMilli)
  }

  /**
   * Maps the enum to the JOSE "alg" header names used for encrypting the content key.
   */
  private def convertEncryptionAlgorithm(alg: EncryptionAlgorithm): String = {
    alg match {
      case EncryptionAlgorithm.RSA_OAEP => "RSA-OAEP"
      case EncryptionAlgorithm.RSA_OAEP_256 => "RSA-OAEP-256"
      case EncryptionAlgorithm.RSA_OAEP_384 => "RSA-OAEP-384"
      case EncryptionAlgorithm.RSA_OAEP_512 => "RSA-OAEP-512"
    }
  }

  /**
   * Maps the enum to the JOSE "enc" header names, which select the content cipher.
   */
  private def convertContentEncryptionAlgorithm(alg: ContentEncryptionAlgorithm): String = {
    alg match {
      case ContentEncryptionAlgorithm.A128GCM => "A128GCM"
      case ContentEncryptionAlgorithm.A192GCM => "A192GCM"
      case ContentEncryptionAlgorithm.A256GCM => "A256GCM"
      case ContentEncryptionAlgorithm.A128CBC_HS256 => "A128CBC-HS256"
      case ContentEncryptionAlgorithm.A192CBC_HS384 => "A192CBC-HS384"
      case ContentEncryptionAlgorithm.A256CBC_HS512 => "A256CBC-HS512"
    }
  }

  /**
   * The "ES" prefix of the returned name is what signPayload uses to choose EC over RSA keys.
   */
  private def convertSigningAlgorithm(alg: SigningAlgorithm): String = {
    alg match {
      case SigningAlgorithm.RS256 => "RS256"
      case SigningAlgorithm.RS384 => "RS384"
      case SigningAlgorithm.RS512 => "RS512"
      case SigningAlgorithm.ES256 => "ES256"
      case SigningAlgorithm.ES384 => "ES384"
      case SigningAlgorithm.ES512 => "ES512"
    }
  }
}

/**
 * success = false with status None means an exception occurred before any HTTP status was read.
 */
private case class SessionInitResult(
  success: Boolean,
  status: Option[Int] = None,
  error: Option[String] = None,
  sessionId: Option[String] = None
)

/**
 * expiresAt is set only when the response includes it and it parses as an instant.
 */
private case class LinkCodeResult(
  success: Boolean,
  status: Option[Int] = None,
  error: Option[String] = None,
  linkCode: Option[String] = None,
  expiresAt: Option[Date] = None
)
