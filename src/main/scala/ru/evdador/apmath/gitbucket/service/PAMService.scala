/*
 * Signs users in through PAM and mirrors their Unix identity into GitBucket. authenticatePAM calls
 * getUnixUser, which runs PAM under a shared lock. On success it creates or refreshes the local
 * account. It then takes the user out of GitBucket groups that lack a matching nss group, and adds
 * them to groups taken from Unix groups named with the "gitbucket." prefix. When PAM yields no
 * user, local authentication is tried, but only for names that are not Unix users.
 */
package ru.evdador.apmath.gitbucket.service

import java.util.concurrent.locks.ReentrantLock

import gitbucket.core.model.Account
import gitbucket.core.model.Profile.profile.blockingApi._
import gitbucket.core.service.{AccountService, SystemSettingsService}
import gitbucket.core.util.Implicits._
import gitbucket.core.util.StringUtil._
import org.jvnet.libpam.{PAM, PAMException, UnixUser}
import org.jvnet.libpam.impl.CLibrary
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

object PAMService {
  /**
   * A null or empty value gives the default. Any other value is trimmed, so a value of only spaces
   * becomes an empty string rather than the default.
   */
  private def ensureNonEmpty(value: String, defaultValue: String): String = {
    if (value == null || value.isEmpty) defaultValue else value.trim()
  }

  private def ensureNonEmptyEnv(key: String, defaultValue: String): String = {
    ensureNonEmpty(System.getenv(key), defaultValue)
  }

  private val pamLock: ReentrantLock = new ReentrantLock()
  /**
   * Both settings are read once, when the object first loads. pamService names the PAM service
   * passed to new PAM.
   */
  private var pamService: String = ensureNonEmptyEnv("GITBUCKET_PAM_SERVICE", "gitbucket")
  /**
   * An empty group means getUnixUser accepts any user PAM authenticates.
   */
  private var pamGroup: String = ensureNonEmptyEnv("GITBUCKET_PAM_GROUP", "")

  private val GROUP_PREFIX = "gitbucket."
  private val GROUP_MANAGERS_SUFFIX = ".managers"

  /**
   * "gitbucket.dev.managers" and "gitbucket.dev" both map to "dev". A name without the prefix
   * still loses a trailing ".managers".
   */
  private def nssToGitbucket(name: String): String = {
    var result = name
    if (result.startsWith(GROUP_PREFIX)) {
      result = result.substring(GROUP_PREFIX.length)
    }
    if (result.endsWith(GROUP_MANAGERS_SUFFIX)) {
      result = result.substring(0, result.length - GROUP_MANAGERS_SUFFIX.length)
    }
    result
  }
  /**
   * "dev" gives List("gitbucket.dev", "gitbucket.dev.managers"). These are the two nss names a
   * GitBucket group can come from.
   */
  private def gitbucketToNss(name: String): List[String] = {
    List(GROUP_PREFIX + name, GROUP_PREFIX + name + GROUP_MANAGERS_SUFFIX)
  }
}

/**
  * Provides PAM authentication when signing in
  */
trait PAMService extends AccountService {
  private val logger = LoggerFactory.getLogger(classOf[AccountService])

  import PAMService._

