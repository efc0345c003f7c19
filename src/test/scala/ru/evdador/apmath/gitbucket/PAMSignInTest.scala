/*
 * Runs end-to-end checks of PAM sign-in against a running Jetty host and real Unix accounts. The
 * companion object runs once for the class: it installs the PAM service file, creates the groups
 * and three users with known passwords through bash, then starts the host under /git and records
 * its base URL. Each test posts forms through one HttpClient and checks accounts and groups
 * through AccountService on the shared Session the controllers also use. Tests share that Session
 * and the Unix users, so a test that needs a clean start, such as the new-user test, must clear
 * what others leave behind.
 */
package ru.evdador.apmath.gitbucket

import java.net.{CookieManager, URI, URLEncoder}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}
import gitbucket.Host
import gitbucket.core.model.GroupMember
import gitbucket.core.model.Profile.profile.blockingApi.Session
import gitbucket.core.service.{AccountService, SystemSettingsService}
import gitbucket.core.util.StringUtil.pbkdf2_sha256
import org.eclipse.jetty.server.{Server, ServerConnector}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import scala.sys.process._

object PAMSignInTest {
  val home: Path = Files.createTempDirectory("gitbucket")
  var server: Server = _
  var base: String = _

  @BeforeClass def setUp(): Unit = {
    // With set -e the first failing command makes bash exit non-zero, which the assertion catches;
    // the getent and id guards let the script run again when the groups and users already exist.
    // pamcarol is the only user left out of pamtest.
    assertEquals(0, Seq("bash", "-c", """set -e
      install -m 644 pam/gitbucket /etc/pam.d/gitbucket
      for g in gitbucket.dev gitbucket.dev.managers gitbucket.ops pamtest; do getent group $g >/dev/null || groupadd $g; done
      id pamalice >/dev/null 2>&1 || useradd -c 'Alice Pam' -G gitbucket.dev.managers,gitbucket.ops,pamtest pamalice
      id pambob >/dev/null 2>&1 || useradd -G gitbucket.dev,pamtest pambob
      id pamcarol >/dev/null 2>&1 || useradd -c 'Carol Pam' pamcarol
      printf 'pamalice:alice-pw\npambob:bob-pw\npamcarol:carol-pw\n' | chpasswd""").!)
    // loadSystemSettings reads this property on each request, so tests can place gitbucket.conf in
    // the temporary home.
    System.setProperty("gitbucket.home", home.toString)
    // Port 0 lets Jetty pick a free port, which is read back from the first connector.
    server = Host.start(0, "/git")
    base = s"http://localhost:${server.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort}/git"
  }

  @AfterClass def tearDown(): Unit = server.stop()
}

class PAMSignInTest extends AccountService {
  import PAMSignInTest._
  /**
   * The same Session object the controllers use, so accounts made here are the ones the sign-in
   * sees.
   */
  implicit val session: Session = Session.shared
  /**
   * The cookie manager keeps the servlet session cookie between requests; HttpClient does not
   * follow redirects by default, so the 302 from sign-in stays visible.
   */
  val client: HttpClient = HttpClient.newBuilder().cookieHandler(new CookieManager).build()
  val error = "Sorry, your Username and/or Password is incorrect."

