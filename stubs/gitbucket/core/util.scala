// Stand-in for GitBucket's core API: the implicits object that the plug-in imports, and a salted
// PBKDF2-SHA256 password hash.
package gitbucket.core.util

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object Implicits

object StringUtil {
  def pbkdf2_sha256(password: String): String = {
    val salt = new Array[Byte](16)
    new SecureRandom().nextBytes(salt)
    pbkdf2_sha256(100000, Base64.getEncoder.encodeToString(salt), password)
  }

  def pbkdf2_sha256(iterations: Int, salt: String, password: String): String = {
    val spec = new PBEKeySpec(password.toCharArray, Base64.getDecoder.decode(salt), iterations, 256)
    val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded
    s"$$pbkdf2-sha256$$$iterations$$$salt$$${Base64.getEncoder.encodeToString(hash)}"
  }
}