  /**
   * Returns the account as re-read after syncing. It returns None when PAM fails and local
   * authentication fails or is skipped.
   */
  def authenticatePAM(settings: SystemSettingsService.SystemSettings, userName: String, password: String)
                     (implicit s: Session): Option[Account] = {
    getUnixUser(settings, userName, password) match {
      case Some(user) => {
        getAccountByUserName(user.getUserName, includeRemoved = true) match {
          // A removed account is reactivated without admin rights. Every PAM login stores a PBKDF2
          // hash of the PAM password.
          case Some(acc) => updateAccount(if (acc.isRemoved) {
            acc.copy(
              isRemoved = false, 
              userName = acc.userName,
              fullName = ensureNonEmpty(user.getGecos, user.getUserName),
              mailAddress = acc.mailAddress,
              password = pbkdf2_sha256(password),
              isAdmin = false,
              url = acc.url,
              registeredDate = acc.registeredDate,
              updatedDate = acc.updatedDate,
              lastLoginDate = acc.lastLoginDate,
              image = acc.image,
              isGroupAccount = acc.isGroupAccount,
              description =  acc.description)
          } else {
            acc.copy(
              isRemoved = acc.isRemoved, 
              userName = acc.userName,
              fullName = ensureNonEmpty(user.getGecos, user.getUserName),
              mailAddress = acc.mailAddress,
              password = pbkdf2_sha256(password),
              isAdmin = acc.isAdmin,
              url = acc.url,
              registeredDate = acc.registeredDate,
              updatedDate = acc.updatedDate,
              lastLoginDate = acc.lastLoginDate,
              image = acc.image,
              isGroupAccount = acc.isGroupAccount,
              description = acc.description)
          })
          // New accounts get an empty password and a placeholder mail address of the form
          // name@devnull.
          case None => createAccount(
            userName = user.getUserName, 
            password = "",
            fullName = ensureNonEmpty(user.getGecos, user.getUserName),
            mailAddress = user.getUserName + "@devnull",
            isAdmin = false, 
            description = None,
            url = None)
        }

        // update group members in GitBucket when PAM group configured in nss is different from database
        getGroupsByUserName(user.getUserName).foreach { groupName =>
          // Each of the two nss names that does not exist removes the user from the group once.
          gitbucketToNss(groupName).foreach { nssName =>
            val group = CLibrary.libc.getgrnam(nssName)
            if (group == null) {
              // groupName is not PAM group
              val gitbucketName = nssToGitbucket(nssName)
              val members =
                // The member list is rebuilt without this user, keeping the other members' manager
                // flags.
                getGroupMembers(gitbucketName).filter(!_.userName.equals(user.getUserName)).map(x => (x.userName, x.isManager)).toSet
              updateGroupMembers(gitbucketName, members.toList)
            }
          }
        }

        // create or update group from PAM
        for (nssName <- user.getGroups().asScala if nssName.startsWith(GROUP_PREFIX)) {
          val group = CLibrary.libc.getgrnam(nssName)
          if (group != null) {
            val gitbucketName = nssToGitbucket(nssName)
            // If the user is in both gitbucket.dev and gitbucket.dev.managers, each pass drops and
            // re-adds them. The later group in getGroups order sets the flag.
            val isManager = nssName.endsWith(GROUP_MANAGERS_SUFFIX)

            // update group
            getAccountByUserName(gitbucketName, includeRemoved = true) match {
              case Some(groupAccount) => {
                // Refreshes the existing group, keeping its description and url.
                updateGroup(gitbucketName, groupAccount.description, groupAccount.url, false)
                val members =
                  getGroupMembers(gitbucketName).filter(!_.userName.equals(user.getUserName)).map(x => (x.userName, x.isManager)).toSet
                val newMember = (user.getUserName, isManager)
                updateGroupMembers(gitbucketName, (members + newMember).toList)
              }
              case None => {
                createGroup(gitbucketName, None, None)
                updateGroupMembers(gitbucketName, List((user.getUserName, isManager)))
              }
            }
          }
        }

        // Reads the account again so the result reflects the update or creation above.
        getAccountByUserName(user.getUserName)
      }
      case None => {
        // fallback to local authenticate, for accounts that are not Unix users: PAM decides for those
        if (UnixUser.exists(userName)) None else authenticate(settings, userName, password)
      }
    }
  }

  private def getUnixUser(settings: SystemSettingsService.SystemSettings, userName: String, password: String): Option[UnixUser] = {
    try {
      // Serialises PAM use across threads, since the lock is shared by every caller.
      pamLock.lock()
      // A new PAM handle is made per attempt and disposed in the inner finally, even when
      // authenticate throws.
      val pam = new PAM(pamService)
      try {
        val user = pam.authenticate(userName, password)
        // With pamGroup set, a user who authenticates but lacks that Unix group gets None.
        if (user != null &&
          (pamGroup.isEmpty || user.getGroups.contains(pamGroup))) Some(user) else None
      } finally pam.dispose()
    } catch {
      // A failed login arrives here as an exception. It is logged at info level and becomes None,
      // which leads to the local fallback check.
      case ex: PAMException => {
        logger.info("PAM error: " + ex.getMessage)
        None
      }
    } finally {
      pamLock.unlock()
    }
  }
}