  def get(path: String): String =
    client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString()).body

  def signIn(userName: String, password: String, hash: String = ""): HttpResponse[String] = {
    // Each value is URL-encoded, so a hash of #top travels as %23top instead of cutting the body
    // short.
    val form = Seq("userName" -> userName, "password" -> password, "hash" -> hash)
      .map { case (k, v) => k + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&")
    client.send(HttpRequest.newBuilder(URI.create(base + "/signin/pam"))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString())
  }

  @Test def signinPageCarriesContextPathAndNotice(): Unit = {
    val page = get("/signin")
    // The form action must carry the /git context path.
    assertTrue(page.contains("<title>Sign in</title>") && page.contains("action=\"/git/signin/pam\""))
    assertFalse(page.contains("alert-info"))
    // The settings are loaded on each request, so the next page shows the notice; the finally
    // block removes the file so other tests see none.
    Files.writeString(home.resolve("gitbucket.conf"), "information=<b>Maintenance tonight</b>\n")
    try assertTrue(get("/signin").contains("<b>Maintenance tonight</b>"))
    finally Files.delete(home.resolve("gitbucket.conf"))
  }

  @Test def newPamUserIsCreatedAndSignedIn(): Unit = {
    // Other tests may already have signed pamalice in, so her account is dropped to make this
    // sign-in create it.
    session.accounts.remove("pamalice")
    val response = signIn("pamalice", "alice-pw", "#top")
    assertEquals(302, response.statusCode)
    assertTrue(response.headers.firstValue("Location").get.endsWith("/git/#top"))
    val account = getAccountByUserName("pamalice").get
    // The full name comes from the GECOS comment Alice Pam, the mail address is the user name plus
    // @devnull, and the account is not an admin.
    assertEquals(("Alice Pam", "pamalice@devnull", false), (account.fullName, account.mailAddress, account.isAdmin))
    assertTrue(get("/").contains("Signed in as pamalice (Alice Pam)"))
  }

  @Test def removedAccountIsRestoredWithoutAdmin(): Unit = {
    // A removed admin account with another name and password, so the sign-in must restore it.
    val old = createAccount("pambob", pbkdf2_sha256("old-pw"), "Old Name", "bob@example.org", true, None, None)
    updateAccount(old.copy(isRemoved = true))
    assertEquals(302, signIn("pambob", "bob-pw").statusCode)
    val account = getAccountByUserName("pambob").get
    // Without a GECOS comment the full name falls back to pambob; the old mail address stays and
    // admin is cleared.
    assertEquals(("pambob", false, "bob@example.org"), (account.fullName, account.isAdmin, account.mailAddress))
    // The local password check must now accept the PAM password bob-pw.
    assertTrue(authenticate(SystemSettingsService.SystemSettings(None), "pambob", "bob-pw").isDefined)
  }

  @Test def nssGroupsAreMirrored(): Unit = {
    createGroup("retired", None, None)
    createGroup("ops", Some("Operations"), None)
    // pamalice starts as a member of retired, a group she has no Unix group for, next to a manager
    // named someone.
    updateGroupMembers("retired", List("pamalice" -> false, "someone" -> true))
    assertEquals(302, signIn("pamalice", "alice-pw").statusCode)
    // gitbucket.dev.managers is expected to give manager rights in dev, while gitbucket.ops gives
    // plain membership in ops.
    assertTrue(getGroupMembers("dev").contains(GroupMember("dev", "pamalice", true)))
    assertTrue(getGroupMembers("ops").contains(GroupMember("ops", "pamalice", false)))
    assertEquals(Some("Operations"), getAccountByUserName("ops").get.description)
    // Afterwards retired has lost pamalice but keeps someone, and the existing ops group keeps its
    // description.
    assertEquals(List(GroupMember("retired", "someone", true)), getGroupMembers("retired"))
    assertTrue(get("/").contains("Groups: dev (manager), ops"))
  }

  @Test def pamGroupRefusesOutsider(): Unit = {
    // pamcarol's password is right but she is outside pamtest, and the test expects PAM to refuse
    // her.
    assertTrue(signIn("pamcarol", "carol-pw").body.contains(error))
    // Two sign-ins check that an account made by the first sign-in does not block the second.
    for (_ <- 1 to 2) assertEquals(302, signIn("pambob", "bob-pw").statusCode)
    try {
      // Dropping pambob from pamtest must make the same password fail; the finally block adds him
      // back for later tests and reruns.
      assertEquals(0, Seq("gpasswd", "-d", "pambob", "pamtest").!)
      assertTrue(signIn("pambob", "bob-pw").body.contains(error))
    } finally Seq("gpasswd", "-a", "pambob", "pamtest").!
  }

  @Test def localAccountFallsBack(): Unit = {
    // No Unix user has this name, so sign-in succeeds only through the local password hash.
    createAccount("localonly", pbkdf2_sha256("local-pw"), "Local Only", "local@example.org", false, None, None)
    assertEquals(302, signIn("localonly", "local-pw").statusCode)
    assertTrue(get("/").contains("Signed in as localonly"))
  }

  @Test def refusedSignInShowsFormAgain(): Unit = {
    val wrong = signIn("pamalice", "wrong-pw").body
    // A refused page echoes the user name back into the form.
    assertTrue(wrong.contains(error) && wrong.contains("value=\"pamalice\""))
    assertTrue(signIn("", "alice-pw").body.contains(error))
  }
}
